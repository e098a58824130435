/*
 * Starts EvvaLio GETCRL in three modes and checks which CRL files each mode writes. The CRL of a
 * self-signed public CA is served over HTTP from the distribution point in its certificate, and an
 * internal CA's CRL sits as a binary attribute in an in-memory LDAP directory. The expected file
 * names are computed in advance from SHA1 ids. Each run first deletes the file the previous run
 * wrote, so an existence check shows which CRLs that run downloaded.
 */
package evvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;

/**
 * EvvaLio GETCRL CNIPA|INTERNE|ALL, run as the README starts it (configuration in a file named
 * GETCRL in the working directory): the CRL of a CA of folder CNIPA from its HTTP distribution
 * point, that of an internal CA from an in-memory LDAP server.
 */
public class GetCrlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both fields are assigned inside the test and released in `ferma`.
	 */
	HttpServer server;
	InMemoryDirectoryServer ldap;

	@After
	public void ferma() {
		server.stop(0);
		ldap.shutDown(true);
	}

	@Test
	public void scaricaLeCrlPubblicheEInterne() throws Exception {
		// Port 0 makes the system pick a free port. The CDP URL needs the real port, so the server
		// is created before the certificate that names it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String cdp = "http://127.0.0.1:" + server.getAddress().getPort() + "/cnipa.crl";
		Pki cnipa = Pki.emetti(null, "CN=CA Pubblica,O=Prova,C=IT", true, KeyUsage.keyCertSign | KeyUsage.cRLSign,
				-Pki.GIORNO, Pki.GIORNO, cdp);
		// The CRL is signed with the CA's own key and is valid from one day ago to one day ahead,
		// with no revoked entries.
		byte[] crlCnipa = Pki.crl(cnipa, cnipa.chiavi.getPrivate(), -Pki.GIORNO, Pki.GIORNO).getEncoded();
		server.createContext("/cnipa.crl", ex -> {
			ex.sendResponseHeaders(200, crlCnipa.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(crlCnipa);
			}
		});
		server.start();

		Pki interna = Pki.ca("CN=CA Interna,O=Prova,C=IT");
		byte[] crlInterna = Pki.crl(interna, interna.chiavi.getPrivate(), -Pki.GIORNO, Pki.GIORNO).getEncoded();
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=Prova,c=IT");
		// With a null schema the directory does not check the object classes and attributes of the
		// entries added below.
		cfg.setSchema(null);
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.startListening();
		// The base entry is added first because LDAP needs the parent to exist before the CA entry
		// under it.
		ldap.add("o=Prova,c=IT", new Attribute("objectClass", "organization"), new Attribute("o", "Prova"));
		ldap.add("cn=CA Interna,o=Prova,c=IT", new Attribute("objectClass", "certificationAuthority"),
				new Attribute("certificateRevocationList;binary", crlInterna));

		Ambiente a = new Ambiente(tmp.getRoot(), "GETCRL", new String[0], "USECRLPROXY=0", "LDAPHOST=127.0.0.1",
				"LDAPPORT=" + ldap.getListenPort(), "searchbase1=cn=CA Interna,o=Prova,c=IT");
		initEnv.loadEnv(a.conf.getAbsolutePath());
		a.riempi(parameters.CNIPA, cnipa.cert);

		X509Certificate bc = CertificateUtils.makeX509Cert(cnipa.cert.getEncoded());
		// The public CA's file id hashes the issuer DN followed by the CDP URL, while the internal
		// CA's id hashes only its subject DN.
		File fCnipa = new File(a.store, "CRL/" + util.newUniqueId(bc.getIssuerDN().toString() + cdp, "SHA1") + ".crl");
		File fInterna = new File(a.store, "CRL/" + util.newUniqueId(CertificateUtils.makeX509Cert(interna.cert.getEncoded()).getSubjectDN().toString(), "SHA1") + ".crl");

		a.esegui("evvalio.EvvaLio", "GETCRL", "CNIPA");
		assertArrayEquals(crlCnipa, Files.readAllBytes(fCnipa.toPath()));
		// CNIPA mode must not touch the LDAP-held CRL.
		assertFalse(fInterna.exists());

		fCnipa.delete();
		a.esegui("evvalio.EvvaLio", "GETCRL", "INTERNE");
		assertArrayEquals(crlInterna, Files.readAllBytes(fInterna.toPath()));
		// `fCnipa` was deleted before this run, so its absence shows that INTERNE downloads only
		// the internal CRL.
		assertFalse(fCnipa.exists());

		fInterna.delete();
		a.esegui("evvalio.EvvaLio", "GETCRL", "ALL");
		assertTrue(fCnipa.exists() && fInterna.exists());
	}
}

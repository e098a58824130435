/*
 * Runs EvvaLio VERIFICACERTIFICATO and the ValidaCertificato main in a temporary working
 * directory. Each test writes the certificates and configuration files at the paths those programs
 * read, then checks their printed output. The first test serves a CRL over local HTTP that revokes
 * one of two certificates, and expects a revocation message without a trust message for that one.
 * It expects an active certificate for the other. The second test issues a client certificate
 * whose extended key usage lists serverAuth before clientAuth, loads the CA into the store with
 * AggiornaCertStore, and expects the certificate to be reported as reliable.
 */
package evvalio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * EvvaLio VERIFICACERTIFICATO (certificati/EntrateTF.cer, configuration in the file
 * VERIFICACERTIFICATO) and the ValidaCertificato main (conf/Evvalio.properties,
 * conf/Policy.properties, certificati/dogane2.cer, policy VER_DOGANE), run as the README starts
 * them in a working directory of their own.
 */
public class ValidaCertificatoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both tests create the server so that `ferma` always has one to stop.
	 */
	HttpServer server;

	@After
	public void ferma() {
		server.stop(0);
	}

	@Test
	public void riportanoFiduciaERevoca() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String cdp = "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl";
		Pki ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		Pki buono = Pki.emetti(ca, "CN=Buono,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, cdp);
		Pki revocato = Pki.emetti(ca, "CN=Revocato,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, cdp);
		byte[] crl = Pki.crl(ca, ca.chiavi.getPrivate(), -Pki.GIORNO, Pki.GIORNO, revocato.cert).getEncoded();
		server.createContext("/ca.crl", ex -> {
			ex.sendResponseHeaders(200, crl.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(crl);
			}
		});
		server.start();

		// Both policies trust the store group TEST. POLICY_FIRMA selects VER_TEST for
		// VERIFICACERTIFICATO.
		Ambiente a = new Ambiente(tmp.getRoot(), "VERIFICACERTIFICATO",
				new String[] { "VER_TEST=GENERICO,TEST", "VER_DOGANE=GENERICO,TEST" },
				"ENABLECRLCHECK=1", "USECRLPROXY=0", "POLICY_FIRMA=VER_TEST");
		new File(tmp.getRoot(), "conf").mkdir();
		// The ValidaCertificato main reads `conf/Evvalio.properties` and `conf/Policy.properties`,
		// so it gets copies of the same files.
		Files.copy(a.conf.toPath(), new File(tmp.getRoot(), "conf/Evvalio.properties").toPath());
		Files.copy(a.policy.toPath(), new File(tmp.getRoot(), "conf/Policy.properties").toPath());
		initEnv.loadEnv(a.conf.getAbsolutePath());
		a.riempi("TEST", ca.cert);
		// The output is checked against the text of codes 111 and 89 rather than the numbers.
		String revoca = util.getMessage(111), fiducia = util.getMessage(89);

		revocato.der(new File(a.dir, "certificati/EntrateTF.cer"));
		String out = a.esegui("evvalio.EvvaLio", "VERIFICACERTIFICATO", "policy.properties", "x");
		assertTrue(out.contains(revoca));
		// The absence of the 89 text shows the certificate was trusted and failed only on the CRL.
		assertFalse(out.contains(fiducia));

		buono.der(new File(a.dir, "certificati/dogane2.cer"));
		out = a.esegui("evvalio.ValidaCertificato");
		assertTrue(out.contains("Certificato attivo"));
		assertFalse(out.contains("ERRORI CERTIFICATO"));
	}

	@Test
	public void clientAuthenticationNonAlPrimoPostoVale() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Pki ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		KeyPair kp = Pki.nuoveChiavi();
		long ora = System.currentTimeMillis();
		// The serial number is the current time. This certificate has no distribution point, and
		// the CRL check is off in this test.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca.cert, BigInteger.valueOf(ora), new Date(ora - Pki.GIORNO),
				new Date(ora + Pki.GIORNO), new X500Name("CN=client.prova.it,O=Prova,C=IT"), kp.getPublic());
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca.cert.getPublicKey()));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
		// clientAuth is listed second, after serverAuth, under the SSLCLIENT policy below.
		b.addExtension(Extension.extendedKeyUsage, false,
				new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth }));
		new File(tmp.getRoot(), "certificati").mkdir();
		Files.write(new File(tmp.getRoot(), "certificati/dogane2.cer").toPath(),
				b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(ca.chiavi.getPrivate())).getEncoded());
		// AggiornaCertStore is given group TEST, folder `ca`, pin 1234 and the configuration path.
		ca.der(new File(tmp.getRoot(), "ca/ca.cer"));
		new File(tmp.getRoot(), "conf").mkdir();
		Ambiente a = new Ambiente(tmp.getRoot(), "conf/Evvalio.properties", new String[] { "VER_DOGANE=SSLCLIENT,TEST" },
				"ENABLECRLCHECK=0", "CERTIFICATECHECK=1");
		Files.copy(a.policy.toPath(), new File(tmp.getRoot(), "conf/Policy.properties").toPath());
		a.esegui("batch.AggiornaCertStore", "TEST", "ca", "1234", "conf/Evvalio.properties");
		assertTrue(a.esegui("evvalio.ValidaCertificato").contains("Certificato attendibile"));
	}
}

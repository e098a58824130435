/*
 * Tests the CRL check inside certificate validation, both by direct download and through a CRL
 * gateway, and the rules applied to a downloaded or cached CRL. A class-wide fixture runs a CDP
 * HTTP server whose response is the mutable `crlServita`. It also starts a GatewayCRL on a free
 * port, picks a closed port, and builds an Ambiente with the CRL check and CRL cache on. Before
 * each test, `svuotaCache` resets the served CRL to one that revokes `revocato`, turns the proxy
 * off and empties the CRL folder. Tests that change static `parameters` fields put them back in
 * `finally`, because the fixture is shared.
 */
package evvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;

import gatewaycrl.GatewayCRL;
import utility.VerifyUtils;

/**
 * Revocation inside a validation (ENABLECRLCHECK=1): direct download (USECRLPROXY=0) and through
 * the gateway stand-in (USECRLPROXY=1), unreachable servers, and the rules on the CRL used.
 */
public class RevocaTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static HttpServer server, gateway;
	static byte[] crlServita;
	static Ambiente a;
	static Pki ca, buono, revocato, irraggiungibile;
	/**
	 * `chiusa` is taken from a socket that is closed at once, so nothing listens there afterwards.
	 * A CDP or proxy port set to it cannot be reached.
	 */
	static int chiusa;

	@BeforeClass
	public static void prepara() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler reads `crlServita` at each request, so a test changes what is served just by
		// reassigning it.
		server.createContext("/ca.crl", ex -> {
			ex.sendResponseHeaders(200, crlServita.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(crlServita);
			}
		});
		server.start();
		// The path "crl" passed here is the same value as PROXYCRLURL in the configuration. The
		// gateway's real port is read back into PROXYCRLPORT.
		gateway = GatewayCRL.avvia(0, "crl");
		try (ServerSocket s = new ServerSocket(0)) {
			chiusa = s.getLocalPort();
		}
		a = new Ambiente(tmp.getRoot(), "conf.properties", new String[] { "VER_TEST=GENERICO,TEST" },
				"ENABLECRLCHECK=1", "CRL_CACHE=1", "PROXYCRLHOST=127.0.0.1", "PROXYCRLURL=crl",
				"PROXYCRLPORT=" + gateway.getAddress().getPort(), "CONNECTION_TIMEOUT=5", "READ_TIMEOUT=5").carica();
		ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		String cdp = "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl";
		buono = Pki.emetti(ca, "CN=Buono,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, cdp);
		revocato = Pki.emetti(ca, "CN=Revocato,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, cdp);
		irraggiungibile = Pki.emetti(ca, "CN=Irraggiungibile,O=Prova,C=IT", false, KeyUsage.nonRepudiation,
				-Pki.GIORNO, Pki.GIORNO, "http://127.0.0.1:" + chiusa + "/ca.crl");
		// "TEST" is the name listed in the policy VER_TEST=GENERICO,TEST, and `ca` becomes its
		// trust anchor.
		a.riempi("TEST", ca.cert);
	}

	@AfterClass
	public static void ferma() {
		server.stop(0);
		gateway.stop(0);
	}

	@Before
	public void svuotaCache() throws Exception {
		crlServita = Pki.crl(ca, ca.chiavi.getPrivate(), -Pki.GIORNO, Pki.GIORNO, revocato.cert).getEncoded();
		parameters.PAR_USECRLPROXY = 0;
		// Deleting the cached files makes the next check download the CRL again.
		for (File f : new File(a.store, "CRL").listFiles())
			f.delete();
	}

	/** Code of the CRL check of the certificate validated with policy VER_TEST. */
	static int crl(Pki p) throws Exception {
		RisultatiVerifica ris = new RisultatiVerifica();
		new ValidaCertificato(p.cert, "VER_TEST", null).eseguiControlli(ris);
		// Trust must pass first, so the code returned reflects the revocation check alone.
		assertEquals(0, ris.getVerifyChecks().getSignerTrustCheck());
		return ris.getVerifyChecks().getCRLCodeCheck();
	}

	@Test
	public void revocaDirettaEAttraversoIlGateway() throws Exception {
		assertEquals(0, crl(buono));
		assertEquals(111, crl(revocato));
		assertEquals(119, crl(irraggiungibile));

		// `svuotaCache` also sets USECRLPROXY back to 0, which is why it is set to 1 right after.
		svuotaCache();
		parameters.PAR_USECRLPROXY = 1;
		assertEquals(0, crl(buono));
		assertEquals(111, crl(revocato));
		// An unreachable CDP gives 119 on direct download but 203 through the gateway.
		assertEquals(203, crl(irraggiungibile));
		String porta = parameters.PAR_PROXYCRLPORT;
		// With the proxy port set to the closed one, even a valid certificate gets 202. The real
		// port is restored so later tests can reach the gateway.
		parameters.PAR_PROXYCRLPORT = "" + chiusa;
		try {
			svuotaCache();
			parameters.PAR_USECRLPROXY = 1;
			assertEquals(202, crl(buono));
		} finally {
			parameters.PAR_PROXYCRLPORT = porta;
		}
	}

	@Test
	public void laRevocaDelCertificatoDellaTsaVieneRiportata() throws Exception {
		RisultatiVerificaMarca ris = new RisultatiVerificaMarca();
		new ValidaCertificato(revocato.cert, "VER_TEST", null).eseguiControlli(ris);
		assertTrue(VerifyUtils.getCertificato(ris, true).getErrors(ris)[1].contains(111));
	}

	@Test
	public void laCrlInCacheVieneRiusata() throws Exception {
		// The first call caches a CRL that revokes `revocato`. The served CRL is then replaced by
		// one with no entries, and the second result is still 111, so the cached copy was used.
		assertEquals(111, crl(revocato));
		crlServita = Pki.crl(ca, ca.chiavi.getPrivate(), -Pki.GIORNO, Pki.GIORNO).getEncoded();
		assertEquals(111, crl(revocato));
	}

	@Test
	public void crlFirmataDaUnAltraChiaveNonVale() throws Exception {
		// This CRL names the CA but is signed by a fresh key, so the result must be neither a pass
		// nor a revocation.
		crlServita = Pki.crl(ca, Pki.nuoveChiavi().getPrivate(), -Pki.GIORNO, Pki.GIORNO).getEncoded();
		int codice = crl(revocato);
		assertNotEquals(0, codice);
		assertNotEquals(111, codice);
	}

	@Test
	public void crlScadutaNonVale() throws Exception {
		// The CRL's validity ran from two days ago to yesterday, so even a good certificate must
		// not pass.
		crlServita = Pki.crl(ca, ca.chiavi.getPrivate(), -2 * Pki.GIORNO, -Pki.GIORNO).getEncoded();
		assertNotEquals(0, crl(buono));
	}

	@Test
	public void laRevocaDiUnaCaDelCertpathNonVienePersa() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// The sub CA's own CDP is /ca.crl, the root's CRL, which below revokes `sub`. The signer's
		// CDP serves a sub CA CRL with no entries, so only the sub CA is revoked. The expected
		// code is 109.
		Pki sub = Pki.emetti(ca, "CN=Sub CA,O=Prova,C=IT", true, KeyUsage.keyCertSign | KeyUsage.cRLSign, -Pki.GIORNO,
				Pki.GIORNO, url + "/ca.crl");
		Pki firmatario = Pki.emetti(sub, "CN=Firmatario,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO,
				Pki.GIORNO, servi("/sub.crl", Pki.crl(sub, sub.chiavi.getPrivate(), -Pki.GIORNO, Pki.GIORNO).getEncoded(), 0));
		crlServita = Pki.crl(ca, ca.chiavi.getPrivate(), -Pki.GIORNO, Pki.GIORNO, sub.cert).getEncoded();
		// il certpath come lo imposta la verifica di una busta che porta la sub CA
		RisultatiVerifica ris = new RisultatiVerifica();
		// The raw ArrayList holds the certificate path that the verification of an envelope
		// carrying the sub CA would set.
		ris.setCertPath(new ArrayList(Arrays.asList(sub.cert)));
		ris.setLastPathCert(sub.cert);
		ris.setFirst_cert_in_certpath(sub.cert);
		new ValidaCertificato(firmatario.cert, "VER_TEST", null).eseguiControlli(ris);
		assertEquals(109, ris.getVerifyChecks().getCRLCodeCheck());
		assertTrue(VerifyUtils.getCertificato(ris, true).getErrors(ris)[1].contains(109));
	}

	/** Serves crl at path on the CDP server, after waiting attesa ms. */
	static String servi(String path, byte[] crl, long attesa) {
		// HttpServer refuses a second context on the same path, and this server lives for the
		// whole class, so each test must use a path of its own.
		server.createContext(path, ex -> {
			try {
				// An interrupt only shortens the wait, and the CRL is still sent.
				Thread.sleep(attesa);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, crl.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(crl);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** With CRL_HASHING=1 a CRL left in <store>/CRL is loaded at start only if it validates. */
	@Test
	public void unaCrlFalsaNellaCartellaCrlNonVieneCaricataAllAvvio() throws Exception {
		X509Certificate bc = CertificateUtils.makeX509Cert(revocato.cert.getEncoded());
		// The file id is computed from the issuer DN followed by the first CDP, so the forged CRL
		// sits under the name the cache would use.
		String id = util.newUniqueId(bc.getIssuerDN().toString() + GestoreCRL.GetCRLDP(bc)[0], "SHA1");
		Files.write(new File(a.store, "CRL/" + id + ".crl").toPath(),
				Pki.crl(ca, Pki.nuoveChiavi().getPrivate(), -Pki.GIORNO, Pki.GIORNO).getEncoded());
		// Reading and writing in ISO-8859-1 keeps every byte of the existing configuration while
		// the three lines are appended.
		List<String> conf = new ArrayList<String>(Files.readAllLines(a.conf.toPath(), StandardCharsets.ISO_8859_1));
		conf.addAll(Arrays.asList("CRL_HASHING=1", "MIN_CRL_DIM=0", "POLICY_FIRMA=VER_TEST"));
		Files.write(new File(a.dir, "VERIFICACERTIFICATO").toPath(), conf, StandardCharsets.ISO_8859_1);
		revocato.der(new File(a.dir, "certificati/EntrateTF.cer"));
		// The forged CRL has no entries. Finding message 111 therefore shows it was rejected and a
		// real CRL was downloaded instead.
		assertTrue(a.esegui("evvalio.EvvaLio", "VERIFICACERTIFICATO", a.policy.getName(), "x").contains(util.getMessage(111)));
	}

	/** The second of two verifications waits for the first one's CRL and uses it. */
	@Test
	public void dueVerificheInsiemeConDueDistributionPoint() throws Exception {
		// The first CDP answers after one second, and the second points at the closed port.
		Pki due = Pki.emetti(ca, "CN=Due,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO,
				servi("/lenta.crl", crlServita, 1000), "http://127.0.0.1:" + chiusa + "/ca.crl");
		parameters.PAR_USECRLPROXY = 1;
		parameters.PAR_CRL_HASHING = 1;
		parameters.PAR_CRL_CACHE = "0";
		try {
			FutureTask<Integer> prima = new FutureTask<Integer>(() -> crl(due));
			new Thread(prima).start();
			// The 300 ms wait starts the second check while the first download is still waiting on
			// the slow server.
			Thread.sleep(300);
			assertEquals(0, crl(due));
			// `get` rethrows any assertion failure from the other thread.
			assertEquals(0, (int) prima.get());
		} finally {
			parameters.PAR_CRL_HASHING = 0;
			parameters.PAR_CRL_CACHE = "1";
		}
	}

	/** Through the gateway, an invalid CRL from the first distribution point leaves the second one tried. */
	@Test
	public void unaCrlNonValidaNonFermaIlGateway() throws Exception {
		byte[] falsa = Pki.crl(ca, Pki.nuoveChiavi().getPrivate(), -Pki.GIORNO, Pki.GIORNO).getEncoded();
		Pki due = Pki.emetti(ca, "CN=Due,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO,
				servi("/falsa.crl", falsa, 0), servi("/vera.crl", crlServita, 0));
		parameters.PAR_USECRLPROXY = 1;
		parameters.PAR_CRL_CACHE = "0";
		try {
			assertEquals(0, crl(due));
		} finally {
			parameters.PAR_CRL_CACHE = "1";
		}
	}

	/** Each LDAP download closes its connection (the server takes one at a time). */
	@Test
	public void laCrlLdapNonLasciaConnessioniAperte() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=Prova,c=IT");
		cfg.setSchema(null);
		// With a one-connection limit, a second download would be blocked if the first one left
		// its connection open.
		cfg.setMaxConnections(1);
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
		ldap.startListening();
		try {
			ldap.add("o=Prova,c=IT", new Attribute("objectClass", "organization"), new Attribute("o", "Prova"));
			ldap.add("cn=Test CA,o=Prova,c=IT", new Attribute("objectClass", "certificationAuthority"),
					new Attribute("certificateRevocationList;binary", crlServita));
			Pki p = Pki.emetti(ca, "CN=Ldap,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO,
					"ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=Test CA,o=Prova,c=IT");
			assertEquals(0, crl(p));
			// Emptying the cache forces a second LDAP download.
			svuotaCache();
			assertEquals(0, crl(p));
		} finally {
			ldap.shutDown(true);
		}
	}
}

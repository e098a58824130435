/*
 * Runs GestTSL against lists built by Lista. main runs in a child JVM and reads its list from a
 * fixed relative path, while the signature checks and certificate extraction run in this JVM. The
 * fixtures are built once in prepara and shared by every test. Parameters.ITCERT and EUCERT are
 * static and hold the expected signer's fingerprint, so each test sets them before it verifies.
 * Result code 0 means a good signature, 11 a signer other than the expected one, and 12 a
 * signature that does not verify.
 */
package etsi.tsl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.util.Base64;
import java.util.Hashtable;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dortarex.Environment;
import evvalio.Ambiente;
import evvalio.Pki;

/**
 * The trusted-list jobs on a self-made list (two services, enveloped-signed by a self-made
 * signer), with the settings the program runs with when no configuration is loaded
 * (CERTIFICATECHECK=1, FORMATCHECK=1).
 */
public class GestTSLTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every getInstance call below receives this provider.
	 */
	static Provider xmldsig = Environment.setXmlDsigProvider("XMLDSig");
	static Pki ca, tsa, firmatario, altro;
	static byte[] lista;

	@BeforeClass
	public static void prepara() throws Exception {
		// ca issues tsa; firmatario and altro are self-signed, and altro serves as the wrong
		// signer.
		ca = Pki.ca("CN=Test CA,O=Prova TSL,C=IT");
		tsa = Pki.emetti(ca, "CN=Test TSA,O=Prova TSL,C=IT", false, KeyUsage.digitalSignature, -Pki.GIORNO, Pki.GIORNO, null);
		firmatario = Pki.emetti(null, "CN=Firmatario TSL,O=Prova,C=IT", false, KeyUsage.digitalSignature, -Pki.GIORNO, Pki.GIORNO, null);
		altro = Pki.emetti(null, "CN=Altro,O=Prova,C=IT", false, KeyUsage.digitalSignature, -Pki.GIORNO, Pki.GIORNO, null);
		// A list with ca and tsa as its two service certificates, signed by firmatario with its
		// KeyInfo signed too.
		lista = Lista.firma(Lista.it(ca.cert, tsa.cert), firmatario);
	}

	@Test
	public void mainStampaLaListaAlSuoPercorsoFisso() throws Exception {
		Ambiente a = new Ambiente(tmp.newFolder(), "conf.properties", new String[0]);
		// The backslashed relative path is a single file name in a.dir, which is the child's
		// working directory, so main finds its list here.
		Files.write(new File(a.dir, "..\\TSL-102-231-v3.1.2\\DigitPA\\IT_TSL_CNS.xml").toPath(), lista);
		String out = a.esegui("etsi.tsl.GestTSL");
		// Passing out as the assertion message shows the whole child output when the check fails;
		// NextUpdate is printed as the date part of the list's dateTime.
		assertTrue(out, out.contains("Scheme Territory: IT") && out.contains("NextUpdate: 2030-06-01"));
		assertTrue(out.contains("Service Name: " + Lista.CA) && out.contains("Service Type Identifier: " + GestTSL.ID_CA)
				&& out.contains("Service Status: " + GestTSL.STATUS_ACCREDITED)
				&& out.contains("X509SubjectName: " + ca.cert.getSubjectX500Principal().getName()));
		assertTrue(out.contains("Service Name: " + Lista.TSA) && out.contains("Service Status: " + GestTSL.STATUS_EXPIRED));
		// There is one certificate per service, so two are found.
		assertTrue(out.contains("Status Starting Time: 2026-01-01") && out.contains("CERTIFICATI TROVATI: 2"));
	}

	@Test
	public void mainProsegueOltreUnCertificatoIlleggibile() throws Exception {
		Ambiente a = new Ambiente(tmp.newFolder(), "conf.properties", new String[0]);
		// Replacing the CA's Base64 with "AAAA" leaves a certificate that cannot be decoded; this
		// list is not signed.
		String xml = Lista.it(ca.cert, tsa.cert).replace(Base64.getEncoder().encodeToString(ca.cert.getEncoded()), "AAAA");
		Files.write(new File(a.dir, "..\\TSL-102-231-v3.1.2\\DigitPA\\IT_TSL_CNS.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		String out = a.esegui("etsi.tsl.GestTSL");
		// The TSA service is still printed after the bad CA, and the found-certificates count is
		// still 2.
		assertTrue(out, out.contains("Service Name: " + Lista.TSA) && out.contains("CERTIFICATI TROVATI: 2"));
		// The failed service is listed by name on a tab-indented line under SERVIZI CON ERRORE.
		assertTrue(out.contains("SERVIZI CON ERRORE: ") && out.contains("\t" + Lista.CA));
	}

	@Test
	public void verifyITSignature() throws Exception {
		GestTSL t = GestTSL.getInstance(lista, xmldsig);
		Parameters.ITCERT = Lista.impronta(firmatario.cert);
		assertEquals(0, t.verifyITSignature());
		// The stream overload verifies the bytes it is given and returns the same result as the
		// instance's own list.
		assertEquals(0, t.verifyITSignature(new ByteArrayInputStream(lista)));
		Parameters.ITCERT = Lista.impronta(altro.cert);
		// A valid signature by a signer whose fingerprint differs from ITCERT gives 11.
		assertEquals(11, t.verifyITSignature());
		// ITCERT is restored first, so the 12 below comes from the altered content and not from
		// the signer.
		Parameters.ITCERT = Lista.impronta(firmatario.cert);
		// Renaming the TSA service inside the signed bytes changes what the whole-document
		// reference digests.
		byte[] manomessa = new String(lista, StandardCharsets.UTF_8).replace(Lista.TSA, "Altro servizio")
				.getBytes(StandardCharsets.UTF_8);
		assertEquals(12, GestTSL.getInstance(manomessa, xmldsig).verifyITSignature());
	}

	@Test
	public void verifyEUSignatureEPuntatori() throws Exception {
		// The location is only read as text and is never fetched.
		byte[] eu = Lista.firma(Lista.eu("http://127.0.0.1/IT.xml", firmatario.cert), firmatario);
		GestTSL t = GestTSL.getInstance(eu, xmldsig);
		Parameters.EUCERT = Lista.impronta(firmatario.cert);
		assertEquals(0, t.verifyEUSignature());
		Parameters.EUCERT = Lista.impronta(altro.cert);
		assertEquals(11, t.verifyEUSignature());

		assertEquals("http://127.0.0.1/IT.xml", t.getPointersToOtherTSL());
		File certs = new File(tmp.getRoot(), "nazioni");
		// The folder does not exist beforehand. The result maps the territory named in the
		// pointer's AdditionalInformation to {territory, location}, and the pointer's certificate
		// is written as IT.cer.
		Hashtable h = t.getTSLNazioniUrlandCerts(certs.getPath());
		assertArrayEquals(new String[] { "IT", "http://127.0.0.1/IT.xml" }, (String[]) h.get("IT"));
		assertArrayEquals(firmatario.cert.getEncoded(), Files.readAllBytes(new File(certs, "IT.cer").toPath()));
	}

	@Test
	public void puntatoreConUnaIdentitaSenzaCertificato() throws Exception {
		// A second identity carrying only a subject name is added after the certificate; the
		// certificate must still be the one saved.
		String eu = Lista.eu("http://127.0.0.1/IT.xml", firmatario.cert).replace("</tsl:ServiceDigitalIdentity>",
				"<tsl:DigitalId><tsl:X509SubjectName>CN=Firmatario TSL</tsl:X509SubjectName></tsl:DigitalId></tsl:ServiceDigitalIdentity>");
		File certs = tmp.newFolder();
		Hashtable h = GestTSL.getInstance(eu.getBytes(StandardCharsets.UTF_8), xmldsig).getTSLNazioniUrlandCerts(certs.getPath());
		assertArrayEquals(new String[] { "IT", "http://127.0.0.1/IT.xml" }, (String[]) h.get("IT"));
		assertArrayEquals(firmatario.cert.getEncoded(), Files.readAllBytes(new File(certs, "IT.cer").toPath()));
	}

	@Test
	public void verifyNationSignature() throws Exception {
		GestTSL t = GestTSL.getInstance(lista, xmldsig);
		// verifyNationSignature takes the path of the expected signer's DER certificate instead of
		// a fingerprint.
		String atteso = firmatario.der(tmp.newFile()).getPath(), diverso = altro.der(tmp.newFile()).getPath();
		assertEquals(0, t.verifyNationSignature(new ByteArrayInputStream(lista), atteso));
		assertEquals(11, t.verifyNationSignature(new ByteArrayInputStream(lista), diverso));
		// an instance read from a path verifies that file; Verifier writes file_eu.ver in the working directory
		File f = tmp.newFile(), ver = new File("file_eu.ver");
		Files.write(f.toPath(), lista);
		// Remembering whether the file already existed means only a file this test created gets
		// deleted.
		boolean esisteva = ver.exists();
		try {
			assertEquals(0, GestTSL.getInstance(f.getPath(), xmldsig).verifyNationSignature(atteso));
			assertEquals(11, GestTSL.getInstance(f.getPath(), xmldsig).verifyNationSignature(diverso));
		} finally {
			if (!esisteva)
				ver.delete();
		}
	}

	@Test
	public void printInfoandSaveCertificates() throws Exception {
		// certs/IT is not created beforehand; CA certificates go to this folder and TSA
		// certificates to the same path with _TSA appended.
		File dir = new File(tmp.getRoot(), "certs/IT");
		GestTSL.getInstance(lista, xmldsig).printInfoandSaveCertificates(dir.getPath());
		File[] cas = dir.listFiles(), tsas = new File(dir.getPath() + "_TSA").listFiles();
		assertEquals(1, cas.length);
		assertEquals(1, tsas.length);
		// The name holds CA, the territory, a form of the CA's subject and a trailing _1.
		assertTrue(cas[0].getName(), cas[0].getName().matches("CA_IT_.*CN_Test_CA.*_1\\.cer"));
		assertArrayEquals(ca.cert.getEncoded(), Files.readAllBytes(cas[0].toPath()));
		assertArrayEquals(tsa.cert.getEncoded(), Files.readAllBytes(tsas[0].toPath()));
	}
}

/*
 * Checks the rules GestTSL's verification rests on: the kinds of input getInstance accepts, the
 * result code of each failure, and the format rule on signed KeyInfo. prepara sets
 * Parameters.ITCERT once for the whole class. The tests that change it or PAR_FORMATCHECK restore
 * them in finally, so later tests in the same JVM still see firmatario as the expected signer and
 * FORMATCHECK at 1.
 */
package etsi.tsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dortarex.Environment;
import evvalio.Pki;
import evvalio.parameters;

/**
 * The rules the trusted-list jobs rest on: the inputs getInstance takes, the result codes of a
 * signature check, and dortarex.Verifier's format rule (FORMATCHECK=1) that an enveloped
 * signature must sign its KeyInfo (or carry a signed SigningCertificate).
 */
public class RegoleTSLTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Provider xmldsig = Environment.setXmlDsigProvider("XMLDSig");
	static Pki firmatario;
	static String xml;

	@BeforeClass
	public static void prepara() throws Exception {
		Pki ca = Pki.ca("CN=Test CA,O=Prova TSL,C=IT");
		firmatario = Pki.emetti(null, "CN=Firmatario TSL,O=Prova,C=IT", false, KeyUsage.digitalSignature, -Pki.GIORNO, Pki.GIORNO, null);
		// The same certificate serves both services, since only the signature matters here.
		xml = Lista.it(ca.cert, ca.cert);
		Parameters.ITCERT = Lista.impronta(firmatario.cert);
	}

	@Test
	public void ogniIngressoDaLaStessaLista() throws Exception {
		byte[] lista = Lista.firma(xml, firmatario);
		File f = tmp.newFile();
		Files.write(f.toPath(), lista);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// A file path, a parsed DOM and raw bytes all give 0 for the same signed list.
		assertEquals(0, GestTSL.getInstance(f.getPath(), xmldsig).verifyITSignature());
		assertEquals(0, GestTSL.getInstance(dbf.newDocumentBuilder().parse(f), xmldsig).verifyITSignature());
		assertEquals(0, GestTSL.getInstance(lista, xmldsig).verifyITSignature());
		// a stream is read once, so there is no document left to verify
		assertEquals(16, GestTSL.getInstance(new ByteArrayInputStream(lista), xmldsig).verifyITSignature());
	}

	@Test
	public void unDocumentoCheNonELaListaVieneRifiutato() throws Exception {
		try {
			// The root is in the TSL namespace but is not TrustServiceStatusList, and getInstance
			// throws.
			GestTSL.getInstance("<altro xmlns=\"http://uri.etsi.org/02231/v2#\"/>".getBytes(StandardCharsets.UTF_8), xmldsig);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not an ETSI TSL"));
		}
	}

	@Test
	public void senzaFirmaOSenzaFirmatarioAtteso() throws Exception {
		// A list with no signature gives 13.
		assertEquals(13, GestTSL.getInstance(xml.getBytes(StandardCharsets.UTF_8), xmldsig).verifyITSignature());
		Parameters.ITCERT = null;
		try {
			// With no expected fingerprint, even a valid signature gives 11, the same code as a
			// wrong signer.
			assertEquals(11, GestTSL.getInstance(Lista.firma(xml, firmatario), xmldsig).verifyITSignature());
		} finally {
			Parameters.ITCERT = Lista.impronta(firmatario.cert);
		}
	}

	@Test
	public void conFORMATCHECKLaFirmaDeveFirmareIlKeyInfo() throws Exception {
		GestTSL t = GestTSL.getInstance(Lista.firma(xml, firmatario, false), xmldsig);
		// A signature whose KeyInfo is not signed gives 12 under FORMATCHECK=1, the same code as
		// altered content.
		assertEquals(12, t.verifyITSignature());
		parameters.PAR_FORMATCHECK = "0";
		try {
			// The same instance now gives 0, so PAR_FORMATCHECK is read at verification time and
			// not by getInstance.
			assertEquals(0, t.verifyITSignature());
		} finally {
			parameters.PAR_FORMATCHECK = "1";
		}
	}
}

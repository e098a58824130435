/*
 * Recreates, inside a temporary folder, the fixed directory tree that the XML examples expect. It
 * signs once with esempi.FirmaXML, then runs three verification examples on copies of the signed
 * file. prepara builds the configuration, a root CA, a sub-CA, and a signer whose PKCS#12 carries
 * both CA certificates, plus a small document and a schema. The signing output and the signed file
 * are shared by both tests, so the tests depend on prepara having run first.
 */
package dortarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import evvalio.Ambiente;
import evvalio.Pki;

/**
 * Gli esempi XML (lavori 14 e 15) avviati in una nuova JVM con la cartella temporanea come
 * cartella di lavoro, dove i loro percorsi fissi "D:/..." sono relativi; CERTIFICATECHECK=0.
 */
public class EsempiXmlTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Configuration root; it resolves under the temporary folder because File is built from the
	 * folder and this path.
	 */
	private static final String CONF = "D:/Progetti/Crittografia/";
	/**
	 * The unsigned input that FirmaXML reads.
	 */
	private static final String DOC = "D:/Progetti/WorkSpaceFirmaXML16/FirmaXML16/IT01234567890_11111.xml";
	/**
	 * The file FirmaXML writes; firmaXML reads it, and copia copies it.
	 */
	private static final String FIRMATO = "D:/Progetti/WorkSpaceFirmaXML16/FirmaXML16/IT01234567890_11111_firmato.xml";
	private static Ambiente ambiente;
	/** L'output di FirmaXML, avviato una volta: le verifiche leggono il suo file firmato. */
	private static String uscitaFirma;

	@BeforeClass
	public static void prepara() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, CONF + "conf").mkdirs();
		new File(dir, CONF + "certificati").mkdirs();
		// Folder for the XAdES-BASELINE sample that verificheXML copies there.
		new File(dir, "D:/Progetti/WorkSpaceFirmaXML15/FirmaXML15").mkdirs();
		new File(dir, DOC).getParentFile().mkdirs();
		new File(dir, "D:/Progetti/FirmaXML").mkdirs();
		ambiente = new Ambiente(dir, CONF + "conf/Evvalio.properties", new String[] { "VER_FIRMA=GENERICO,CNIPA" },
				"CERTIFICATECHECK=0", "ENABLECRLCHECK=0", "FORMATCHECK=1", "KEYUSAGEALLOWED=1");
		// The policy file is copied next to Evvalio.properties under the name Policy.properties.
		Files.copy(ambiente.policy.toPath(), new File(dir, CONF + "conf/Policy.properties").toPath());
		Pki ca = Pki.ca("CN=Root CA,O=Prova,C=IT");
		Pki sub = Pki.emetti(ca, "CN=Sub CA,O=Prova,C=IT", true, KeyUsage.keyCertSign | KeyUsage.cRLSign,
				-Pki.GIORNO, 1000 * Pki.GIORNO, null);
		// FirmaXML apre il keystore con la password scritta nel suo codice
		Pki.emetti(sub, "CN=Rossi Mario,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null)
				.p12(new File(dir, CONF + "certificati/sdi_firma_prod.p12"), "<KEYSTORE_PASSWORD>", sub.cert, ca.cert);
		Files.write(new File(dir, DOC).toPath(),
				"<fattura xmlns=\"urn:prova\"><importo>100.00</importo></fattura>".getBytes(StandardCharsets.UTF_8));
		// The schema only declares the urn:prova target namespace, the same namespace as the
		// document's root element.
		Files.write(new File(dir, "D:/Progetti/FirmaXML/fatturapa_v1.0.xsd").toPath(),
				"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:prova\"/>".getBytes(StandardCharsets.UTF_8));
		// Runs once for the whole class; its console output is checked in firmaXML.
		uscitaFirma = ambiente.esegui("esempi.FirmaXML");
	}

	/**
	 * Puts the signed file under a name that an example reads, replacing any earlier copy.
	 */
	private static void copia(String a) throws Exception {
		Files.copy(new File(tmp.getRoot(), FIRMATO).toPath(), new File(tmp.getRoot(), a).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void firmaXML() throws Exception {
		assertFalse(uscitaFirma.contains("Exception"));
		String firmato = new String(Files.readAllBytes(new File(tmp.getRoot(), FIRMATO).toPath()), StandardCharsets.UTF_8);
		assertTrue(firmato.contains("Id=\"Signature1\""));
		assertTrue(firmato.contains("Id=\"SignedProperties_1\""));
	}

	@Test
	public void verificheXML() throws Exception {
		copia("D:/Progetti/WorkSpaceFirmaXML15/FirmaXML15/XAdES-BASELINE-B-256.xml");
		copia("D:/Progetti/WorkSpaceFirmaXML16/FirmaXML16/Ricevuta_primadellafirma_IT02215760154_00011_NS_001.firmato.xml");
		for (String esempio : new String[] { "VerificaXML", "VerificaXMLSoloIntegrita", "VerificaXMLSoloIntegritaFormato" }) {
			String out = ambiente.esegui("esempi." + esempio);
			assertFalse(out.contains("Exception"));
			assertFalse(out.contains("non integra"));
			// Splitting with limit -1 keeps trailing empty strings, so the piece count minus one
			// equals the number of occurrences. For example, one occurrence at the very end still
			// gives 2 pieces.
			assertEquals(esempio, 1, out.split("Firma integra", -1).length - 1);
		}
	}
}

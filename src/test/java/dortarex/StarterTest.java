/*
 * Runs dortarex.Starter in a child JVM, feeding menu choices through ambiente.ingresso, and checks
 * its console output and the files it writes in the temporary working folder. prepara builds the
 * configuration under BASE with certificate checking on. It fills the CNIPA store with a root and
 * a sub-CA, puts the signer's keystore at the SIGNKEY path, and writes an unsigned test.xml. Tests
 * that need a signed file pick option 1 first and then read what it wrote. verifica always checks
 * through option 2 on the fixed name test.xml.signed.xml. firmatari checks in this JVM to get
 * results for each signer.
 */
package dortarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.datatype.DatatypeFactory;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evvalio.Ambiente;
import evvalio.PilaRisultatiVerifica;
import evvalio.Pki;
import evvalio.RisultatiVerifica;

/**
 * dortarex.Starter (lavori 14, 15, 16) avviato in una nuova JVM con la cartella temporanea come
 * cartella di lavoro (Starter usa percorsi relativi) e le scelte del menu su System.in;
 * CERTIFICATECHECK=1 con lo store riempito da AggiornaCertStore.
 */
public class StarterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	private static final String BASE = "C:/Progetti/Librerie/FirmaXML/";
	private static File dir;
	private static Ambiente ambiente;

	@BeforeClass
	public static void prepara() throws Exception {
		dir = tmp.getRoot();
		new File(dir, BASE + "conf").mkdirs();
		new File(dir, BASE + "certificati").mkdirs();
		ambiente = new Ambiente(dir, BASE + "conf/Evvalio.properties", new String[] { "VER_CNIPA=GENERICO,CNIPA" },
				"SIGNKEY=" + BASE + "certificati/EntrateTF.p12", "CERTIFICATECHECK=1", "ENABLECRLCHECK=0", "FORMATCHECK=1",
				"KEYUSAGEALLOWED=1").carica();
		Files.copy(ambiente.policy.toPath(), new File(dir, BASE + "conf/Policy.properties").toPath());
		Pki root = Pki.ca("CN=Root CA,O=Prova,C=IT");
		Pki sub = Pki.emetti(root, "CN=Sub CA,O=Prova,C=IT", true, KeyUsage.keyCertSign | KeyUsage.cRLSign,
				-Pki.GIORNO, 1000 * Pki.GIORNO, null);
		Pki.emetti(sub, "CN=Rossi Mario,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, 365 * Pki.GIORNO, null)
				.p12(new File(dir, BASE + "certificati/EntrateTF.p12"), "1234", sub.cert, root.cert);
		// Both CA certificates go into the store, so the signer's whole chain can be found there.
		assertEquals(0, ambiente.riempi("CNIPA", root.cert, sub.cert));
		Files.write(new File(dir, "test.xml").toPath(),
				"<fattura xmlns=\"urn:prova\"><importo>100.00</importo></fattura>".getBytes(StandardCharsets.UTF_8));
	}

	/** Avvia Starter con le scelte date, una per riga, e ne restituisce l'output. */
	private static String starter(String... scelte) throws Exception {
		// Each choice goes on its own line, and the trailing newline ends the last one as well.
		ambiente.ingresso = String.join("\n", scelte) + "\n";
		return ambiente.esegui("dortarex.Starter");
	}

	/** Opzione 2 su una copia del file con il nome che Starter verifica. */
	private static String verifica(String file) throws Exception {
		Files.copy(new File(dir, file).toPath(), new File(dir, "test.xml.signed.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		return starter("2");
	}

	private static int integre(String out) {
		assertFalse(out.contains("non integra"));
		assertFalse(out.contains("Exception"));
		return out.split("Firma integra", -1).length - 1;
	}

	private static Document documento(String file) throws Exception {
		try (InputStream is = new FileInputStream(new File(dir, file))) {
			return Utils.getDocument(is);
		}
	}

	/** Risultati della verifica di Verifier in questa JVM. */
	private static RisultatiVerifica[] firmatari(String file) throws Exception {
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// Verifies in this JVM under policy VER_CNIPA, writing its output to a throwaway temporary
		// file.
		new Verifier(null).desecure(new File(dir, file).getPath(), tmp.newFile().getPath(), pila, "VER_CNIPA", true);
		return pila.topRisultati();
	}

	@Test
	public void opzione1Firma() throws Exception {
		starter("1");
		// The file written by option 1 must show exactly one intact signature with a trusted
		// certificate.
		String out = verifica("test.new.xml");
		assertEquals(1, integre(out));
		assertTrue(out.contains("Certificato attendibile"));
	}

	@Test
	public void opzione2Verifica() throws Exception {
		starter("1");
		String firmato = new String(Files.readAllBytes(new File(dir, "test.new.xml").toPath()), StandardCharsets.UTF_8);
		// Changing the amount in the signed file must make option 2 report a signature that is not
		// intact.
		Files.write(new File(dir, "manomesso.xml").toPath(), firmato.replace("100.00", "900.00").getBytes(StandardCharsets.UTF_8));
		assertTrue(verifica("manomesso.xml").contains("Firma non integra"));
		String out = verifica("test.xml");
		int errore = out.indexOf("Errore di formato");
		assertTrue(errore >= 0);
		// The search starts at the error's position, so the menu prompt must come after the format
		// error and not only before it.
		assertTrue("il menu prosegue", out.indexOf("scegliere una delle seguenti azioni", errore) > errore);
	}

	@Test
	public void opzione3Controfirma() throws Exception {
		starter("1", "3");
		// A countersignature gives two intact signatures but only one top-level signer, which
		// holds one countersigner.
		assertEquals(2, integre(verifica("test.new2.xml")));
		RisultatiVerifica[] r = firmatari("test.new2.xml");
		assertEquals(1, r.length);
		assertEquals(1, r[0].getListCounterSigners().length);
	}

	@Test
	public void opzione4AggiungeUnaFirma() throws Exception {
		starter("1", "4");
		assertEquals(2, integre(verifica("test.new3.xml")));
		RisultatiVerifica[] r = firmatari("test.new3.xml");
		// Option 4 adds a second parallel signer, giving two top-level results.
		assertEquals(2, r.length);
		NodeList tempi = documento("test.new3.xml").getElementsByTagNameNS(XADES, "SigningTime");
		for (int i = 0; i < 2; i++)
			assertEquals(DatatypeFactory.newInstance().newXMLGregorianCalendar(tempi.item(i).getTextContent())
					.toGregorianCalendar().getTime(), r[i].getSigningTime());
		// The two signatures must carry different times.
		assertNotEquals(r[0].getSigningTime(), r[1].getSigningTime());
	}

	@Test
	public void opzione5AggiungeLaMarca() throws Exception {
		starter("1", "5");
		assertEquals(1, integre(verifica("test.new2.xml")));
		Element marca = (Element) documento("test.new2.xml").getElementsByTagNameNS(XADES, "SignatureTimeStamp").item(0);
		// Option 5 writes a SignatureTimeStamp with Id timestamp1 and this fixed content, and the
		// signature must stay intact.
		assertEquals("timestamp1", marca.getAttribute("Id"));
		assertEquals("eHh4eA==", marca.getTextContent().trim());
	}
}

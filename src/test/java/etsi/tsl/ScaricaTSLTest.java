package etsi.tsl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dortarex.Environment;
import evvalio.Ambiente;
import evvalio.Pki;
import evvalio.RisultatiVerifica;
import evvalio.ValidaCertificato;
import evvalio.initEnv;
import evvalio.utils;

/**
 * scaricaTSL fills the store folder EU/IT from a zip holding the Italian list (run in its own
 * JVM, since it unpacks into temp/TSL under the working directory); a configuration whose
 * signature policy points to that folder then trusts the list's CA, also when a list's signature
 * is verified (CERTIFICATECHECK=1 checks the signer against the configured policy).
 */
public class ScaricaTSLTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Ambiente a;
	static Pki ca, tsa;
	static String uscita;

	/** Start of scaricaTSL in the child JVM: configuration, zip, folder of the extracted certificates. */
	public static void main(String[] args) throws Exception {
		initEnv.loadEnv(args[0]);
		GestTSL.scaricaTSL(args[1], args[2], "XMLDSig");
	}

	@BeforeClass
	public static void scarica() throws Exception {
		a = new Ambiente(tmp.getRoot(), "conf.properties", new String[] { "VER_FIRMA=GENERICO,EU/IT" }, "ENABLECRLCHECK=0");
		ca = Pki.ca("CN=Test CA,O=Prova TSL,C=IT");
		tsa = Pki.emetti(ca, "CN=Test TSA,O=Prova TSL,C=IT", false, KeyUsage.digitalSignature, -Pki.GIORNO, Pki.GIORNO, null);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(a.dir, "tsl.zip")))) {
			// lists that do not parse, read before and after IT.xml (in the file system's order)
			for (String n : new String[] { "AT", "IT", "BE", "DE" }) {
				z.putNextEntry(new ZipEntry(n + ".xml"));
				z.write(n.equals("IT") ? Lista.firma(Lista.it(ca.cert, tsa.cert), ca) : "<non una lista".getBytes());
			}
		}
		uscita = a.esegui(ScaricaTSLTest.class.getName(), a.conf.getPath(), "tsl.zip", "certs");
		a.carica();
	}

	@Test
	public void scaricaTSLRiempieLaCartellaCheLaVerificaPoiUsa() throws Exception {
		File[] cer = new File(a.store, "CA/EU/IT").listFiles((d, n) -> n.endsWith(".cer"));
		assertEquals(uscita, 1, cer.length);
		assertArrayEquals(ca.cert.getEncoded(), Files.readAllBytes(cer[0].toPath()));
		assertTrue(new File(a.store, "CA/EU/IT/index").exists() && new File(a.dir, "certs/IT_TSA").list().length == 1);

		Pki utente = Pki.emetti(ca, "CN=Utente,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);
		RisultatiVerifica r = new RisultatiVerifica();
		assertEquals(0, new ValidaCertificato(utente.cert, "VER_FIRMA", new Date()).eseguiControlli(r));
		assertEquals(0, r.getVerifyChecks().getSignerTrustCheck());
		assertEquals(0, r.getVerifyChecks().checksWithErrors());
	}

	@Test
	public void unaListaIlleggibileNonPrendeICertificatiDiUnAltra() {
		for (String n : new String[] { "AT", "BE", "DE" })
			assertFalse(n, new File(a.store, "CA/EU/" + n).exists() || new File(a.dir, "certs/" + n).exists());
	}

	@Test
	public void conLaConfigurazioneIlFirmatarioDellaListaVieneValidato() throws Exception {
		Pki firmatario = Pki.emetti(ca, "CN=Firmatario TSL,O=Prova,C=IT", false, KeyUsage.digitalSignature, -Pki.GIORNO, Pki.GIORNO, null);
		Pki estraneo = Pki.emetti(null, "CN=Firmatario TSL,O=Prova,C=IT", false, KeyUsage.digitalSignature, -Pki.GIORNO, Pki.GIORNO, null);
		String xml = Lista.it(ca.cert, tsa.cert);
		Parameters.ITCERT = Lista.impronta(firmatario.cert);
		assertEquals(0, GestTSL.getInstance(Lista.firma(xml, firmatario), Environment.setXmlDsigProvider("XMLDSig")).verifyITSignature());
		// the expected fingerprint, but a signer the store does not trust
		Parameters.ITCERT = Lista.impronta(estraneo.cert);
		assertEquals(12, GestTSL.getInstance(Lista.firma(xml, estraneo), Environment.setXmlDsigProvider("XMLDSig")).verifyITSignature());
	}

	@Test
	public void archiviConPiuVociEVociInCima() throws Exception {
		File zip = new File(tmp.getRoot(), "voci.zip"), estratti = new File(tmp.getRoot(), "estratti");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String voce : new String[] { "lista/ca1.der", "ca2.der" }) {
				z.putNextEntry(new ZipEntry(voce));
				z.write(voce.getBytes());
			}
		}
		// apriArchivio: no extracted file stays open
		assertEquals(0, utils.apriArchivio(zip.getPath(), estratti.getPath() + "/"));
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().startsWith(estratti.getCanonicalPath()));
		// apriArchivioCNIPA: an entry without a folder keeps its name
		String ca = tmp.getRoot() + "/CA/";
		assertEquals(0, utils.apriArchivioCNIPA(zip.getPath(), ca, tmp.getRoot() + "/TSA/", "0"));
		assertArrayEquals("ca2.der".getBytes(), Files.readAllBytes(new File(ca, "ca2.der").toPath()));
		assertArrayEquals("lista/ca1.der".getBytes(), Files.readAllBytes(new File(ca, "ca1.der").toPath()));
	}
}

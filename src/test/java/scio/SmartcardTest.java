/*
 * Exercises the smart-card code against a reader and PKCS#11 token that must already be set up;
 * prepara fails at once when SCIOUtils finds no reader with a token. Each test gets a fresh
 * Ambiente with SIGNKEY=smartcard and a document to sign. The tests run EvvaLio or the smartcard
 * class and check each envelope against the certificate named by CARD_CERT or a default file.
 */
package scio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import evvalio.Ambiente;
import evvalio.Uscita;

/**
 * The smart-card jobs on the stand-in set up by .ci/smartcard-setup.sh (virtual reader and card,
 * softhsm2 token "Dispositivo firma" with PIN 1234, its certificate in $CARD_CERT).
 */
public class SmartcardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Ambiente a;
	File doc;
	/**
	 * Explicit ISO-8859-1 bytes keep the content comparisons free of the platform charset.
	 */
	byte[] testo = "documento da firmare con la carta\n".getBytes(StandardCharsets.ISO_8859_1);

	@Before
	public void prepara() throws Exception {
		assertNotNull("nessuna carta: eseguire .ci/smartcard-setup.sh", SCIOUtils.getReaderWithToken());
		a = new Ambiente(tmp.getRoot(), "conf.properties", new String[] { "VER_FIRMA=GENERICO,TEST" },
				"SIGNKEY=smartcard", "CERTIFICATECHECK=0", "KEYUSAGEALLOWED=1", "SIGNASCADES=1");
		doc = tmp.newFile("doc.txt");
		Files.write(doc.toPath(), testo);
	}

	/** EvvaLio modo on doc with the PIN, as the README starts it; returns its exit code. */
	private int firma(String modo, String pin) throws Exception {
		// esegui's output is ignored; the result is the exit code Ambiente records.
		a.esegui("evvalio.EvvaLio", a.conf.getPath(), a.policy.getPath(), modo, doc.getPath(), pin);
		return a.codiceUscita;
	}

	@Test
	public void trovaLettoreATRETokenDellaCarta() throws Exception {
		String out = Uscita.di(() -> smartcard.main(new String[0]));
		// The printed ATR, PKCS#11 library line and slot are all fixed by the card setup.
		assertTrue(out.contains("ATR: 3B951381018073FF01000B"));
		assertTrue(out.contains("library=/usr/lib/softhsm/libsofthsm2.so"));
		assertTrue(out.contains("Trovato slot: 0"));
	}

	static X509Certificate carta() throws Exception {
		String cer = System.getenv("CARD_CERT") != null ? System.getenv("CARD_CERT") : "/var/lib/softhsm/firma.cer";
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(cer));
	}

	@Test
	public void firmaConLaChiaveDellaCarta() throws Exception {
		X509Certificate carta = carta();
		File p7m = new File(doc.getPath() + ".p7m");
		// Both modes write the same .p7m, so it is deleted after each; asserting the delete also
		// proves the file was written.
		for (String modo : new String[] { "FIRMA", "FIRMASTREAM" }) {
			assertEquals(0, firma(modo, "1234"));
			CMSSignedData sd = new CMSSignedData(Files.readAllBytes(p7m.toPath()));
			SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(carta)));
			// The envelope is attached, so the signed content must be the document bytes.
			assertArrayEquals(testo, (byte[]) sd.getSignedContent().getContent());
			assertTrue(p7m.delete());
		}
	}

	/** smartcard.sign with the token's key once the PIN is given; before that it fails, giving no empty signature. */
	@Test
	public void signConIlToken() throws Exception {
		Provider p = smartcard.setup(null, "/conf/ATR.properties");
		// Before the PIN is given, signing must throw rather than return a signature.
		assertThrows(Exception.class, () -> smartcard.sign(testo));
		// Loading the PKCS11 store with the PIN logs in to the token, after which sign can reach
		// the key.
		KeyStore.getInstance("PKCS11", p).load(null, "1234".toCharArray());
		CMSSignedData sd = new CMSSignedData(smartcard.sign(testo));
		SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(carta())));
		assertArrayEquals(testo, (byte[]) sd.getSignedContent().getContent());
	}

	@Test
	public void pinErratoNonFirma() throws Exception {
		// A wrong PIN must end with a non-zero exit code and write no envelope.
		assertNotEquals(0, firma("FIRMA", "9999"));
		assertFalse(new File(doc.getPath() + ".p7m").exists());
	}
}

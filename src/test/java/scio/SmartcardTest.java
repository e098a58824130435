package scio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import evvalio.Uscita;

/**
 * The smart-card jobs on the stand-in set up by .ci/smartcard-setup.sh (virtual reader and card,
 * softhsm2 token "Dispositivo firma" with PIN 1234, its certificate in $CARD_CERT).
 */
public class SmartcardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File conf, policy, doc;
	byte[] testo = "documento da firmare con la carta\n".getBytes(StandardCharsets.ISO_8859_1);

	@Before
	public void prepara() throws Exception {
		assertNotNull("nessuna carta: eseguire .ci/smartcard-setup.sh", SCIOUtils.getReaderWithToken());
		conf = tmp.newFile("conf.properties");
		Files.write(conf.toPath(), Arrays.asList("SIGNKEY=smartcard", "CERTIFICATECHECK=0", "KEYUSAGEALLOWED=1",
				"SIGNASCADES=1", "LOG_LEVEL=3"), StandardCharsets.ISO_8859_1);
		policy = tmp.newFile("policy.properties");
		Files.write(policy.toPath(), Arrays.asList("VER_FIRMA=GENERICO,TEST"), StandardCharsets.ISO_8859_1);
		doc = tmp.newFile("doc.txt");
		Files.write(doc.toPath(), testo);
	}

	/** Runs a main class in a new JVM with the JDK flags of the README, in the test folder. */
	private int esegui(String... argomenti) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED",
				"--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(argomenti));
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		System.out.print(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		return p.waitFor();
	}

	private int firma(String modo, String pin) throws Exception {
		return esegui("evvalio.EvvaLio", conf.getPath(), policy.getPath(), modo, doc.getPath(), pin);
	}

	@Test
	public void trovaLettoreATRETokenDellaCarta() throws Exception {
		String out = Uscita.di(() -> smartcard.main(new String[0]));
		assertTrue(out.contains("ATR: 3B951381018073FF01000B"));
		assertTrue(out.contains("library=/usr/lib/softhsm/libsofthsm2.so"));
		assertTrue(out.contains("Trovato slot: 0"));
	}

	@Test
	public void firmaConLaChiaveDellaCarta() throws Exception {
		String cer = System.getenv("CARD_CERT") != null ? System.getenv("CARD_CERT") : "/var/lib/softhsm/firma.cer";
		X509Certificate carta = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(cer));
		File p7m = new File(doc.getPath() + ".p7m");
		for (String modo : new String[] { "FIRMA", "FIRMASTREAM" }) {
			assertEquals(0, firma(modo, "1234"));
			CMSSignedData sd = new CMSSignedData(Files.readAllBytes(p7m.toPath()));
			SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(carta)));
			assertArrayEquals(testo, (byte[]) sd.getSignedContent().getContent());
			// VERIFICA writes the signed content back beside the p7m
			assertTrue(doc.delete());
			assertEquals(0, esegui("evvalio.EvvaLio", conf.getPath(), policy.getPath(), "VERIFICA", p7m.getPath()));
			assertArrayEquals(testo, Files.readAllBytes(doc.toPath()));
			assertTrue(p7m.delete());
		}
	}

	@Test
	public void pinErratoNonFirma() throws Exception {
		assertNotEquals(0, firma("FIRMA", "9999"));
		assertFalse(new File(doc.getPath() + ".p7m").exists());
	}
}

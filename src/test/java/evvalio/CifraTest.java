/*
 * Encrypts a random file in this JVM for two recipient certificates, then decrypts a copy of the
 * result in a separate child JVM for each recipient, using that recipient's properties file and
 * key. Each decrypted file must equal the original. A final CIFRA run with a non-certificate as a
 * recipient must fail and leave no encrypted file.
 */
package evvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EvvaLio CIFRA to two certificates, then DECIFRA with each key (each in its own JVM, since
 * initEnvutil opens the decryption key store once per JVM), as the README starts them.
 */
public class CifraTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cifraPerDueEDecifraConOgniChiave() throws Exception {
		File dir = tmp.getRoot();
		Pki ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		// Both recipients are issued by the same CA with keyEncipherment usage.
		Pki uno = Pki.emetti(ca, "CN=Uno,O=Prova,C=IT", false, KeyUsage.keyEncipherment, -Pki.GIORNO, Pki.GIORNO, null);
		Pki due = Pki.emetti(ca, "CN=Due,O=Prova,C=IT", false, KeyUsage.keyEncipherment, -Pki.GIORNO, Pki.GIORNO, null);
		// Ambiente writes uno.properties with DECRYPTKEY added; due.properties is written by hand
		// with only the shared store and its own key.
		Ambiente a = new Ambiente(dir, "uno.properties", new String[0],
				"DECRYPTKEY=" + uno.p12(new File(dir, "uno.p12"), "1234").getAbsolutePath());
		Files.write(new File(dir, "due.properties").toPath(), Arrays.asList("CERTSSTORE=" + a.store.getAbsolutePath(),
				"DECRYPTKEY=" + due.p12(new File(dir, "due.p12"), "1234").getAbsolutePath()));
		byte[] dati = new byte[100000];
		// The fixed seed gives the same 100000 bytes on every run.
		new Random(4).nextBytes(dati);
		File chiaro = new File(dir, "dati.bin");
		Files.write(chiaro.toPath(), dati);
		String c1 = uno.der(new File(dir, "uno.cer")).getPath(), c2 = due.der(new File(dir, "due.cer")).getPath();

		// CIFRA writes dati.bin.enc next to its input, and the loop below reads it from there.
		EvvaLio.main(new String[] { "CIFRA", chiaro.getPath(), c1, c2 });
		for (String chi : new String[] { "uno", "due" }) {
			new File(dir, chi).mkdir();
			// Each recipient decrypts its own copy in its own folder, so the two dati.bin outputs
			// do not overwrite each other.
			Files.copy(new File(dir, "dati.bin.enc").toPath(), new File(dir, chi + "/dati.bin.enc").toPath());
			// The relative paths resolve against dir, the child's working directory, and "1234" is
			// the p12 password.
			a.esegui("evvalio.EvvaLio", "DECIFRA", chi + ".properties", chi + "/dati.bin.enc", "1234");
			assertArrayEquals(dati, Files.readAllBytes(new File(dir, chi + "/dati.bin").toPath()));
		}

		// a file that is not a certificate: an error and no output
		File altro = new File(dir, "altro.bin");
		Files.write(altro.toPath(), dati);
		try {
			// The second recipient is the plain data file, not a certificate.
			EvvaLio.main(new String[] { "CIFRA", altro.getPath(), c1, chiaro.getPath() });
			fail("cifrato per un file che non e' un certificato");
		} catch (Exception e) {
			assertFalse(new File(dir, "altro.bin.enc").exists());
		}
	}
}

/*
 * Checks two example programs, one that changes a PKCS12 keystore's password and one that copies a
 * keystore, each started in a child JVM through Ambiente.esegui. The test writes a fresh key and
 * certificate as a PKCS12 file, runs the program, and reopens the result with the JDK's KeyStore
 * to confirm the same key and certificate are inside. The child's working directory is the
 * temporary folder, so each fixed path the programs use resolves to a file the test prepared
 * there.
 */
package esempi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import evvalio.Ambiente;
import evvalio.Pki;

/**
 * esCambioPwdKs and EsempioCopiaKeystore, run in a working directory of their own: their fixed
 * Windows paths are there plain file names.
 */
public class KeystoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Opens the PKCS12 with the JDK's own provider and checks it holds p's key and certificate. */
	static void contiene(File f, String pwd, Pki p) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(f)) {
			ks.load(in, pwd.toCharArray());
		}
		// Only the first alias is read, so the store is expected to hold a single entry; an empty
		// store makes nextElement throw NoSuchElementException.
		String alias = ks.aliases().nextElement();
		assertEquals(p.cert, ks.getCertificate(alias));
		// The DER encodings are compared rather than the key objects, so the check does not depend
		// on which key class each side returns.
		assertTrue(Arrays.equals(p.chiavi.getPrivate().getEncoded(), ks.getKey(alias, pwd.toCharArray()).getEncoded()));
	}

	@Test
	public void cambioPasswordECopiaDelloStoreIaik() throws Exception {
		File dir = tmp.getRoot();
		Ambiente a = new Ambiente(dir, "conf.properties", new String[0]);
		// A self-signed (null issuer) non-repudiation certificate, valid from -Pki.GIORNO to
		// Pki.GIORNO.
		Pki p = Pki.emetti(null, "CN=Utente,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);

		// Where the backslash is not a path separator, this whole string is a single file name
		// inside dir, the same name the child JVM resolves the program's fixed path to.
		File orig = p.p12(new File(dir, "D:\\Progetti\\Crittografia\\certificati\\keystore_orig.p12"), "123456");
		byte[] prima = Files.readAllBytes(orig.toPath());
		assertTrue(a.esegui("esempi.esCambioPwdKs").contains("Cambio password eseguita"));
		// Differing bytes show the program rewrote the file rather than leaving it untouched.
		assertFalse(Arrays.equals(prima, Files.readAllBytes(orig.toPath())));
		// The rewritten file still opens with "123456" and still holds p's key and certificate.
		contiene(orig, "123456", p);

		p.p12(new File(dir, "D:\\Progetti\\workspaceiaik\\exported3.ks"), "KEYSTORE_PASSWORD");
		// The program's output is not checked; only the copy it writes is.
		a.esegui("esempi.EsempioCopiaKeystore");
		contiene(new File(dir, "D:\\Progetti\\workspaceiaik\\UTEF3.P12"), "KEYSTORE_PASSWORD", p);
	}
}

/*
 * Checks, against PKCS12 stores built on the fly, that the vault hands out a certificate and key
 * for index 1 or 2 by key usage, and that signer and encrypter refuse an expired certificate until
 * the matching parameter is "1". Each test issues certificates from a fresh CA and writes them
 * into a store through vault(). It then drives the static signer, encrypter and parameters. The
 * order in which a test sets those parameters decides each outcome.
 */
package evvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules signing and encryption rest on: the vault picks its key by key usage, and an expired
 * certificate is refused unless FIRMASCADUTO (signing) or CIFRASCADUTO (encryption) allow it.
 */
public class VaultTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the store, document and
	 * envelope files never outlive one test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A BC-written PKCS12 (password "1234") holding each key under its alias. */
	Vault vault(String[] alias, Pki... chiavi) throws Exception {
		// The BC provider is named explicitly, so it must already be registered or getInstance
		// throws.
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		// Loading with a null stream creates an empty store, which KeyStore requires before any
		// entry is set.
		ks.load(null, null);
		// alias and chiavi are paired by position, so alias needs at least as many entries as
		// chiavi; each key gets a one-certificate chain and the store password.
		for (int i = 0; i < chiavi.length; i++)
			ks.setKeyEntry(alias[i], chiavi[i].chiavi.getPrivate(), "1234".toCharArray(), new Certificate[] { chiavi[i].cert });
		File f = tmp.newFile();
		try (FileOutputStream os = new FileOutputStream(f)) {
			ks.store(os, "1234".toCharArray());
		}
		// The tests query the vault right after Open, so Open must leave the keys readable.
		Vault v = new Vault(f.getPath(), "PKCS12");
		v.Open("1234");
		return v;
	}

	@Test
	public void laChiaveESceltaPerKeyUsage() throws Exception {
		Pki ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		Pki firma = Pki.emetti(ca, "CN=Firma,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);
		Pki cifra = Pki.emetti(ca, "CN=Cifra,O=Prova,C=IT", false, KeyUsage.keyEncipherment, -Pki.GIORNO, Pki.GIORNO, null);
		// The encryption key is stored first, so the picks below cannot come from store order.
		Vault v = vault(new String[] { "cifra", "firma" }, cifra, firma);
		assertEquals(firma.cert, v.getCertificate(1));
		assertEquals(firma.chiavi.getPrivate(), v.getPrivateKey(1));
		assertEquals(cifra.cert, v.getCertificate(2));
		assertEquals(cifra.chiavi.getPrivate(), v.getPrivateKey(2));
		// The test expects null for index 0, which neither key serves.
		assertNull(v.getCertificate(0));
		// Asking for the signing certificate under the encryption key's alias yields null; the
		// next lookup shows alias matching ignores case.
		assertNull(v.getCertificate(1, "cifra"));
		assertEquals(firma.cert, v.getCertificate(1, "FIRMA"));
	}

	@Test
	public void certificatiScadutiSoloSeAmmessi() throws Exception {
		Pki ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		// Valid from two GIORNO ago until one GIORNO ago, so already expired; it carries both
		// usages, so it is a candidate for index 1 and 2 alike.
		Pki scaduto = Pki.emetti(ca, "CN=Scaduto,O=Prova,C=IT", false, KeyUsage.nonRepudiation | KeyUsage.keyEncipherment,
				-2 * Pki.GIORNO, -Pki.GIORNO, null);
		Pki valido = Pki.emetti(ca, "CN=Valido,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);
		File doc = tmp.newFile("doc.txt");
		Files.write(doc.toPath(), "documento\n".getBytes("UTF-8"));
		File p7m = new File(doc.getPath() + ".p7m"), enc = new File(doc.getPath() + ".enc");
		// The expired certificate in DER form is the recipient list for the encryption calls.
		String cer = scaduto.der(tmp.newFile("scaduto.cer")).getPath();

		// signing: an expired certificate is refused, unless FIRMASCADUTO=1; a valid one comes first
		Vault v = vault(new String[] { "scaduto" }, scaduto);
		// signer is static, so the vault and provider set here stay in force for every later sign
		// call in this test.
		signer.setVault(v);
		signer.setProviderName("BC");
		parameters.PAR_FIRMASCADUTO = "0";
		assertNull(v.getCertificate(1));
		try {
			signer.sign(doc.getPath(), p7m.getPath(), null, null, null);
			fail("firma con un certificato scaduto");
		} catch (Exception e) {
			// A refused signature must leave no output file behind.
			assertFalse(p7m.exists());
		}
		parameters.PAR_FIRMASCADUTO = "1";
		signer.sign(doc.getPath(), p7m.getPath(), null, null, null);
		assertTrue(p7m.exists());
		// The expired key is stored first under "a", yet the valid one is picked.
		assertEquals(valido.cert, vault(new String[] { "a", "b" }, scaduto, valido).getCertificate(1));

		// encryption: the same with CIFRASCADUTO, for the decryption key and for the recipients
		parameters.PAR_CIFRASCADUTO = "0";
		assertNull(v.getCertificate(2));
		try {
			encrypter.encrypt(doc.getPath(), enc.getPath(), new String[] { cer });
			fail("cifratura per un certificato scaduto");
		} catch (Exception e) {
			assertFalse(enc.exists());
		}
		parameters.PAR_CIFRASCADUTO = "1";
		// The vault is not reopened, so the parameter is read again at each lookup.
		assertEquals(scaduto.cert, v.getCertificate(2));
		encrypter.encrypt(doc.getPath(), enc.getPath(), new String[] { cer });
		assertTrue(enc.exists());
	}
}

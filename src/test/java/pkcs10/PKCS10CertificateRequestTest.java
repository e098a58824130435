/*
 * Drives PKCS10CertificateRequest in a temporary working directory set up by Ambiente.
 * generateCertificate writes a key pair into a PKCS12 store and a signed request file; the main
 * then imports a certificate from a fixed folder under that directory into the store. The import
 * test first offers a certificate for a foreign key, which must leave the store byte for byte as
 * it was. It then offers one for the request's own key, which must replace the stored certificate
 * while both key entries stay.
 */
package pkcs10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import evvalio.Ambiente;
import evvalio.CertificateUtils;
import evvalio.Pki;

/**
 * generateCertificate (key pair, placeholder certificate, request file), then the main's import
 * of D:/Progetti/workspacecrypto16/evvalio16/cifra.cer into UTEF.P12 there, run in a working
 * directory of its own.
 */
public class PKCS10CertificateRequestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both must match what generateCertificate is given, as apri and the alias lookups reuse them.
	 */
	static final String PWD = "KEYSTORE_PASSWORD", ALIAS = "Sign_Keypair0";

	static KeyStore apri(File p12) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, PWD.toCharArray());
		}
		return ks;
	}

	/**
	 * The subject comes from the request but the key is passed separately, so a test can pair that
	 * subject with a foreign key; the serial is the current millisecond time.
	 */
	static X509Certificate emetti(Pki ca, JcaPKCS10CertificationRequest req, PublicKey chiave) throws Exception {
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(new JcaX509v3CertificateBuilder(
				ca.cert, BigInteger.valueOf(now), new Date(now - Pki.GIORNO), new Date(now + Pki.GIORNO),
				req.getSubject(), chiave).build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC")
				.build(ca.chiavi.getPrivate())));
	}

	@Test
	public void richiestaPoiImportDelCertificato() throws Exception {
		// Registers BC, which apri and emetti name explicitly.
		CertificateUtils.installBCProvider();
		Ambiente a = new Ambiente(tmp.getRoot(), "conf.properties", new String[0]);
		// A File with this child name makes a folder tree inside the temporary root, where the
		// main looks for its files.
		File dir = new File(tmp.getRoot(), "D:/Progetti/workspacecrypto16/evvalio16");
		dir.mkdirs();
		new PKCS10CertificateRequest().generateCertificate("AAABBB00A00H000X", PWD, "87654321", "UTEF.P12", ALIAS,
				dir.getPath(), "reqfirma.p10", "C=IT, O=Prova, CN=");
		JcaPKCS10CertificationRequest req = new JcaPKCS10CertificationRequest(
				Files.readAllBytes(new File(dir, "reqfirma.p10").toPath())).setProvider("BC");
		// The request must be signed by the very key it carries.
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(req.getPublicKey())));
		assertTrue(req.getSubject().toString().contains("CN=AAABBB00A00H000X"));
		File p12 = new File(dir, "UTEF.P12");
		// The stored certificate carries the same public key as the request.
		assertEquals(req.getPublicKey(), apri(p12).getCertificate(ALIAS).getPublicKey());
		// Adds a second key entry to the same store; the last assertions check it survives the
		// import.
		new PKCS10CertificateRequest().generateCertificate("AAABBB00A00H000X", PWD, "87654321", "UTEF.P12",
				"Crypt_Keypair0", dir.getPath(), "reqcifra.p10", "C=IT, O=Prova, CN=");

		Pki ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		File cer = new File(dir, "cifra.cer");
		// Snapshot taken so a refused import can be shown to have left the store unchanged.
		byte[] prima = Files.readAllBytes(p12.toPath());
		// Same subject, fresh key, so it matches no key in the store.
		Files.write(cer.toPath(), emetti(ca, req, Pki.nuoveChiavi().getPublic()).getEncoded());
		assertTrue(a.esegui("pkcs10.PKCS10CertificateRequest", "CERTIMP").contains("non corrisponde"));
		assertArrayEquals(prima, Files.readAllBytes(p12.toPath()));

		X509Certificate giusto = emetti(ca, req, req.getPublicKey());
		Files.write(cer.toPath(), giusto.getEncoded());
		assertTrue(a.esegui("pkcs10.PKCS10CertificateRequest", "CERTIMP").contains("Eseguita la import"));
		KeyStore ks = apri(p12);
		// The import swapped in the certificate for the request's key under the signing alias, and
		// the entry is still a key entry.
		assertEquals(giusto, ks.getCertificate(ALIAS));
		assertTrue(ks.isKeyEntry(ALIAS));
		assertTrue(ks.isKeyEntry("Crypt_Keypair0"));
	}

	/** The mode of the argument runs: CERTREQ writes the request; with none the import runs. */
	@Test
	public void modoDellArgomento() throws Exception {
		Ambiente a = new Ambiente(tmp.getRoot(), "conf.properties", new String[0]);
		File dir = new File(tmp.getRoot(), "D:/Progetti/workspacecrypto16/evvalio16");
		dir.mkdirs();
		// CERTREQ must write both the request file and the key entry.
		assertTrue(a.esegui("pkcs10.PKCS10CertificateRequest", "CERTREQ").contains("Eseguita la richiesta"));
		assertTrue(new File(dir, "reqfirma.p10").exists() && apri(new File(dir, "UTEF.P12")).isKeyEntry(ALIAS));
		// With no argument the import path runs, and its output names the certificate file it
		// looks for.
		assertTrue(a.esegui("pkcs10.PKCS10CertificateRequest").contains("evvalio16/cifra.cer"));
	}
}

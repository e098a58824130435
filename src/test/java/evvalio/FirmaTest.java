package evvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EvvaLio FIRMA and FIRMASTREAM with a BC-written SIGNKEY p12, checked with BouncyCastle
 * (VerificaTest verifies a p7m of the project's signer with VERIFICA).
 */
public class FirmaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The only signer of the attached p7m: signed by cert, over contenuto, verified by BC. */
	static SignerInformation firmatario(File p7m, X509Certificate cert, byte[] contenuto) throws Exception {
		CMSSignedData sd = new CMSSignedData(Files.readAllBytes(p7m.toPath()));
		assertArrayEquals(contenuto, (byte[]) sd.getSignedContent().getContent());
		assertEquals(1, sd.getSignerInfos().size());
		SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.getSID().match(new X509CertificateHolder(cert.getEncoded())));
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)));
		return si;
	}

	@Test
	public void firmaEFirmaStreamDannoP7mVerificabili() throws Exception {
		Pki ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		Pki utente = Pki.emetti(ca, "CN=Firmatario,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);
		File p12 = utente.p12(tmp.newFile("firma.p12"), "1234", ca.cert);
		Ambiente a = new Ambiente(tmp.getRoot(), "conf.properties", new String[] { "VER_FIRMA=GENERICO,TEST" },
				"SIGNKEY=" + p12.getAbsolutePath(), "SIGNASCADES=1", "KEYUSAGEALLOWED=1");
		byte[] testo = "documento di prova\n".getBytes("UTF-8");
		File doc = new File(tmp.getRoot(), "doc.txt");
		Files.write(doc.toPath(), testo);
		String conf = a.conf.getPath(), policy = a.policy.getPath();

		// FIRMA (p12 opened with "1234"), CAdES: SHA-256 and signing-certificate-v2
		EvvaLio.main(new String[] { conf, policy, "FIRMA", doc.getPath() });
		File p7m = new File(doc.getPath() + ".p7m");
		SignerInformation si = firmatario(p7m, utente.cert, testo);
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), si.getDigestAlgOID());
		assertNotNull(si.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));

		// FIRMASTREAM with the pin given, SHA-1 without CAdES attributes
		parameters.PAR_SIGNASCADES = "0";
		parameters.PAR_SHAALGORITHM = "1";
		p7m.delete();
		EvvaLio.main(new String[] { conf, policy, "FIRMASTREAM", doc.getPath(), "1234" });
		si = firmatario(p7m, utente.cert, testo);
		assertEquals(OIWObjectIdentifiers.idSHA1.getId(), si.getDigestAlgOID());
		assertNull(si.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));

		// a wrong pin gives an error, not a signature
		p7m.delete();
		try {
			EvvaLio.main(new String[] { conf, policy, "FIRMASTREAM", doc.getPath(), "9999" });
			fail("pin errato accettato");
		} catch (Exception e) {
			assertFalse(p7m.exists());
		}

		// FIRMA with the p12 protected by another password than "1234", given as <pin>
		utente.p12(p12, "segreta", ca.cert);
		EvvaLio.main(new String[] { conf, policy, "FIRMA", doc.getPath(), "segreta" });
		firmatario(p7m, utente.cert, testo);
	}
}

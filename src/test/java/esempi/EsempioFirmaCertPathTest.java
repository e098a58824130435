/*
 * Builds a three-level chain, a PKCS#12 holding the signer's key and certificate with no chain
 * certificates passed, and a folder holding the CA and sub-CA certificates in DER form. It then
 * runs EsempioFirmaCertPath.main on a small text file and checks the .p7m written next to it. The
 * checks cover attached content, a valid signature, a SigningCertificateV2 attribute, and exactly
 * the three certificates.
 */
package esempi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import evvalio.Pki;

/** EsempioFirmaCertPath: a CAdES p7m carrying every certificate of the directory given. */
public class EsempioFirmaCertPathTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firmaConICertificatiDellaCartella() throws Exception {
		Pki ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		Pki sub = Pki.emetti(ca, "CN=Sub CA,O=Prova,C=IT", true, KeyUsage.keyCertSign, -Pki.GIORNO, Pki.GIORNO, null);
		Pki utente = Pki.emetti(sub, "CN=Firmatario,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);
		File p12 = utente.p12(tmp.newFile("firma.p12"), "segreta");
		File certdir = tmp.newFolder("certdir");
		ca.der(new File(certdir, "ca.cer"));
		sub.der(new File(certdir, "sub.cer"));
		byte[] testo = "documento di prova\n".getBytes("UTF-8");
		File doc = tmp.newFile("doc.txt");
		Files.write(doc.toPath(), testo);

		// The arguments are the document, the keystore, its password, and the certificate folder,
		// in that order.
		EsempioFirmaCertPath.main(new String[] { doc.getPath(), p12.getPath(), "segreta", certdir.getPath() });

		CMSSignedData sd = new CMSSignedData(Files.readAllBytes(new File(doc.getPath() + ".p7m").toPath()));
		// The content is attached, so the signed data returns the original bytes.
		assertArrayEquals(testo, (byte[]) sd.getSignedContent().getContent());
		SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
		// Verifies with the BC provider against the signer's certificate.
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(utente.cert)));
		assertNotNull(si.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
		Set<X509CertificateHolder> attesi = new HashSet<X509CertificateHolder>();
		for (Pki p : new Pki[] { ca, sub, utente })
			attesi.add(new X509CertificateHolder(p.cert.getEncoded()));
		// Set equality fails on any missing or extra certificate. The expected certificates are
		// wrapped as X509CertificateHolder so they can be compared with what getMatches returns.
		assertEquals(attesi, new HashSet<Object>(sd.getCertificates().getMatches(null)));
	}
}

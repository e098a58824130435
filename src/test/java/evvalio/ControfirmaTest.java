/*
 * Runs EvvaLio CONTROFIRMA on a p7m signed with a signer's PKCS12, then RIMUOVICONTROFIRMA on the
 * same file, and checks the result each time by parsing the p7m with BouncyCastle. The signer and
 * the countersigner both come from one test CA. The countersigner's p12 is given as SIGNKEY, and
 * its certificate is written where the removal step reads it. The removal run expects the file
 * left by the countersigning run, so the two steps must run in this order.
 */
package evvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EvvaLio CONTROFIRMA (configuration in the file CONTROFIRMA) then RIMUOVICONTROFIRMA
 * (configuration in the file RIMUOVICONTROFIRMA, certificate certificati/EntrateTF.cer), each run
 * as the README starts it in a working directory of its own.
 */
public class ControfirmaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The signer identifier is matched first, so with `&&` the signature is verified only against
	 * the certificate that the SignerInformation names.
	 */
	static boolean verifica(SignerInformation si, X509Certificate cert) throws Exception {
		return si.getSID().match(new X509CertificateHolder(cert.getEncoded()))
				&& si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
	}

	/**
	 * The `-1` limit keeps trailing empty pieces. For example, "aXbX" split on "X" gives
	 * ["a","b",""], which is 3 pieces, so the count is 2. `cosa` is a regex, and the phrases
	 * passed in have no metacharacters.
	 */
	static int conta(String testo, String cosa) {
		return testo.split(cosa, -1).length - 1;
	}

	@Test
	public void controfirmaPoiRimozione() throws Exception {
		Pki ca = Pki.ca("CN=Test CA,O=Prova,C=IT");
		Pki firma = Pki.emetti(ca, "CN=Firmatario,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);
		Pki contro = Pki.emetti(ca, "CN=Controfirmatario,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);
		File dir = tmp.getRoot();
		Ambiente a = new Ambiente(dir, "CONTROFIRMA", new String[0], "SIGNKEY="
				+ contro.p12(new File(dir, "contro.p12"), "1234").getAbsolutePath(), "CERTIFICATECHECK=0", "SIGNASCADES=1");
		// The removal command reads a file named after itself, so it gets a byte copy of the same
		// settings.
		Files.copy(a.conf.toPath(), new File(dir, "RIMUOVICONTROFIRMA").toPath());
		firma.der(new File(dir, "firma.cer"));
		// The countersigner's certificate goes to the path that RIMUOVICONTROFIRMA uses. `der`
		// creates the `certificati` folder.
		contro.der(new File(dir, "certificati/EntrateTF.cer"));
		// the p7m to countersign, signed with the signer's vault
		Files.write(new File(dir, "doc.txt").toPath(), "documento\n".getBytes("UTF-8"));
		Vault v = new Vault(firma.p12(new File(dir, "firma.p12"), "1234").getPath(), "PKCS12");
		v.Open("1234");
		signer.setVault(v);
		signer.setProviderName("BC");
		File p7m = new File(dir, "doc.txt.p7m");
		// The document is signed with the signer's key only, so the p7m starts with one signer and
		// no countersignature.
		signer.sign(new File(dir, "doc.txt").getPath(), p7m.getPath(), null, null, null);

		String out = a.esegui("evvalio.EvvaLio", "CONTROFIRMA", "doc.txt.p7m", "1234", "firma.cer");
		// Two "Firma integra" lines are expected, one for the original signature and one for the
		// new countersignature.
		assertEquals(2, conta(out, "Firma integra"));
		SignerInformation si = (SignerInformation) new CMSSignedData(Files.readAllBytes(p7m.toPath()))
				.getSignerInfos().getSigners().iterator().next();
		assertTrue(verifica(si, firma.cert));
		assertEquals(1, si.getCounterSignatures().size());
		assertTrue(verifica((SignerInformation) si.getCounterSignatures().getSigners().iterator().next(), contro.cert));

		// The p7m is rewritten in place, so it is read again from disk below.
		out = a.esegui("evvalio.EvvaLio", "RIMUOVICONTROFIRMA", "doc.txt.p7m", "x");
		assertEquals(1, conta(out, "Firma integra"));
		si = (SignerInformation) new CMSSignedData(Files.readAllBytes(p7m.toPath())).getSignerInfos().getSigners()
				.iterator().next();
		assertTrue(verifica(si, firma.cert));
		assertEquals(0, si.getCounterSignatures().size());
	}
}

package evvalio;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * Cifratura CMS (EnvelopedData) di un file per uno o piu' destinatari.
 */
public class encrypter {

	/**
	 * Cifra inputFile in outputFile, leggibile con la chiave di ciascun certificato. Tutti i
	 * certificati sono controllati prima di scrivere l'output: un file che non e' un certificato,
	 * o un certificato scaduto quando CIFRASCADUTO non vale "1", da' un'eccezione.
	 *
	 * @param certFiles file dei certificati dei destinatari
	 */
	public static void encrypt(String inputFile, String outputFile, String[] certFiles) throws Exception {
		if (certFiles.length == 0)
			throw new Exception("Nessun certificato destinatario");
		CertificateUtils.installBCProvider();
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		for (int i = 0; i < certFiles.length; i++) {
			X509Certificate cert = null;
			try {
				cert = CertificateUtils.makeX509Cert(certFiles[i]);
			}
			catch (Exception e) {
				utils.writeLog1("Errore nella lettura del certificato " + certFiles[i] + ": " + e.getMessage());
			}
			if (cert == null)
				throw new Exception("Il file " + certFiles[i] + " non e' un certificato X509");
			if (new Date().after(cert.getNotAfter()) && !"1".equals(parameters.PAR_CIFRASCADUTO))
				throw new Exception("Il certificato " + certFiles[i] + " e' scaduto il " + cert.getNotAfter());
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC"));
			utils.writeLog3("Destinatario: " + cert.getSubjectDN());
		}
		byte[] dati = util.getBytesFromFile(inputFile);
		// PAR_ENCRYPTION_ALG holds the OID of the content encryption algorithm.
		CMSEnvelopedData env = gen.generate(new CMSProcessableByteArray(dati),
				new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(parameters.PAR_ENCRYPTION_ALG)).setProvider("BC").build());
		Files.write(new File(outputFile).toPath(), env.getEncoded());
	}
}

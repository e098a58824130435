package evvalio;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.util.encoders.Base64;

/**
 * Decifratura di un file CMS EnvelopedData con la chiave di cifratura (key usage
 * keyEncipherment) di un vault.
 */
public class decrypter {
	static final int KU_CIFRA = 2;
	private static Vault _vault = null;
	public static String providerName = "";

	public static void setVault(Vault vault) {
		_vault = vault;
	}

	public static void setProviderName(String pn) {
		providerName = pn;
	}

	/**
	 * Decifra inputFile in outputFile con il primo vault il cui certificato di cifratura e' tra i
	 * destinatari.
	 *
	 * @param vaults vault da usare; null per il vault di default
	 * @param certOut certOut[0] riceve il certificato usato
	 */
	public static void desecure(String inputFile, String outputFile, Vault[] vaults, X509Certificate[] certOut) throws Exception {
		byte[] buffer = util.getBytesFromFile(inputFile);
		if (util.isBase64Encoded(buffer))
			buffer = Base64.decode(buffer);
		CMSEnvelopedData env = new CMSEnvelopedData(buffer);
		if (vaults == null)
			vaults = new Vault[] { _vault };
		for (int i = 0; i < vaults.length; i++) {
			X509Certificate cert = vaults[i].getCertificate(KU_CIFRA);
			if (cert == null) {
				utils.writeLog2("Certificato di cifratura non trovato nel vault " + i);
				continue;
			}
			RecipientInformation ri = env.getRecipientInfos().get(new JceKeyTransRecipientId(cert));
			if (ri == null) {
				utils.writeLog3("Il certificato " + cert.getSubjectDN() + " non e' destinatario del file");
				continue;
			}
			JceKeyTransEnvelopedRecipient destinatario = new JceKeyTransEnvelopedRecipient(vaults[i].getPrivateKey(KU_CIFRA));
			if (!providerName.equals(""))
				destinatario.setProvider(providerName);
			Files.write(new File(outputFile).toPath(), ri.getContent(destinatario));
			certOut[0] = cert;
			return;
		}
		throw new Exception("Nessun certificato di cifratura del vault e' destinatario del file " + inputFile);
	}
}

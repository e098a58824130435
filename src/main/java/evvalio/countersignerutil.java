package evvalio;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.CollectionStore;

/**
 * Controfirma CMS: aggiunge a un firmatario di una busta p7m una controfirma fatta con la chiave
 * del vault, o toglie la controfirma fatta con un certificato.
 */
public class countersignerutil {
	private static Vault _vault = null;
	public static String providerName = "";

	public static void setVault(Vault vault) {
		_vault = vault;
	}

	public static void setProviderName(String pn) {
		providerName = pn;
	}

	/**
	 * Aggiunge nel file cmsfilename al firmatario con il certificato dato una controfirma fatta con
	 * la chiave di firma del vault (KEYUSAGEALLOWED, ALIAS_FIRMA, SHAALGORITHM e SIGNASCADES come
	 * per la firma), aggiunge alla busta il certificato del controfirmatario e riscrive il file.
	 */
	public static void controfirma(String cmsfilename, X509Certificate certificato) throws Exception {
		CMSSignedData signedData = verifier.getCMSSigneDataDERFormat(new ByteArrayInputStream(util.getBytesFromFile(cmsfilename)), true);
		int ku = Integer.parseInt(parameters.PAR_KEYUSAGEALLOWED);
		X509Certificate cert = _vault.getCertificate(ku, parameters.PAR_ALIAS_FIRMA);
		PrivateKey pk = _vault.getPrivateKey(ku, parameters.PAR_ALIAS_FIRMA);
		if (cert == null || pk == null)
			throw new Exception("Non e' stato possibile trovare il certificato di firma nel vault di default");
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		signerutil.addSignerCMSGenerator(signGen, cert, pk);

		X509CertificateHolder cercato = new X509CertificateHolder(certificato.getEncoded());
		ArrayList firmatari = new ArrayList();
		boolean trovato = false;
		Iterator it = signedData.getSignerInfos().getSigners().iterator();
		while (it.hasNext()) {
			SignerInformation si = (SignerInformation) it.next();
			if (!trovato && si.getSID().match(cercato)) {
				// The provider set with the signing key store (a smart card's one, or BC).
				si = SignerInformation.addCounterSigners(si, signGen.generateCounterSigners(si, providerName));
				trovato = true;
			}
			firmatari.add(si);
		}
		if (!trovato)
			throw new Exception("Firmatario non trovato nella busta: " + certificato.getSubjectDN());
		utils.writeLog3("Controfirmato il firmatario " + certificato.getSubjectDN());
		signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(firmatari));

		Collection certs = new ArrayList(signedData.getCertificates().getMatches(null));
		X509CertificateHolder controfirmatario = new X509CertificateHolder(cert.getEncoded());
		if (!certs.contains(controfirmatario))
			certs.add(controfirmatario);
		signerutil.saveSignature(CMSSignedData.replaceCertificatesAndCRLs(signedData, new CollectionStore(certs),
				signedData.getAttributeCertificates(), signedData.getCRLs()), cmsfilename);
	}

	/**
	 * Toglie dal file cmsfilename la prima controfirma (di un firmatario di primo livello) fatta
	 * con il certificato dato, e riscrive il file; le altre controfirme e gli altri attributi non
	 * firmati restano. Senza corrispondenze la busta e' riscritta invariata.
	 */
	public static void rimuoviControfirma(String cmsfilename, X509Certificate certificato) throws Exception {
		CMSSignedData signedData = verifier.getCMSSigneDataDERFormat(new ByteArrayInputStream(util.getBytesFromFile(cmsfilename)), true);
		X509CertificateHolder cercato = new X509CertificateHolder(certificato.getEncoded());
		ArrayList firmatari = new ArrayList();
		boolean trovato = false;
		Iterator it = signedData.getSignerInfos().getSigners().iterator();
		while (it.hasNext()) {
			SignerInformation si = (SignerInformation) it.next();
			if (!trovato) {
				ArrayList restanti = new ArrayList();
				Iterator itc = si.getCounterSignatures().getSigners().iterator();
				while (itc.hasNext()) {
					SignerInformation cs = (SignerInformation) itc.next();
					if (!trovato && cs.getSID().match(cercato))
						trovato = true;
					else
						restanti.add(cs);
				}
				if (trovato) {
					AttributeTable attr = si.getUnsignedAttributes().remove(CMSAttributes.counterSignature);
					si = SignerInformation.replaceUnsignedAttributes(si, attr.size() == 0 ? null : attr);
					if (!restanti.isEmpty())
						si = SignerInformation.addCounterSigners(si, new SignerInformationStore(restanti));
				}
			}
			firmatari.add(si);
		}
		if (!trovato)
			utils.writeLog2("Controfirma non trovata: " + certificato.getSubjectDN());
		else {
			utils.writeLog3("Rimossa la controfirma di " + certificato.getSubjectDN());
			signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(firmatari));
		}
		signerutil.saveSignature(signedData, cmsfilename);
	}
}

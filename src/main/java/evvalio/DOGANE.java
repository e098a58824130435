package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;

/**
 * Certificato di firma dei servizi telematici delle Dogane: i controlli sono quelli di
 * TELEMATICO, l'identificativo del firmatario e' il CN del subject.
 */
public class DOGANE extends TELEMATICO {

	public DOGANE(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
	}

	public String leggiIDSigner() {
		return CertificateParse.getPartFromDN(cert.getSubjectDN().toString(), "cn");
	}
}

package dortarex;

import evvalio.CertificateUtils;
import evvalio.RisultatiVerifica;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Sceglie la chiave di verifica dal certificato del firmatario presente nel KeyInfo
 * (il primo certificato non di CA di X509Data) e lo registra nei risultati.
 */
public class KeyValueKeySelector extends KeySelector {

	private RisultatiVerifica risultati;
	private boolean controllaAlgoritmo;

	/**
	 * @param risultati risultati in cui registrare il certificato del firmatario
	 * @param certificato non usato (Verifier passa null)
	 * @param algoritmo non usato (Verifier passa null)
	 * @param controllaAlgoritmo se true la chiave deve essere del tipo dell'algoritmo di firma
	 */
	public KeyValueKeySelector(RisultatiVerifica risultati, X509Certificate[] certificato, String[] algoritmo, boolean controllaAlgoritmo) {
		this.risultati = risultati;
		this.controllaAlgoritmo = controllaAlgoritmo;
	}

	public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
		if (keyInfo == null)
			throw new KeySelectorException("KeyInfo non presente");

		X509Certificate firmatario = null;
		for (Object o : keyInfo.getContent())
			if (o instanceof X509Data)
				for (Object c : ((X509Data) o).getContent())
					if (c instanceof X509Certificate && (firmatario == null || firmatario.getBasicConstraints() != -1))
						firmatario = (X509Certificate) c;
		if (firmatario == null)
			throw new KeySelectorException("Certificato del firmatario non presente nel KeyInfo");

		PublicKey chiave = firmatario.getPublicKey();
		if (controllaAlgoritmo && !method.getAlgorithm().toLowerCase().contains(chiave.getAlgorithm().toLowerCase()))
			throw new KeySelectorException("Chiave " + chiave.getAlgorithm() + " non adatta all'algoritmo " + method.getAlgorithm());

		try {
			firmatario = CertificateUtils.makeX509Cert(firmatario.getEncoded());
		} catch (Exception e) {
			throw new KeySelectorException(e);
		}
		risultati.setSignerCert(firmatario);
		return () -> chiave;
	}
}

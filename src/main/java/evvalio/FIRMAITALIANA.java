/*
 * Runs signature-certificate checks in which the name, signer ID, key-usage and final Check logic
 * are delegated to a FIRMAITALIANAUTL helper, built with the certificate and a format flag taken
 * from its notBefore. verificaFormato grades the signature format, digest and encryption algorithm
 * against cutoff dates held in parameters and writes flag/code pairs into VerifyChecks.
 * certificateStatus adds rules for expired certificates based on a CRL's ExpiredCertsOnCRL date.
 * Errors from the parent and from the helper are merged into one pair of vectors.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;

public class FIRMAITALIANA extends CertificatoFirma {

	private FIRMAITALIANAUTL cnipautl = null; 
	/**
	 * True for certificates whose notBefore is not earlier than the constructor's cutoff. The
	 * constructor without a certificate leaves it false.
	 */
	boolean nuovoformato= false;
	public FIRMAITALIANA(X509Certificate _certificato, String _cartella,Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
		// Calendar months are zero-based, and getInstance keeps the current time of day, so the
		// cutoff falls on the chosen day at the present clock time. A notBefore exactly on that
		// instant counts as the new format.
		Calendar cl = Calendar.getInstance();
		cl.set(2006, 8, 3);
		Date inizio = cert.getNotBefore();
		if(cl.getTime().after(inizio)) nuovoformato = false;
		else nuovoformato = true;
		
		this.cnipautl = new FIRMAITALIANAUTL (_certificato, nuovoformato);
		
	}
	
	public FIRMAITALIANA(String _cartella, Boolean _check_crl) throws Exception {
		super(_cartella, _check_crl);
		this.cnipautl = new FIRMAITALIANAUTL (null, nuovoformato);
	}
	
	/**
	 * The parent's Check result is discarded, and only the helper's answer is returned. The
	 * runtime class name is passed without its package, so evvalio.FIRMAITALIANA becomes
	 * FIRMAITALIANA, and a subclass would pass its own name.
	 */
	public boolean Check(Risultati risultati) throws Exception {
		
		super.Check(risultati);
		boolean flag=true;
		// recupero il nome della classe senza package
		String classe = this.getClass().getName();
		int ind = classe.lastIndexOf('.');
		if(ind > 0) classe = classe.substring(ind+1);

		return this.cnipautl.Check(risultati, classe);
		
	}
	
	public String[] leggiNome(){
		
		return this.cnipautl.leggiNome();
		
	}
	public String leggiIDSigner() {
		
		return this.cnipautl.leggiIDSigner();
	}
	
	public boolean KUCheck(Risultati risultati) throws Exception {
		return this.cnipautl.KUCheck(risultati);
	}
	
	/**
	 * Appends the helper's messages and codes after the parent's, so v[0] and v[1] stay
	 * index-aligned as long as the helper's two vectors are.
	 */
	public Vector [] getCertificateFormatErrors(Risultati risultati) throws Exception {
		Vector [] v = super.getCertificateFormatErrors(risultati);
		Vector [] v2 = this.cnipautl.getCertificateFormatErrors(risultati);
		int size = v2[0].size();
		if(size>0) v[0].addAll(v2[0]);
		size = v2[1].size();
		if(size>0) v[1].addAll(v2[1]);
		return v;
	}
	public Vector [] getErrors(Risultati risultati) throws Exception {

		return super.getErrors(risultati);
	}


		
	/**
	 * A PAdES result whose format check is false skips every check below. A null date means the
	 * current time. Format 298 skips everything, including the algorithm checks. After the first
	 * cutoff, 299 passes with code 0. Before primoluglio2011, 300 or any other value gets check 0
	 * with code 300 or 301; from that date on, the same codes come with check 1. Before the first
	 * cutoff the format passes with code 0.
	 */
	public void verificaFormato(Risultati risultati,Date dataverifica) throws Exception {
		VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
		if(risultati instanceof RisultatiVerifica && (((RisultatiVerifica)risultati).ispades) ) {
		if(((RisultatiVerifica)risultati).getPadesFormatCheck()==false) return;
		}
		
			int res = risultati.getSignatureFormat();
			 if(dataverifica==null) dataverifica = new Date();
			if(res!= 298) { 
			// il formato viene valutato solo per verifiche successive al 31/08/2010
			if(dataverifica.after(parameters.trentunagosto2010.getTime())) {

				if(res!=299) {
					if(dataverifica.before(parameters.primoluglio2011.getTime())){
						if(res==300) {

							vc.setIsCadesCheck(0);
							vc.setIsCadesCodeCheck(300);
						}else {
							vc.setIsCadesCheck(0);
							vc.setIsCadesCodeCheck(301);
						}
					}
					else {
						if(res==300) {
						vc.setIsCadesCheck(1);
						vc.setIsCadesCodeCheck(300);
					} else {
						vc.setIsCadesCheck(1);
						vc.setIsCadesCodeCheck(301);
					}
					}
				}else {

					vc.setIsCadesCheck(0);
					vc.setIsCadesCodeCheck(0);
				}
			}else {
				
				vc.setIsCadesCheck(0);
				vc.setIsCadesCodeCheck(0);
			}
		
		// Without signer information, only the format result is kept. The digest OID is resolved
		// through the BC provider, which must be registered, otherwise getInstance throws.
		SignerInformation signer = ((RisultatiVerifica)risultati).getSignerInformation();
		if(signer==null) return;

		String oid1 = signer.getDigestAlgOID();
		risultati.setDigestAlgorithmOid(oid1);
		MessageDigest sha = MessageDigest.getInstance(oid1, "BC");
		String algorithm = sha.getAlgorithm();
		risultati.setDigestAlgorithm(algorithm);

		String encalg = signer.getEncryptionAlgOID();
		// Any OID not listed keeps the value -1 and reaches the failing default branch.
		int encryptionalg = -1;
		if(encalg.equals("1.2.840.113549.1.1.1"))
			encryptionalg = 0;
		else if(encalg.equals("1.2.840.113549.1.1.11"))
			encryptionalg = 1;
		else if(encalg.equals("1.2.840.10045.4.3.2"))
			encryptionalg = 4;

		// Digest and encryption checks are written only for format 299. Only SHA-256 sets alg to
		// 4. Any other digest fails from primoluglio2011 on; before that date it passes and sets
		// tratta_come_pkcs7, which then also lets an unlisted encryption OID pass. Example: SHA-1
		// with an unknown encryption OID gives both checks 0 when verified before that cutoff, and
		// both checks 1 when verified after it.
		int alg = 0;
		if(oid1.equals(CMSSignedDataGenerator.DIGEST_SHA256)) alg = 4;
		boolean tratta_come_pkcs7=false;
		if(res==299) {
		switch (alg) {
			case 4:
				risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
				risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(0);
				break;
			default:
				if(dataverifica.before(parameters.primoluglio2011.getTime())) {
					risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
					risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(0);
					tratta_come_pkcs7 = true;
					break;
					}
				risultati.getVerifyChecks().setDigestAlgorithmOidCheck(1);
				risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(1);
				break;
		}
		switch(encryptionalg) {
			case 0:
				vc.setEncryptionAlgCheck(0);
				vc.setEncryptionAlgCodeCheck(0);
				break;
			case 1:
			case 4:
				vc.setEncryptionAlgCheck(0);
				vc.setEncryptionAlgCodeCheck(0);
				break;
			default:
				if(tratta_come_pkcs7) {
					vc.setEncryptionAlgCheck(0);
					vc.setEncryptionAlgCodeCheck(0);
					break;
				}
				vc.setEncryptionAlgCheck(1);
				vc.setEncryptionAlgCodeCheck(1);
				break;
		
		}
		}
		}
	}


	// dati relativi alla verifica
	//cert=certificato di cui vedere lo stato
	//crl=crl da cui ricavare le informazioni sul certificato
	public int certificateStatus(X509Certificate cert,X509CRL crl , Risultati risultati, Date datarif,boolean is_valid) throws Exception {
		// Only certificates already expired by the current clock are judged, and only when datarif
		// is before primosettembre2010; every other case returns 0. A CRL without an
		// ExpiredCertsOnCRL date then gives 113. A datarif earlier than that date gives 112, and a
		// datarif equal to or later than it gives 0.
		int iret = 0; 
		X509CRLEntry entry = null;
		boolean res = true;
		
		Date certexpiredoncrl_from = CertificateParse.getExpiredCertsOnCRL(crl);
		
		String tipo= risultati.getTipoCertificato().toUpperCase();
		
		Date oggi = new Date();
		boolean scaduto_oggi = oggi.after(cert.getNotAfter());
		
		boolean ancora_non_valido_oggi = oggi.before(cert.getNotBefore());
		
		if(scaduto_oggi) {
			if(!(datarif.before(parameters.primosettembre2010.getTime()))) return 0;
			if(certexpiredoncrl_from==null) {
				
				utils.writeLog2(crl.getIssuerDN()+
						"Certificato scaduto ed estensione ExpiredCertsOnCRL non presente nella crl: il certificatore non garantisce le informazioni sulla eventuale revoca "+
						" per la crl "+crl.getIssuerDN());
				return 113;
			}
			else {
				if(datarif.before(certexpiredoncrl_from)) {
					
					utils.writeLog2(crl.getIssuerDN()+
							"Certificato scaduto e data di verifica antecedente a quella indicata dall'estensione ExpiredCertsOnCRL: il certificatore non garantisce le informazioni sulla eventuale revoca "+
							" per la crl "+crl.getIssuerDN());
					return 112;
				}
				else return 0;
			}
		}
		return iret;
	}
}

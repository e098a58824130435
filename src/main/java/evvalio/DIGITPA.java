/*
 * Accepts a certificate only when its fingerprint string, as produced by CertificateParse, equals
 * one of fixed hex constants, and records the outcome in the VerifyChecks of a RisultatiVerifica.
 * Check writes the fingerprint flags, and getCertificateFormatErrors later reads them and adds a
 * message to the parent's error vectors. Most other overrides return null, false or 0 or do
 * nothing, so this type adds no key-usage, name, integrity, format or revocation logic of its own.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class DIGITPA extends Certificato {
	
	public DIGITPA(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
	}
	
	/**
	 * A static check that needs no instance. A signer whose fingerprint cannot be computed is
	 * rejected with false instead of letting the exception escape. Otherwise it passes only on an
	 * exact, case-sensitive match with the single constant.
	 */
	public static boolean ChekFingerprintSigner(X509Certificate signer) throws Exception {
		
		String fingerprint;
		try {
			fingerprint = CertificateParse.getFingerprintAsString(signer);
		}catch (Exception ex) {
			return false;
		}
		String fprt_p122_6_1="6b1103d8f8f8899b938c5e080053240a6b19fd21";
		utils.writeLog2("fingerprint found: " + fingerprint);
		utils.writeLog2("fingerprint to compare: " +fprt_p122_6_1);
		
		if (fingerprint.equals(fprt_p122_6_1)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Needs risultati to be a RisultatiVerifica because of the cast. Either accepted fingerprint
	 * sets both check and code to 0. Any other fingerprint sets check 1 and code 90 and returns
	 * false. If computing the fingerprint throws, the method returns false without writing to vc.
	 */
	public boolean Check(Risultati risultati) throws Exception {
	
		VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
		
		boolean iret = true;
		byte[] fingerprintsigner = null;
		
		String fingerprint;
		try {
			fingerprint = CertificateParse.getFingerprintAsString(cert);
		}catch (Exception ex) {
			return false;
		}
		String fprt_test="20ea4fb83593db5c4407a538c920ebc3c5b1559c";
		String fprt_prod="6664799c0483e62fa7c347156835797ddca4c9ee";
		utils.writeLog3("fingerprint found: " + fingerprint);
		utils.writeLog3("expected: " + fprt_test + " or "+fprt_prod);
		
		// il fingerprint del certificato deve coincidere con uno di quelli attesi
		if (fingerprint.equals(fprt_test)) {
			vc.setFingerprintCheck(0);
			vc.setFingerprintCodeCheck(0);
			iret = true;
		}
		else if (fingerprint.equals(fprt_prod)) {
			iret = true;
			vc.setFingerprintCheck(0);
			vc.setFingerprintCodeCheck(0);	
		}
		else {
			iret = false;
			vc.setFingerprintCheck(1);
			vc.setFingerprintCodeCheck(90);
		}
		return iret;
	}

		
	public String leggiIDSigner() {
		return null;
	}

	
public boolean KUCheck(Risultati risultati) throws Exception {
	return false;
}
	
	public String[] leggiNome(){
		return null;
	}
	
	
	/**
	 * Extends the parent's two parallel vectors: v[0] holds messages and v[1] holds the Integer
	 * code at the same index, so each error adds one entry to both. Only a fingerprint check value
	 * of 90 adds an error; 0, 19, 37 and any other value are only logged.
	 */
	public Vector [] getCertificateFormatErrors(Risultati risultati) throws Exception {
		
		Vector [] v=super.getCertificateFormatErrors(risultati);
			
		String err="";
		
		VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
		
		int code = vc.getFingerprintCheck();
		
		switch (code) {
		case 0:
			utils.writeLog3("Fingerprint verificato correttamente");
			break;
		case 19:
		case 37:
			utils.writeLog4("Fingerprint non valutato");
			break;
		case 90:
			err = "Fingerprint non verificato";
			break;
		default:
			utils.writeLog3("*Fingerprint non valutato*");
		}

		
	 if(!err.equals("")) {	 
		 v[0].add(err);
		 v[1].add(new Integer(code));	 
		 utils.writeLog2(err);

	 }
	 return v;
	}
	public Vector [] getErrors(Risultati risultati) throws Exception {
	
		return super.getErrors(risultati);
	}


	public void verificaIntegrita(Risultati risultati,Date dataverifica) throws Exception {
	
	}
	public void verificaFormato(Risultati risultati,Date dataverifica) throws Exception {

	}

	// dati relativi alla verifica
	//cert=certificato di cui vedere lo stato
	//crl=crl da cui ricavare le informazioni sul certificato
	public int certificateStatus(X509Certificate cert,X509CRL crl , Risultati risultati, Date datarif,boolean is_valid) throws Exception {
		// Revocation status is not evaluated here: 0 is returned whatever the certificate, CRL or
		// reference date.
		return 0;

	}
	
}

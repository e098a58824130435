/*
 * Checks a certificate by comparing its fingerprint, computed by CertificateParse, with a fixed
 * hex string using exact, case-sensitive equality. Check records the outcome in the results'
 * VerifyChecks, while the two static helpers only return it. The key-usage, status, integrity and
 * format hooks from Certificato are overridden to pass or do nothing, and error lists are
 * delegated to the superclass.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class SOGEITSL extends Certificato {


    public SOGEITSL(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception{
	super(_certificato, _cartella, _check_crl);
    }


    /**
     * Compares the given certificate against a different fixed fingerprint than Check uses; a
     * failure computing the fingerprint returns false, and both values are logged at level 3.
     */
    public static boolean ChekFingerprintSigner(X509Certificate signer) throws Exception{
	boolean iret=true;
	byte[] fingerprintsigner= null;
	String fingerprint;
	try {

		fingerprint=CertificateParse.getFingerprintAsString(signer);
		} catch(Exception e) {
		return false;
	}    
    	String fingerprint_to_compare="89a176c273fac69e3c104c0fbffdccc1a95cf0df";
	utils.writeLog3("fingerprint found: "+fingerprint);
	utils.writeLog3("fingerprint to compare: "+fingerprint_to_compare);
	if( fingerprint.equals(fingerprint_to_compare) ) 
	    iret=true;
        else
    		iret=false;
	return iret;
    }
  
    public boolean Check(Risultati risultati) throws Exception {
	
	// Throws ClassCastException unless the results object is a RisultatiVerifica.
	VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();     
	boolean iret=true;
	byte[] fingerprintsigner= null;
	String fingerprint;
	// If the fingerprint cannot be computed, false is returned without touching the check codes,
	// so any earlier values stay.
	try {
		fingerprint=CertificateParse.getFingerprintAsString(cert);
		} catch(Exception e) {
		return false;
	}    
    	String fingerprint_code="90";
    	String fingerprint_to_compare="a7338078f9946ad0fde14963d8dc6bc0b365aa2d"; //sogei
	// A match stores 0 for flag and code; a mismatch logs both strings and stores flag 1 with the
	// code string parsed to the integer 90.
	if( fingerprint.equals(fingerprint_to_compare) ) {
	    vc.setFingerprintCheck(0);
	    vc.setFingerprintCodeCheck(0);
	    iret=true;
        } else {
    		utils.writeLog2("fingerprint found: "+fingerprint);
		utils.writeLog2("expected: "+fingerprint_to_compare);
		iret=false;
	    vc.setFingerprintCheck(1);
	    vc.setFingerprintCodeCheck(Integer.parseInt(fingerprint_code));
	}
	return iret;

    }
    
    
    /**
     * Same comparison as Check but static and without writing any check codes.
     */
    public static boolean CheckFingerprint(X509Certificate certificato) throws Exception {
        boolean iret=true;
        byte[] fingerprintsigner= null;
        String fingerprint;
        try {
            fingerprint=CertificateParse.getFingerprintAsString(certificato);
        } catch(Exception e) {
                return false;
        }    
        String fingerprint_to_compare="a7338078f9946ad0fde14963d8dc6bc0b365aa2d"; //sogei
        if( fingerprint.equals(fingerprint_to_compare) ) {
            iret=true;
        } else {
                utils.writeLog2("fingerprint found: "+fingerprint);
                utils.writeLog2("expected: "+fingerprint_to_compare);
                iret=false;
        }
        return iret;
    }

   /**
    * Key usage always passes for this certificate type.
    */
   public boolean KUCheck(Risultati risultati) throws Exception{
	return true;
    }

    public String leggiIDSigner(){  
    	return "";
    }

   public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
	return super.getCertificateFormatErrors(risultati);
    } 

    public Vector[] getErrors(Risultati risultati) throws Exception {
       return super.getErrors( risultati);
    }

 

    public void verificaIntegrita(Risultati risultati,Date data) throws Exception {
    }
    
      /**
       * Returns 0 without inspecting the certificate or the CRL.
       */
      public int certificateStatus(X509Certificate cert, X509CRL crl, Risultati risultati, Date datarif, boolean is_valid) throws Exception	{   
         return 0;
    }   
	

    public void verificaFormato(Risultati risultati,Date dataverifica) throws Exception {
    }
    

}

/*
 * Validates a client-authentication certificate. Check first takes the subject CN as the signer
 * identifier, then requires the client-auth OID among the extended key usages, writing each
 * outcome as a flag and code into the results' VerifyChecks. KUCheck separately requires the
 * digitalSignature bit. getCertificateFormatErrors only logs the stored extended-key-usage code,
 * and the status, integrity and format hooks are no-ops.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class SSLCLIENT extends Certificato {

    // x.500 oid
    private static final String OID_EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

    public SSLCLIENT(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception{
	super(_certificato, _cartella, _check_crl);
    }


   /**
    * Index 0 of getKeyUsage is the digitalSignature bit in X.509 order; a missing extension gives
    * code 165, a clear bit 163, a set bit 0, and other bits are not examined.
    */
   public boolean KUCheck(Risultati risultati) throws Exception{
	//digital signature
	boolean iret=true;
    	VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks(); 
    	boolean[] flags=cert.getKeyUsage();
		if(flags==null) {
			((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
			((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(165); //KeyUsage non presente
			iret=false;
		}	
		else {
			iret=false;
			if ( flags[0]==false ) {
				((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
				((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(163); //Tipo Firma non consentito
				iret=false;

			}
			else {
				vc.setKeyUsageCodeCheck(0); 
				vc.setKeyUsageCheck(0); 
				iret=true;
			}
		}
	return iret;
    }


 

    /**
     * Returns 153 when the extension is absent or empty, 151 when the client-auth OID is not among
     * the entries, and 0 when it is; only the success path also writes the codes into
     * VerifyChecks.
     */
    public int getExtKUClientAuthentication(Risultati risultati) throws Exception	{
	//id-kp-clientAuth
	VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks(); 
        List list = cert.getExtendedKeyUsage();
        String oid = null;
        int codice_errore=153;
        if( list != null  ){
            int count = list.size();
            if( count > 0 ){
                // Only the first OID is kept, and only for the log line.
                oid = (String)list.get(0);
                if(!list.contains(OID_EKU_CLIENT_AUTH) ){
		    utils.writeLog3("OID_EKU_CLIENT_AUTH: "+oid);
		    codice_errore=151; 
                } else {  // client authentication tra i campi di extendedkeyusage
                    vc.setExtendedKeyUsageCheck(0);
                    vc.setExtendedKeyUsageCodeCheck(0);  
		    codice_errore=0;
                }
            } else 
		    codice_errore=153;
        } else 
            codice_errore=153;
	return codice_errore;
    }

    /**
     * Returns the CN part of the subject DN via CertificateParse.getPartFromDN; Check treats a
     * null or empty result as failure.
     */
    public String leggiIDSigner(){  
        String classe = this.getClass().getName();
        int ind = classe.lastIndexOf('.');
        if( ind>0 )
            classe = classe.substring(ind+1);
         int sep=0;
         String codf=null;
         String DN=cert.getSubjectDN().toString();
         return CertificateParse.getPartFromDN(DN,"cn");
    }

    /**
     * Both entries carry the "NULL" sentinel that RisultatiVerifica.toString reads as no name.
     */
    public String[] leggiNome(){
        String[] arr = new String[2];
        arr[0] = "NULL"; 
        arr[1] = "NULL"; 
        return  arr;
    }

    /**
     * Both the CN check and the extended-key-usage check always run, so both codes are filled even
     * when the first fails, and the result is true only if both pass.
     */
    public boolean Check(Risultati risultati) throws Exception {
	boolean iret=true;
    	VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks(); 
    	String tmp = leggiIDSigner();
	if(tmp != null){
        	// An empty CN stores flag 1 with code 150 and does not record a signer id; a non-empty
        	// one is stored through setSignerId, which writes the CF field.
        	if( tmp.length()<1 ) {
		//impostare codice di errore 150
	    		vc.setCFCheck(1);
	    		vc.setCFCodeCheck(150);
	    		iret=false;
		}
		else {
	    		vc.setCFCheck(0);
	    		vc.setCFCodeCheck(0);
	    		((RisultatiVerifica) risultati).setSignerId(tmp);
		}
	}
	else {
		((RisultatiVerifica) risultati).setSignerId(tmp);
		vc.setCFCheck(1);
	    	vc.setCFCodeCheck(150);
	    	iret=false;
	}
	// CAdES codes are set to passing unconditionally for this certificate type.
	risultati.getVerifyChecks().setIsCadesCodeCheck(0);
	risultati.getVerifyChecks().setIsCadesCheck(0);
	int ret=getExtKUClientAuthentication(risultati);
	
	// A non-zero return (151 or 153) is stored as the error code alongside flag 1.
	if(ret==0)  {
	    risultati.getVerifyChecks().setExtendedKeyUsageCheck(0);
    	    risultati.getVerifyChecks().setExtendedKeyUsageCodeCheck(0);
	} else {
	    risultati.getVerifyChecks().setExtendedKeyUsageCheck(1);
   	    risultati.getVerifyChecks().setExtendedKeyUsageCodeCheck(ret);
	    iret=false;
	}
	return iret;
    }

   /**
    * Only logs according to the stored code; both returned vectors stay empty, so this type never
    * reports format errors here.
    */
   public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
	Vector[] v=new Vector[2];
	v[0]=new Vector();
	v[1]=new Vector();
	String err="";
	VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks(); 
	int code= vc.getExtendedKeyUsageCodeCheck();
	switch(code) {
	    case 0:
		utils.writeLog3("ExtendedKeyUsage corretto");
		break;
	    case 30:
		utils.writeLog4("ExtendedKeyUsage non valutato");
		break;
	    case 151:
		utils.writeLog3("ExtendedKeyUsage non corretto");
		break;
	    case 153:
		utils.writeLog3("ExtendedKeyUsage non presente");
		break;
	    default:
		utils.writeLog2("*ExtendedKeyUsage non valutato*");
		break;
	}
	return v;
    } 


  public Vector[] getErrors(Risultati risultati) throws Exception {
       // The cast requires a RisultatiVerifica; otherwise the superclass does the work.
       return super.getErrors((RisultatiVerifica) risultati);
    }

  public Vector[] getFormatErrors(Risultati risultati) throws Exception {
       return super.getFormatErrors( risultati);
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

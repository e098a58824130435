/*
 * Base for signing certificates whose key usage must be non-repudiation alone. KUCheck writes the
 * key-usage flag and code into the results' VerifyChecks. getWarnings turns the stored CAdES code
 * into a warning list. certificateStatus returns a non-zero code when a certificate expired as of
 * now cannot rely on the CRL for revocation information. Other checks are delegated to
 * CertificatoFirma.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public abstract class TELEMATICO extends CertificatoFirma {


   
     public TELEMATICO(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception{
	super(_certificato, _cartella, _check_crl);
    }

   /**
    * A missing extension gives 165; without the non-repudiation bit (index 1) or with any of bits
    * 0 and 2 to 8 also set, the code is 163; only the non-repudiation bit alone passes with 0.
    */
   public boolean KUCheck(Risultati risultati) throws Exception{
    	boolean iret=true;
    	VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks(); 
	//non repudiation	
    	boolean[] flags=cert.getKeyUsage();
		if(flags==null) {
			vc.setKeyUsageCheck(1);
			vc.setKeyUsageCodeCheck(165); //KeyUsage non presente
			iret=false;
		}	
		else {
			if ( flags[1]==false ) {

				vc.setKeyUsageCheck(1);
				vc.setKeyUsageCodeCheck(163); //bit non repudiation non presente
				iret=false;
			} else {
				// For example flags with only index 1 true pass, while indexes 0 and 1 both true
				// fail with 163.
				boolean other_ku_found=(flags[0]||flags[2]||flags[3]||flags[4]||flags[5]||flags[6]||flags[7]||flags[8]);
				if (other_ku_found) { //altri bit presenti insieme al bit di nonrepudiation
					vc.setKeyUsageCodeCheck(163); //Tipo Firma non consentito
					risultati.getVerifyChecks().setKeyUsageCheck(1);
					iret=false;
				} 
				else {
					vc.setKeyUsageCodeCheck(0); 
					vc.setKeyUsageCheck(0); 
					iret=true;
				}
			}
		}
	return iret;
    }

    /**
     * Takes a RisultatiVerifica and forwards it unchanged to the superclass Check.
     */
    public boolean Check(RisultatiVerifica risultati) throws Exception {
	return super.Check(risultati);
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


    public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
	return super.getCertificateFormatErrors(risultati);
    } 
    public Vector[] getErrors(Risultati risultati) throws Exception {
	return super.getErrors( risultati);
    }

    /**
     * Returns two parallel vectors, messages in v[0] and their codes in v[1]; only CAdES code 304
     * produces an entry, e.g. v[0] holds the PKCS7 message and v[1] holds 304, and any other code
     * leaves both empty.
     */
    public Vector[] getWarnings(Risultati risultati) throws Exception {
	    Vector[] v=new Vector[2];
	    v[0]=new Vector();
	    v[1]=new Vector();

	    String warn="";
	    int code=0;
	    VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks(); 
            warn="";
            code=vc.getIsCadesCodeCheck();
	    int codeDAC=risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck();
	    
	    switch(code) {
	    	case 301:break;
	    	case 304: //formato pkcs7 atteso cades
			if(code==304) 
				warn="Formato PKCS7, formato atteso CADES";
			break;
	    	 default:break;
            }
            if(!warn.equals("")) {
               utils.writeLog2(warn);
               v[0].add(warn);
               v[1].add(new Integer(code));
            }    
	    return v;
   	 
    }
  



    /**
     * Expiry is judged against the current time, not datarif: an expired certificate with no
     * ExpiredCertsOnCRL date on the CRL gives 113, one whose datarif is before that date gives
     * 112, and anything else returns 0.
     */
    public int certificateStatus(X509Certificate cert, X509CRL crl, Risultati risultati, Date datarif, boolean is_valid) throws Exception	{   
     int iret=0;
      boolean res=true; 
      X509CRLEntry entry=null;
      // Null when the CRL carries no ExpiredCertsOnCRL extension, which selects the 113 branch for
      // expired certificates.
      Date certexpiredoncrl_from=CertificateParse.getExpiredCertsOnCRL(crl);
      String codeTipoCertificato=risultati.getTipoCertificato().toUpperCase();
       Date oggi=new Date();
       boolean scaduto_oggi=oggi.after(cert.getNotAfter());
       boolean ancora_non_valido_oggi=oggi.before(cert.getNotBefore());
       if(scaduto_oggi) {
            if(certexpiredoncrl_from==null) {
		utils.writeLog2(crl.getIssuerDN()+"Certificato scaduto ed estensione ExpiredCertsOnCRL non presente nella crl: il certificatore non garantisce le informazioni sulla eventuale revoca "+" per la crl "+ crl.getIssuerDN() );
                return 113;
            }
            else {
                // For example a certificate expired last month, a CRL date of D and a datarif one
                // day before D return 112; a datarif on or after D falls through to 0.
                if(datarif.before(certexpiredoncrl_from)) {
		    utils.writeLog2(crl.getIssuerDN()+"Certificato scaduto e data di verifica antecedente a quella indicata dall'estensione ExpiredCertsOnCRL: il certificatore non garantisce le informazioni sulla eventuale revoca "+" per la crl "+ crl.getIssuerDN() );
                    return 112;
                }
            }
        }
	return iret;

    }

   /**
    * Format verification does nothing for this type.
    */
   public void verificaFormato(Risultati risultati,Date dataverifica) throws Exception {
    }

}

/*
 * Applies time-stamp certificate checks on top of Certificato. Check, KUCheck and KUCheckIssuer
 * test the certificate held in cert and write pass/fail flags and numeric codes into the
 * VerifyChecksMarca held by the Risultati passed in. The report methods later read those codes
 * back and turn the failing ones into message and code entries, so the check methods must run
 * first on the same Risultati. Each report method returns two parallel Vectors: index 0 holds
 * messages and index 1 the matching Integer codes. Each method that reads the checks casts them to
 * VerifyChecksMarca, so any other Checks type throws ClassCastException.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class MARCA extends Certificato {

	//standard
	private static final  String OID_EKU_TIME_STAMPING="1.3.6.1.5.5.7.3.8";
	
	public  MARCA(X509Certificate _certificato, String _cartella, Boolean _check_crl )throws Exception {
		super(_certificato,_cartella, _check_crl);
	}

	/**
	 * Passes only when digitalSignature, index 0 of the Java key usage array, is set. A
	 * certificate without the extension gets code 165 and one without digitalSignature gets code
	 * 163, both with flag 1.
	 */
	@Override
	public boolean KUCheck(Risultati risultati)throws Exception{
		boolean ris=true;
		VerifyChecksMarca vc= (VerifyChecksMarca) risultati.getVerifyChecks();
		boolean[] key_usage=cert.getKeyUsage();
		if(key_usage==null){
			vc.setKeyUsageCheck(1);
			vc.setKeyUsageCodeCheck(165);
			ris=false;
		}else{
			if(key_usage[0]){
				vc.setKeyUsageCodeCheck(0);
				vc.setKeyUsageCheck(0);
				ris=true;
			}else{
				ris=false;
				vc.setKeyUsageCodeCheck(163);
				vc.setKeyUsageCheck(1);
			}
		}
		return ris;
	}

	/**
	 * Issuer rule: keyCertSign (index 5) and cRLSign (index 6) must both be set and indices 0-4, 7
	 * and 8 all clear. For example, bits 5, 6 and 0 set fail with 163. vc and
	 * risultati.getVerifyChecks() are the same object. The cast to RisultatiVerificaMarca throws
	 * for any other subclass.
	 */
	public boolean KUCheckIssuer(Risultati risultati)throws Exception{
		boolean ris=true;
		VerifyChecksMarca vc= (VerifyChecksMarca) ((RisultatiVerificaMarca) risultati).getVerifyChecks();
		boolean[] key_usage=cert.getKeyUsage();
		if(key_usage==null){
			vc.setKeyUsageCheck(1);
			vc.setKeyUsageCodeCheck(165);
			ris=false;
		}
		else if(key_usage[5]&& key_usage[6]){
			// keyCertSign e cRLSign devono essere gli unici key usage presenti
			boolean altri_key_usage = key_usage[0] || key_usage[1] || key_usage[2] || key_usage[3] || key_usage[4] || key_usage[7] || key_usage[8];  
			if(altri_key_usage){
				ris=false;
				vc.setKeyUsageCodeCheck(163);
				vc.setKeyUsageCheck(1);
			}
			else{
				risultati.getVerifyChecks().setKeyUsageCodeCheck(0);
				risultati.getVerifyChecks().setKeyUsageCheck(0);
				ris=true;
			}
		}else{
			ris=false;
			vc.setKeyUsageCodeCheck(163);
			vc.setKeyUsageCheck(1);
		}
		return ris;
	}
	/**
	 * True when the certificate carries a subject key identifier; the bytes themselves are
	 * discarded.
	 */
	public boolean getSKI()throws Exception{
		boolean res=true;
		byte[] ski= CertificateParse.getSubjectKeyId(cert);
		if(ski==null) res=false;
		return res;
	}
	/**
	 * A list whose first entry is another purpose returns false and logs that OID, even when
	 * timeStamping appears later. A missing or empty extension also returns false.
	 */
	public boolean getExtKUTimeStamping()throws Exception{

		List<String> eKU=cert.getExtendedKeyUsage();
		if(eKU!=null){
			int c = eKU.size();
			if (c>0 ) 
				if(!eKU.get(0).equals(OID_EKU_TIME_STAMPING)) {
					utils.writeLog2("OID_EKU_TIME_STAMPING: "+eKU.get(0));
					return false;
				}else
					return true;
			else
				return false; 
		}else
			return false;		
	}
	/**
	 * Delegates to CertificateParse for the policy CPS URI; the one-element array passed in is not
	 * read back here.
	 */
	public String getCertificatePolicy()throws Exception{
		boolean policy_critical=false;
		String[] risultato={ "" };
		return CertificateParse.getCertificatePolicyCPURI(cert,risultato);
	}

	/**
	 * Records the extended key usage result, with code 152 on failure, and the certificate policy
	 * result, with code 85 when absent. A non-empty CPS URI is also stored on risultati so
	 * getCertificateFormatErrors can log it. An empty URI makes the result false, while a null URI
	 * sets code 85 and leaves res as the extended key usage step set it.
	 */
	@Override
	public boolean Check(Risultati risultati)throws Exception{
		int AKI=0;
		int SKI=0;
		boolean ret=false;
		boolean res=true;
		VerifyChecksMarca vc= (VerifyChecksMarca) risultati.getVerifyChecks();

		ret=getExtKUTimeStamping();
		if(ret){
			vc.setExtendedKeyUsageCheck(0);
			vc.setExtendedKeyUsageCodeCheck(0);
			res=true;
		}else {
			vc.setExtendedKeyUsageCheck(1);
			vc.setExtendedKeyUsageCodeCheck(152);
			res=false;
		}
		//Certificate Policy
		String CPSuri=getCertificatePolicy();
		if (CPSuri!=null){
			if(!CPSuri.equals("")) {
				risultati.setCertificatePolicyURI(CPSuri);
				vc.setCertificatePolicyCheck(0);
				vc.setCertificatePolicyCodeCheck(0);
			}else{
				vc.setCertificatePolicyCheck(1);
				vc.setCertificatePolicyCodeCheck(85);
				res=false;
			}
		}else {
			vc.setCertificatePolicyCheck(1);
			vc.setCertificatePolicyCodeCheck(85);
		}
		return res;
	}

	/**
	 * Time-stamp certificates report no signer identifier, only an empty string.
	 */
	@Override
	public String leggiIDSigner(){
		return "";
	}

	/**
	 * Returns two "NULL" placeholders rather than names read from the certificate.
	 */
	public String[] leggiNome(){
		String[] ris= new String[2];
		ris[0]="NULL";
		ris[1]="NULL";
		return ris;
	}

	@Override
	public Vector[] getErrors(Risultati risultati)throws Exception{
		return super.getErrors(risultati);
	}

	/**
	 * Extends the parent list with the two checks made by Check. Only code 152 (extended key
	 * usage) and code 85 (policy) add an entry. Code 0 logs success, 19/30 and 19/33 log that the
	 * check was not evaluated, and any other code is only logged.
	 */
	@Override
	public Vector[] getCertificateFormatErrors(Risultati risultati)throws Exception{
		Vector[] v=super.getCertificateFormatErrors(risultati); 
		VerifyChecksMarca vc= (VerifyChecksMarca) risultati.getVerifyChecks();
		String err="";
		//		ExtendedKeyUsage	
		int code=risultati.getVerifyChecks().getExtendedKeyUsageCodeCheck();
		switch(code){
			case 0:utils.writeLog3("Extended keyusage keyPurposeId corretto");
			break;
			case 19:
			case 30:utils.writeLog4("Extended keyusage keyPurposeId non valuatato");
			break;
			case 152:err="extended keyusage keyPurposeId=timeStamping non presente";
			break;
			default:utils.writeLog2("*Extended keyusage keyPurposeId non valuatato*");		    
		}
		//		se err non vuoto aggiungi errore e codice;
		if(!err.equals("")){
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}

		// CertificatePolicy
		code=vc.getCertificatePolicyCodeCheck();
		err="";
		switch(code){
			case 0:utils.writeLog3("CertificatePolicy presente: "+risultati.getCertificatePolicyURI());
			break;
			case 19:
			case 33:utils.writeLog4("CertificatePolicy non valutata");
			break;
			case 85:err="CertificatePolicy non presente";
			break;
			default:utils.writeLog2("*CertificatePolicy non valutata*");		    
		}
		//		se err non vuoto aggiungi errore e codice;
		if(!err.equals("")){
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}
		return v;
	}
	
	/**
	 * Starts from fresh vectors instead of the parent's. Code 302 becomes a warning only when the
	 * IsCades flag is 0; getFormatErrors reports the same code as an error when the flag is above
	 * 0.
	 */
	@Override
	public Vector[] getWarnings(Risultati risultati){
		Vector[] v= {new Vector(),new Vector()};
		VerifyChecksMarca vc= (VerifyChecksMarca) risultati.getVerifyChecks();
		String warn="";
		int code;
//		is cades warning
		code=vc.getIsCadesCodeCheck();
		switch(code){
			case 302:
				if(vc.getIsCadesCheck()== 0)
					warn="La marca non presenta la struttura esscertid ";
			break;
		default:
		}
		if(!warn.equals("")){
			utils.writeLog2(warn);
			v[0].add(warn);
			v[1].add(new Integer(code));
		}
		return v;
	}

	/**
	 * Adds document correspondence (code 406), ESS signing certificate structure, signing
	 * certificate codes 350-352 with text from util.getMessage, and the digest algorithm result to
	 * the parent's list.
	 */
	@Override
	public Vector[] getFormatErrors(Risultati risultati)throws Exception{
		Vector[] v=super.getFormatErrors(risultati); 
		VerifyChecksMarca vc= (VerifyChecksMarca) risultati.getVerifyChecks();

		String err="";
		int res;
		int code;

		//Corrispondenza documento
		code=vc.getDocumentCorrespondenceCodeCheck();
		switch(code){
			case 0:utils.writeLog3("Corrispondenza documento verifica");    			
			break;
			case 19:
			case 36:utils.writeLog4("Corrispondenza documento non valuatata");    			
			break;
			case 406:err="Corrispondenza documento non verificata";
			break;
			default:utils.writeLog2("*Corrispondenza documento non valuatata*");		    
		}
		if(!err.equals("")){
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}

		//getIsCadesCheck
		err="";
		// res is the signature format. With IsCades code 0, formats 299 and 300 only choose which
		// ESSCertID version is logged.
		res=risultati.getSignatureFormat();
		code=vc.getIsCadesCodeCheck();
		switch(code){
			case 26:      			    			
				utils.writeLog4("Formato ESSCERT non valutato");		    	    		
			break;
			case 0:
				switch (res){
					case 299:
						utils.writeLog3("Signing Certificate di tipo ESSCERTID V2");		    	    		
					break;
					case 300:      			    			
						utils.writeLog3("Signing Certificate di tipo ESSCERTID V1");		    	    		
					break;
					default:
				}
			break;
			case 302:
				if(vc.getIsCadesCheck()> 0)
					err ="La marca non presenta la struttura esscertid ";    		    		
			break;
			default:utils.writeLog2("*Formato ESSCERT non valutato*");
		}

		if(!err.equals("")){
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}
		//		Signing Certificate
		if(res!= 301){
			err="";
			code=vc.getSigningCertCodeCheck();
			switch(code){
			case 0:utils.writeLog3("Verifica del Signing Certificate eseguita con successo");
				break;
			case 19:
			case 29:utils.writeLog4("Signing Certificate non valutato");
				break;
			case 350:err=util.getMessage(code);
				break;			    			   
			case 351:err=util.getMessage(code);
				break;		    			    
			case 352:err=util.getMessage(code);
				break;			    			    
			default:utils.writeLog2("*Signing Certificate non valutato*");		    
			}
			if(!err.equals("")){
				utils.writeLog2(err);
				v[0].add(err);
				v[1].add(new Integer(code));
			}
		}
		err="";

		//DigestAlgorithmCheck
		code=risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck();
		switch(code){
		case 0:
			utils.writeLog3("Algoritmo di digest "+risultati.getDigestAlgorithm());
			break;
		// Digest code 1 is reported as code 404 with the algorithm name appended, so v[1] receives
		// 404, not 1.
		case 1:	
			err=(util.getMessage(404))+". L'algoritmo di digest e' "+ risultati.getDigestAlgorithm();
			code=404;
			break;
		case 19:
		case 27:
			utils.writeLog4("Algoritmo di digest non valutato");
			break;
		default:
			utils.writeLog2("*Algoritmo di digest non valutato*");		    
		}
		if(!err.equals("")){
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}

		return v;
	}

	/**
	 * Left empty: nothing is verified here for time-stamp certificates.
	 */
	@Override
	public void verificaFormato(Risultati risultati, Date data)throws Exception{}


	/**
	 * Left empty, like verificaFormato.
	 */
	@Override
	public void verificaIntegrita(Risultati risultati, Date data)throws Exception{}
	
	/* 
	 *il certificato non risulta revocato nella crl, in caso di crl scaduta ed estensione ExpiredCertsOnCRL presente, 
	 *il sistema consente la verifica del certificato del certificato basandosi su quanto indicato nella estensione stessa;
	 */
	public int certificateStatus(X509Certificate cert, X509CRL crl,Risultati risultati, Date datarif, boolean  is_valid )throws Exception{
		// The cert parameter hides the inherited cert field within this method. A non-zero result
		// needs the certificate expired by the current clock and datarif before
		// parameters.primosettembre2010. In that case it returns 113 when the CRL has no
		// ExpiredCertsOnCRL date, and 112 when datarif precedes that date. Every other case
		// returns 0; CRL entries are not looked up here.
		int iret=0;
		boolean res=true;
		X509CRLEntry entry=null;
		Date certexpiredoncrl_from=null;
		certexpiredoncrl_from = CertificateParse.getExpiredCertsOnCRL(crl);
		String tipo=risultati.getTipoCertificato().toUpperCase();
	    Date oggi=new Date();
	    boolean scaduto_oggi=oggi.after(cert.getNotAfter());
		boolean ancora_non_valido_oggi=oggi.before(cert.getNotBefore());
	    if(scaduto_oggi && datarif.before(parameters.primosettembre2010.getTime())){
			if(certexpiredoncrl_from==null){
				//certificato scaduto ed estensione ExpiredCertsOnCRL assente
				utils.writeLog2(crl.getIssuerDN()+
										"Certificato scaduto ed estensione ExpiredCertsOnCRL non presente nella crl: il certificatore non garantisce le informazioni sulla eventuale revoca "+ 
										" per la crl " +crl.getIssuerDN() );		
				return 113;
			}else{
				if(datarif.before(certexpiredoncrl_from) ){
					//certificato scaduto e data di verifica antecedente a quella dell'estensione ExpiredCertsOnCRL
					utils.writeLog2(crl.getIssuerDN()+
					"Certificato scaduto e data di verifica antecedente a quella indicata dall'estensione ExpiredCertsOnCRL: il certificatore non garantisce le informazioni sulla eventuale revoca "+ 
						" per la crl " +crl.getIssuerDN() );		
					return 112;
					
				}
			}
		}


		return iret;
	}
}

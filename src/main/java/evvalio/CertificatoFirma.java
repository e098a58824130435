package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * Base for signing-certificate checks. It adds signer identification, extraction of subject name
 * fields, and translation of check codes into the error and warning vectors built by Certificato.
 */
public abstract class CertificatoFirma extends Certificato {
	
   /**
    * Costruttore della classe evvalio.CertificatoFirma
    * @param _certificato oggetto che rappresenta il certificato
    * @param _cartella Cartella dove sono memorizzate le CRL 
    * @param _check_crl Indica se effettuare la verifica sulle CRL (true = verifica crl, false=no verifica delle crl)
    * @throws Exception
    */	
	
    public CertificatoFirma(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
    	super(_certificato, _cartella, _check_crl);
    }
    
   /**
    * Costruttore della classe evvalio.CertificatoFirma
    * @param _cartella Cartella dove sono memorizzate le CRL
    * @param _check_crl Indica se effettuare la verifica sulle CRL (true = verifica crl, false=no verifica delle crl)
    * @throws Exception
    */	
    public CertificatoFirma(String _cartella, Boolean _check_crl) throws Exception {
    	super(_cartella, _check_crl);
    }
    
   /**
    * Overrides del metodo Check (verifica del certificato)
    * @param risultati Oggetto del tipo risultati
    * @return true se il controllo ha dato esito positivo
    * @throws Exception
    */	
    public boolean Check(Risultati risultati) throws Exception {
			
    	// The result stays true unless the signer ID is null or empty. The subject fields below
    	// are copied whatever the result.
    	boolean flag=true;
    	
    	int trovato=0;
		
    	// Keeps only the simple class name, e.g. "evvalio.CertificatoFirma" becomes
    	// "CertificatoFirma". A name with no dot is left whole.
    	String classe = getClass().getName();
		int ind = classe.lastIndexOf('.');
		if (ind>0)
			classe = classe.substring(ind+1);

		VerifyChecks vc = (VerifyChecks)risultati.getVerifyChecks();

	    if (risultati instanceof RisultatiVerifica) { // garantisce che sia una verifica
		
	    	/*******************************************************************
	    	/* Riconoscimento Signer */
	    	/*******************************************************************/
	    	
	    	String tmp = leggiIDSigner();
	    	
	    	// Null and empty signer IDs both set CF check 1 and code 150 and return false. In the
	    	// null case the null ID is still stored. Only a non-empty ID resets both values to 0.
	    	if (tmp != null) {
	    		if (tmp.length() < 1) {
	    			vc.setCFCheck(1);
	    			vc.setCFCodeCheck(150);
	    			flag = false;
	    		} else {
	    			vc.setCFCheck(0);
					vc.setCFCodeCheck(0);	
					((RisultatiVerifica)risultati).setSignerId(tmp);
	    		}	
	    	} else {
	    		((RisultatiVerifica)risultati).setSignerId(tmp);
	    		vc.setCFCheck(1);
				vc.setCFCodeCheck(150);
				flag = false;
	    	}
	    }

		/*******************************************************************
		Estrazioni referenti  
		*******************************************************************/

		String DN = 	cert.getSubjectDN().toString();
		
		String GN  = CertificateParse.getPartFromDN(DN,"GivenName");
		String SN  = CertificateParse.getPartFromDN(DN,"SurName");
		
		if (GN != null) 
			((RisultatiVerifica)risultati).setGivenName(GN);
		if (SN != null) 
			((RisultatiVerifica)risultati).setSurname(SN);
			
    	String CN  = CertificateParse.getPartFromDN(DN,"cn");
		if (CN != null) 
			((RisultatiVerifica)risultati).setCN(CN);
		
		// The title is stored even when it is null. The other fields are only set when found, so
		// an earlier title is overwritten.
		String title  = CertificateParse.getPartFromDN(DN,"t");
		((RisultatiVerifica)risultati).setTitle(title);
		
		String data = CertificateParse.getSubjectDirectoryDateOfBirth(cert);
    	if (data != null) ((RisultatiVerifica)risultati).setSubjectDirectoryDateOfBirth(data);

		// Falls back to the numeric OID of the X.500 description attribute for a DN that prints it
		// in that form instead of by name.
		String desc  = CertificateParse.getPartFromDN(DN,"description");
		if (desc==null)
			desc  = CertificateParse.getPartFromDN(DN,"2.5.4.13");
		if (desc != null)
			((RisultatiVerifica)risultati).setEori(desc);

		return flag;
    }

    
   /**
    * Overrides del metodo getFormatErrors. Restituisce i codici di errori relativi alla verifica del formato della firma
    * @param risultati Oggetto del tipo Risultati
    * @return Vector v codici di errore riscontrati nella verifica della firma
    * @throws Exception
    */	
    public Vector[] getFormatErrors(Risultati risultati) throws Exception {
		
    	String err = "";
    	
		// v[0] holds messages and v[1] holds the matching Integer codes at the same index. Every
		// append below adds to both, so the two vectors stay parallel.
		Vector[] v = super.getFormatErrors(risultati);

		Checks vc = risultati.getVerifyChecks();
		
		Date verificaPer = risultati.getVerificaRispettoA();
		int code = 0;

		/*******************************************************************
		Verifica Tipo di Firma
		*******************************************************************/

		err = "";
		
		code = vc.getIsCadesCodeCheck();
		
		// Codes 0, 19 and 26 are only logged. 296 and 297 always become errors. 300 and 301 become
		// errors only when getIsCadesCheck() is above 0, and are then recorded as 303 and 304.
		switch (code) {
			case 0:
				int formato = risultati.getSignatureFormat();
				String formatos = "";
				// This only picks the label for the log. Unknown formats log "*non valutato*".
				switch (formato) {
					case 300:
						formatos = "CADES V1";
						break;
					case 299:
						formatos = "CADES V2";
						break;
					case 298:
						formatos = "XADES";
						break;
					case 301:
						formatos = "PKCS7";
						break;
					case 26:
						formatos = "non valutato";
						break;
					default:
						formatos = "*non valutato*";						
				}
				utils.writeLog3("Formato firma "+formatos);	
				break;
			case 19:
			case 26:
				utils.writeLog4(util.getMessage(code));
				break;
			case 296:
				err = util.getMessage(code);
				break;
			case 297:
				err = util.getMessage(code);
				break;
			case 300:
				if (vc.getIsCadesCheck() > 0) {
					err = "Formato Cades V1, atteso CADES V2";
					code = 303;
				} else 
					utils.writeLog3("Formato CADES V1");	
				break;
			case 301:
				if (vc.getIsCadesCheck() > 0) {
					code = 304;
					err = util.getMessage(code);
				} else 
					utils.writeLog3("Formato PKCS7");	
				break;
			case 302:
				if (vc.getIsCadesCheck() > 0)
					err = "La marca non presenta la struttura esscertid";
				break;
			default:
				utils.writeLog2("Errore formato della busta non gestito: "+code);
		}
		
	
		// err is cleared after each append so that one check's message is not added again by a
		// later check whose branch leaves err alone.
		if (!err.equals("")) {
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err = "";
		}

		
		/*******************************************************************
		Verifica Signing Certificate 
		*******************************************************************/

		code = vc.getSigningCertCodeCheck();
			
		switch (code) {
			case 0:
				utils.writeLog3("Signing Certificate corretto");
				break;
			case 1:
				err = "Errore valutazione del Signing Certificate ";
				break;
			case 19:
			case 29:
				utils.writeLog4(util.getMessage(code));
				break;
			case 349:
			case 350:
			case 351:
			case 352:
			case 353:
			case 355:
			case 356:
			case 357:
				err = util.getMessage(code);
				break;
			default:
				utils.writeLog2("Errore valutazione Signing Certificate: "+code);
		}
		
		if (!err.equals("")) {
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err = "";
		}
			
		/*******************************************************************
		Verifica presenza marca temporale	
		*******************************************************************/

 		if (risultati instanceof RisultatiVerifica) { 
 			// Timestamp presence is evaluated only for verifications. When the check value is 0,
 			// every code is only logged. Otherwise 307 and 309 become errors.
 			int ok = ((VerifyChecks)vc).getTimeStampInCadesCheck();
			code = ((VerifyChecks)vc).getTimeStampInCadesCodeCheck();
			if (ok == 0) {
				switch (code) {
				case 39:
					utils.writeLog4(util.getMessage(code));
					break;
				case 305:
					utils.writeLog3("marca temporale non attesa/opzionale e non trovata");	
					break;
				case 306:
					utils.writeLog3("marca temporale attesa e trovata");
					break;
				case 308:
					utils.writeLog3("marca temporale ignorata");	
					break;
				case 310:
					utils.writeLog3("marca temporale opzionale e trovata");
					break;
				default:
					utils.writeLog2("Errore valutazione presenza marca temporale: "+code);
				}
			} else {
			switch (code) {
				case 39:
					utils.writeLog4(util.getMessage(code));
					break;
				case 307:
				case 309:
					err = util.getMessage(code);
					break;
				default:
					utils.writeLog2("Errore valutazione presenza marca temporale: "+code);
			
				}
			} 

			if (!err.equals("")) {
				utils.writeLog2(err);
				v[0].add(err);
				v[1].add(new Integer(code));
				err = "";
			}
			
		}
		
		/*******************************************************************
		Verifica Algoritmo di digest	
		*******************************************************************/

		code = risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck();
				
		switch (code) {
			case 0:
				utils.writeLog3("algoritmo digest corretto");	
				break;
			case 1:
				// The text comes from message 404 plus the algorithm name, but the recorded code
				// stays 1.
				err = util.getMessage(404)+": "+risultati.getDigestAlgorithm();
				break;
			case 19:
			case 27:
				utils.writeLog4("Algoritmo di digest non valutato");	
				break;
			case 356:
			case 357:
				err = util.getMessage(code);
				break;
			default:
				utils.writeLog2("Errore valutazione algoritmo di digest: "+code);
		}
		
		if (!err.equals("")) {
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err = "";
		}
	
		// The encryption-algorithm check needs VerifyChecks. Without it, the errors collected so
		// far are returned.
		if (! (risultati.getVerifyChecks() instanceof VerifyChecks))
				return v;

		if (!(risultati.getVerifyChecks() instanceof VerifyChecks))
			return v;

		
		code = ((VerifyChecks)vc).getEncryptionAlgCodeCheck();
				
		err = "";
		
		switch (code) {
			case 0:
				utils.writeLog3("Algoritmo di encryption corretto");
				break;
			case 1:
				// Code 1 is recorded with the text of message 405.
				err = util.getMessage(405); 
				break;
			case 19:
			case 28:
				utils.writeLog4("Algoritmo di encryption non valutato");
				break;
			default:
				utils.writeLog2("Codice ritorno controllo algoritmo di encryption non gestito*");
		}
		
		if (!err.equals("")) {
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err = "";
		}
	
		return v;

	}    
    
  /**
   * Overrides del metodo getWarnings. Restituisce i warnings relativi alla verifica della firma
   * @param risultati Oggetto del tipo Risultati
   * @return Vector v Warnings riscontrati nella verifica della firma
   * @throws Exception
   */
    public Vector[] getWarnings(Risultati risultati) throws Exception {
		
		// Starts from empty vectors rather than the superclass result. The layout is the same:
		// message in v[0], code in v[1].
		Vector[] v = new Vector[2];
		v[0] = new Vector();
		v[1] = new Vector();
		
		String warn = "";
		int code = 0;
	
		Checks vc = risultati.getVerifyChecks();
		
		/*******************************************************************
		Verifica Tipo di Firma	
		*******************************************************************/

		warn = "";
		
		code = vc.getIsCadesCodeCheck();
		
		// This mirrors getFormatErrors. With a check value of 0, CADES V1 and PKCS7 become
		// warnings with codes 303 and 304. Above 0 they are reported as errors there.
		switch (code) {
			case 300:
				if (risultati.getVerifyChecks().getIsCadesCheck() == 0) {
					warn = "Formato di firma CADES V1, atteso CADES V2";
					code = 303;
				}
				break;
			case 301:
				if (risultati.getVerifyChecks().getIsCadesCheck() == 0) {
					warn = "Formato di firma PKCS7, atteso CADES V2";
					code = 304;
				}
				break;
			default:
		}
		
		if (!warn.equals("")) {
			utils.writeLog2(warn);
			v[0].add(warn);
			v[1].add(new Integer(code));
		}

		warn = "";			
		code = risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck();		
						
		// Digest code 1 is a warning only when getDigestAlgorithmOidCheck() is 0.
		switch (code) {
			case 1:
				if (risultati.getVerifyChecks().getDigestAlgorithmOidCheck() == 0) 
					warn = "algoritmo digest non atteso";
				break;
			default:
		}
		
		if (!warn.equals("")) {
			utils.writeLog2(warn);
			v[0].add(warn);
			v[1].add(new Integer(code));
		}
		
		return v;

	}
	    
	    
   /**
    * Overrides del metodo getCertificateFormatErrors. Restituisce le eccezioni dovute al formato del certificato di firma
    * @param risultati Oggetto del tipo Risultati
    * @return Vector v Eccezioni dovute al formato del certificato di firma
    * @throws Exception
    */	
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
		
		Vector[] v = super.getCertificateFormatErrors(risultati);
		
		int code = 0;
		
		String err = "";
		
		// Without VerifyChecks, the superclass result is returned unchanged.
		if (! (risultati.getVerifyChecks() instanceof VerifyChecks))
			return v;
				
		VerifyChecks vc = (VerifyChecks)risultati.getVerifyChecks();
		
		/*******************************************************************************************************************************************/
		/* Controllo del Codice Fiscale                                                                                                            */
		/*******************************************************************************************************************************************/
				
		code = vc.getCFCodeCheck();
		
		err = "";
		
		// 150 is the code Check sets for a null or empty signer ID. Both 150 and 166 become errors
		// here.
		switch (code) {
			case 0:
				utils.writeLog3("Identificativo utente: "+((RisultatiVerifica)risultati).getSignerCF());	
				break;
			case 150:
				err = util.getMessage(code);
				break;
			case 166:
				err = util.getMessage(code);
				break;
			case 19:
			case 31:
				utils.writeLog4("Codice Fiscale non valutato");
				break;
			default:
				utils.writeLog2("*Codice Fiscale non valutato*");
		}

		if (!err.equals("")) {
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}
		

		return v;
	}

    /**
     * Overrides del metodo getErrors. Restituisce le eccezioni
     * @param risultati Oggetto del tipo Risultati
     * @return Vector v Eccezioni
     * @throws Exception
     */
    public Vector[] getErrors(Risultati risultati) throws Exception {
		
		// Adds nothing to the superclass errors.
		return super.getErrors(risultati);
	}

	/**
	 * No format verification is done at this level.
	 */
	public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception {
	}
	
}

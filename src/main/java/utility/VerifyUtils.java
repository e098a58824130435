/*
 * Turns signature-verification results into Errors objects and prints them. Results arrive either
 * as a stack of levels or as arrays of signer results. Each signer result may carry
 * counter-signers and a timestamp result, and the code walks these recursively. For every result,
 * a Certificato subclass is loaded by reflection from the result's certificate type. Its methods
 * return pairs of vectors, message texts at index 0 and Integer codes at index 1, which are copied
 * into an Errors. Flat variants append an Errors to a Vector only when something was found, while
 * nested variants return one Errors per signer, linked into a tree that printNestedErrors walks.
 */
package utility;

import evvalio.Certificato;
import evvalio.PilaRisultatiVerifica;
import evvalio.Risultati;
import evvalio.RisultatiVerifica;
import evvalio.RisultatiVerificaMarca;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.lang.reflect.Constructor;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Vector;

/**
 * Holds only static methods. The synchronized ones lock on the class, so they exclude one another
 * but not the unsynchronized overloads they share code with.
 */
public class VerifyUtils {

	public VerifyUtils() {

	}

	/* restituisce in errori tutti gli errori compresi nella lista di risultati; l'analisi del certificato dipende da PAR_CERTIFICATECHECK */
	public static synchronized void getVerifyResults(PilaRisultatiVerifica pilaRisultati, Vector errori) throws Exception {
		
		// Only the exact string "1" turns certificate analysis on, and any other value turns it
		// off. A null parameter would throw a NullPointerException here.
		if (parameters.PAR_CERTIFICATECHECK.equals("1"))
			getVerifyResults(pilaRisultati, errori, true);
		else	
			getVerifyResults(pilaRisultati, errori, false);
			
	}
	
	/* restituisce in errori tutti gli errori compresi nella lista di risultati (errori del certificato compresi se analisicertificato)*/
	public static synchronized void getVerifyResults(PilaRisultatiVerifica pilaRisultati, Vector errori, boolean analisicertificato) 
	                               throws Exception {
		
		// The count is read once before the loop, so the loop runs that many times. Each pass asks
		// topRisultati for an array and appends its findings to the same errori vector.
		int firmeannidate = pilaRisultati.numeroElementi();
		for(int i=0; i < firmeannidate; i++) {
			RisultatiVerifica[] risultatiTop = pilaRisultati.topRisultati();
			// The array overload also visits each signer's counter-signers and timestamp result.
			getVerifyResults(risultatiTop, errori, analisicertificato);
		}		         
 
	}
	
	/* restituisce i risultati in una forma annidata; l'analisi del certificato dipende da PAR_CERTIFICATECHECK */
	public static synchronized void getNestedVerifyResults(PilaRisultatiVerifica pilaRisultati, PilaErroriVerifica errori) throws Exception {
				
		if (parameters.PAR_CERTIFICATECHECK.equals("1"))
			getNestedVerifyResults(pilaRisultati, errori, true);
		else
			getNestedVerifyResults(pilaRisultati, errori, false);			
	}
	
	/* restituisce i risultati in una forma annidata (errori del certificato compresi se analisicertificato) */
	public static synchronized void getNestedVerifyResults(PilaRisultatiVerifica pilaRisultati, PilaErroriVerifica errori, boolean analisicertificato)	                              
	                              throws Exception{
		
		int firmeannidate = pilaRisultati.numeroElementi();
		// The variable is reused, but each pass pushes the array just built, so the output stack
		// gets one entry per pass, in the order the arrays were taken.
		Errors[] errors = null;
		for(int i=0; i < firmeannidate; i++) {
			RisultatiVerifica[] risultatiTop = pilaRisultati.topRisultati();
			errors = getNestedVerifyResults(risultatiTop, analisicertificato);
			errori.pushErrori(errors);
		}
		
	}
	
	/**
	 * Unlike its neighbours this overload is not synchronized. It goes through the three-argument
	 * overload, so timestamp results are visited too.
	 */
	public static void getVerifyResults(Risultati risultati, Vector errori) throws Exception {
		if (parameters.PAR_CERTIFICATECHECK.equals("1"))
			getVerifyResults(risultati, errori, true);
		else
			getVerifyResults(risultati, errori, false);	
	}
	
	/**
	 * Returns the Errors even when nothing was found, unlike the Vector flavour, which may add
	 * nothing.
	 */
	public static synchronized Errors getVerifyResults(Risultati risultati, boolean analisicertificato) throws Exception {
		return getVerifyResults_internal(risultati, analisicertificato);
	}
	
	public static void getVerifyResultsNoSync(Risultati risultati, Vector errori, boolean analisicertificato) 
	                    throws Exception {
		// Calls the builder directly, so an attached timestamp result is not visited, unlike
		// getVerifyResults(Risultati, Vector, boolean).
		getVerifyResults_internal(risultati, errori, analisicertificato);
	}

	/** costruisce un oggetto di tipo Errors con i risultati compresi in risultati e lo aggiunge a errori se sono stati trovati errori o warning */	
	public static void getVerifyResults_internal(Risultati risultati, Vector errori, boolean analisicertificato)
		 throws Exception {
		 		
        // Each array is a pair: index 0 a Vector of message strings and index 1 a Vector of
        // Integer codes at matching positions. These empty arrays are only placeholders until a
        // Certificato method returns the real pairs.
        Vector[] vErrori = new Vector[2];
		Vector[] vFormato = new Vector[2];
		Vector[] vWarnings = new Vector[2];
		Errors err = null;
		String id="";
		// Signer results are identified by getSignerCF, and any other Risultati by its
		// distinguished name.
		if (risultati instanceof RisultatiVerifica)
			id = ((RisultatiVerifica)risultati).getSignerCF();
		else {
			id = risultati.getSignerDN();
		}
		// For example, a RisultatiVerifica whose getSignerCF returns "NULL" or "" is logged and
		// stored under its getSignerDN value instead.
		if (id==null||id.equals("NULL")||id.equals(""))
			id = risultati.getSignerDN();
		// The error count only drives the log lines and setNumErrori. Whether the Errors is kept
		// depends on trovato_errore, which only non-empty message vectors set.
		int numerr=risultati.getVerifyChecks().checksWithErrors();
		// Can be null, because getCertificato prints and swallows any reflection failure. That
		// null leads to the else branch below.
		Certificato certificato = VerifyUtils.getCertificato(risultati,risultati.getCrlCheckRequired());
		err = new Errors(id);
		if (numerr == 0)			
			utils.writeLog3("\n*****VERIFICA DI "+id+" TERMINATA SENZA ERRORI*****");
		else {
			if (numerr == 1)
				utils.writeLog3("*****VERIFICA DI "+id+" TERMINATA CON 1 ERRORE*****");
			else utils.writeLog3("*****VERIFICA DI "+id+" TERMINATA CON "+numerr+" ERRORI*****");
			err.setNumErrori(numerr);
		}	
		
		int numwarn=risultati.getVerifyChecks().checksWithWarnings();
		if (numwarn == 0)
			utils.writeLog3("*****VERIFICA DI "+id+" TERMINATA SENZA WARNING*****");
		else {
			utils.writeLog3("*****VERIFICA DI "+id+" TERMINATA CON "+numwarn+" WARNING*****");
		}			
		boolean trovato_errore = false;
		
		if (certificato != null) {
			int size = 0;
			// Certificate errors and certificate-format errors are collected only when analysis is
			// requested. Signature format errors and warnings are read either way.
			if (analisicertificato) {
				vErrori = certificato.getErrors(risultati);
				vFormato = certificato.getCertificateFormatErrors(risultati);
				size = vFormato[0].size();
				if (size > 0) {
					trovato_errore = true;
					// The typed toArray needs index 0 to hold only Strings and index 1 only
					// Integers, otherwise Vector.toArray throws ArrayStoreException.
					String[] list = (String[])vFormato[0].toArray(new String[0]);
					err.setErroriFormatoCertificato(list);
					Integer[] list2 = (Integer[])vFormato[1].toArray(new Integer[0]);
					// The String[] and Integer[] overloads store texts and codes separately. The
					// printers walk both by the code array's length, so the two must stay the same
					// length and in the same order.
					err.setErroriFormatoCertificato(list2);
				}
				// Format problems are merged into the general certificate lists, so they end up
				// both in erroriFormatoCertificato and in erroriCertificato.
				vErrori[0].addAll(vFormato[0]);
				vErrori[1].addAll(vFormato[1]);
				// For example, 2 certificate errors plus 1 certificate-format error give 3 entries
				// passed to setErroriCertificato.
				size = vErrori[0].size();
				if (size > 0) {
					trovato_errore = true;
					String[] list = (String[])vErrori[0].toArray(new String[0]);
					err.setErroriCertificato(list);
					Integer[] list2 = (Integer[])vErrori[1].toArray(new Integer[0]);
					err.setErroriCertificato(list2);
				}									
			}
			// Signature format errors are read regardless of analisicertificato, whenever a
			// Certificato was built.
			vFormato = certificato.getFormatErrors(risultati);
			size = vFormato[0].size();
			if (size > 0) {
				trovato_errore = true;
				String[] list = (String[])vFormato[0].toArray(new String[0]);
				err.setErroriFormato(list);
				Integer[] list2 = (Integer[])vFormato[1].toArray(new Integer[0]);
				err.setErroriFormato(list2);
			}									
		}
		else {
			// no Certificato for this type: the format errors are read as for type NULL (GENERICO)
			vErrori = getCertificato(risultati.getSignerCert(), "NULL", risultati.getCrlCheckRequired()).getFormatErrors(risultati);
			int size = vErrori[0].size();
			if (size > 0) {
				trovato_errore = true;
				String[] list = (String[])vErrori[0].toArray(new String[0]);
				err.setErroriCertificato(list);
				Integer[] list2 = (Integer[])vErrori[1].toArray(new Integer[0]);
				err.setErroriCertificato(list2);
			}									
		}
				
		// Warnings also set trovato_errore, so a result with only warnings is still appended to
		// errori.
		if (certificato!=null) {
			vWarnings = certificato.getWarnings(risultati);
			if (vWarnings[0].size() > 0) {
				trovato_errore = true;			
				String[] list = (String[])vWarnings[0].toArray(new String[0]);
				err.setWarnings(list);
				Integer[] list2 = (Integer[])vWarnings[1].toArray(new Integer[0]);
				err.setWarnings(list2);
			}	
		}
						
		// When nothing was found errori is left unchanged, so callers see no entry at all for a
		// clean result.
		if (trovato_errore)		
			errori.add(err);
	}
	
    /** costruisce un oggetto di tipo Errors, con i risultati compresi in risultati */	
	public static Errors getVerifyResults_internal(Risultati risultati, boolean analisicertificato)
		 throws Exception {
		 		
        Vector[] vErrori = new Vector[2];
		Vector[] vFormato = new Vector[2];
		Vector[] vWarnings = new Vector[2];
		Errors err = null;
		String id="";
		if (risultati instanceof RisultatiVerifica)
			id = ((RisultatiVerifica)risultati).getSignerCF();
		else {
			id = risultati.getSignerDN();
		}
		if (id==null||id.equals("NULL")||id.equals(""))
			id = risultati.getSignerDN();
		err = new Errors(id);	
		// Only this Errors-returning builder attaches the signer certificate to the Errors.
		err.setCertificato(risultati.getSignerCert());
		int numerr=risultati.getVerifyChecks().checksWithErrors();
		Certificato certificato = VerifyUtils.getCertificato(risultati,risultati.getCrlCheckRequired());
		
		if (numerr == 0)
			utils.writeLog3("\n*****VERIFICA DI "+id+" TERMINATA SENZA ERRORI*****");
		else {
			if (numerr == 1)
				utils.writeLog3("*****VERIFICA DI "+id+" TERMINATA CON 1 ERRORE*****");
			else  utils.writeLog3("*****VERIFICA DI "+id+" TERMINATA CON "+numerr+" ERRORI*****");
			err.setNumErrori(numerr);
		}
		int numwarn=risultati.getVerifyChecks().checksWithWarnings();
		if (numwarn == 0)
			utils.writeLog3("*****VERIFICA DI "+id+" TERMINATA SENZA WARNING*****");
		else {
			utils.writeLog3("*****VERIFICA DI "+id+" TERMINATA CON "+numwarn+" WARNING*****");
		}
		
		boolean trovato_errore = false;
		
		if (certificato != null) {
			int size = 0;
			if (analisicertificato) {
				vErrori = certificato.getErrors(risultati);
				vFormato = certificato.getCertificateFormatErrors(risultati);
				size = vFormato[0].size();
				if (size > 0) {
					trovato_errore = true;
					String[] list = (String[])vFormato[0].toArray(new String[0]);
					err.setErroriFormatoCertificato(list);
					Integer[] list2 = (Integer[])vFormato[1].toArray(new Integer[0]);
					err.setErroriFormatoCertificato(list2);
				}
				vErrori[0].addAll(vFormato[0]);
				vErrori[1].addAll(vFormato[1]);
				size = vErrori[0].size();
				if (size > 0) {
					trovato_errore = true;
					String[] list = (String[])vErrori[0].toArray(new String[0]);
					err.setErroriCertificato(list);
					Integer[] list2 = (Integer[])vErrori[1].toArray(new Integer[0]);
					err.setErroriCertificato(list2);
				}									
			}
			vFormato = certificato.getFormatErrors(risultati);
			size = vFormato[0].size();
			if (size > 0) {
				trovato_errore = true;
				String[] list = (String[])vFormato[0].toArray(new String[0]);
				err.setErroriFormato(list);
				Integer[] list2 = (Integer[])vFormato[1].toArray(new Integer[0]);
				err.setErroriFormato(list2);
			}
            // Timestamp errors are collected only on this path, and only when a Certificato was
            // built for the signer.
            if (risultati instanceof RisultatiVerifica) {			
				RisultatiVerificaMarca ris_marca = ((RisultatiVerifica)risultati).getRisultatiVerificaMarca();
			    if (ris_marca != null) {
					Vector vmarca = new Vector();
					// The two-argument overload is used here, so PAR_CERTIFICATECHECK, not
					// analisicertificato, decides certificate analysis for the timestamp. That
					// overload may append several entries, but only the first is kept below.
					getVerifyResults(ris_marca,vmarca);
					if (vmarca.iterator().hasNext()) {
						trovato_errore = true;					
						err.setErroriMarca((Errors)vmarca.iterator().next());
					}					
				}	
			}			
		}
		else {
			// no Certificato for this type: the format errors are read as for type NULL (GENERICO)
			vErrori = getCertificato(risultati.getSignerCert(), "NULL", risultati.getCrlCheckRequired()).getFormatErrors(risultati);
			int size = vErrori[0].size();
			if (size > 0) {
				trovato_errore = true;
				String[] list = (String[])vErrori[0].toArray(new String[0]);
				err.setErroriCertificato(list);
				Integer[] list2 = (Integer[])vErrori[1].toArray(new Integer[0]);
				err.setErroriCertificato(list2);
			}									
		}
				
		
		if (certificato!=null) {
			vWarnings = certificato.getWarnings(risultati);
			if (vWarnings[0].size() > 0) {
				trovato_errore = true;			
				String[] list = (String[])vWarnings[0].toArray(new String[0]);
				err.setWarnings(list);
				Integer[] list2 = (Integer[])vWarnings[1].toArray(new Integer[0]);
				err.setWarnings(list2);
			}	
		}
							
		// Always returns a non-null Errors, even when every list is empty. Callers that index the
		// result rely on that.
		return err;
	}


	public static void getVerifyResults(RisultatiVerifica[] risultati, Vector errori, boolean analisicertificato) 
	       throws Exception {
		
		// Depth-first order: each signer's entry precedes its counter-signers' entries. For
		// example, signers A (counter-signed by C) and B yield A, C, B, each only if something was
		// found for it.
		for(int j = 0; j < risultati.length; j++) {	  
			getVerifyResults(risultati[j], errori, analisicertificato);
			RisultatiVerifica[] counterSigners = risultati[j].getListCounterSigners();				
			if (counterSigners != null) {			  
				getVerifyResults(counterSigners, errori, analisicertificato);			
			}			
		}

	}

	public static void getVerifyResults(Risultati risultati, Vector errori, boolean analisicertificato) 
	                    throws Exception {
		
		// The signer's own Errors comes first, and any timestamp Errors is appended after it as a
		// separate entry rather than nested.
		getVerifyResults_internal(risultati, errori, analisicertificato);
		RisultatiVerificaMarca marca=null;
		if (risultati instanceof RisultatiVerifica) {
			marca = ((RisultatiVerifica)risultati).getRisultatiVerificaMarca();				
			if (marca != null) {
				// The timestamp result is passed as a plain Risultati. Recursion continues past it
				// only if it is itself a RisultatiVerifica.
				getVerifyResults(marca, errori, analisicertificato);				
			}
		}
		
	}

	public static Errors[] getNestedVerifyResults(RisultatiVerifica[] risultati) 
	                        throws Exception {
	  	
		if (parameters.PAR_CERTIFICATECHECK.equals("1"))
			return getNestedVerifyResults(risultati, true);
		else
			return getNestedVerifyResults(risultati, false);
			
	}
	
    // Metodo ricorsivo per la gestione della lista delle controfirme (che possono essere annidate anche loro)
 	public static Errors[] getNestedVerifyResults(RisultatiVerifica[] risultati, boolean analisicertificato)
	        throws Exception {
		
		Errors err = null;
		// One slot per input result. Every slot is filled because the builder never returns null,
		// which keeps errors[j] safe to dereference below.
		Errors[] errors = new Errors[risultati.length];
		Errors[] errors_tmp = null;
		for(int j = 0; j < risultati.length; j++) {
		    err = getVerifyResults_internal(risultati[j], analisicertificato);
			errors[j] = err;
			RisultatiVerifica[] counterSigners = risultati[j].getListCounterSigners();				
			if (counterSigners != null) {			  
				errors_tmp = getNestedVerifyResults(counterSigners, analisicertificato);
				// The counter-signers' array hangs off its parent's Errors, so nesting depth in
				// the output mirrors the input.
				errors[j].setListCounterSigners(errors_tmp);
			}			
	    }
		return errors;	
	}

	public static Errors getNestedVerifyResults(RisultatiVerifica risultati) 
	        throws Exception {
	  	
		if (parameters.PAR_CERTIFICATECHECK.equals("1"))
			return getNestedVerifyResults(risultati, true);
		else
			return getNestedVerifyResults(risultati, false);		
	}
		
	// Metodo ricorsivo per la gestione della lista delle controfirme (che possono essere annidate anche loro)
 	public static Errors getNestedVerifyResults(RisultatiVerifica risultati, boolean analisicertificato)
	        throws Exception {
		
		Errors err = null;
		Errors[] errors_tmp = null;
		// Same as one pass of the array variant, for a single signer and its counter-signers.
		err = getVerifyResults_internal(risultati, analisicertificato);
		RisultatiVerifica[] counterSigners = risultati.getListCounterSigners();
		if (counterSigners != null) {			  
			errors_tmp = getNestedVerifyResults(counterSigners, analisicertificato);
			err.setListCounterSigners(errors_tmp);
		}			
		return err;	
	}
		
	public static Certificato getCertificato(Risultati risultati, boolean crl_check_required) {
		X509Certificate cert = risultati.getSignerCert();
		String tipo_cert = risultati.getTipoCertificato();		
		return getCertificato(cert, tipo_cert, crl_check_required);
	}
	
	/**
	 * Builds a Certificato by reflection from the type name. Returns null if loading, construction
	 * or the cast fails.
	 */
	public static Certificato getCertificato(X509Certificate cert, String tipo_cert, boolean crl_check_required) {
		Certificato certificato = null;
		// A missing certificate is only logged. It then selects the two-argument constructor
		// below.
		if (cert==null)
			utils.writeLog2("Certificato non presente nella struttura dati di ritorno");		
		// tipo_cert must not be null, since equalsIgnoreCase is called on it. Any casing of "NULL"
		// routes to the GENERICO branch.
		if (!tipo_cert.equalsIgnoreCase("NULL")) {		
//			recupero la classe in funzione del tipo di certificato
			Object classe = null;
			try {										
				// The class is chosen by name as "evvalio." plus tipo_cert. With a certificate
				// it needs a (X509Certificate, String, Boolean) constructor, and without one a
				// (String, Boolean) constructor. The String argument is always empty.
				Class cls = Class.forName("evvalio."+tipo_cert);							
				Class[] argClasses = null;
				// The constructor signature must match exactly, including the boxed Boolean, or
				// getConstructor throws NoSuchMethodException.
				if (cert!=null) {
					argClasses = new Class[] {X509Certificate.class, String.class, Boolean.class};						
				}				
				else
					argClasses = new Class[] {String.class, Boolean.class};										
                Constructor constructor = cls.getConstructor(argClasses);
				Object oggetto = null;
				if (cert!=null)									
					oggetto = constructor.newInstance(
							new Object[] {cert, "", new Boolean(crl_check_required)}
							);
				else
					oggetto = constructor.newInstance(
							new Object[] {"", new Boolean(crl_check_required)});						
				// A class that is not a Certificato fails this cast. The exception is caught
				// below, so the method returns null.
				certificato = (Certificato)oggetto;					
			}			
			catch(Exception e) {
			  // Failures such as an unknown class, a missing constructor, a constructor that
			  // throws, or a bad cast are printed here and not rethrown.
			  e.printStackTrace();
			}
		}
		else {
			try {								
				// GENERICO is always built with the three-argument constructor, even when cert is
				// null, in which case null is passed as the certificate.
				Class cls = Class.forName("evvalio."+"GENERICO");
				Class[] argClasses = new Class[] {X509Certificate.class, String.class, Boolean.class};						
				Constructor constructor = cls.getConstructor(argClasses);
				Object oggetto = constructor.newInstance(
                		new Object[] {cert, "", new Boolean(crl_check_required)}
                		);
				certificato = (Certificato)oggetto;					
			}			
			catch(Exception e) {
			  e.printStackTrace();
			}				
		}	
		return certificato;
	}
	
	/* stampa gli errori annidati usando i messaggi testuali (tipo != 450) */
    public static int printNestedErrors(PilaErroriVerifica pila) throws Exception {
		// The certificate section is printed depending on PAR_FORMATCHECK, and messages are shown
		// from their stored text.
		return printNestedErrors(pila, parameters.ERROR_AS_STRING, parameters.PAR_FORMATCHECK.equals("1"));
	}
	
	public static int printNestedErrors(PilaErroriVerifica pila, int tipo_errore, boolean certificatecheck) 
	                                   throws Exception {
		
		// Returns the total number of entries printed across all levels. The level number printed
		// is i+1 even when earlier levels were skipped for being empty.
		int num_firme_annidate = pila.numeroElementi();
		Errors[] errors = null;
		int count  = 0;
		for(int i=0; i < num_firme_annidate; i++) {
			errors = pila.topErrori();
			if (errors != null && errors.length > 0)
				System.out.println("\nANALISI ERRORI FIRMA ANNIDATA "+(i+1));
			// Each level's total is added even when its header was not printed.
			count += VerifyUtils.printNestedErrors(errors, tipo_errore, certificatecheck);
		}	
		return count;
	}
	
	public static int printNestedErrors(Errors[] errori, int tipo, boolean certificatecheck) throws Exception {
		
		int count = 0;
		for(int j = 0; j < errori.length; j++) {
			// Sums the counts of each element, recursing into timestamps and counter-signers.
			count = count + printNestedErrors(errori[j], tipo, certificatecheck);						
		}
		return count;
	}
		
	public static int printNestedErrors(Errors errore, int tipo, boolean certificatecheck) 
	                    throws Exception {
		
		// A null Errors contributes 0 and prints nothing.
		int count = 0;
		if (errore==null)
			return count;
		Errors[] errors = null;
		Integer[] lista_errori_i = null;
		String[] lista_errori_s = null;		
		String cf;		
		//stampo gli eventuali errori del certificato
		if (certificatecheck) {
			lista_errori_i = errore.getCodiciErroriCertificato();
			lista_errori_s = errore.getErroriCertificato();
			// Both arrays must be present. The loop runs over the code array, so the text array
			// must be at least as long when texts are printed.
			if (lista_errori_i != null && lista_errori_s != null) {
				count = count + lista_errori_i.length;
				System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori_i.length);
				cf = errore.getFirmatario();
				System.out.println(cf+": ");
				for(int j=0;j < lista_errori_i.length; j++) {
					// With ERROR_AS_INTEGER the text comes from util.getMessage for the code,
					// otherwise the stored text is used.
					if (tipo==parameters.ERROR_AS_INTEGER)
						System.out.print("                 "+util.getMessage(lista_errori_i[j].intValue()));
					else										
						System.out.print("                 "+lista_errori_s[j]);
					// Entries are separated by a comma and a line break, and the last one ends the
					// line. For example, 3 entries give ", " after the first two.
					if (j < lista_errori_i.length-1)
						System.out.println(", "); 
					else
						System.out.println("");
				}
			}
		}
		//stampo gli eventuali errori di formato
		lista_errori_i = errore.getCodiciErroriFormato();
		lista_errori_s = errore.getErroriFormato();
		if (lista_errori_i != null && lista_errori_s != null) {
			count = count + lista_errori_i.length;
			System.out.println("\nANALISI ERRORI FORMATO: "+lista_errori_i.length);
			cf = errore.getFirmatario();
			System.out.println(cf+": ");
			for(int j=0;j < lista_errori_i.length; j++) {
				if (tipo==parameters.ERROR_AS_INTEGER)
					System.out.print("                 "+util.getMessage(lista_errori_i[j].intValue()));
				else										
					System.out.print("                 "+lista_errori_s[j]);
				if (j < lista_errori_i.length-1)
					System.out.println(", "); 
				else
					System.out.println("");
			}
		}
		//stampo gli eventuali warning
		lista_errori_i = errore.getCodiciWarnings();
		lista_errori_s = errore.getWarnings();
		if (lista_errori_i != null && lista_errori_s != null) {
			count = count + lista_errori_i.length;
			System.out.println("\nANALISI WARNING: "+lista_errori_i.length);
			cf = errore.getFirmatario();
			System.out.println(cf+": ");
			for(int j=0;j < lista_errori_i.length; j++) {
				if (tipo==parameters.ERROR_AS_INTEGER)
					System.out.print("                 "+util.getMessage(lista_errori_i[j].intValue()));
				else										
					System.out.print("                 "+lista_errori_s[j]);
				if (j < lista_errori_i.length-1)
					System.out.println(", "); 
				else
					System.out.println("");
			}
		}		
		//stampo gli errori della marca eventualmente presente nel cades
		Errors errori_marca = errore.getErroriMarca();		
		// Timestamp errors are printed through the same method and added to the count, so their
		// certificate section also follows certificatecheck.
		if (errori_marca != null) {
			System.out.println("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ");
			count = count + VerifyUtils.printNestedErrors(errori_marca, tipo, certificatecheck);
		}
		//stampo gli errori inerenti le eventuali controfirme
		errors = errore.getListCounterSigners();
		// Counter-signer arrays recurse through the array overload, so nesting of any depth is
		// counted.
		if (errors != null) {
			System.out.println("\nANALISI ERRORI CONTROFIRME: ");
			count = count + VerifyUtils.printNestedErrors(errors, tipo, certificatecheck);
		}
		
		return count;
		
	}
	
	public static void printErrori(PilaRisultatiVerifica risultati) throws Exception {
			
		// Collects the flat list, with certificate analysis chosen by PAR_CERTIFICATECHECK, and
		// prints each entry in turn.
		Vector errori = new Vector();
		VerifyUtils.getVerifyResults(risultati, errori);
		Iterator it = errori.iterator();
		Errors err;
		while(it.hasNext()) {
			err = (Errors)it.next();
			printErrori(err);
			Errors errori_marca =  err.getErroriMarca();
			if (errori_marca != null) {
				System.out.println("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ");
				printErrori(errori_marca);
			}
		}		
	}
	
	public static void printErrori(Errors err) throws Exception {
				
		// Only the numeric codes are used here. Texts come from util.getMessage, and no count is
		// returned.
		Integer[] lista_errori = err.getCodiciErroriCertificato();
		if (lista_errori != null) {
			System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");			
			for(int j=0;j < lista_errori.length; j++) {					
				System.out.print("                 "+util.getMessage(lista_errori[j].intValue()));
				if (j < lista_errori.length-1)
					System.out.println(", "); 
				else
					System.out.println("");
			}
		}
		// Format errors are printed even when no certificate errors were found.
		lista_errori = err.getCodiciErroriFormato();			
		if (lista_errori != null) {
			System.out.println("\nERRORI FORMATO PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");			
			for(int j=0;j < lista_errori.length; j++) {
				System.out.print("                 "+util.getMessage(lista_errori[j].intValue()));
				if (j < lista_errori.length-1)
					System.out.println(", "); 
				else
					System.out.println("");
			}
		}	
		lista_errori = err.getCodiciWarnings();			
		if (lista_errori != null) {
			System.out.println("\nWARNING PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");			
			for(int j=0;j < lista_errori.length; j++) {
				System.out.print("                 "+util.getMessage(lista_errori[j].intValue()));
				if (j < lista_errori.length-1)
					System.out.println(", "); 
				else
					System.out.println("");
			}
			return;
		}
	}
	
}

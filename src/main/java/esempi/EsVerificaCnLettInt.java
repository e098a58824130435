/*
 * Command-line example that verifies a signed file and prints the problems it reports. main loads
 * the environment from args[0] and args[1] and derives the extracted-content path from args[3]. It
 * then calls verifier.desecure with flags read from parameters and, unless a
 * MalformedDataException occurs, passes the filled PilaRisultatiVerifica to printErrori. The
 * printNestedErrors overloads give a deeper report: a result stack becomes a PilaErroriVerifica,
 * each level becomes an Errors array, and each Errors is printed and counted together with its
 * timestamp and countersigner errors.
 */
package esempi;

import evvalio.PilaRisultatiVerifica;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.util;
import evvalio.verifier;

import exceptions.MalformedDataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

import utility.Errors;
import utility.PilaErroriVerifica;
import utility.VerifyUtils;

public class EsVerificaCnLettInt {

	
	/**
	 * Needs at least four arguments: args[0] and args[1] feed the environment loaders, args[2] is
	 * passed to desecure right after the output path, and args[3] is the file to verify; a missing
	 * one ends main with ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		// the environment is loaded before the verification
		EsVerificaCnLettInt prova = new EsVerificaCnLettInt();
		String fileout = "";
		initEnv inizializza = new initEnv();
		String filedaverificare = args[3];
		// The output path is the input path minus its last extension, e.g. "atto.pdf.p7m" gives
		// "atto.pdf"; a path with no dot gives -1 here, and substring then throws
		// StringIndexOutOfBoundsException.
		int ind = filedaverificare.lastIndexOf(".");
		String filesbustato = filedaverificare.substring(0, ind);
		inizializza.loadEnv(args[0]);
		inizializza.loadVerifyEnv("1234",args[1]);
		PilaRisultatiVerifica risultati = new PilaRisultatiVerifica();
		
		File fd = new File(filedaverificare);
			// A missing file only prints a message, and main then returns normally without
			// verifying anything.
			if(fd.exists() == false) {
				System.out.println("Il file " +filedaverificare + " non esiste");
			}
			else {
				System.out.println("Sto eseguendo la verifica.......");
				if(fd.exists()) {
					Calendar cl = Calendar.getInstance();
					cl.set(2023, 10 , 5);
					
					// Both streams are closed when the block ends, including when desecure throws;
					// opening the output stream creates or truncates the target before desecure
					// runs.
					try (FileInputStream fis = new FileInputStream(filedaverificare);
						FileOutputStream fos = new FileOutputStream(filesbustato)) {
						// Each boolean flag is true only when the matching parameters string
						// equals "1", so any other value turns that check off and a null field
						// would throw NullPointerException here; risultati is read afterwards by
						// printErrori.
						verifier.desecure(filedaverificare,filesbustato,risultati,args[2],parameters.PAR_POLICY_MARCA,null,parameters.SYSTEM_DATE, 
						parameters.PAR_CHECKNESTEDSIGNATURES.equals("1"), parameters.PAR_ENABLECRLCHECK.equals("1"), 
						parameters.PAR_CERTIFICATECHECK.equals("1"), parameters.PAR_BASE64ALLOWED.equals("1"),3,parameters.PAR_FORMATCHECK.equals("1"));
						
					} catch (MalformedDataException aux) {
						aux.printStackTrace();
						System.out.println("\nERRORE DI FORMATO");
						// A format error ends main after the stack trace, so no results are
						// printed; any other exception propagates out of main.
						return;
					}
			
					printErrori(risultati);
				}
			}

	}
	/**
	 * Converts the result stack with VerifyUtils.getNestedVerifyResults, passing true as its flag,
	 * then returns the total counted by the stack overload.
	 */
	public static  int printNestedErrors(PilaRisultatiVerifica risultati) throws Exception {
		PilaErroriVerifica errori = new PilaErroriVerifica();
		int count=0;
		VerifyUtils.getNestedVerifyResults(risultati,errori,true);
		count = printNestedErrors(errori);
		return count;
	}
	
	
	/**
	 * numeroElementi is read once, so topErrori is called exactly that many times, once per
	 * nesting level, with headers numbered from 1; messages always take the integer-code path.
	 */
	public static  int printNestedErrors(PilaErroriVerifica pila) throws Exception {
		int num_firme_annidate = pila.numeroElementi();
		Errors[] errors=null;
		int count=0;
		for(int i=0; i < num_firme_annidate; i++) {
			System.out.println("\nANALISI ERRORI FIRMA ANNIDATA "+(i+1));
			errors = pila.topErrori();
				count+=printNestedErrors(errors,parameters.ERROR_AS_INTEGER);
		}
		return count;
	} //end printNestedErrors(.)
	
	
	/**
	 * Sums the count of each entry; the array must not be null, while null entries add 0 through
	 * the single-entry overload.
	 */
	public static  int printNestedErrors(Errors[] errori, int tipo) throws Exception {
		int count=0;
			for(int j=0; j < errori.length; j++) {
				count+=printNestedErrors(errori[j],tipo);
			}
		return count;
	} //end printNestedErrors(.)
	
	
	
	/**
	 * Prints one signer's certificate, format and warning lists, then recurses into its timestamp
	 * errors and countersigners, adding up every listed entry. Example: two certificate codes, one
	 * warning and a timestamp holding one format code give 2 + 1 + 1 = 4.
	 */
	public static int printNestedErrors(Errors errore, int tipo) throws Exception {
		int count=0;
		if(errore == null) return count;
		Errors[] errors=null;
		Integer[] lista_errori_i = null;
		String[] lista_errori_s = null;
		//Errori certificato:
		//_____________________________
		lista_errori_i = errore.getCodiciErroriCertificato();
		lista_errori_s = errore.getErroriCertificato();
		// A section appears only when both the code array and the text array exist; in text mode
		// the text array is read with the code array's indexes, so it needs at least as many
		// entries.
		if((lista_errori_i != null) && (lista_errori_s != null)) {
			count += lista_errori_i.length;
			System.out.println("\nERRORI CERTIFICATO PRESENTI: "+ lista_errori_i.length);
			String cf = errore.getFirmatario();
			System.out.println(cf + ": ");
			for(int j=0; j < lista_errori_i.length; j++) {
				if(tipo == parameters.ERROR_AS_INTEGER)
					System.out.print("                 " + util.getMessage(lista_errori_i[j].intValue()));
				else
					System.out.print("                 " + lista_errori_s[j]);
				// Entries are separated by ", " plus a line break; the last one ends with a bare
				// line break.
				if(j < lista_errori_i.length-1) System.out.println(", ");
				else System.out.println("");
			}
		}
		//Errori formato:
		//_____________________________
		lista_errori_i = errore.getCodiciErroriFormato();
		lista_errori_s = errore.getErroriFormato();
		if((lista_errori_i != null) && (lista_errori_s != null)) {
			count += lista_errori_i.length;
			System.out.println("\nANALISI ERRORI FORMATO: "+lista_errori_i.length);
			String cf = errore.getFirmatario();
			System.out.println(cf + ": ");
			for(int j=0; j < lista_errori_i.length; j++) {
				if(tipo == parameters.ERROR_AS_INTEGER)
					System.out.print("                 " + util.getMessage(lista_errori_i[j].intValue()));
				else
					System.out.print("                 " + lista_errori_s[j]);
				if(j < lista_errori_i.length-1) System.out.println(", ");
				else System.out.println("");
			}
		}
		//Warnings :
		//_____________________________
		lista_errori_i = errore.getCodiciWarnings();
		lista_errori_s = errore.getWarnings();
		if((lista_errori_i != null) && (lista_errori_s != null)) {
			count += lista_errori_i.length;
			System.out.println("\nANALISI WARNING: "+lista_errori_i.length);
			String cf = errore.getFirmatario();
			System.out.println(cf + ": ");
			for(int j=0; j < lista_errori_i.length; j++) {
				if(tipo == parameters.ERROR_AS_INTEGER)
					System.out.print("                 " + util.getMessage(lista_errori_i[j].intValue()));
				else
					System.out.print("                 " + lista_errori_s[j]);
				if(j < lista_errori_i.length-1) System.out.println(", ");
				else System.out.println("");
			}
		}
		//Errori Marca:
		Errors errori_marca = errore.getErroriMarca();
		if(errori_marca != null){
			System.out.println("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ");
			// The recursion also covers the timestamp's own nested timestamp and countersigners.
			count += printNestedErrors(errori_marca, tipo);
		}
		// Errori CounterSignatures:
		errors= errore.getListCounterSigners();
		if(errors != null){
			System.out.println("\nANALISI ERRORI CONTROFIRME: ");
			count += printNestedErrors(errors, tipo);
		}
		return count;
	} //end printNestedErrors(.)
	



	/**
	 * Flattens the results into a Vector through VerifyUtils.getVerifyResults and prints each
	 * entry plus one level of its timestamp errors; countersigners are not walked here and nothing
	 * is counted.
	 */
	public static void printErrori(PilaRisultatiVerifica risultati) throws Exception {
		Vector errori = new Vector();
		VerifyUtils.getVerifyResults(risultati, errori);
		Iterator it = errori.iterator();
		while(it.hasNext()) {
			Errors err = (Errors)it.next();
			printErrori(err);
			Errors errori_marca = err.getErroriMarca();
			if(errori_marca != null){
				System.out.println("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ");
				printErrori(errori_marca);
			}
		}
	} //end printErrori(.)	
	
	
	/**
	 * Only the code arrays are checked, so the text lists are never read, and every code is turned
	 * into a message with util.getMessage.
	 */
	public static void printErrori( Errors err) throws Exception {
		//Errori certificato:
		//_____________________________
		Integer[] lista_errori = err.getCodiciErroriCertificato();
		if(lista_errori != null) {
			System.out.println("\nERRORI CERTIFICATO PRESENTI: "+ lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf + ": ");
			for(int j=0; j < lista_errori.length; j++) {
				System.out.print("                 " + util.getMessage(lista_errori[j].intValue()));
				if(j < lista_errori.length-1) System.out.println(", ");
				else System.out.println("");
			}
		}
		//Errori formato:
		//_____________________________
		lista_errori = err.getCodiciErroriFormato();
		if(lista_errori != null) {
			System.out.println("\nERRORI FORMATO PRESENTI: "+ lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf + ": ");
			for(int j=0; j < lista_errori.length; j++) {
				System.out.print("                 " + util.getMessage(lista_errori[j].intValue()));
				if(j < lista_errori.length-1) System.out.println(", ");
				else System.out.println("");
			}
		}
		//Warnings :
		//_____________________________
		lista_errori = err.getCodiciWarnings();
		if(lista_errori != null) {
			System.out.println("\nWARNING PRESENTI: "+ lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf + ": ");
			for(int j=0; j < lista_errori.length; j++) {
				System.out.print("                 " + util.getMessage(lista_errori[j].intValue()));
				if(j < lista_errori.length-1) System.out.println(", ");
				else System.out.println("");
			}
		}
	} //end printErrori(.)

} // end class EsVerificaCnLettInt

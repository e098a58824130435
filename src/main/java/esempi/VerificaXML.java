/*
 * Verifies a signed XML file and prints what went wrong. It loads the configuration, and loads the
 * policy file too when the certificate-check flag is "1". It then builds a Verifier on an XML
 * signature provider and lets desecure fill a PilaRisultatiVerifica. printErrori reads the top
 * entry of that stack and turns it into a Vector of Errors through VerifyUtils. For each one it
 * prints format, warning and certificate messages, each block gated by the format-check and
 * certificate-check flags.
 */
package esempi;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.Vault;
import evvalio.VerifyChecks;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.utils;

import exceptions.MalformedDataException;

import java.security.Provider;
import java.util.Iterator;
import java.util.Vector;

import utility.Errors;
import utility.VerifyUtils;

import dortarex.Environment;
import dortarex.Verifier;

/**
	 * Verifica di file XML firmati.
	 * 
	 * Se viene attivato il controllo di verifica del certificato 
	 * devono essere opportunamente indicate le relative policy.
	 * 
	 * Gli errori riscontrati vengono inseriti in un vettore.
	 * In questo caso vengono visualizzati in modalità testuale. 
	 * 
	 */
public class VerificaXML {

	public static void main(String[] args) throws Exception {
		// Password del Datastore
		 String password = "1234";
		 
		 // La classe Vault consente di lavorare sul DataStore
		 Vault vault = null;
		 
		 /* ***************
		  ** Inizializzazione parametri.
		  **
		  */
		 initEnv iniz= new initEnv();
		 
		 iniz.loadEnv("D:/Progetti/Crittografia/conf/Evvalio.properties");
		 
		 // The flag is only read after loadEnv has run, so the policy file loads only when the
		 // configuration in effect then asks for certificate checks.
		 if(parameters.PAR_CERTIFICATECHECK.equals("1")) {
		 	iniz.loadVerifyEnv("1234", "D:/Progetti/Crittografia/conf/Policy.properties");
		 }
		 	 
		 Provider provider = Environment.setXmlDsigProvider("XMLDSig");
		 // Without a provider nothing is verified or printed; the method logs and returns.
		 if(provider==null) {
			utils.writeLog2("Provider null");	
			return;
		 }
		 Verifier verifier = new Verifier(provider);
		 
		 PilaRisultatiVerifica pila= new PilaRisultatiVerifica();
				 
		 /*
		 ** Apertura del file da verificare.
		 */
		 try {
			 verifier.desecure("D:/Progetti/WorkSpaceFirmaXML15/FirmaXML15/XAdES-BASELINE-B-256.xml","Filefirmato.verificato.xml",pila,"VER_FIRMAEUROPEA",true,null);

		} catch (MalformedDataException e) {
			System.out.println("Errore di formato");
		}
		
		// Runs even after a MalformedDataException, so it prints whatever the stack holds at that
		// point.
		printErrori(pila);

	}
	
	
public static void printErrori(PilaRisultatiVerifica risultati) throws Exception {
		
		Vector errori = new Vector();
		
		RisultatiVerifica ris[] = risultati.topRisultati();
		
		if (ris != null) {
		
			int num_multiple_signatures = ris.length;
			
			// Only the first signature's countersigners are checked. Any non-null list, even an
			// empty one, stops the method before any error is printed.
			RisultatiVerifica ris_countersignatures [] = ris[0].getListCounterSigners();
				
			if(ris_countersignatures!=null){
					System.out.println("\nLe controfirme non sono previste\n");
					return;
			}
		
			for(int i=0;i<num_multiple_signatures;i++){
				VerifyChecks vc = ris[i].getVerifyChecks();
				java.util.Date signing_time = ris[i].getSigningTime();
			}
			
			// With certificate checks on, every signature in the array is collected. Otherwise
			// only ris[0] is, so with three signatures and the flag off, only the first is
			// reported.
			if(parameters.PAR_CERTIFICATECHECK.equals("1")) {
				VerifyUtils.getVerifyResults(ris,errori,true);
			}
			else
				VerifyUtils.getVerifyResults(ris[0],errori);
			
			
			Iterator it = errori.iterator();
			
			while(it.hasNext()) {
				
				Errors err = (Errors)it.next();
		
				printErrori(err);
			}
		}
	}

	public static void printErrori(Errors err) throws Exception {
		
		String [] lista_errori= null;
		lista_errori = err.getErroriFormato(); 
		
		if(lista_errori != null) {
			String cf = err.getFirmatario();
			// The same format list is headed as integrity errors when the format check is "0", and
			// as format errors for the signer otherwise.
			if(parameters.PAR_FORMATCHECK.equals("0"))
				System.out.println("\nERRORI INTEGRITA' PRESENTI: "+lista_errori.length);
			else
				System.out.println("\nERRORI FORMATO PRESENTI PER "+cf+": "+lista_errori.length);
			
			for(int j=0;j<lista_errori.length;j++) {
				System.out.print("                 "+lista_errori[j]);
				// Messages after the first are preceded by ", " and a line break, and the last
				// ends the line. With three messages the output is a, b and c on three lines, the
				// first two ending in a comma.
				if (j < lista_errori.length-1) 
					System.out.println(", ");
				else
					System.out.println("");
			}
		}
		
		// Warnings are printed only when the format check is "1".
		if(parameters.PAR_FORMATCHECK.equals("1")) {
			lista_errori = err.getWarnings();
			if(lista_errori != null) {
				String cf = err.getFirmatario();
				System.out.println("\nWARNING PRESENTI PER " + cf + " " +lista_errori.length);
				for(int j=0;j<lista_errori.length;j++) {
					System.out.print("                 "+lista_errori[j]);
					if (j < lista_errori.length-1) 
						System.out.println(", ");
					else
						System.out.println("");
				}
			}
		}
		
		// Certificate errors are printed only when certificate checks are on, under a heading
		// followed by the signer line.
		if(parameters.PAR_CERTIFICATECHECK.equals("1")) {
			lista_errori = err.getErroriCertificato();
			
			if(lista_errori != null) {
				System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori.length);
				String cf = err.getFirmatario();
				System.out.println(cf+": ");
				for(int j=0;j<lista_errori.length;j++) {
					System.out.print("                 "+lista_errori[j]);
					if (j < lista_errori.length-1) 
						System.out.println(", ");
					else
						System.out.println("");
				}
			}
		}
	}}

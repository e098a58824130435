/*
 * Checks one signed XML file for integrity and format, without checking the signer's certificate.
 * It loads the configuration and sets both the format-check and certificate-check flags to "0" on
 * a Property. It then runs desecure with a fixed certificate type and passes the filled stack to
 * verificaFormato. That method accepts only a single signature with no countersigners. It tags the
 * result with the certificate type and runs the certificate's format check at the result's own
 * reference date. Finally it gathers the Errors and prints format errors and warnings as bare
 * indented lines.
 */
package esempi;

import evvalio.Certificato;
import evvalio.PilaRisultatiVerifica;
import evvalio.Property;
import evvalio.RisultatiVerifica;
import evvalio.Vault;
import evvalio.initEnv;
import evvalio.parameters;

import exceptions.MalformedDataException;

import java.security.Provider;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import utility.Errors;
import utility.VerifyUtils;

import dortarex.Environment;
import dortarex.Verifier;

/**
 * Verifica di file XML firmati.
 * 
 * Viene eseguito il controllo di integrità del formato, ma non il controllo 
 * del certificato relativo alla firma.
 * 
 */
public class VerificaXMLSoloIntegrita {

	public static void main(String[] args) throws Exception {
	 
		 Provider provider = Environment.setXmlDsigProvider("IBMXMLCRYPTO");
		 Vault vault = null;
		 
		 /* ***************
		  ** Inizializzazione parametri.
		  **
		  */
		 initEnv iniz= new initEnv();
		 iniz.loadEnv("D:/Progetti/Crittografia/conf/Evvalio.properties");
		 
		 Property prop = new Property();
		 prop.set_signature_FormatCheck("0");
		 prop.set_certificate_Check("0");
		 
		 String tipocertificato = "DOGANE";
		 
		 Verifier verifier = new Verifier(provider);
		 
		 PilaRisultatiVerifica pila= new PilaRisultatiVerifica();
				 
		 try {
			 verifier.desecure("D:/Progetti/WorkSpaceFirmaXML16/FirmaXML16/Ricevuta_primadellafirma_IT02215760154_00011_NS_001.firmato.xml","ddd",pila,tipocertificato,true,null);
			 // Reached only if desecure did not throw, so a malformed file prints just the format
			 // message and no error list.
			 verificaFormato(pila,tipocertificato);

		 } catch (MalformedDataException e) {
			 System.out.println("Errore di formato");
		 }
	}
	
	public static void verificaFormato(PilaRisultatiVerifica risultati, String tipocertificato) throws Exception {
		
		Vector errori = new Vector();
		
		RisultatiVerifica ris[] = risultati.topRisultati();
		
		if (ris != null) {
		
			int num_multiple_signatures = ris.length;
	
			// A file with two or more signatures is rejected before any check runs on it, so
			// nothing from it is printed.
			if(num_multiple_signatures>1){
				System.out.println("\nLe firme multiple non sono previste\n");
				return;
			}
			
			RisultatiVerifica ris_countersignatures [] = ris[0].getListCounterSigners();
				
			// Any non-null countersigner list, even an empty one, ends the method the same way.
			if(ris_countersignatures!=null){
					System.out.println("\nLe controfirme non sono previste\n");
					return;
			}
		
			// Runs before getVerifyResults, so the collected Errors reflect the result after its
			// certificate type is set and its format check has run.
			verificaFormato(ris[0],tipocertificato);
			
			// Whether certificate findings are gathered depends on the global certificate-check
			// flag. That flag is read here, not taken from the Property set in main.
			VerifyUtils.getVerifyResults(ris,errori,parameters.PAR_CERTIFICATECHECK.equals("1"));
		
			Iterator it = errori.iterator();
			
			while(it.hasNext()) {
				
				Errors err = (Errors)it.next();
		
				printErrori(err);
			}
		}
	}
	
	//	*********************
	//
	//  VERIFICA INTEGRITA' - versione che accetta RisultatiVerifica 
	// *******************
	
	public static void verificaFormato(RisultatiVerifica risultati, String tipocertificato) throws Exception {
		// The type is set before the certificate is fetched, so the format check below sees it on
		// the result.
		risultati.setTipoCertificato(tipocertificato);
		// The format check runs against the date stored in the result, not the current time.
		Date verifica_rispetto_a = risultati.getVerificaRispettoA();
		Certificato certificato = VerifyUtils.getCertificato(risultati, true);
		certificato.verificaFormato(risultati,verifica_rispetto_a);
	}
	
	/**
	 * Prints format errors, then warnings, with no heading or signer name, so the two lists run
	 * together in the output.
	 */
	public static void printErrori(Errors err) throws Exception {
		
		String [] lista_errori;
		 		
			lista_errori = err.getErroriFormato(); 
			
			if(lista_errori != null) {
				String cf = err.getFirmatario();
				
				for(int j=0;j<lista_errori.length;j++) {
					System.out.print("                 "+lista_errori[j]);
					if (j < lista_errori.length-1) 
						System.out.println(", ");
					else
						System.out.println("");
				}
			}
			
				lista_errori = err.getWarnings();
				if(lista_errori != null) {
					String cf = err.getFirmatario();
					
					for(int j=0;j<lista_errori.length;j++) {
						System.out.print("                 "+lista_errori[j]);
						if (j < lista_errori.length-1) 
							System.out.println(", ");
						else
							System.out.println("");
					}
				}
	}
}

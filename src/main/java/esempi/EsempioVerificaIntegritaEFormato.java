package esempi;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.util;
import evvalio.verifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import utility.Errors;
import utility.PilaErroriVerifica;
import utility.VerifyUtils;

/**
 * Classe di esempi per la verifica di un file firmato.
 * 
 * Vengono evidenziati, in blocchi separati e contrassegnati da commenti, i punti 
 * chiave delle verifiche che possono essere attivati separatamente.
 * 
 *
 */
public class EsempioVerificaIntegritaEFormato {
	
	/**
	 * Expects args[0] configuration file, args[1] verification policy file, args[2] certificate
	 * type, args[3] file to verify.
	 */
	public static void main(String[] args) throws Exception {

		// Leggo il file di configurazione e lo tengo in memoria	
		initEnv iniz= new initEnv();
		iniz.loadEnv(args[0]);
		
		String filedaverificare = "";
		
		// The name starts empty, so the file to verify always comes from args[3].
		if( filedaverificare.equals("")) filedaverificare=args[3];
		
		// Tipo di certificato da verificare
		String tipo_cert = "";
		
		// The type starts empty, so it always comes from args[2].
		if( tipo_cert.equals("")) tipo_cert=args[2];
		
		// The same data_rif is passed to both desecure and verificaFormato, so the two steps
		// verify against one reference.
		int data_rif = parameters.SYSTEM_DATE;
		boolean verificalocalecertificato = true;
		
		// Contenitore dei risultati delle verifiche
		PilaRisultatiVerifica risultati=new PilaRisultatiVerifica();
		
		File fd = new File(filedaverificare);
		
		// A missing file only prints a message. The copy, policy loading and both result reads
		// below still run on the untouched result stack.
		if( fd.exists() == false ) {
			System.out.println("Il file "+filedaverificare+" non esiste");
		}
		else {
			System.out.println("Sto eseguendo la verifica.......");

			// Ne leggo il contenuto...
			FileInputStream in = new FileInputStream(filedaverificare);
		
			// Mi preparo ad accogliere il contenuto della firma
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			// Procedo alla verifica
			verifier.desecure(in,out,risultati,null,null,null,data_rif,false,false,false,true,3,false);
			in.close();
		}
		
		
		/*
		** Se si vogliono verificare tutti i risultati di piu' firme non annidate  
		** e' necessario fare una copia del PilaRisultatiVerifica.
		* 
		*/ 
		PilaRisultatiVerifica risultati_copia = risultati.copia();
		
		
		/* Se si verificano i certificati carico le policy di verifica
		**
		*/
		if( verificalocalecertificato == true ) 
			initEnv.loadVerifyEnv("1234", args[1]);
		
		// The format check gets the copy and the integrity read at the next line gets the
		// original, so the two do not read one stack.
		verificaFormato(risultati_copia,null,data_rif,verificalocalecertificato, parameters.PAR_POLICY_FIRMA, parameters.PAR_POLICY_MARCA, tipo_cert);
		leggiRisultatiIntegrita(risultati);

	}
		
	/**
	 * Esegue la verifica del formato di tutti i risultati Verify contenuti in <code>pilaRisultati</code>
	 * @param pilaRisultati pila di tutti i risultati di verifica delle singole firme
	 * @param data data di verifica 
	 * @param data_rif indica la data di riferimento della verifica
	 * @param policy formato della verifica di firma
	 * @throws Exception in caso di errore 
	 */
	public static void verificaFormato(PilaRisultatiVerifica pilaRisultati, Date data, int data_rif, boolean verificalocalecertificato, String policy, String policymarca, String tipo_cert) throws Exception {
		
		// The size is read once before the loop, so the loop runs once per element present at the
		// start.
		int len = pilaRisultati.numeroElementi();
		RisultatiVerifica [] ri = null;
		for(int i=0;i<len;i++){
			ri = pilaRisultati.topRisultati();
			verificaFormato(ri, data, data_rif,verificalocalecertificato, policy, policymarca, tipo_cert);
		}
	}
	
	/*    *********************
	    *
	    * Versione che accetta vettore di RisultatiVerifica
	    **/
	public static void verificaFormato(RisultatiVerifica [] risultati, Date data, int data_rif, boolean verificalocalecertificato, String policy, String policymarca, String tipo_cert) throws Exception {
		// gli stessi passi di EsempioVerificaABlocchi, con il controllo del formato sempre richiesto
		EsempioVerificaABlocchi.verificaCertificatoEFormato(risultati, data, data_rif, verificalocalecertificato, policy, policymarca, true, tipo_cert);
	} 

	// *************************************************************************************************************
	
	//Versione che accetta PilaRisultatiVerifica
	public static int printNestedErrors(PilaRisultatiVerifica risultati, int tipo_errore, boolean certificatecheck, boolean formatcheck) throws Exception {
		
		// Gathers the nested verification errors into a stack, then delegates to the stack
		// overload for printing and counting.
		PilaErroriVerifica errori = new PilaErroriVerifica();
		
		int count=0;	
		
		VerifyUtils.getNestedVerifyResults(risultati,errori, certificatecheck);
		
		count = printNestedErrors(errori,tipo_errore, certificatecheck);
	
		return count;
		
	}
	
	//Versione che accetta RisultatiVerifica 	
	public static int printNestedErrors(RisultatiVerifica risultati, int tipo_errore, boolean certificatecheck, boolean formatcheck) throws Exception {
		PilaErroriVerifica errori = new PilaErroriVerifica();
		int count=0;	
		
		// This overload gets a single Errors back instead of a stack and prints it through the
		// Errors overload.
		Errors errs = VerifyUtils.getNestedVerifyResults(risultati, certificatecheck);
		
		count = printNestedErrors(errs,tipo_errore, certificatecheck);
	
		return count;
		
	}
	
	/**
	 * Versione che accetta PilaErroriVerifica
	 * @param pila
	 * @return numero di errori presenti in tutte le firme
	 * @throws Exception
	 */
	public static int printNestedErrors(PilaErroriVerifica pila,  int tipo_errore, boolean certificatecheck) throws Exception {
		// Walks the stack once per nested signature. Headings are numbered from 1, so the first is
		// "FIRMA ANNIDATA 1".
		int num_firme_annidate = pila.numeroElementi();
		Errors []errors = null;
		
		int count=0;
		for(int i=0;i<num_firme_annidate;i++){
			errors = pila.topErrori();
			// stampo solo gli errori ... compresi quelli sui firmatari
			if( errors != null && errors.length > 0) {
				for(int j=0;j<errors.length; j++){
					// The heading is printed only for a nested signature with at least one error
					// or warning. The break keeps it to one heading per signature. The count still
					// includes signatures without a heading.
					if( errors[j].getNumErrori() > 0 || errors[j].getNumWarnings() > 0 ){
						System.out.println("\nANALISI ERRORI FIRMA ANNIDATA "+(i+1));
						break;
					}
				}
			}
			count += printNestedErrors(errors,tipo_errore, certificatecheck);
		}
		return count;
		
	}
	
	/**
	 * Prendo gli errori di tutti i firmatari di una firma
	 * @param errori
	 * @return numero di errori presenti
	 * @throws Exception
	 */
	public static int printNestedErrors(Errors[] errori, int tipo, boolean certificatecheck) throws Exception {
		
		int count=0;
		// The result is the sum over all signers of one signature. For example, signers with 2 and
		// 3 issues give 5.
		for(int j=0;j<errori.length; j++){
			count += printNestedErrors(errori[j],tipo,certificatecheck);
		}
		return count;
	}
	
	/**
	 * Stampo tutti gli errori relativi ad una specifica firma
	 * @param errore
	 * @return numero di errori presente
	 * @throws Exception
	 */
	public static int printNestedErrors(Errors errore, int tipo, boolean certificatecheck) throws Exception {
		
		// Counts certificate errors, format errors and warnings of one signature, and recurses
		// into its timestamp and countersignatures. For example, 2 certificate errors and 1
		// warning, plus a countersigner with 1 format error, give 4.
		int count=0;
		String lista_errori_s [] = null;
		Integer lista_errori_i [] = null;
		// A null entry adds nothing to the total.
		if(errore==null) return count;
		Errors [] errors = null;
		
		lista_errori_i = errore.getCodiciErroriCertificato();
		lista_errori_s = errore.getErroriCertificato();
		// A category is counted and printed only when both the codes and the texts are present.
		// The text array is read at the code array's positions, so it must be at least as long.
		if(lista_errori_i != null && lista_errori_s != null) {
			count += lista_errori_i.length;
			System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori_i.length);
			String cf = errore.getFirmatario();
			System.out.println(cf+": ");
			for(int j=0;j<lista_errori_i.length;j++) {
				// With tipo 450 the message comes from the code through util.getMessage and is
				// prefixed with the code. Otherwise the stored text is printed.
				if(tipo==parameters.ERROR_AS_INTEGER)
					System.out.print("Errore "+lista_errori_i[j]+": "+util.getMessage((lista_errori_i[j])));
				else
					System.out.print("                 "+lista_errori_s[j]);
				// Entries are joined with ", " and the last one ends the line.
				if (j < lista_errori_i.length-1)
					System.out.println(", ");
				else 
					System.out.println("");
			}
		}
		
		lista_errori_i = errore.getCodiciErroriFormato();
		lista_errori_s = errore.getErroriFormato();
		if(lista_errori_i != null && lista_errori_s != null) {
			count += lista_errori_i.length;
			System.out.println("\nANALISI ERRORI FORMATO: "+lista_errori_i.length);
			String cf = errore.getFirmatario();
			System.out.println(cf+": ");
			for(int j=0;j<lista_errori_i.length;j++) {
				if(tipo==parameters.ERROR_AS_INTEGER)
					System.out.print("                 "+util.getMessage((lista_errori_i[j])));
				else
					System.out.print("                 "+lista_errori_s[j]);
				if (j < lista_errori_i.length-1)
					System.out.println(", ");
				else 
					System.out.println("");
			}
		}
		
		lista_errori_i = errore.getCodiciWarnings();
		lista_errori_s = errore.getWarnings();
		if(lista_errori_i != null && lista_errori_s != null) {
			count += lista_errori_i.length;
			System.out.println("\nANALISI WARNING: "+lista_errori_i.length);
			String cf = errore.getFirmatario();
			System.out.println(cf+": ");
			for(int j=0;j<lista_errori_i.length;j++) {
				if(tipo==parameters.ERROR_AS_INTEGER)
					System.out.print("                 "+util.getMessage((lista_errori_i[j])));
				else
					System.out.print("                 "+lista_errori_s[j]);
				if (j < lista_errori_i.length-1)
					System.out.println(", ");
				else 
					System.out.println("");
			}
		}
		
		//stampare gli errori della marca temporale
		Errors errori_marca = errore.getErroriMarca();
		// Timestamp errors are counted into the same total as the signature's own errors.
		if(errori_marca !=null)
			count += printNestedErrors(errori_marca, tipo, certificatecheck);
				
		//stampare gli errori delle controfirme
		errors = errore.getListCounterSigners();
		// Countersigners go through the Errors[] overload, which recurses back here, so any depth
		// of countersignature is covered.
		if( errors != null) {
			count += printNestedErrors(errors, tipo, certificatecheck);
		}
		
		return count;
		
	
	}
	

	//	*********************
	//
	//  VERIFICA INTEGRITA' + FORMATO - versione che accetta PilaRisultatiVerifica 
	// *******************	

	public static void leggiRisultatiIntegritaFormato(PilaRisultatiVerifica risultati) throws Exception {
		
		Vector errori = new Vector();
		
		// Flattens the results into one Errors per signer, each printed below with messages looked
		// up from its codes.
		VerifyUtils.getVerifyResults(risultati,errori);
		
		Iterator it = errori.iterator();
		
		while(it.hasNext()) {
			
			Errors err = (Errors)it.next();

			leggiRisultatiIntegritaFormato(err);
		}
	}
	
	//	*********************
	//
	//  VERIFICA INTEGRITA' + FORMATO - versione che accetta RisultatiVerifica
	// *******************	

	public static void leggiRisultatiIntegritaFormato(RisultatiVerifica risultati) throws Exception {
		
		Vector errori = new Vector();
	
		VerifyUtils.getVerifyResults(risultati,errori);
		
		Iterator it = errori.iterator();
		
		while(it.hasNext()) {
			
			Errors err = (Errors)it.next();

			leggiRisultatiIntegritaFormato(err);
		}
	}
	
	//	*********************
	//
	//  VERIFICA INTEGRITA' + FORMATO - versione che accetta Errors
	// *******************
	
	public static void leggiRisultatiIntegritaFormato(Errors err) throws Exception {
		
		// Unlike printNestedErrors, nothing is counted here. A category prints whenever its code
		// array is non-null, even an empty one, which prints a count of 0.
		Integer lista_errori []  =  err.getCodiciErroriCertificato();
		if(lista_errori != null) {
			System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");
			for(int j=0;j<lista_errori.length;j++) {
				System.out.print("                 "+(util.getMessage((lista_errori[j]))));
				if (j < lista_errori.length-1) 
					System.out.println(", ");
				else
					System.out.println("");
			}
		}
		
		lista_errori = err.getCodiciErroriFormato();
		if(lista_errori != null) {
			System.out.println("\nERRORI FORMATO PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");
			for(int j=0;j<lista_errori.length;j++) {
				System.out.print("                 "+(util.getMessage((lista_errori[j]))));
				if (j < lista_errori.length-1) 
					System.out.println(", ");
				else
					System.out.println("");
			}
		}
		
		lista_errori = err.getCodiciWarnings();
		if(lista_errori != null) {
			System.out.println("\nWARNING PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");
			for(int j=0;j<lista_errori.length;j++) {
				System.out.print("                 "+util.getMessage((lista_errori[j])));
				if (j < lista_errori.length-1) 
					System.out.println(", ");
				else
					System.out.println("");
			}
		}
	}
	
	//	*********************
	//
	//  VERIFICA INTEGRITA' - versione che accetta PilaRisultatiVerifica 
	// *******************	

	public static void leggiRisultatiIntegrita(PilaRisultatiVerifica risultati) throws Exception {
		
		Vector errori = new Vector();
		
		VerifyUtils.getVerifyResults(risultati,errori);
		
		Iterator it = errori.iterator();
		
		while(it.hasNext()) {
			
			Errors err = (Errors)it.next();

			leggiRisultatiIntegrita(err);
		}
	}
	

	//	*********************
	//
	//  VERIFICA INTEGRITA' - versione che accetta Errors
	// *******************
	
	public static void leggiRisultatiIntegrita(Errors err) throws Exception {
		
		// Same output as leggiRisultatiIntegritaFormato(Errors): only codes are used, translated
		// through util.getMessage.
		Integer lista_errori []  =  err.getCodiciErroriCertificato();
		if(lista_errori != null) {
			System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");
			for(int j=0;j<lista_errori.length;j++) {
				System.out.print("                 "+(util.getMessage((lista_errori[j]))));
				if (j < lista_errori.length-1) 
					System.out.println(", ");
				else
					System.out.println("");
			}
		}
		
		lista_errori = err.getCodiciErroriFormato();
		if(lista_errori != null) {
			System.out.println("\nERRORI FORMATO PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");
			for(int j=0;j<lista_errori.length;j++) {
				System.out.print("                 "+(util.getMessage((lista_errori[j]))));
				if (j < lista_errori.length-1) 
					System.out.println(", ");
				else
					System.out.println("");
			}
		}
		
		lista_errori = err.getCodiciWarnings();
		if(lista_errori != null) {
			System.out.println("\nWARNING PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");
			for(int j=0;j<lista_errori.length;j++) {
				System.out.print("                 "+util.getMessage((lista_errori[j])));
				if (j < lista_errori.length-1) 
					System.out.println(", ");
				else
					System.out.println("");
			}
		}
	}
	
}

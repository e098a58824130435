/*
 * Command-line example that verifies a signed file in steps. verifica can run a single desecure
 * call that does everything. Otherwise it runs desecure with certificate checking off and then
 * walks a copy of the result stack with verificaCertificatoEFormato. That walk checks each
 * signer's certificate against a policy, or just sets a given certificate type, then checks the
 * format and descends into countersigners. Finally the printNestedErrors overloads print and count
 * the errors of the original stack, going from stack to levels to Errors arrays to single entries,
 * including timestamp and countersigner errors.
 */
package esempi;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.ValidaCertificato;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;
import evvalio.verifier;

import exceptions.MalformedDataException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import utility.Errors;
import utility.PilaErroriVerifica;
import utility.VerifyUtils;

public class EsempioVerificaABlocchi {
	
	/**
	 * Needs at least eight arguments: args[2] is the file, args[3] equal to "true" enables the
	 * certificate check, args[4] is the policy, args[5] null or "true" enables the format check,
	 * args[6] is the certificate type and args[7] is policymarca; verificacompleta is always
	 * false, so the step-by-step path is always taken.
	 */
	public static void main(String[] args) throws Exception {
		initEnv inizializza = new initEnv();
		inizializza.loadEnv(args[0]);
		inizializza.loadVerifyEnv("1234",args[1]);
		
		if(args[5] == null) {
			if(args[3].equals("true")){
				verifica(args[2], true, args[4], args[7], true, args[6], false);
			}
			else {
				verifica(args[2], false, args[4], args[7], true, args[6], false );
			}
		}else{
			if(args[5].equals("true")){

				if(args[3].equals("true")){
					verifica(args[2], true, args[4], args[7], true, args[6], false);
				}
				else {
					verifica(args[2], false, args[4], args[7], true, args[6], false );
				}
			} else {
				if(args[3].equals("true")){
					verifica(args[2], true, args[4], args[7], false, args[6], false);
				}
				else {
					verifica(args[2], false, args[4], args[7], false, args[6], false);
				}
			}
		}
	}
	/**
	 * With verificacompleta, the single desecure call turns its certificate and format flags on.
	 * Otherwise desecure runs with the certificate flag off and the format flag from
	 * verificaformato, and the certificate and format steps run afterwards. The input stream is
	 * closed in finally, also when the format-error path returns.
	 */
	public static void verifica(String filedaverificare, boolean verificacertificato, String policy, String policymarca, boolean verificaformato, String tipo_cert, boolean verificacompleta) throws Exception {
		String fileout="";
		PilaRisultatiVerifica risultati = new PilaRisultatiVerifica();
		File fd = new File(filedaverificare);
		if(fd.exists() == false) {
			System.out.println("Il file " +filedaverificare + " non esiste");
		}
		else {
			System.out.println("Sto eseguendo la verifica.......");
			FileInputStream in = new FileInputStream(filedaverificare);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				if(verificacompleta)
					verifier.desecure(in,out,risultati,
				null,null,null,parameters.SYSTEM_DATE, 
							false, false, true, true, 3,
							true);
				else
					verifier.desecure(in,out,risultati,
							null,null,null, parameters.SYSTEM_DATE, 
							false, false, false, true, 3,verificaformato);
				System.out.println("Verifica eseguita");
			}
			catch (MalformedDataException aux) {
				aux.printStackTrace();
				System.out.println("\nERRORE DI FORMATO");
				return;
			}
			finally {
				in.close();
			}
			if(!verificacompleta) {
				// The block checks walk the copy made by copia, while the original stack is the
				// one passed to printNestedErrors below.
				PilaRisultatiVerifica risultati_copia = risultati.copia();
				verificaCertificatoEFormato(risultati_copia,null,parameters.SYSTEM_DATE,verificacertificato,
											policy,policymarca,verificaformato,tipo_cert);
			}
			// Printing always resolves integer codes to messages, and the certificate flag is
			// forwarded to VerifyUtils.getNestedVerifyResults.
			printNestedErrors(risultati,parameters.ERROR_AS_INTEGER,verificacertificato,false);
		}
	}
	/**
	 * numeroElementi is read once before the loop, so topRisultati is called that many times, once
	 * per nesting level, and each level's array goes to the array overload.
	 */
	public static void verificaCertificatoEFormato(PilaRisultatiVerifica pilaRisultati,
													Date data, int data_rif, 
													boolean verificacertificato, 
													String policy, String policymarca, 
													boolean verificaformato, String tipo_cert) throws Exception {
		
		int len = pilaRisultati.numeroElementi();
		RisultatiVerifica[] ri = null;
		utils.writeLog2("Number nested signatures: "+ len);
		for(int i=0; i<len; i++) {
			ri = pilaRisultati.topRisultati();
			verificaCertificatoEFormato(ri,data,data_rif,verificacertificato,policy,policymarca,verificaformato,tipo_cert);
		}
	} //end verificaCertificatoEFormato(.)
	public static void verificaCertificatoEFormato(RisultatiVerifica[] risultati,
													Date data, int data_rif,
													boolean verificacertificato, 
													String policy, String policymarca,
													boolean formato, String tipo_cert) throws Exception {
		// Per ogni firmatario (e le sue controfirme) i passi di Verifyutil.LeggiRisultato: il
		// certificato con la policy (ValidaCertificato legge il certpath salvato da desecure) o
		// il tipo indicato, poi il formato secondo la classe del certificato.
		for(int i=0; i < risultati.length; i++) {
			if(risultati[i].getSignerCert() == null) continue; // errore 402 gia' registrato
			// An explicit data wins; otherwise the signing time is used when data_rif is
			// SIGNING_TIME, and the current time in every other case. Example: data null with
			// SYSTEM_DATE gives new Date().
			Date rif = data != null ? data : (data_rif == parameters.SIGNING_TIME ? risultati[i].getSigningTime() : new Date());
			// With certificate checking off, the signer's certificate type is set from tipo_cert
			// instead of coming from the policy checks.
			if(verificacertificato) {
				// A return value of 3 from eseguiControlli aborts the whole walk with an exception
				// naming the policy; any other value moves on to the format step.
				if(new ValidaCertificato(risultati[i].getSignerCert(), policy, rif).eseguiControlli(risultati[i]) == 3)
					throw new Exception("Policy " + policy +" non corretta");
			}
			else
				risultati[i].setTipoCertificato(tipo_cert);
			if(formato)
				VerifyUtils.getCertificato(risultati[i], risultati[i].getCrlCheckRequired()).verificaFormato(risultati[i], data);
			// Countersigners are checked recursively with the same settings, so every depth of
			// countersignature is covered.
			if(risultati[i].getListCounterSigners() != null)
				verificaCertificatoEFormato(risultati[i].getListCounterSigners(),data,data_rif,verificacertificato,policy,policymarca,formato,tipo_cert);
		}
	} // end verificaCertificatoEFormato(.)
	/**
	 * Converts the result stack into a PilaErroriVerifica through
	 * VerifyUtils.getNestedVerifyResults with certificatecheck, then returns the count from the
	 * stack overload.
	 */
	public static  int printNestedErrors(PilaRisultatiVerifica risultati, int tipo_errore, boolean certificatecheck, boolean formatcheck) throws Exception {
		PilaErroriVerifica errori = new PilaErroriVerifica();
		int count=0;
		VerifyUtils.getNestedVerifyResults(risultati,errori,certificatecheck);
		count = printNestedErrors(errori, tipo_errore, certificatecheck);
		return count;
	}
	
	
	/**
	 * Single-result variant: VerifyUtils builds one Errors tree for the given result, which the
	 * single-entry overload prints and counts.
	 */
	public static  int printNestedErrors(RisultatiVerifica risultati, int tipo_errore, boolean certificatecheck, boolean formatcheck) throws Exception {
		PilaErroriVerifica pila_errori=new PilaErroriVerifica();
		int count=0;
		Errors errs = VerifyUtils.getNestedVerifyResults(risultati,certificatecheck);
		count = printNestedErrors(errs,tipo_errore,certificatecheck);
		return count;
	}
	
	
	/**
	 * The level header is printed only when some entry has errors or warnings. The array overload
	 * is still called for every level and needs a non-null array. Each entry must be non-null.
	 */
	public static  int printNestedErrors(PilaErroriVerifica pila, int tipo_errore, boolean certificatecheck) throws Exception {
		int num_firme_annidate = pila.numeroElementi();
		Errors[] errors=null;
		int count=0;
		for(int i=0; i < num_firme_annidate; i++) {
			errors = pila.topErrori();
			if((errors!=null)&& (errors.length>0)) {
				for(int j=0; j < errors.length; j++) {
					// The loop stops at the first entry with errors or warnings, so the header
					// appears at most once per level, numbered from 1.
					if((errors[j].getNumErrori()>0) || (errors[j].getNumWarnings()>0)){
						System.out.println("\nANALISI ERRORI FIRMA ANNIDATA "+(i+1));
						break;
					}
				}
			}
			count+=printNestedErrors(errors,tipo_errore,certificatecheck);
		}
		return count;
	} //end printNestedErrors(.)
	
	
	/**
	 * Adds up each entry's count; null entries add 0 through the single-entry overload.
	 */
	public static  int printNestedErrors(Errors[] errori, int tipo, boolean certificatecheck) throws Exception {
		int count=0;
		for(int j=0; j < errori.length; j++) {
			count += printNestedErrors(errori[j],tipo,certificatecheck);
		}
		return count;
	} //end printNestedErrors(.)
	
	
	
	/**
	 * Prints the certificate, format and warning sections, each only when both its code and text
	 * arrays exist, then timestamp errors and countersigners recursively. The returned count
	 * covers the codes of the whole subtree, e.g. one certificate code plus a countersigner with
	 * two warnings gives 3.
	 */
	public static int printNestedErrors(Errors errore, int tipo, boolean certificatecheck) throws Exception {
		int count=0;
		if(errore == null) return count;
		Errors[] errors=null;
		Integer[] lista_errori_i = null;
		String[] lista_errori_s = null;
		//Errori certificato:
		//_____________________________
		lista_errori_i = errore.getCodiciErroriCertificato();
		lista_errori_s = errore.getErroriCertificato();
			if((lista_errori_i != null) && (lista_errori_s != null)) {
				count += lista_errori_i.length;
				System.out.println("\nERRORI CERTIFICATO PRESENTI: "+ lista_errori_i.length);
				String cf = errore.getFirmatario();
				System.out.println(cf + ": ");
				for(int j=0; j < lista_errori_i.length; j++) {
					// ERROR_AS_INTEGER resolves each code with util.getMessage; any other tipo
					// prints the text at the same index, so the text array must be at least as
					// long as the code array.
					if(tipo == parameters.ERROR_AS_INTEGER)
						System.out.print("                 " + util.getMessage(lista_errori_i[j].intValue()));
					else
						System.out.print("                 " + lista_errori_s[j]);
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
			count += printNestedErrors(errori_marca, tipo,certificatecheck);
		}
		// Errori CounterSignatures:
		errors= errore.getListCounterSigners();
		if(errors != null){
			// Unlike the timestamp header, this header names the signer whose countersignatures
			// follow.
			System.out.println("\nANALISI ERRORI CONTROFIRMA DI " + errore.getFirmatario());
			count += printNestedErrors(errors, tipo,certificatecheck);
		}
		return count;
	} //end printNestedErrors(.)
	
	
} // end class EsempioVerificaABlocchi

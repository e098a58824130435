/*
 * Verifies one signed XML file and prints the verification errors grouped by kind. main loads the
 * environment, and also the verification policy when certificate checking is on. It then sets an
 * XML signature provider and hands the signed file to Verifier.desecure, which fills a
 * PilaRisultatiVerifica. printErrori(PilaRisultatiVerifica) goes further only for exactly one
 * signature with no countersigners. It turns the results into Errors objects through
 * VerifyUtils.getVerifyResults, and printErrori(Errors) prints each one's format, warning and
 * certificate lists as the parameters flags allow.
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

import java.io.FileInputStream;
import java.security.Provider;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import utility.Errors;
import utility.VerifyUtils;

import dortarex.Environment;
import dortarex.Verifier;

public class VerificaXMLSoloIntegritaFormato {

    public static void main(String[] args) throws Exception
    {
        // Verifico un file di firma standard
        String password = "1234";
        Vault vault = null;
         
        new initEnv();
        // The parameters flags tested further down are only read after this call has run.
        initEnv.loadEnv("D:/Progetti/Crittografia/conf/Evvalio.properties");

        // Only the value "1" counts as enabled; the same flag later also chooses the
        // certificate-aware path of getVerifyResults and the printing of certificate errors.
        if (parameters.PAR_CERTIFICATECHECK.equals("1"))
        {
            initEnv.loadVerifyEnv("1234", "D:/Progetti/Crittografia/conf/Policy.properties");
        }

		Provider provider = Environment.setXmlDsigProvider("XMLDSig");
		// Without a provider no verification runs, and the only output is the log line.
		if (provider == null)
		{
			utils.writeLog2("Provider null");
			return;
		}
		Verifier verifier = new Verifier(provider);
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();

		try {
			// inizio per schema
			String[] schemas = {
					"fatturapa_v1.0.xsd"
					};

			FileInputStream[] schemas_i = {
					new FileInputStream("D:/Progetti/FirmaXML/fatturapa_v1.0.xsd")
					};
			// fine per schema

			verifier.desecure(
					"D:/Progetti/WorkSpaceFirmaXML15/FirmaXML15/XAdES-BASELINE-B-256.xml",
					"Filefirmato.verificato.xml",
					pila,
					"VER_FIRMAITALIANA", true);
		}
		catch(MalformedDataException mde) { System.out.println("Errore di formato"); }

        // Reached also after a format error has been reported, so whatever results the stack holds
        // are still printed.
        printErrori(pila);
    }

    public static void printErrori(PilaRisultatiVerifica risultati) throws Exception
    {
        Vector errori = new Vector();
        RisultatiVerifica []ris = null;
	    RisultatiVerifica []ris_countersignatures = null;

        ris = risultati.topRisultati();

		// A null top entry means no results to report, so nothing is printed.
		if (ris == null)
			return;

		int num_multiple_signatures = ris.length;

		// Exactly one signature is accepted: two signatures, or an empty array, print the message
		// and return.
		if (num_multiple_signatures != 1 )
		{
			System.out.println("\nLe firme multiple non sono previste\n");
			return;
		}

        ris_countersignatures = ris[0].getListCounterSigners();

        // Any non-null countersigner list, even an empty one, stops the report.
        if (ris_countersignatures != null )
        {
			System.out.println("\nLe controfirme non sono previste\n");
			return;
        }

			
		for(int i=0; i<num_multiple_signatures; i++)
		{
			VerifyChecks vc = ris[i].getVerifyChecks();
			Date data = ris[i].getSigningTime();
			utils.writeLog2("SigningTime di firmatario["+i+"]: "+data);
		}

		// The boolean tells getVerifyResults whether certificate checks are included in the error
		// list it fills.
		if (parameters.PAR_CERTIFICATECHECK.equals("1"))
		{
			VerifyUtils.getVerifyResults(ris, errori, true);
		}
		else
			VerifyUtils.getVerifyResults(ris, errori, false);

        Iterator it = errori.iterator();
        while (it.hasNext())
        {
            Errors err = (Errors)it.next();
            printErrori(err);
        }
    }

    public static void printErrori(Errors err) throws Exception
    {
        String []lista_errori = err.getErroriFormato();

        // A null list skips the whole section, header included.
        if (lista_errori != null)
        {
            String cf = err.getFirmatario();
            // With format checking off ("0") the header reports integrity errors without the
            // signer; any other value reports format errors for the signer.
            if (parameters.PAR_FORMATCHECK.equals("0"))
                System.out.println("\nERRORI INTEGRITA' PRESENTI: " + lista_errori.length);
            else
                System.out.println("\nERRORI FORMATO PRESENTI PER " + cf + ": " + lista_errori.length);
            for (int j=0;j<lista_errori.length;j++)
            {
                System.out.print("                 " + lista_errori[j]);
                // Every item except the last is followed by a comma and a newline, so three errors
                // print as "a," "b," "c".
                if (j<lista_errori.length-1)
                    System.out.println(", ");
                else
                    System.out.println("");
            }
        }

        // Warnings are shown only when format checking is exactly "1".
        if (parameters.PAR_FORMATCHECK.equals("1"))
        {
            lista_errori = err.getWarnings();
            if (lista_errori != null)
            {
                String cf = err.getFirmatario();
                System.out.println("\nWARNING PRESENTI PER " + cf + " " + lista_errori.length);
                for (int j=0;j<lista_errori.length;j++)
                {
                    System.out.print("                 " + lista_errori[j]);
                    if (j<lista_errori.length-1)
                        System.out.println(", ");
                    else
                        System.out.println("");
                }
            }
        }

        // Certificate errors are listed under the signer's name on a line of its own.
        if (parameters.PAR_CERTIFICATECHECK.equals("1"))
        {
            lista_errori = err.getErroriCertificato();
            if (lista_errori != null )
            {
                System.out.println("\nERRORI CERTIFICATO PRESENTI: " + lista_errori.length);
                String cf = err.getFirmatario();
                System.out.println(cf + ": ");
                for (int j=0;j<lista_errori.length;j++)
                {
                    System.out.print("                 " + lista_errori[j]);
                    if (j<lista_errori.length-1)
                        System.out.println(", ");
                    else
                        System.out.println("");
                }
            }
        }

    	return;
    }

}

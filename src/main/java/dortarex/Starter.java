/*
 * Runs an interactive console menu that signs, countersigns, adds a signature or time stamp to, or
 * verifies fixed-name XML files. Environment loading through initEnv comes first; the provider is
 * then looked up, and one Signer and one Verifier share it for the whole session. Each signing
 * choice opens a fresh PKCS12 Vault before calling the Signer. Verification fills a
 * PilaRisultatiVerifica, which printRisultati turns into per-signer error and warning lists. The
 * two printInfo overloads log detailed per-signer results, recursing into countersigners, but main
 * does not call them.
 */
package dortarex;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.Vault;
import evvalio.VerifyChecks;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import exceptions.MalformedDataException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.Provider;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import utility.Errors;
import utility.VerifyUtils;

public class Starter {
	
    /**
     * Declared throws Exception, so any failure other than MalformedDataException during
     * verification ends the program instead of returning to the menu.
     */
    public static void main(String[] args) throws Exception
    {
    	// Keystore path shared by choices 1, 3, 4 and 5, each of which builds its own Vault from
    	// it.
    	String kspath = "C:/Progetti/Librerie/FirmaXML/certificati/EntrateTF.p12";
    	String password = "1234";

    	// Reassigned by every signing choice, so a vault opened earlier is replaced rather than
    	// reused.
    	Vault vault=null;
    	
    	 // The instance is not kept; the loaders below are called statically.
    	 new initEnv();
    	  
    	 // Caricamento componenti
    	 initEnv.loadEnv("C:/Progetti/Librerie/FirmaXML/conf/Evvalio.properties");
    	 initEnv.loadSignEnv("1234");
    	 // The verification loader is the only one also given the policy file path.
    	 initEnv.loadVerifyEnv("1234", "C:/Progetti/Librerie/FirmaXML/conf/Policy.properties");
    	 
    	// Setta provider
        Provider provider = Environment.setXmlDsigProvider("XMLDSIG");
	        
        // Security.getProvider returns null when no provider named "XMLDSIG" is installed, and
        // that null would be passed to both constructors unchanged.
        Signer sign = new Signer(provider);
        Verifier verifier = new Verifier(provider);
        
		boolean continua = true;
		InputStreamReader reader = new InputStreamReader(System.in);
		// InputStreamReader without a charset decodes the console with the platform default.
		BufferedReader myInput = new BufferedReader(reader);
		String s = null;
		
						
		while (continua) {

			System.out.println("scegliere una delle seguenti azioni: ");
			System.out.println("     FIRMA (1)");
			System.out.println("     VERIFICA (2)");
			System.out.println("     CONTROFIRMA (3)");
			System.out.println("     AGGIUNGI FIRMA (4)");
			System.out.println("     AGGIUNGI MARCA (5)");
			System.out.println("     CIFRA (6)");
			System.out.println("     quit (7)");
			
			// Blocks until a full line is typed; returns null only at end of stream.
			s = myInput.readLine();
							
			if (s == null) {
				// Fine dell'input: termina il ciclo
				continua = false;
				// With continua now false, continue re-tests the loop condition and leaves the
				// loop.
				continue;
			}

			// A line that is not an integer, like an integer with no case such as 6, just shows
			// the menu again.
			int valore;
			try {
				// parseInt does not trim, so " 1" throws and just redisplays the menu, while "+1"
				// parses as 1.
				valore = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				continue;
			}
	
			switch (valore) {
			
				case 1:
					// Firma documento
					vault = new Vault(
							kspath,	"PKCS12");

					// apro vault
					vault.Open("1234");
					
					// Reads test.xml and writes test.new.xml; choices 3, 4 and 5 all read
					// test.new.xml, so this choice must run first unless that file already exists.
					sign.sign("test.xml",
							"test.new.xml",
							"",
							vault,
							"Signature1",
							null,
							"SignedProperties_1");
					
					System.out.println("Creato il file test.new.xml");

					break;
					
				case 2:
					
					// Verifica documento
					PilaRisultatiVerifica pila=new PilaRisultatiVerifica();
					try {
						// Only MalformedDataException is caught; after it the stack is printed
						// anyway, holding whatever was pushed before the failure.
						verifier.desecure(
								"test.xml.signed.xml",
								"test.xml.signed.xml.verificato",
								pila,
								"VER_CNIPA",
								true,	// dettagli flag
								null 	// Risultati
								);
					} catch (MalformedDataException e) {
						System.out.println("Errore di formato");
					}
					
					// Stampa risultati
					printRisultati(pila);
										
					break;
					
				case 3:
					
					// Controfirma
					vault = new Vault(
							kspath,	"PKCS12");
					// apro vault
					vault.Open("1234");
										
					// Reuses the "Signature1" and "SignedProperties_1" identifiers that choice 1
					// gave its signature.
					sign.addCounterSignature( 
							"test.new.xml",
							"test.new2.xml",
							vault,
							"Signature1",
							"SignatureValue1",
							"SignatureCountersignature1",
							"SignatureCountersignatureValue1",
							"SignedProperties_1");
					
					break;
					
				case 4:
					
					// Firma
					vault = new Vault(
							kspath,	"PKCS12");
					// apro vault
					vault.Open("1234");
										
					// Adds a second signature with the new id "Signature2" to the output of choice
					// 1.
					sign.addSignature( 
							"test.new.xml",
							"test.new3.xml",
							"",
							vault,
							"Signature2",
							"Controfirma",
							"QualifyingInfos3");
					
					break;
					
				case 5:
					
					// Marca temporale
					vault = new Vault(
							kspath,	"PKCS12");
					// apro vault
					vault.Open("1234");
										
					// Passes test.new2.xml as its second file name, the same name choice 3 uses,
					// so running both makes the later one replace that file; the token bytes come
					// from getBytes with the platform default charset.
					sign.addTimeStamp(
							"test.new.xml",
							"test.new2.xml",
							"Signature1",
							"xxxx".getBytes(),
							"timestamp1");
					
					break;		
					
				case 7:
					// The switch ends here and the while condition then stops the loop.
					continua=false;
					break;		
					
				}						  	
			
		}
    	        
    }
    
	
	/**
	 * VerifyUtils fills errori from the stack; every element is cast to Errors, so another element
	 * type would throw ClassCastException.
	 */
	public static void printRisultati(PilaRisultatiVerifica risultati) throws Exception {
		
		Vector errori = new Vector();
		VerifyUtils.getVerifyResults(risultati, errori);
		
		Iterator it = errori.iterator();
		while(it.hasNext()) {
			Errors err = (Errors) it.next();

			// Certificato
			String[] lista_errori = err.getErroriCertificato();
			// A null list skips the section; an empty list still prints the header with count 0
			// and no entries.
			if (lista_errori != null) {
				String cf = err.getFirmatario();
				System.out.println("\nERRORI CERTIFICATO PRESENTI PER " + cf
					+ " " + lista_errori.length);
				for (int j = 0; j < lista_errori.length; j++) {
					System.out.print("                 " + lista_errori[j]);
					// Every entry but the last ends with ", " and a newline; for ["a","b"] the
					// output is "a, " then "b" on the next line.
					if (j < lista_errori.length - 1) {
						System.out.println(", ");
					} else {
						System.out.println("");
					}
				}
			}

			// Formato
			lista_errori = err.getErroriFormato();
			if (lista_errori != null) {
				String cf = err.getFirmatario();
				System.out.println("\nERRORI FORMATO PRESENTI PER " + cf
					+ " " + lista_errori.length);
				for (int j = 0; j < lista_errori.length; j++) {
					System.out.print("                 " + lista_errori[j]);
					if (j < lista_errori.length - 1) {
						System.out.println(", ");
					} else {
						System.out.println("");
					}
				}
			}
			
			// Warnings
			lista_errori = err.getWarnings();
			if (lista_errori != null) {
				String cf = err.getFirmatario();
				System.out.println("\nWARNING PRESENTI PER " + cf
					+ " " + lista_errori.length);
				for (int j = 0; j < lista_errori.length; j++) {
					System.out.print("                 " + lista_errori[j]);
					if (j < lista_errori.length - 1) {
						System.out.println(", ");
					} else {
						System.out.println("");
					}
				}
			}
		}
		
	}
		
    public static void printInfo(PilaRisultatiVerifica pilaRisultati, String titolo) {
        

        // The count is read once, so topRisultati is called exactly that many times whatever it
        // does to the stack.
        int len = pilaRisultati.numeroElementi();

        for (int i = 0; i < len; i++) {
            RisultatiVerifica[] ri = pilaRisultati.topRisultati();

            int j;
            for (j = 0; j < ri.length; j++) {
                if (ri[j].getVerifyChecks().checksWithErrors() > 0) {
                    // Esiti negativi presenti
                    utils.writeLog2("\nVERIFICA TERMINATA CON ERRORE");
                    break;
                }
            }
            // j reaches ri.length only when no break happened, i.e. no result had checksWithErrors
            // above 0; an empty array therefore logs success.
            if (j == ri.length)
                utils.writeLog2("\nVERIFICA TERMINATA SENZA ERRORI");

            printInfo(ri, titolo);
        }
    }

    /**
     *  Stampa i risultati della verifica di una firma.
     * 
     * @param risultati Array contenente i risultati della verifica
     * @param titolo Titolo da far precedere ai risultati
     */
    public static void printInfo(RisultatiVerifica[] risultati, String titolo) {

    	

        for (int i = 0; i < risultati.length; i++) {

            Date data = null;
            
            VerifyChecks vc = risultati[i].getVerifyChecks();

            // Plain string comparison: any value other than "1" skips the signer, issuer, trust
            // and validity sections.
            if (parameters.PAR_CERTIFICATECHECK.equals("1")) {
                utils.writeLog2("");
                utils.writeLog2("*************" + titolo + " "
                    + risultati[i].getSignerCF()
                    + "********************");
                utils.writeLog2("");

                utils.writeLog2("Firmatario: " + risultati[i].getSignerDN());
                utils.writeLog2("Issuer: " + risultati[i].getIssuerDN());

                // A null DN has already been logged as "Firmatario: null" by the concatenation
                // above; this adds a separate "NULL" line.
                if (risultati[i].getSignerDN() == null) {
                    utils.writeLog2("NULL");
                }

                if (risultati[i].getIssuerDN() == null) {
                    utils.writeLog2("NULL");
                }
            }
            // Only 0 counts as intact; any other value, negative included, prints "non integra".
            // Unlike most lines here, the outcome goes to System.out.
            int tmp = risultati[i].getVerifyChecks().getVerifyStatusCheck();
            if (tmp != 0) {
                System.out.println("Esito verifica firma di firmatario[" + i + "]: non integra");
            } else {
                System.out.println("Esito verifica firma di firmatario[" + i + "]: integra");
            }
            
            tmp = vc.getIsXadesCheck();
            if (tmp == 0) {
                utils.writeLog2("Formato xades: OK");
            } else {
                utils.writeLog2("Formato xades: KO");
            }
            
            
            // Controllo hash del certificato di firma
            tmp = vc.getSigningCertCodeCheck();
            // The test is inverted relative to the one above: only 1 means KO, and 0 or any other
            // code prints OK.
            if (tmp == 1) {
                System.out.println("Check hash certificato di firma: KO");
            } else {
                System.out.println("Check hash certificato di firma: OK");
            }
            

            if (parameters.PAR_CERTIFICATECHECK.equals("1")) {
                tmp = risultati[i].getVerifyChecks().getSignerTrustCodeCheck();
                utils.writeLog2("Stato trust di firmatario: " + util.getMessage(tmp));
            }

            data = risultati[i].getSigningTime();
            utils.writeLog2("SigningTime di firmatario[" + i + "]: " + data);

            if (parameters.PAR_CERTIFICATECHECK.equals("1")) {
                if (risultati[i].getVerifyChecks().getCertificateValidityCheck() > 0) {
                    utils.writeLog2("Validita' firmatario: "
                        + util.getMessage(risultati[i].getVerifyChecks().getCertificateValidityCodeCheck()));
                    utils.writeLog2("Scadenza certificato di firmatario: "
                        + risultati[i].getSignerEndValidity().toString());
                }

                risultati[i].getTipoCertificato();

                // Key usage, fiscal code and CRL status are logged only when the trust check
                // returned 0.
                if (risultati[i].getVerifyChecks().getSignerTrustCheck() == 0) {
                    tmp = risultati[i].getVerifyChecks().getKeyUsageCheck();

                    if (tmp == parameters.KEY_USAGE_NOT_VALID) {
                        utils.writeLog2("KeyUsageCheck: Keyusage non appropriato");
                        utils.writeLog2("KeyUsageCheck: "
                            + util.getMessage(risultati[i].getVerifyChecks().getKeyUsageCodeCheck()));
                    }

                    if (risultati[i].getSignerCF() != null) {
                        utils.writeLog2("CF: " + risultati[i].getSignerCF());
                    } else {

                        if (risultati[i].getSignerCF() == null) {
                            utils.writeLog2("CF non presente");
                        }
                    }

                    tmp = vc.getCRLCodeCheck();
                    utils.writeLog2("Stato Firmatario: " + util.getMessage(tmp));
                    utils.writeLog2("");
                }
            }

            // Countersigners get the same treatment recursively, to whatever depth they are
            // nested, under the countersignature title followed by their fiscal code.
            RisultatiVerifica[] ris = risultati[i].getListCounterSigners();

            if (ris != null) {
                printInfo(ris, "Risultati verifica controfirma di ");
            }

            
        }
        // Runs once per call, so each nested countersigner array also ends with its own blank
        // line.
        System.out.println("");
    }
	
}

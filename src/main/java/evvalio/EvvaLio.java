/*
 * Runs one signing, verification, encryption or certificate-revocation-list (CRL) job chosen on
 * the command line. The main method tests args[0] against command names and args[2] against mode
 * names, in which case args[0] names the configuration and args[1] the policy or key. Most jobs
 * first call initEnv.loadEnv and initEnv.loadVerifyEnv, which fill the static parameters fields
 * that later calls read, so that order must be kept. The results of verifications are collected in
 * a PilaRisultatiVerifica and printed with utility.VerifyUtils.printErrori.
 */
package evvalio;

import certstore.CertsStore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.tsp.TimeStampToken;

public class EvvaLio {
	
	public static void main(String[] args) throws Exception {
		
		new EvvaLio();
		
		CertificateUtils.installBCProvider();
		
		String[][] SignersDN = new String[1][];
		String[][] SignersCF = new String[1][];
		String[][] IssuerDN = new String[1][];
		Date[][] SignersValidity = new Date[1][];
		VerifyChecks[][] errors = new VerifyChecks[1][];
		String[][] crls = new String[1][];
	
		new initEnv();

		boolean LOG = true;
		  
		X509Certificate[][] SignersCerts = new X509Certificate[1][];
		int seriale=0; 

		// args[0] is read with no length check, so a call with no arguments ends here with an
		// exception. VERSIONE only prints the value of getVersion.
		if (args[0].toUpperCase().trim().equals("VERSIONE")) {
			System.out.println(getVersion());
			return;
		}

		// GETCRL loads its configuration from a file named GETCRL and loads the stored CRLs before
		// fetching more. The store is saved even when the second argument is missing or unknown,
		// so the existing CRLs are written back unchanged.
		if (args[0].toUpperCase().trim().equals("GETCRL")) {
			initEnv.loadEnv(args[0]);
			CertsStore.loadCRL();
			if (args.length > 1) {
				if (args[1].trim().toLowerCase().equals("cnipa")) 
				 	GetCrl.getCRLs(parameters.CRL_CNIPA);
				else
				 if (args[1].trim().toLowerCase().equals("interne")) 
					 GetCrl.getCRLs(parameters.CRL_INTERNE);
				else
				 if (args[1].trim().toLowerCase().equals("all")) { 
					 GetCrl.getCRLs(parameters.CRL_CNIPA);
					 GetCrl.getCRLs(parameters.CRL_INTERNE);
				 }
			} else {
				utils.writeLog2("Specificare correttamente i parametri:");
				utils.writeLog2("GETALLCRL CNIPA|INTERNE|ALL");
			}
			
			CertsStore.saveCRL();
			return;
		}
		
		// Any job that has not returned by now needs at least three arguments, because args[2] is
		// read here. The tests are separate ifs, not else-ifs, so after a job finishes without
		// returning, the later tests still run against the same arguments.
		if (args[2].toUpperCase().trim().equals("FIRMA")) {
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv("1234", args[1]);
			// ------------------------------------------------------------------x
			// Caricamento dell'env per la firma
			// ------------------------------------------------------------------x
			utils.writeLog2("Sto caricando l'ambiente di firma");
			KeyStore ks = null;
			// The value "smartcard" selects mode 0 using args[4]. Any other value is used as a p12
			// file with mode 1, opened with args[4] when given, else with "1234".
			if (parameters.PAR_SIGNKEY.equalsIgnoreCase("smartcard")) {
				initEnv.loadSignEnv("0", args[4], parameters.TIPOVAULT_SMARTCARD);
			} else {
				utils.writeLog2("Sto usando il p12: "+parameters.PAR_SIGNKEY);
				initEnv.loadSignEnv(parameters.PAR_SIGNKEY, args.length > 4 ? args[4] : "1234", parameters.TIPOVAULT_PKCS12);
			}
			// ------------------------------------------------------------------x
			// Esecuzione della firma
			// ------------------------------------------------------------------x
			utils.writeLog2("Sto eseguendo la firma");
			FileInputStream da_firmare = new FileInputStream(args[1]);
			// Drops the last four characters, e.g. "atto.pdf.p7m" gives "atto.pdf"; a name shorter
			// than four characters throws. The signature itself is read from args[3] and written
			// to args[3] plus ".p7m".
			String firmato=args[1].substring(0,args[1].length() - 4);
			FileOutputStream firmato2 = new FileOutputStream(firmato);
			signer firma = new signer();
			X509Certificate[] signer_cert = new X509Certificate[1]; 
			firma.sign(args[3],args[3]+".p7m",null, signer_cert,null);
			utils.writeLog2("Firmato il file "+args[3]);
			utils.writeLog2("Firma eseguita");
		}
		
		if (args[2].toUpperCase().trim().equals("FIRMASTREAM")) {
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv("1234", args[1]);
			// ------------------------------------------------------------------x
			// Caricamento dell'env per la firma
			// ------------------------------------------------------------------x
			utils.writeLog2("Sto caricando l'ambiente di firma");
			KeyStore ks = null;
			// Unlike FIRMA, the p12 branch here gives no default password, so args[4] is required
			// in both branches.
			if (parameters.PAR_SIGNKEY.equalsIgnoreCase("smartcard")) {
				initEnv.loadSignEnv("0", args[4], parameters.TIPOVAULT_SMARTCARD);
			} else {
				utils.writeLog2("Sto usando il p12: "+parameters.PAR_SIGNKEY);
				initEnv.loadSignEnv(parameters.PAR_SIGNKEY, args[4], parameters.TIPOVAULT_PKCS12);
			}
			// ------------------------------------------------------------------x
			// Esecuzione della firma
			// ------------------------------------------------------------------x
			utils.writeLog2("Sto eseguendo la firma");
			FileInputStream da_firmare = new FileInputStream(args[1]);
			String firmato=args[1].substring(0,args[1].length() - 4);
			FileOutputStream firmato2 = new FileOutputStream(firmato);
			signer firma = new signer();
			X509Certificate[] signer_cert = new X509Certificate[1]; 
			firma.streamSign(args[3],args[3]+".p7m",null, signer_cert,null,true);
			utils.writeLog2("Firmato il file "+args[3]);
			utils.writeLog2("Firma eseguita");
		}

		// CONTROFIRMA takes the signed file in args[1], the PIN or p12 password in args[2] and the
		// countersigner certificate file in args[3]. Afterwards the file is verified again with
		// the signature policy, so the printed result shows the new envelope.
		if (args[0].toUpperCase().trim().equals("CONTROFIRMA")) {
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv("1234", args[1]);
			utils.writeLog2("Sto caricando l'ambiente di firma");
			KeyStore ks = null;
			if (parameters.PAR_SIGNKEY.equalsIgnoreCase("smartcard")) {
				initEnv.loadSignEnv("0", args[2], parameters.TIPOVAULT_SMARTCARD);
			} else {
				initEnv.loadSignEnv(parameters.PAR_SIGNKEY, args[2], parameters.TIPOVAULT_PKCS12);
			}

			utils.writeLog2("Sto eseguendo la controfirma");
			X509Certificate ritornato=CertificateUtils.makeX509Cert(args[3]);
			countersigner.controfirma(args[1], ritornato);
			utils.writeLog2("Controfirma eseguita");
			PilaRisultatiVerifica pilaRisultati = new PilaRisultatiVerifica();
			verifier.desecure(args[1], pilaRisultati, parameters.PAR_POLICY_FIRMA);
			utility.VerifyUtils.printErrori(pilaRisultati);
		}


		// The certificate to remove is always read from the fixed path certificati/EntrateTF.cer,
		// not from the arguments. No signing environment is loaded, because the signature is only
		// taken away.
		if (args[0].toUpperCase().trim().equals("RIMUOVICONTROFIRMA")) {
			// As CONTROFIRMA: the configuration is read from a file named RIMUOVICONTROFIRMA.
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv("1234", args[1]);
			utils.writeLog2("Sto caricando l'ambiente di firma");
			KeyStore ks = null;
			utils.writeLog2("Sto rimuovendo la controfirma");
			X509Certificate ritornato = CertificateUtils.makeX509Cert("certificati/EntrateTF.cer");
			countersigner.rimuoviControfirma(args[1], ritornato);
			utils.writeLog2("Controfirma eseguita");
			PilaRisultatiVerifica pilaRisultati = new PilaRisultatiVerifica();
			verifier.desecure(args[1], pilaRisultati, parameters.PAR_POLICY_FIRMA);
			utility.VerifyUtils.printErrori(pilaRisultati);
		}


		// SCADENZA needs no configuration. If IsCertvalid returns neither the expired code nor the
		// not-yet-valid code, the certificate is treated as current and only its end date is
		// printed.
		if (args[0].toUpperCase().trim().equals("SCADENZA")) {
			
			X509Certificate cert = CertificateUtils.makeX509Cert(args[1]);
			int ret = CertificateUtils.IsCertvalid(cert);
			if (ret==parameters.CERTIFICATE_EXPIRED || ret==parameters.CERTIFICATE_NOT_YET_VALID) 
				if (ret==parameters.CERTIFICATE_NOT_YET_VALID) 
					utils.writeLog2("CERTIFICATO "+args[1]+" NON ANCORA VALIDO. VALIDO A PARTIRE DA "+cert.getNotBefore());
				else 
					utils.writeLog2("CERTIFICATO "+args[1]+" SCADUTO IL "+cert.getNotAfter());
			else 
				utils.writeLog2("IL CERTIFICATO "+args[1]+" SCADRA' IL "+cert.getNotAfter());
		}


		if (args[2].toUpperCase().trim().equals("VERIFICASTREAM")) {
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv("1234", args[1]);
			String fileorig = args[3];
			int ind = fileorig.toLowerCase().lastIndexOf(".");
			// Only a name with no dot at all is rejected. Any other name, even one without ".p7m",
			// loses its last four characters to give the output file.
			if (ind < 0) {
				utils.writeLog2("il file \n" + fileorig + "non ha estensione .p7m\n");
				return;
			}
			String fileverificato = fileorig.substring(0, fileorig.length() -  4);
			PilaRisultatiVerifica pilaRisultati = new PilaRisultatiVerifica();
			try {
				verifier.streamDesecure(fileorig, fileverificato, pilaRisultati);
			} catch (exceptions.MalformedDataException e) {
				System.out.println("\nERRORE DI FORMATO: " + util.getMessage(parameters.ERR_MALFORMED_DATA));
				return;
			}
			utility.VerifyUtils.printErrori(pilaRisultati);
			utils.writeLog2("Verificato il file ");
		}

		// Same as VERIFICASTREAM, but it passes open streams to verifier.desecure instead of file
		// names.
		if (args[2].toUpperCase().trim().equals("VERIFICA")) {
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv("1234", args[1]);
			String fileorig = args[3];
			int ind = fileorig.toLowerCase().lastIndexOf(".");
			if (ind < 0) {
				utils.writeLog2("il file \n" + fileorig + "non ha estensione .p7m\n");
				return;
			}
			String fileverificato = fileorig.substring(0, fileorig.length() -  4);
			PilaRisultatiVerifica pilaRisultati = new PilaRisultatiVerifica();
			Calendar cl = Calendar.getInstance();
			cl.set(2020, 1, 1);

			try {
				verifier.desecure(new FileInputStream(fileorig), new FileOutputStream(fileverificato), pilaRisultati);
			} catch (exceptions.MalformedDataException e) {
				System.out.println("\nERRORE DI FORMATO: " + util.getMessage(parameters.ERR_MALFORMED_DATA));
				return;
			}
			utility.VerifyUtils.printErrori(pilaRisultati);
			utils.writeLog2("Verificato il file ");
		}

		// CIFRA accepts three to five arguments, which means one to three certificate files. These
		// are copied in order from args[2] onward, and the encrypted file is written to args[1]
		// plus ".enc".
		if (args[0].toUpperCase().trim().equals("CIFRA")) {
			// args[1]: FILE DA CIFRARE
			// args[2]...args[n]: file certificati x509
			String[] certs = new String[args.length-2];
			if ((args.length > 5) || (args.length < 3)) {
				utils.writeLog2("Usage: evvalio CIFRA FILE_DA_CIFRARE CERTIFICATO1 CERTIFICATO2 CERTIFICATO3");
				return;
			}
			for (int i = 2;i < args.length;i++) {
				certs[i - 2] = args[i];
			}
			utils.writeLog2("Sto eseguendo la cifra");
			encrypter.encrypt(args[1], args[1]+".enc", certs);
			utils.writeLog2("Cifra eseguita");
			return;
		}
		
		// VERIFICAMARCA takes the timestamp token in args[3] and the stamped document in args[4].
		// validaMarca checks the token against the timestamp policy, and the token it returns is
		// then matched against the document.
		if (args[2].toUpperCase().equals("VERIFICAMARCA")) {
			
			// evvalio   <PAR_CONFIG>  <PAR_SIGNKEY>   VERIFICAMARCA  <filemarca.tsr>  <filein>
			
			initEnv.loadEnv(args[0]);			
			initEnv.loadVerifyEnv("1234", args[1]);
			String marca=args[3];
			String documento = args[4];
			RisultatiVerificaMarca risultati = new RisultatiVerificaMarca();
			risultati.setDocumento(documento);
			ByteArrayOutputStream impronta = new ByteArrayOutputStream();
			TimeStampToken token = verifier.validaMarca(marca, risultati, parameters.PAR_POLICY_MARCA, true, impronta);
			verifier.verificaCorrispondenzaMarca(documento, risultati, token, false);
			// validaMarca always checks the TSA certificate, so its errors are printed too.
			utility.VerifyUtils.printErrori(utility.VerifyUtils.getVerifyResults(risultati, true));
		}
			
		
		// Unlike the other jobs, DECIFRA reads its configuration name from args[1]. args[2] is the
		// encrypted file and args[3] the password of the PKCS12 key store.
		if (args[0].toUpperCase().trim().equals("DECIFRA")) {
			initEnv.loadEnv(args[1]);

			String fileorig=args[2];
			String fileverificato = fileorig.substring(0, fileorig.length() -  4);

			utils.writeLog3("Sto caricando l'ambiente di decifratura");
			initEnv.loadDecryptEnv(parameters.PAR_DECRYPTKEY, args[3],parameters.TIPOVAULT_PKCS12);
			utils.writeLog3("Sto eseguendo la decifratura");
			String decifrato=args[2].substring(0,args[2].length() - 4);
			X509Certificate[] cert = new X509Certificate[1];
			decrypter.desecure(args[2], decifrato, null, cert);
			// cert[0] is read right after the call, so decrypter.desecure must leave the recipient
			// certificate there, or getEncoded throws.
			X509Certificate cx = CertificateUtils.makeX509Cert(cert[0].getEncoded());
			utils.writeLog3("Decifratura eseguita");
		}

		if (args[0].toUpperCase().trim().equals("VERIFICACERTIFICATO")) {
			// args[1]: file delle policy; la configurazione e' letta dal file VERIFICACERTIFICATO
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv("1234", args[1]);
			RisultatiVerifica rs = new RisultatiVerifica();
			// The certificate to validate always comes from the fixed path
			// certificati/EntrateTF.cer. Its single result is pushed into a stack so the same
			// printing routine as the file checks can be used.
			X509Certificate cert = CertificateUtils.makeX509Cert("certificati/EntrateTF.cer");
			new ValidaCertificato(cert, parameters.PAR_POLICY_FIRMA, null).eseguiControlli(rs);
			PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
			pila.pushRisultati(new RisultatiVerifica[] { rs });
			utility.VerifyUtils.printErrori(pila);
		}
		
	}

  /**
   * Returns a fixed version label, and VERSIONE prints it before any configuration is loaded.
   */
  public static String getVersion() {
    return "3.6.2 4-09-2014";
  }

}

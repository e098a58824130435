package evvalio;

import certstore.CertStorePool;

import crl.CrlAccelerator;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Questa classe permette di validare il certificato passato nel costruttore in
 * base alla policy passata nello stesso costruttore. La policy identifica un' insieme
 * di certificati/CA ai quali il certificato può risalire.
 * Il processo di validazione del certificato si compone di 3 verifiche:
 * 1. l'integrità della firma del certificato, controllata dalla CA emettitrice
 * 2. il profilo, confrontato con il profilo del certificato della CA emettitrice
 * 3. la validità temporale del certificato rispetto ad una data specificabile dall'utente
 */
public class ValidaCertificato {
  private Certificato certificato = null;
  private X509Certificate cert = null;
  private String policy;
  private Date data = null;

  // 440: controllo CRL secondo parameters.PAR_ENABLECRLCHECK, 441: sempre, 442: mai
  private int crl_check = parameters.UNKNOWN_CRL_CHECK;


  /**
   * The certificate is rebuilt from its encoded bytes. crl_check stays 440, so
   * parameters.PAR_ENABLECRLCHECK decides CRL checking when the checks run. data may be null, as
   * in main.
   */
  public ValidaCertificato(X509Certificate x509, String policy, Date data) throws
      Exception {
    this.cert = CertificateUtils.makeX509Cert(x509.getEncoded());
    this.policy = policy;
    this.data = data;
  }

  /**
   * _check_crl overrides the global setting: true means 441 (always check the CRL), false means
   * 442 (never).
   */
  public ValidaCertificato(X509Certificate x509, String policy, Date data, boolean _check_crl) throws
      Exception {
    this.cert = CertificateUtils.makeX509Cert(x509.getEncoded());
    this.policy = policy;
    this.data = data;

    if (_check_crl)
      crl_check = parameters.CRL_CHECK_ENABLED;
    else
      crl_check = parameters.CRL_CHECK_DISABLED;

  }

  /**
   * Only classes in the evvalio package can be loaded. The class needs a public constructor
   * whose parameter types match argClasses exactly, and any lookup or constructor failure is
   * thrown.
   */
  static Object createInstance(String className, Class[] argClasses,
                                       Object[] args) throws Exception {
    Class c = Class.forName("evvalio." + className);
    Constructor ct = c.getConstructor(argClasses);
    return ct.newInstance(args);
  }

  /**
   * Questo metodo permette di eseguire tutti i controlli senza una CRL esplicita
   * @param risultati un oggetto di tipo Risultati o Risultati[]
   */
  public int eseguiControlli(Object risultati) throws Exception {
      return eseguiControlli(risultati,true,null);
  }

  /**
   * Questo metodo permette di eseguire tutti i controlli usando la CRL passata
   * @param risultati un oggetto di tipo Risultati o Risultati[]
   * @param crl la CRL da usare per la verifica
   */
  public int eseguiControlli(Object risultati,X509CRL crl) throws Exception {
      return eseguiControlli(risultati,true,crl);
  }

  /**
   * Questo metodo permette di eseguire tutti i controlli usando la CRL letta dallo stream
   *
   * @param risultati un oggetto di tipo Risultati o Risultati[]
   * @param crl lo stream da cui leggere la CRL
   */
  public int eseguiControlli(Object risultati,InputStream crl) throws Exception {
	  // Errors while parsing the stream propagate before any check runs.
	  X509CRL x509Crl = CRLUtils.makeX509CRL(crl);
	  int ret =  eseguiControlli(risultati,true,x509Crl);
	  x509Crl = null;
	  return ret;
  }
  

  /**
   * Splits policy on '|'. Every token must start with "VER_", otherwise the whole result is null:
   * "VER_A|VER_B" gives two entries, "VER_A|X" gives null. An empty policy gives an empty array,
   * not null.
   */
  public String[] getPolicies() throws Exception {
    String token = "";
    StringTokenizer st = null;
    st = new StringTokenizer(policy, "|");
    int count = st.countTokens();
    String[] policies = new String[count];
    String elem = ""; 
    for (int i = 0; i < count; i++) {
        elem = st.nextToken();
        if(!elem.startsWith("VER_")){
        	utils.writeLog2("Identificativo Policy errato");
        	policies = null;
        	break;
        }
        policies[i] = elem;
    }
    return policies;
  }
  /**
   * Questo metodo permette di eseguire i controlli ma si può scegliere se verificare la data e se
   * verificare il crl; l'esito viene scritto nell'oggetto risultati
   *
   * @param   all_checks un booleano che indica se fare o no solo il controllo sul crl.
   *          Se true il controllo viene fatto sulla data e sul crl
   * @param   risultati un oggetto di tipo Risultati o Risultati[]
   * @return  0 al termine dei controlli, 109 se il certificato è null, 3 se la policy
   *          non è valida o non è presente
   */
  public int eseguiControlli(Object risultati,boolean all_checks,X509CRL crl) throws Exception {
  	String hex = CertificateUtils.getCertificateId(cert, parameters.TIPO_SUBJECT_KEYID);
    
    if (cert == null) return 109; // Certificato nullo
    Risultati ris = null;
    boolean eseguito_read_info = false;
    String certificato_con_err_formato = "";
    String cartella_cs_certificato_con_err_formato = "";
    Risultati risultati_con_err_formato = null;
    String policy_certificato_con_err_formato = "";

    int iret = 0;
    if (cert == null) {
      utils.writeLog2("ERRORE: certificate NULL");
      return 1;
    }

    String policies[] = getPolicies();
    if (policies == null) {
      utils.writeLog2("Policy " + policy + " non corretta");
      return 3;
    }
    boolean trovata_CA_buona = false;

    
    boolean abilita_crl = false;
    switch (crl_check) {
      case parameters.UNKNOWN_CRL_CHECK:

        // se è settato PAR_ENABLECRLCHECK a "1"
        if (parameters.PAR_ENABLECRLCHECK.equals("1")) abilita_crl = true;
        else abilita_crl = false;
        break;
      case parameters.CRL_CHECK_ENABLED:
        abilita_crl = true;
        break;
      case parameters.CRL_CHECK_DISABLED:
        abilita_crl = false;
        break;
      default:
        if (parameters.PAR_ENABLECRLCHECK.equals("1")) abilita_crl = true;
    }
    // all_checks false asks for the CRL check alone, which is impossible when CRL checking is
    // disabled.
    if( !all_checks && !abilita_crl){
        throw new Exception("Only check on crl is required, but crl check is disabled");
    }

    int pol_len = policies.length;
    int ass_len = 0;
    boolean verifica_con_cert_path = false;

    if (risultati instanceof RisultatiVerifica) {
      if (((RisultatiVerifica) risultati).getCertPath() != null)
        verifica_con_cert_path = true;
      else verifica_con_cert_path = false;
    }
    utils.writeLog3("Richiesta la validazione del certificato "+cert.getSubjectDN()+", id: "+hex+" con certpath");
    // Each policy maps to pairs of class name and certstore folder. The first pair that returns 0
    // ends both loops.
    for (int k = 0; k < pol_len; k++) {
      utils.writeLog4("Utilizzo la policy " + policies[k] +" per la verifica del certificato "+hex);
      Object[] ass = CertStorePool.getAssociazione(policies[k]);
      // One unknown policy ends the whole run with 3, even after earlier policies were tried.
      if (ass == null) {
        utils.writeLog2("Policy " + policy + " non e' presente");
        return 3;
      }
      ass_len = ass.length;
      for (int i = 0; i < ass_len; ++i) {
        String classe_java = ( (String[]) ass[i])[0];
        String cartella_cs = ( (String[]) ass[i])[1];
        if (cartella_cs == null) {
          utils.writeLog2("ERRORE: cartella cs NULL");
          return 3;
        }
        if (classe_java == null) {
          utils.writeLog2("ERRORE: classe java NULL");
          return 3;
        }
        utils.writeLog4("Sto provando a validare il certificato "+hex+" come " + classe_java +
                        " e certstore " + cartella_cs);

        // The result object is chosen once, on the first attempt. RisultatiVerificaMarca[] is also
        // a Risultati[], so the more specific array type must be tested first.
        if (k == 0 && i == 0) {
          if (risultati instanceof Risultati[]) {
        	  if(risultati instanceof RisultatiVerificaMarca[]){
        		  ((Risultati[]) risultati)[0] = new RisultatiVerificaMarca();
        	  } else {
        		  ((Risultati[]) risultati)[0] = new RisultatiVerifica();
        	  }
            ris = ( (Risultati[]) risultati)[0];
          } else ris = (Risultati) risultati;
        }
        
        // Passing true after the first attempt keeps readInfo from running again on the same
        // results.
        int res = trovaCAAdattaAProfiloCertificato(ris, all_checks, crl, classe_java,
                                             cartella_cs, abilita_crl,
                                             ( (k != 0 || i != 0)), policies[k]);
        // 2 means a CA was found but the profile has errors. The last such class, folder and
        // policy are kept for the final re-run.
        if (res == 2) {
          policy_certificato_con_err_formato = policies[k];
          utils.writeLog3("Profilo del certificato "+hex+" non conforme a quello previsto dalla CA emettitrice");
          utils.writeLog4("Mi ricordo della classe java " + classe_java);
          certificato_con_err_formato = classe_java;
          cartella_cs_certificato_con_err_formato = cartella_cs;
          utils.writeLog4("Mi ricordo della  cartella " + cartella_cs);
          ris.addNonConfomeAProfilo(classe_java);
        }
        if (res == 0) {
          trovata_CA_buona = true;
          break;
        } else { // reset di ris
          // With a single candidate nothing is reset, so its results stay as they are.
          if (ass_len > 1 || pol_len > 1) ris.reset();
        }
        // Runs only when no pair of this policy returned 0. Any class recorded as non-conforming
        // gives trust 0 with code 92, otherwise 1 with code 89.
        if (i == ass_len - 1) {
          if (!ris.getNonConfomeAProfilo().equals("")) {
            ris.getVerifyChecks().setSignerTrustCheck(0);
            ris.getVerifyChecks().setSignerTrustCodeCheck(92);
          }
          else {
            ris.getVerifyChecks().setSignerTrustCheck(1);
            ris.getVerifyChecks().setSignerTrustCodeCheck(89);
          }
        }
      }
      if (trovata_CA_buona) break;
    }
    if (ris != null) ris.setSignerCert(cert);

    // The results were reset after each failed attempt. The last non-conforming candidate is
    // checked again so ris holds its details. Its return value is ignored, and trust is forced
    // back to 0/92 because the re-run overwrites it.
    if (!trovata_CA_buona && (ass_len > 1 || pol_len > 1)) {
      if (!ris.getNonConfomeAProfilo().equals("")) {
        Checks vc = null;
        vc = ris.getVerifyChecks();

        if (certificato_con_err_formato != null &&
            !certificato_con_err_formato.equals("")) {
          utils.writeLog3("Valido il certificato "+hex+" rispetto all'ultima CA buona trovata");
          trovaCAAdattaAProfiloCertificato(ris, all_checks, crl,
                                     certificato_con_err_formato,
                                     cartella_cs_certificato_con_err_formato,
                                     abilita_crl, true,
                                     policy_certificato_con_err_formato);
          vc.setSignerTrustCodeCheck(92);
          vc.setSignerTrustCheck(0);
        }
      }
      else {
        Object o = null;
      }
    }
    // When checks ran, this is always 0; the outcome is in risultati.
    return iret;
  }
  
  /**
   * Returns 0 when a CA is found and the profile has no errors, 2 when the profile has errors, and
   * 1 when the class cannot be built or the CA search ends with a code other than 0, 92, 88 or 87.
   * With all_checks false, no CA search runs.
   */
  public int trovaCAAdattaAProfiloCertificato(Risultati ris, boolean all_checks,X509CRL crl,
		  								 		String classe_java,String cartella_cs, boolean abilita_crl,
		  								 		boolean eseguito_read_info, String policy) throws Exception{
	  boolean verifica_con_cert_path = false;
	  boolean trovata_CA_buona = false;
	  int result = 0;
	  
      Class argClasses[] = {
          X509Certificate.class, String.class, Boolean.class};
      Object o = null;
      // If construction fails, ris still gets the certificate information before returning 1.
      try {
          o = createInstance(classe_java, argClasses,
                  new Object[] {cert, cartella_cs, new Boolean(abilita_crl)});
      } catch (Exception e) {
          Certificato.readInfo(ris, data, cert);
          utils.writeLog3("La classe "+classe_java+" non e' presente");
          return 1;
      }
      certificato = (Certificato) o;

      int iret = 0;
      if (all_checks) {
          if (!eseguito_read_info) {
            Certificato.readInfo(ris, data, cert);
            eseguito_read_info = true;
          }
          if (ris instanceof RisultatiVerifica) {
              if (((RisultatiVerifica) ris).getCertPath() != null)
                verifica_con_cert_path = true;
              else verifica_con_cert_path = false;
          }
          // The cert path search applies only to RisultatiVerifica that carry a cert path, never
          // to RisultatiVerificaMarca.
          if (verifica_con_cert_path && !(ris instanceof RisultatiVerificaMarca))
            iret = certificato.trovaCAValidaNelCertPathEValidaCert(ris, data);
          else iret = certificato.trovaCAValida(ris, data);

          if (iret == 81) {
            utils.writeLog3("Firma del certificato "+cert.getSubjectDN()+" non verificata dalla CA emettitrice");
          }
        }
      
      // con esito 0, 92, 88 o 87 si prosegue con i controlli sul certificato
      if (iret == 0 || iret == 92 ||
          iret == 88 ||
          iret == 87) {
        boolean is_ok = esegui(ris, abilita_crl, all_checks, crl, verifica_con_cert_path);
      
        if (!is_ok) {
          iret = 1;
        }
        Checks vc = ris.getVerifyChecks();
        
        // Only profile errors decide the result; the outcome of esegui does not change it.
        int errors = vc.erroriFormatoCertificato();
        ris.setTipoCertificato(classe_java);
        if (errors == 0) {
          trovata_CA_buona = true;
          utils.writeLog4("Profilo certificato corretto rispetto alla CA " + ris.getIssuerDN());
          result = 0;
        }
        else {
          result = 2;
          utils.writeLog3("Profilo certificato non corretto rispetto alla CA " + ris.getIssuerDN());
        }
      } else
        result =  1;
      return result;
  }

  /**
   * Permette di eseguire i controlli all'interno dell'oggetto Certificato
   * @return true se tutti i controlli eseguiti hanno avuto esito positivo
   * @throws Exception
   */
  public boolean esegui(Risultati risultati, boolean abilita_crl, boolean all_checks,X509CRL crl,
		  					boolean verifica_con_cert_path) throws Exception {
    int trovato = 1;
    boolean ok = true;
    boolean ret = true;
    trovato = 0;
    // Check and KUCheck run only when all_checks is true; otherwise both flags stay true.
    if (all_checks) {
      ok = certificato.Check(risultati);
      ret = certificato.KUCheck(risultati);
    }
    int iret = 0;

    if (abilita_crl) {
      risultati.setCrlCheckRequired(true);
      if( risultati instanceof RisultatiVerificaMarca ) {
    	  // The signing time replaces the instance field, so later calls on this object use it as
    	  // well.
    	  data = risultati.getSigningTime();
      }
      // An explicit CRL must pass validation against the certstore and then match the certificate
      // issuer. A nonzero code skips readStatus. Without a CRL, readStatus receives null.
      if(crl != null ){
	      iret = CrlAccelerator.crlValidation(null,null,crl,crl.getIssuerDN().toString(),data,certificato.getCertstore(), false);    	  
		  // controllo che il Subject DN della CRL coincida con l'Issuer DN del certificato
		  if(iret == 0){
			  iret = CrlAccelerator.crlValidationIssuerDN(crl,crl.getIssuerDN().toString(),cert);
		  }
      }
      // Status is read only when the validity code check is 0.
      if (iret == 0 && risultati.getVerifyChecks().getCertificateValidityCodeCheck()==0) {
    	  boolean is_ca = false;
          if (verifica_con_cert_path) {
            // With a cert path, the first certificate in it acts as the authority.
            X509Certificate authority = ( (RisultatiVerifica) risultati).getFirst_cert_in_certpath();
            iret = certificato.readStatus(cert, authority, risultati, data, crl, is_ca);
          }
          else iret = certificato.readStatus(cert, risultati, data, crl, is_ca);
        }
        
    }
    else risultati.setCrlCheckRequired(false);
    return ok && ret && (iret == 0);
  }

  public static void main(String[] args) throws Exception {
    initEnv.loadEnv("conf/Evvalio.properties");

    X509Certificate cert = CertificateUtils.makeX509Cert("certificati/dogane2.cer");
    String policy = "VER_DOGANE";
    CertStorePool.load("1234", "conf/Policy.properties",false);
    ValidaCertificato vc = new ValidaCertificato(cert, policy, null);
    RisultatiVerifica[] risultati = new RisultatiVerifica[1];
    int res = vc.eseguiControlli(risultati);
    PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
    if (risultati[0] != null)
      pila.pushRisultati(risultati);
    utility.VerifyUtils.printErrori(pila);
    if (res == 1)
      utils.writeLog2("Non e' stato possibile eseguire i check: il certificato non e' un tipo riconosciuto");
  }

}

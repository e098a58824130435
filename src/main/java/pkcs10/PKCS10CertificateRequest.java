package pkcs10;

import evvalio.CertificateUtils;
import evvalio.parameters;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Enumeration;

/**
 *
 * Rappresenta lo strumento che permette
 * di generare una richiesta per la creazione di certificati
 * e di importare i certificati nel keystore
 */

public class PKCS10CertificateRequest 
{
    /**
     * Every public operation delegates to this helper, and each instance creates its own.
     */
    private  PKCS10CertificateRequestUtil p10utl = null;

    public PKCS10CertificateRequest()
    {
        p10utl = new PKCS10CertificateRequestUtil();
    }

    public static void main(String []args) throws Exception
    {
        PKCS10CertificateRequest pkcs10certificationrequest = new PKCS10CertificateRequest();
        // BouncyCastle is installed before any branch because the listing branch asks for a "BC"
        // PKCS12 keystore.
        CertificateUtils.installBCProvider();

        String dir = "D:/Progetti/workspacecrypto16/evvalio16";
        String certificato = "D:/Progetti/workspacecrypto16/evvalio16/cifra.cer";
        String password = "KEYSTORE_PASSWORD";
        String p12firma = "UTEF.P12";
        String p12cifra = "UTEC.P12";
        String aliasfirma = "Sign_Keypair0"; // alias chiavi firma
        String aliascifra = "Crypt_Keypair0";  // alias chiavi cifra
        String  challengePassword = "87654321";
        String partOfDN = "C=IT, O=Agenzia delle Entrate, OU=Servizi Telematici, CN=";

        // Senza argomenti si esegue la import del certificato.
        if (args.length == 0) args = new String[] { "CERTIMP" };

        if (args[0].toUpperCase().equals("CERTREQ"))
        { // per richiedere il certificato e valorizzare l'archivio xxx.p12
            // The eight-argument overload uses the DN prefix given here instead of
            // parameters.PAR_ENROLLDN.
            pkcs10certificationrequest.generateCertificate("AAABBB00A00H000X",password,challengePassword,p12firma,
                    aliasfirma, dir, "reqfirma.p10",partOfDN);

            System.out.println("Eseguita la richiesta del certificato ");
        }
        else
        if (args[0].toUpperCase().equals("CERTIMP"))
        { // per importare il certificato tramite il file .cer
            try
            {
                pkcs10certificationrequest.importCertificate(certificato,password,p12firma,aliasfirma,dir);
                System.out.println("Eseguita la import del certificato ");
            }
            catch(Exception e)
            {
                // Import failures are only printed, so main still ends normally.
                e.printStackTrace();
            }
        }
        else
        {
            KeyStore ks = KeyStore.getInstance("PKCS12","BC");
            File file = new File(dir + "/" + p12cifra);
            FileInputStream fis = null;
            // The existing keystore is opened with the same password used for import and request.
            if (file.exists())
            {
                fis = new FileInputStream(file);
                ks.load(fis,password.toCharArray());
                System.out.println("ks " + p12cifra + " gia' presente");
                fis.close();
            }
            else
            {
                System.out.println("ks " + p12cifra + " non presente");
                // A missing file is listed as an empty store.
                ks.load(null, null);
            }

            Enumeration en = ks.aliases();
            System.out.println("alias presenti nel file " + dir + "/" + p12cifra);

            while (en.hasMoreElements())
            {
                String ALIAS = (String) en.nextElement();
                System.out.println( "Trovato alias " + ALIAS);
            }
            return;
        }
    }

    /**
     * Importa un certificato
     * @param cert certificato sottoforma di byte
     * @param keystorePassword password di accesso al keystore
     * @param keystoreFile nome del keystore
     * @param alias alias del certificato utente
     * @param dir directory di lavoro
     */
    public void importCertificate(byte[]cert,String keystorePassword, String keystoreFile, String alias, String dir ) throws Exception
    {
        // Accepts the certificate as raw bytes; the helper does the whole import.
        p10utl.importCertificate(cert,keystorePassword,keystoreFile,alias,dir);
    }

    /**
     * Importa un certificato
     * @param cert certificato sottoforma di stringa
     * @param keystorePassword password di accesso al keystore
     * @param keystoreFile nome del keystore
     * @param alias alias del certificato utente
     * @param dir directory di lavoro
     */
    public void importCertificate(String cert,String keystorePassword, String keystoreFile, String alias, String dir ) throws Exception
    {
        // Accepts the certificate as a string; the helper does the whole import.
        p10utl.importCertificate(cert,keystorePassword,keystoreFile,alias,dir);
    }

    /**
     * Genera un certificato
     * @param cf codice fiscale
     * @param keystorePassword password di accesso al keystore
     * @param challengePassword challenge password della richiesta
     * @param keystoreFile nome del keystore
     * @param alias alias del certificato utente
     * @param cartella_dest directory di destinazione
     * @param pkcs10request file p10 di richiesta del certificato
     */
     public void generateCertificate(String cf,String keystorePassword,String challengePassword,
                                    String keystoreFile,String alias,String cartella_dest,String pkcs10request) throws Exception
    {
        // The subject DN prefix comes from the PAR_ENROLLDN configuration, so it must be loaded
        // before this call.
        p10utl.generateCertificate(cf, keystorePassword,challengePassword,keystoreFile,alias,cartella_dest,
            pkcs10request,parameters.PAR_ENROLLDN);        
    }
    
    /**
     * Genera un certificato
     * @param cf codice fiscale
     * @param keystorePassword password di accesso al keystore
     * @param challengePassword challenge password della richiesta
     * @param keystoreFile nome del keystore
     * @param alias alias del certificato utente
     * @param cartella_dest directory di destinazione
     * @param pkcs10request file p10 di richiesta del certificato
     * @param partOfDN parte iniziale del DN del soggetto
     */
    public  void generateCertificate(String cf,String keystorePassword,String challengePassword,
        String keystoreFile,String alias,String cartella_dest,String pkcs10request,String partOfDN ) throws Exception
    {
        // The caller provides the DN prefix, and the configured PAR_ENROLLDN is ignored.
        p10utl.generateCertificate( cf,  keystorePassword, challengePassword,
            keystoreFile, alias, cartella_dest, pkcs10request, partOfDN);     
    }
}

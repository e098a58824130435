package esempi;

import evvalio.Vault;
import evvalio.initEnv;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Provider;

import dortarex.Environment;
import dortarex.Signer;

public class FirmaXML {

	public static void main(String[] args) throws Exception {
		
		// Nome/percorso del file di DataStore
		 String kspath = "D:/Progetti/Crittografia/certificati/sdi_firma_prod.p12";
		 
		 // Password del Datastore
		 String password = "1234";
		 
		 // La classe Vault consente di lavorare sul DataStore
		 Vault vault = null;
		 
		 /* ***************
		  ** Inizializzazione parametri.
		  **
		  */
		 initEnv iniz= new initEnv();
		 
		 // The environment and verification policies are loaded before the provider and signer are
		 // created.
		 iniz.loadEnv("D:/Progetti/Crittografia/conf/Evvalio.properties");
		 iniz.loadVerifyEnv("1234", "D:/Progetti/Crittografia/conf/Policy.properties");
		 
		 /*
		 ** Istanzio le opportune classi 
		 */
		 Provider provider = Environment.setXmlDsigProvider("XMLDSig");
		 
		 // The signer is bound to the XML signature provider returned just above.
		 Signer sign = new Signer(provider);
		
		/*** Lettura del DataStore e apertura del DataStore
		 **/
		vault = new Vault(kspath, "PKCS12");
		// The vault must be opened before sign reads the signing key from it.
		vault.Open("<KEYSTORE_PASSWORD>");
		
		/* ****************
		 * Firma di un file XML 
		 * 
		 */
		
		/* Lettura del file da firmare
		 */
		FileInputStream fis = new FileInputStream("D:/Progetti/WorkSpaceFirmaXML16/FirmaXML16/IT01234567890_11111.xml");
				                                    
		/* Predispongo la classe che accoglie il file firmato
		 */
		String elementToSign = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		
		// The signed document is written to this stream by sign. It is closed only after sign
		// returns.
		FileOutputStream fos = new FileOutputStream("D:/Progetti/WorkSpaceFirmaXML16/FirmaXML16/IT01234567890_11111_firmato.xml");
		
		/* Eseguo la firma
		 */
		sign.sign(fis,fos,elementToSign,vault,"Signature1","SignatureValue1","SignedProperties_1");
				
		fos.close();
		fis.close();

	}

}

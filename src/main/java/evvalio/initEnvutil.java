/*
 * Reads a properties file into the static fields of parameters, copies some of them into JVM
 * system properties, installs the BouncyCastle provider, and opens the key stores used to sign,
 * decrypt and verify. internal_loadEnv runs leggiProperties, then proxy and logging setup,
 * printParameters and the provider install. The sign and decrypt loaders build a Vault, open it
 * with the PIN and hand it to signer or decrypter, while the verify loader loads CertStorePool.
 * Static flags, checked inside synchronized methods, make each stage run once per JVM. The loaders
 * that take no path read PAR_SIGNKEY or PAR_DECRYPTKEY, so loadEnv must come first.
 */
package evvalio;

import certstore.CertStorePool;

import crl.CrlAccelerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;

/**
 * Classe che inizializza l'ambiente.
 *
 */
public class initEnvutil
{
	private static int slot = -1;
	/**
	 * Each flag marks one stage as done and is set only at the end of a successful run of that
	 * stage, so a stage that throws is retried in full on the next call, while a finished stage
	 * reuses what it built.
	 */
	private static boolean loadVerifyEnv_b = false,
			loadDecryptEnv_b = false,
			loadSignEnv_b = false,
			loadEnv_b = false;
	/**
	 * Vaults kept across calls: the signing one is opened again with the PIN on every signing
	 * load, the decrypt one is returned as is once loaded.
	 */
	private static Vault v_decrypt = null, v_sign = null;

	/**
	 * Costruttore.
	 */
	public initEnvutil()
	{
	}

	/**
	 * main.
	 *
	 * @param args argomenti main
	 */
	public static void main(String[] args)
	{
		// Only builds an instance; nothing is read or loaded.
		new initEnvutil();
	}

	/**
	 * Publishes the logger names and the log4j configuration path held in parameters as system
	 * properties, so it must run after leggiProperties has filled them; internal_loadEnv calls it
	 * only when ENABLE_LOG4J_SETTINGS is 1. A missing parameter is logged and its property is left
	 * untouched, not cleared.
	 */
	public static void setSystemProperties() throws Exception
	{
		if (parameters.PAR_SYSTEMLOGGER != null)
		{
			System.setProperty("java:comp/env/systemLogger", parameters.PAR_SYSTEMLOGGER);
		}
		else
		{
			utils.writeLog2("Il parametro SYSTEMLOGGER non e' stato definito");
		}
		
		if (parameters.PAR_APPLICATIONLOGGER != null)
		{
			System.setProperty("java:comp/env/applicationLogger", parameters.PAR_APPLICATIONLOGGER);
		}
		else
		{
			utils.writeLog2("Il parametro APPLICATIONLOGGER non e' stato definito");
		}
		
		if (parameters.PAR_AUDITLOGGER != null)
		{
			System.setProperty("java:comp/env/auditLogger", parameters.PAR_AUDITLOGGER);
		}
		else
		{
			utils.writeLog2("Il parametro AUDITLOGGER non e' stato definito");
		}
		
		if (parameters.PAR_FILELOGGER != null)
		{
			System.setProperty("java:comp/env/fileLogger", parameters.PAR_FILELOGGER);
		}
		else
		{
			utils.writeLog2("Il parametro FILELOGGER non e' stato definito");
		}
		
		if (parameters.PAR_LOG_CONFIGURATION_FILE != null)
		{
			System.setProperty("log4j.configuration", parameters.PAR_LOG_CONFIGURATION_FILE);
		}
		else
		{
			utils.writeLog2("Il parametro LOG_CONFIGURATION_FILE non e' stato definito");
		}
		
		try
		{
			// The local host name goes into "servername"; if the host cannot be resolved the
			// exception is swallowed and the property stays as it was.
			java.net.InetAddress addr = java.net.InetAddress.getLocalHost();
		 
			// Get IP Address
			byte[] ipAddr = addr.getAddress();
		 
			// Get hostname
			String hostname = addr.getHostName();
			
			System.setProperty("servername", hostname);
		}
		catch (java.net.UnknownHostException e)
		{
		}
		
		// Viene impostata la classe per la lettura della configurazione
		// di log4j
		System.setProperty("java.naming.factory.initial",
                   "it.finanze.logging.utility.InitialPropertiesContextFactory");
	}
	
	/**
	 * Loads propfile and copies each known key into parameters. Most keys left out of the file
	 * keep the value parameters already has; PROXYHOST, PROXYPORT and PROXYUSER fall back to "",
	 * READ_TIMEOUT to 0, and URL_ARCHIVIO_TSL, the four loggers, LOG_CONFIGURATION_FILE,
	 * ALIAS_FIRMA and searchbase1 to 3 to null. Numeric keys inside a try print the stack trace on
	 * a bad number and keep the old value, while the others throw NumberFormatException out of the
	 * method.
	 */
	public static void leggiProperties(String propfile) throws Exception
	{
		// Merge delle properties di sistema
		Properties sysProps = System.getProperties();
		System.setProperties(sysProps);
		Properties props = new Properties();
		
		// Class.getResourceAsStream resolves a name without a leading "/" against the evvalio
		// package and returns null when nothing is found.
		InputStream is = new initEnvutil().getClass().getResourceAsStream(propfile);
		try
		{
				// When the resource is absent, load(null) throws NullPointerException, which lands
				// in the catch and retries propfile as a file path, relative to the working
				// directory unless absolute; if that also fails, the exception leaves the method.
				props.load(is);
		}
		catch (Exception e)
		{
			// Proviamo a leggere il file di properties anche
			// dal file system
			try (FileInputStream fis = new FileInputStream(new File(propfile))) {
				props.load(fis);
			}
		}
		finally
		{
			// Errors while closing the resource stream are ignored so they cannot replace a load
			// that already succeeded; the file stream is closed by try-with-resources.
			try
			{
				if (is != null)
					is.close();
			}
			catch (Exception err1)
			{
			}
		}

		String temp;

		temp = props.getProperty("XMLDSIG");
		if (temp != null)
			parameters.PAR_XMLDSIG = temp;

		temp = props.getProperty("SIGNKEY");
		if (temp != null)
			parameters.PAR_SIGNKEY = temp;

		temp = props.getProperty("DECRYPTKEY");
		if (temp != null)
			parameters.PAR_DECRYPTKEY = temp;

		temp = props.getProperty("CERTSSTORE");
		if (temp != null)
			parameters.PAR_CERTSSTORE = temp;

		temp = parameters.PAR_CERTSTOREKEY = props.getProperty("CERTSTOREKEY");
		if (temp != null)
			parameters.PAR_CERTSTOREKEY = temp;

		temp = props.getProperty("PROXYCRLHOST");
		if (temp != null)
			parameters.PAR_PROXYCRLHOST = temp;

		temp = props.getProperty("PROXYPASSWORD");
		if (temp != null)
			parameters.PAR_PROXYPASSWORD = temp;
		
		temp = props.getProperty("PROXYCRLPORT");
		if (temp != null)
			parameters.PAR_PROXYCRLPORT= temp;

		temp = props.getProperty("PROXYCRLURL");
		if (temp != null)
			parameters.PAR_PROXYCRLURL= temp;

		// The three proxy fields are forced to "" when absent, which is what the emptiness checks
		// in internal_loadEnv test for.
		temp = props.getProperty("PROXYHOST");
		if (temp != null)
			parameters.PAR_PROXYHOST = temp;
		else
			parameters.PAR_PROXYHOST = "";

		temp = props.getProperty("PROXYPORT");
		if (temp != null)
			parameters.PAR_PROXYPORT = temp;
		else
			parameters.PAR_PROXYPORT= "";

		temp = props.getProperty("PROXYUSER");
		if (temp != null)
			parameters.PAR_PROXYUSER= temp;
		else
			parameters.PAR_PROXYUSER= "";

		temp = props.getProperty("ENABLEPROXYSETTINGS");
		if (temp != null)
		{
			try
			{
				// Only 1 turns proxy settings on: "2" or "0" both give 0, while a non-numeric
				// value prints a stack trace and leaves the flag as it was.
				int proxy_set = (new Integer(temp)).intValue();

				if (proxy_set == 1)
					parameters.PAR_ENABLEPROXYSETTINGS = 1;
				else
					parameters.PAR_ENABLEPROXYSETTINGS = 0;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		temp = props.getProperty("LOG_LEVEL");
		if (temp != null)
			parameters.PAR_LOG_LEVEL= temp;

		temp = props.getProperty("LISTACER");
		if (temp != null)
			parameters.PAR_LISTACER= temp;

		temp = props.getProperty("IMPORTCA");
		if (temp != null)
			parameters.PAR_IMPORTCA= temp;

		temp = props.getProperty("IMPORTCNS");
		if (temp != null)
			parameters.PAR_IMPORTCNS= temp;

		temp = props.getProperty("BASE64ALLOWED");
		if (temp != null)
			parameters.PAR_BASE64ALLOWED= temp;

		temp = props.getProperty("PROXYAUTHORIZATION");
		if (temp != null)
			parameters.PAR_PROXYAUTHORIZATION = temp;

		temp = props.getProperty("ENROLLDN");
		if (temp != null)
			parameters.PAR_ENROLLDN = temp;

		temp = props.getProperty("POLICY_FIRMA");
		if (temp != null)
			parameters.PAR_POLICY_FIRMA = temp;

		temp = props.getProperty("POLICY_MARCA");
		if (temp != null)
			parameters.PAR_POLICY_MARCA = temp;

		temp = props.getProperty("CHECKNESTEDSIGNATURES");
		if (temp != null)
			parameters.PAR_CHECKNESTEDSIGNATURES = temp;

		temp = props.getProperty("FORMATCHECK");
		if (temp != null)
			parameters.PAR_FORMATCHECK= temp;

		temp = props.getProperty("SIGNASCADES");
		if (temp != null)
			parameters.PAR_SIGNASCADES= temp;

		temp = props.getProperty("SHAALGORITHM");
		if (temp != null)
			parameters.PAR_SHAALGORITHM= temp;

		temp = props.getProperty("LDAPHOST");
		if (temp != null)
			parameters.PAR_LDAP_HOST= temp;

		temp = props.getProperty("KEYUSAGEALLOWED");
		if (temp != null)
			parameters.PAR_KEYUSAGEALLOWED= temp;

		temp = props.getProperty("CERTIFICATECHECK");
		if (temp != null)
			parameters.PAR_CERTIFICATECHECK= temp;

		temp = props.getProperty("LDAPPORT");
		if (temp != null)
			parameters.PAR_LDAP_PORT= temp;

		temp = props.getProperty("LDAPBASE");
		if (temp != null)
			parameters.PAR_LDAPBASE= temp;
		
		temp = props.getProperty("FIRMASCADUTO");
		if (temp != null)
			parameters.PAR_FIRMASCADUTO = temp;
		
		temp = props.getProperty("CIFRASCADUTO");
		if (temp != null)
			parameters.PAR_CIFRASCADUTO = temp;
		
		temp = props.getProperty("ENABLECRLCHECK");
		if (temp != null)
			parameters.PAR_ENABLECRLCHECK = temp;
		
		temp = props.getProperty("CRL_CACHE");
		if (temp != null)
			parameters.PAR_CRL_CACHE = temp;
		
		temp = props.getProperty("CRL_FROM_DB");
		if (temp != null)
			parameters.PAR_CRL_FROM_DB = temp;

		temp = props.getProperty("USECRLPROXY");
		if (temp != null)
		{
			try
			{
				// Any non-zero number is folded to 1, so "5" and "-1" both give 1 and only "0"
				// gives 0.
				parameters.PAR_USECRLPROXY = (new Integer(temp)).intValue();
			
				if (parameters.PAR_USECRLPROXY != 0)
					parameters.PAR_USECRLPROXY = 1;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		temp = props.getProperty("ENCRYPTION_ALG");
		// Names are matched exactly and case-sensitively against five choices mapped to
		// CMSEnvelopedDataGenerator algorithm identifiers; an empty or unknown name such as
		// "aes128" leaves PAR_ENCRYPTION_ALG unchanged.
		if (temp != null && !temp.equals(""))
		{
			if (temp.equals("AES128"))
				parameters.PAR_ENCRYPTION_ALG =
					CMSEnvelopedDataGenerator.AES128_CBC;
			if (temp.equals("AES192"))
				parameters.PAR_ENCRYPTION_ALG =
					CMSEnvelopedDataGenerator.AES192_CBC;
			if (temp.equals("AES256"))
				parameters.PAR_ENCRYPTION_ALG =
					CMSEnvelopedDataGenerator.AES256_CBC;
			if (temp.equals("DESEDE3"))
				parameters.PAR_ENCRYPTION_ALG =
					CMSEnvelopedDataGenerator.DES_EDE3_CBC;
			if (temp.equals("RC2"))
				parameters.PAR_ENCRYPTION_ALG =
					CMSEnvelopedDataGenerator.RC2_CBC;
		}
		
		temp = props.getProperty("STREAMBUFFERSIZE");
		if (temp != null)
		{
			try
			{
				parameters.PAR_STREAMBUFFERSIZE =
					(new Integer(temp)).intValue();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		temp = props.getProperty("CONNECTION_TIMEOUT");
		if (temp != null)
		{
			try
			{
				parameters.PAR_CONNECTION_TIMEOUT =
					(new Integer(temp)).intValue();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		temp = props.getProperty("READ_TIMEOUT");
		// An absent READ_TIMEOUT resets the value to 0 instead of keeping an earlier one; a
		// non-numeric value prints a stack trace and keeps it.
		if (temp == null)
        	parameters.PAR_READ_TIMEOUT = 0; // Nessun Time out; zero
		else
		{
			try
			{
				parameters.PAR_READ_TIMEOUT =
					(new Integer(temp)).intValue();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		temp = props.getProperty("TIMESTAMP_MUST_BE_PRESENT");
		if (temp != null)
		{
			try
			{
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT =
					(new Integer(temp)).intValue();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		temp = props.getProperty("URLTSSRESPONDER");
		if (temp != null)
			parameters.PAR_URLTSSRESPONDER = temp;
		
		temp = props.getProperty("URL_TSL_EUROPEA");
		if (temp != null)
			parameters.PAR_URL_TSL_EUROPEA = temp;
		
		temp = props.getProperty("URL_TSL_ITALIANA");
		if (temp != null)
			parameters.PAR_URL_TSL_ITALIANA = temp;
		
		temp = props.getProperty("CANCELLATEMPORANEA");
		if (temp != null)
		{
			try
			{
				parameters.PAR_CANCELLATEMPORANEA =
					(new Integer(temp)).intValue();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		temp = props.getProperty("MAX_CRL_ENTRY");
		// These three are parsed outside any try, so a non-numeric value throws
		// NumberFormatException and stops the load before the loggers and later keys are read.
		if (temp != null)
			parameters.PAR_MAX_CRL_ENTRY= new Integer(temp);

		temp = props.getProperty("MIN_CRL_DIM");
		if (temp != null)
			parameters.PAR_MIN_CRL_DIM= new Integer(temp);

		temp = props.getProperty("CRL_HASHING");
		if (temp != null)
			parameters.PAR_CRL_HASHING= new Integer(temp);

		temp = props.getProperty("URL_ARCHIVIO_TSL");
		if (temp != null)
			parameters.PAR_URL_ARCHIVIO_TSL = temp;
		else
			parameters.PAR_URL_ARCHIVIO_TSL = null;		
		
		// LOG DELLE APPLICAZIONI
		temp = props.getProperty("SYSTEMLOGGER");
		if (temp != null)
			parameters.PAR_SYSTEMLOGGER = temp;
		else
			parameters.PAR_SYSTEMLOGGER = null;

		temp = props.getProperty("APPLICATIONLOGGER");
		if (temp != null)
			parameters.PAR_APPLICATIONLOGGER = temp;
		else
			parameters.PAR_APPLICATIONLOGGER = null;		

		temp = props.getProperty("AUDITLOGGER");
		if (temp != null)
			parameters.PAR_AUDITLOGGER = temp;
		else
			parameters.PAR_AUDITLOGGER = null;		

		temp = props.getProperty("FILELOGGER");
		if (temp != null)
			parameters.PAR_FILELOGGER = temp;
		else
			parameters.PAR_FILELOGGER = null;		

		temp = props.getProperty("LOG_CONFIGURATION_FILE");
		if (temp != null)
			parameters.PAR_LOG_CONFIGURATION_FILE = temp;
		else
			parameters.PAR_LOG_CONFIGURATION_FILE = null;		
		
		// The searchbase keys are lower-case and copied as they are, null included.
		parameters.PAR_SEARCHBASE1 = props.getProperty("searchbase1");
		parameters.PAR_SEARCHBASE2 = props.getProperty("searchbase2");
		parameters.PAR_SEARCHBASE3 = props.getProperty("searchbase3");
		
		temp = props.getProperty("ENABLE_LOG4J_LOGGING");
		if (temp != null)
		{
			// Like the CRL sizes, parsed without a guard: a bad number aborts leggiProperties, and
			// internal_loadEnv then leaves loadEnv_b false.
			parameters.PAR_ENABLE_LOG4J_LOGGING = (new Integer(temp)).intValue();
		}

		temp = props.getProperty("ENABLE_LOG4J_SETTINGS");
		if (temp != null)
		{
			parameters.PAR_ENABLE_LOG4J_SETTINGS = (new Integer(temp)).intValue();
		}
		
		temp = props.getProperty("ALIAS_FIRMA");
		if (temp != null)
		{
			parameters.PAR_ALIAS_FIRMA = temp;
		}
		else
		{
			parameters.PAR_ALIAS_FIRMA = null;
		}
		
		// Not reset when absent, unlike ALIAS_FIRMA just above.
		temp = props.getProperty("XML_PROVIDER");
		if (temp != null)
			parameters.PAR_XML_PROVIDER = temp;
	}
	
	/**
	 * Scrive nel log i parametri letti dal file di properties.
	 */
	public static void printParameters()
	{
		// Logs the values currently held in parameters, so absent keys show their earlier value or
		// null; PROXYSET appears here although leggiProperties does not read it.
		utils.Log3("********File delle Properties********");
		utils.Log3("SIGNKEY: " + parameters.PAR_SIGNKEY);
		utils.Log3("DECRYPTKEY: " + parameters.PAR_DECRYPTKEY);
		utils.Log3("CERTSSTORE: " + parameters.PAR_CERTSSTORE);
		utils.Log3("CERTSTOREKEY: " + parameters.PAR_CERTSTOREKEY);
		utils.Log3("URL_ARCHIVIO_TSL: " + parameters.PAR_URL_ARCHIVIO_TSL);
		utils.Log3("PROXYHOST: " + parameters.PAR_PROXYHOST);
		utils.Log3("PROXYPORT: " + parameters.PAR_PROXYPORT);
		utils.Log3("PROXYSET: " + parameters.PAR_PROXYSET);
		utils.Log3("PROXYCRLHOST: " + parameters.PAR_PROXYCRLHOST);
		utils.Log3("PROXYCRLPORT: " + parameters.PAR_PROXYCRLPORT);
		utils.Log3("PROXYCRLURL: " + parameters.PAR_PROXYCRLURL);
		utils.Log3("PROXYAUTHORIZATION: " + parameters.PAR_PROXYAUTHORIZATION);
		utils.Log3("BASE64ALLOWED: " + parameters.PAR_BASE64ALLOWED);
		utils.Log3("CHECKNESTEDSIGNATURES: " + parameters.PAR_CHECKNESTEDSIGNATURES);
		utils.Log3("FORMATCHECK: " + parameters.PAR_FORMATCHECK);
		utils.Log3("SIGNASCADES: " + parameters.PAR_SIGNASCADES);
		utils.Log3("SHAALGORITHM: " + parameters.PAR_SHAALGORITHM);
		utils.Log3("POLICY_FIRMA: " + parameters.PAR_POLICY_FIRMA);
		utils.Log3("POLICY_MARCA: " + parameters.PAR_POLICY_MARCA);
		utils.Log3("LDAPHOST: " + parameters.PAR_LDAP_HOST);
		utils.Log3("LDAPPORT: " + parameters.PAR_LDAP_PORT);
		utils.Log3("LDAPBASE: " + parameters.PAR_LDAPBASE);
		utils.Log3("KEYUSAGEALLOWED: " + parameters.PAR_KEYUSAGEALLOWED);
		utils.Log3("CERTIFICATECHECK: " + parameters.PAR_CERTIFICATECHECK);
		utils.Log3("ENABLECRLCHECK: " + parameters.PAR_ENABLECRLCHECK);
		utils.Log3("USECRLPROXY: " + parameters.PAR_USECRLPROXY);
		utils.Log3("CRL_CACHE: " + parameters.PAR_CRL_CACHE);
		utils.Log3("LOG_LEVEL: " + parameters.PAR_LOG_LEVEL);
		utils.Log3("CRL_HASHING: " + parameters.PAR_CRL_HASHING);
		utils.Log3("MAX_CRL_ENTRY: " + parameters.PAR_MAX_CRL_ENTRY);
		utils.Log3("MIN_CRL_DIM: " + parameters.PAR_MIN_CRL_DIM);
		utils.Log3("XMLDSIG: " + parameters.PAR_XMLDSIG);
		utils.Log3("TIMESTAMP_MUST_BE_PRESENT: " + parameters.PAR_TIMESTAMP_MUST_BE_PRESENT);
		utils.Log3("READ_TIMEOUT: " + parameters.PAR_READ_TIMEOUT);
		utils.Log3("CONNECTION_TIMEOUT: " + parameters.PAR_CONNECTION_TIMEOUT);
		utils.Log3("ENCRYPTION_ALG: " + parameters.PAR_ENCRYPTION_ALG);
		utils.Log3("STREAMBUFFERSIZE: " + parameters.PAR_STREAMBUFFERSIZE);
		utils.Log3("SYSTEMLOGGER: " + parameters.PAR_SYSTEMLOGGER);
		utils.Log3("APPLICATIONLOGGER: " + parameters.PAR_APPLICATIONLOGGER);
		utils.Log3("AUDITLOGGER: " + parameters.PAR_AUDITLOGGER);
		utils.Log3("FILELOGGER: " + parameters.PAR_FILELOGGER);
		utils.Log3("LOG_CONFIGURATION_FILE: " + parameters.PAR_LOG_CONFIGURATION_FILE);
		utils.Log3("ENABLE_LOG4J_LOGGING: " + parameters.PAR_ENABLE_LOG4J_LOGGING);
		utils.Log3("ENABLE_LOG4J_SETTINGS: " + parameters.PAR_ENABLE_LOG4J_SETTINGS);
		utils.Log3("URL_TSL_EUROPEA: " + parameters.PAR_URL_TSL_EUROPEA);
		utils.Log3("URL_TSL_ITALIANA: " + parameters.PAR_URL_TSL_ITALIANA);
		utils.Log3("searchbase1: " + parameters.PAR_SEARCHBASE1);
		utils.Log3("searchbase2: " + parameters.PAR_SEARCHBASE2);
		utils.Log3("searchbase3: " + parameters.PAR_SEARCHBASE3);
	}

	/**
	 * Versione con il PIN dell'apertura della'ambiente.
	 *
	 * @param pin passato dall'esterno
	 * @param p12 p12
	 * @param tipo tipo del file
	 * @return vault
	 */
	public static Vault makeVault(String pin, String p12, int tipo) throws Exception
	{
		// This local v_sign hides the static field; the vault from initEnv.loadSignEnv is only
		// returned, not stored by this method.
		Vault v_sign = null;
		KeyStore ks = null;
		// PAR_SIGNKEY must have been loaded, or this throws NullPointerException. "smartcard"
		// matches in any case and passes an empty path with tipo 0 (the card's key store). The tipo
		// argument is ignored.
		if (parameters.PAR_SIGNKEY.equalsIgnoreCase("smartcard"))
			v_sign = initEnv.loadSignEnv("", pin, parameters.TIPOVAULT_SMARTCARD);
		else
			v_sign = initEnv.loadSignEnv(p12, pin, parameters.TIPOVAULT_PKCS12);
		
		return v_sign;
	}

	/**
	 * carica il provider di sicurezza (BouncyCastle).
	 *
	 */
	public static void loadProvider() throws Exception
	{
		// Same provider install that internal_loadEnv does at its end, usable on its own when no
		// properties are needed.
		CertificateUtils.installBCProvider();
	}
	
	public static void loadEnv(String properties) throws Exception
	{
		// Thin entry point; all the work and the once-only guard are in internal_loadEnv.
		internal_loadEnv(properties);
	}
	
	/**
	 * Carica l'ambiente da file properties.
	 * @param properties properties
	 * @throws Exception eccezione
	 */
	public static synchronized void internal_loadEnv(String properties) throws Exception
	{
		// A second call returns at once, even with a different properties file, so the values from
		// the first file stay in parameters.
		if (!loadEnv_b)
		{
			String versione = "Versione evvalio: " + EvvaLio.getVersion();
			utils.writeLog2(versione);
			
			// Carico le properties
			leggiProperties(properties);
			
			// Carichiamo il proxy http se e' necessario
			if (parameters.PAR_ENABLEPROXYSETTINGS == 1)
			{
				// Proxy system properties are set only when host and port are both non-empty, so a
				// missing PROXYHOST (turned into "" by leggiProperties) leaves the http and https
				// proxy properties unchanged while the authorization below is still prepared.
				if (parameters.PAR_PROXYHOST != null &&
						parameters.PAR_PROXYPORT != null &&
							!parameters.PAR_PROXYHOST.equals("") &&
								!parameters.PAR_PROXYPORT.equals(""))
				{
					if (parameters.PAR_PROXYSET != null)
						System.getProperties().put("proxySet", parameters.PAR_PROXYSET);
					System.getProperties().put("https.proxyHost", parameters.PAR_PROXYHOST);
					System.getProperties().put("https.proxyPort", parameters.PAR_PROXYPORT);
					System.getProperties().put("http.proxyHost", parameters.PAR_PROXYHOST);
					System.getProperties().put("http.proxyPort", parameters.PAR_PROXYPORT);
				}
				
				
				// PAR_PROXYAUTHORIZATION must be non-null here, because equals is called on it
				// whenever proxy settings are enabled.
				if (parameters.PAR_PROXYAUTHORIZATION.equals("1"))
				{
					String pwd = parameters.getProxyPassword();
					if (parameters.PAR_PROXYUSER != null && !parameters.PAR_PROXYUSER.equals("") &&
							pwd != null && !pwd.equals(""))
					{
						// Builds an HTTP Basic header value: user "u" and password "p" give "u:p",
						// Base64 "dTpw", stored as "Basic dTpw" in PAR_AUTH; nothing is stored
						// when either part is empty. getBytes uses the platform charset.
						String authString = parameters.PAR_PROXYUSER + ":" + pwd;
						String auth = "Basic " + new String(utility.Base64.encodeBytes(authString.getBytes()));
						parameters.PAR_AUTH = auth;
					}
				}
			}
			
			if (parameters.PAR_ENABLE_LOG4J_SETTINGS ==  1)
			{
				// Impostiamo i settaggi di sistema del sistema di logging
				// prima di caricare il provider BC
				setSystemProperties();
			}
			
			// Stampa i parametri
			printParameters();
	
			// Loads the Bouncy Castle provider
			CertificateUtils.installBCProvider();
			
			// Set last, so an exception in any step above leaves the flag false and the next call
			// starts over, rereading the file.
			loadEnv_b = true;
		}
	}

	/**
	 * Carica il keystore.
	 *
	 * @param p12 p12
	 * @param pin pin
	 * @param tipo tipo
	 * @return keystore
	 * @throws Exception eccezione
	 */
	public static KeyStore loadCryptographyEnv(String p12, String pin, int tipo) throws Exception
	{
		Vault v_sign = null;
		KeyStore ks = null;
		java.io.FileInputStream fis = null;

		// Only PKCS12 is handled; any other tipo returns null without touching the file or the
		// providers.
		if (tipo == parameters.TIPOVAULT_PKCS12)
		{
			fis = new FileInputStream(p12);
			// Asking for "BC" by name needs the provider installed first through loadProvider or
			// loadEnv, otherwise getInstance throws NoSuchProviderException.
			ks = KeyStore.getInstance("PKCS12", "BC");
			try {
				// pin must be non-null; a wrong PIN makes load throw, and the finally still closes
				// the file.
				ks.load(fis, pin.toCharArray());
			} finally {
				fis.close();
			}
			// The key store is only returned; signer and decrypter get BC as provider name here
			// but are not given the key store.
			signer.setProviderName("BC");
			decrypter.setProviderName("BC");
		}

		return ks;
	}

	/**
	 * Carica il sistema di firma.
	 *
	 * @param pin pin
	 * @param p12 p12
	 * @param tipo tipo
	 * @return vault
	 * @throws Exception eccezione
	 */
	public static Vault loadSignEnv(String p12, String pin, int tipo) throws Exception
	{
		// tipo 0 (smartcard): p12 is not used; the pin opens the key store of the card's PKCS#11
		// provider, which also makes the signature.
		if (tipo == parameters.TIPOVAULT_SMARTCARD)
		{
			// setup gets a null first argument and the ATR properties resource; a null provider
			// means no card was recognised and ends in an exception.
			java.security.Provider p = scio.smartcard.setup(null, "/conf/ATR.properties");
			if (p == null)
				throw new Exception("Smartcard non rilevata");
			return internal_loadSignEnv(p12, pin, "PKCS11", p.getName());
		}
		// Every tipo other than smartcard, not only PKCS12, goes down the PKCS12 path.
		return internal_loadSignEnv(p12, pin);
	}

	public static Vault loadSignEnv(String p12, String pin) throws Exception
	{
		// Same as the tipo variant with a PKCS12 key store file.
		return internal_loadSignEnv(p12, pin);
	}

	/**
	 * Versione con solo il PIN dell'apertura della'ambiente.
	 *
	 * @param pin passato dall'esterno
	 * @return v_sign
	 */
	public static Vault loadSignEnv(String pin) throws Exception
	{
		// Uses the SIGNKEY path from the properties, so loadEnv must have run with SIGNKEY set.
		return internal_loadSignEnv(parameters.PAR_SIGNKEY, pin);
	}
	
	/**
	 * Apre il vault di firma con un keystore PKCS12.
	 *
	 * @param pin passato dall'esterno
	 * @return v_sign Vault di firma
	 */
	public static synchronized Vault internal_loadSignEnv(String p12, String pin) throws Exception
	{
		// An empty provider name tells the four-argument form to build the Vault without naming a
		// provider.
		return internal_loadSignEnv(p12, pin, "PKCS12", "");
	}
	
	/**
	 * Versione con possibilita' di passare il tipo di
	 * Keystore utilizzato e il provider.
	 */
	public static synchronized Vault internal_loadSignEnv(String p12, String pin,
		String ks_type, String providerName) throws Exception
	{
		//occorre caricare l'ambiente
		if (loadSignEnv_b == false)
		{
			// Only the first successful call builds a Vault; later calls reuse it, so a later call
			// with another p12, ks_type or providerName still opens the first key store.
			if (providerName.equals(""))
				v_sign = new Vault(p12, ks_type);
			else
				v_sign = new Vault(p12, ks_type, providerName);
			Object o = null;
		}

		// Open runs on every call, so each signing load checks the PIN again; on a first call that
		// throws here, loadSignEnv_b stays false and the next call builds a fresh Vault.
		v_sign.Open(pin);
		signer.setVault(v_sign);
		// Key store keys sign through BC, a PKCS#11 token's keys through its own provider.
		signer.setProviderName(ks_type.equalsIgnoreCase("PKCS11") ? providerName : "BC");
		loadSignEnv_b = true;

		return v_sign;
	}

	/**
	 * carica l'ambiente per verificare gli attachment da utente generico.
	 */
	public static int loadVerifyEnv(String repos_pwd, String properties) throws Exception
	{
		// A CERTIFICATECHECK of "0" skips all loading and still returns 0, the same code as a
		// finished load; the parameter must be non-null.
		if (parameters.PAR_CERTIFICATECHECK.equals("0"))
			return 0;

		return internal_loadVerifyEnv(repos_pwd, properties, null);
	}

	/**
	 * carica l'ambiente per verificare gli attachment da utente generico.
	 */
	public static int loadVerifyEnv(String repos_pwd, String properties, String policy) throws Exception
	{
		// Same check as the two-argument form; policy only chooses which CrlAccelerator
		// constructor runs.
		if (parameters.PAR_CERTIFICATECHECK.equals("0"))
			return 0;

		return internal_loadVerifyEnv(repos_pwd, properties, policy);
	}

	/**
	 * Carica le liste di CA/CRL locale.
	 *
	 * @param repos_pwd password del repository
	 * @param properties properties
	 * @param policy policy per il CrlAccelerator, puo' essere null
	 * @return 0
	 * @throws Exception eccezione
	 */
	private static synchronized int internal_loadVerifyEnv(String repos_pwd, String properties, String policy) throws Exception
	{
		//Caricamento istanza del singleton CertStorePool
		if (loadVerifyEnv_b == false)
		{
			utils.writeLog3("Inizizalizzazione del CertStore in corso....");
			CertStorePool.getInstance();
			CertStorePool.load(repos_pwd, properties, null, false);

			// Convalidazione della CRL
			CrlAccelerator acc = null;
			// A null policy selects the no-argument CrlAccelerator; the instance is not kept, and
			// the method returns 0 on every path that does not throw.
			if (policy != null)
				acc = new CrlAccelerator(policy);
			else
				acc = new CrlAccelerator();
			// Set only after both the store and the accelerator were built, so a failure in either
			// leaves verification to be retried on the next call.
			loadVerifyEnv_b = true;
		}

		return 0;
	}

	/**
	 * Carica il sistema di decrypt.
	 *
	 * @param p12 p12
	 * @param pin passato dall'esterno
	 * @param tipo tipo keystore (non utilizzato)
	 * @return vault
	 */
	public static Vault loadDecryptEnv(String p12, String pin, int tipo) throws Exception
	{
		// tipo is dropped, so a smartcard cannot be chosen here; the decrypt vault is always
		// opened as PKCS12.
		return internal_loadDecryptEnv(p12, pin);
	}

	/**
	 * Carica il sistema di dencrypt.
	 *
	 * @param p12 p12
	 * @param pin pin
	 * @return vault
	 * @throws Exception eccezione
	 */
	public static Vault loadDecryptEnv(String p12, String pin) throws Exception
	{
		return internal_loadDecryptEnv(p12, pin);
	}
		
	/**
	 * Carica il sistema di dencrypt.
	 *
	 * @param p12 p12
	 * @param pin pin
	 * @return vault
	 * @throws Exception eccezione
	 */
	public static synchronized Vault internal_loadDecryptEnv(String p12, String pin) throws Exception
	{
		return internal_loadDecryptEnv(p12, pin, "PKCS12", "");
	}
	
	/**
	 * Once the decrypt vault is loaded, every later call returns it unchanged: p12, pin, ks_type
	 * and providerName have no effect and the PIN is not checked again, unlike the signing path.
	 */
	public static synchronized Vault internal_loadDecryptEnv(String p12,
			String pin, String ks_type, String providerName) throws Exception
	{
		// Occorre caricare l'ambiente
		if (!loadDecryptEnv_b)
		{
			KeyStore ks = null;
			
			if (providerName.equals(""))
				v_decrypt = new Vault(p12, ks_type);
			else
				v_decrypt = new Vault(p12, ks_type, providerName);
			v_decrypt.Open(pin);
			decrypter.setVault(v_decrypt);
			// For a PKCS11 key store the decrypter's provider name is left as it was, not set to
			// providerName.
			if (!ks_type.equalsIgnoreCase("PKCS11"))
				decrypter.setProviderName("BC");
			// Set after Open succeeds, so a wrong PIN leaves the flag false and the next call
			// builds a new Vault.
			loadDecryptEnv_b = true;
		}

		return v_decrypt;
	}

	/**
	 * Versione con solo il PIN dell'apertura della'ambiente.
	 *
	 * @param pin pin
	 * @return vault
	 * @throws Exception eccezione
	 */
	public static Vault loadDecryptEnv(String pin, int tipo) throws Exception
	{
		// Reads the DECRYPTKEY path loaded by leggiProperties; tipo does not change which vault is
		// opened.
		return loadDecryptEnv(parameters.PAR_DECRYPTKEY, pin, tipo);
	}
	
	/**
	 * Versione con solo il PIN dell'apertura della'ambiente.
	 *
	 * @param pin pin
	 * @return vault
	 * @throws Exception eccezione
	 */
	public static Vault loadDecryptEnv(String pin) throws Exception
	{
		// Same as above without tipo; loadEnv must have set DECRYPTKEY first.
		return loadDecryptEnv(parameters.PAR_DECRYPTKEY, pin);
	}
}

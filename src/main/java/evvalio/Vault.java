package evvalio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

/**
 * Contenitore delle chiavi (keystore PKCS12, altro tipo di keystore o smartcard PKCS#11).
 * Chiavi e certificati sono scelti per key usage: ku e' l'indice in X509Certificate.getKeyUsage().
 */
public class Vault {
	private String path = null;
	private String tipo = null;
	private String provider = "";
	private KeyStore ks = null;
	private char[] pwd = null;

	/**
	 * @param path percorso del keystore (ignorato per il tipo PKCS11)
	 * @param tipo tipo del keystore (PKCS12, PKCS11, ...)
	 */
	public Vault(String path, String tipo) {
		this(path, tipo, "");
	}

	/**
	 * @param provider nome del provider del keystore ("" per quello di default)
	 */
	public Vault(String path, String tipo, String provider) {
		this.path = path;
		this.tipo = tipo;
		this.provider = (provider == null) ? "" : provider;
	}

	/**
	 * Apre il keystore con il pin; un pin errato solleva un'eccezione.
	 */
	public void Open(String pin) throws Exception {
		KeyStore k = provider.equals("") ? KeyStore.getInstance(tipo) : KeyStore.getInstance(tipo, provider);
		char[] p = (pin == null) ? null : pin.toCharArray();
		// A PKCS#11 token has no file: the pin logs in to the token of the provider.
		if (tipo.equalsIgnoreCase("PKCS11"))
			k.load(null, p);
		else {
			try (FileInputStream fis = new FileInputStream(path)) {
				k.load(fis, p);
			}
		}
		ks = k;
		pwd = p;
		utils.writeLog3("Aperto il keystore " + tipo + ": " + path);
	}

	/**
	 * Alias della chiave privata il cui certificato ha il key usage ku (e l'alias dato, se non
	 * vuoto). Un certificato scaduto e' usato solo se non ce n'e' uno valido e se FIRMASCADUTO
	 * (ku 0 e 1, firma) o CIFRASCADUTO (altri ku) valgono "1".
	 */
	private String cercaAlias(int ku, String alias) throws Exception {
		if (ks == null)
			throw new Exception("Vault non aperto");
		String scaduto = null;
		Enumeration<String> en = ks.aliases();
		while (en.hasMoreElements()) {
			String a = en.nextElement();
			if (alias != null && !alias.equals("") && !alias.equalsIgnoreCase(a))
				continue;
			if (!ks.isKeyEntry(a))
				continue;
			Certificate c = ks.getCertificate(a);
			if (!(c instanceof X509Certificate))
				continue;
			X509Certificate cert = (X509Certificate) c;
			boolean[] flags = cert.getKeyUsage();
			if (flags == null || ku < 0 || ku >= flags.length || !flags[ku])
				continue;
			if (new Date().after(cert.getNotAfter())) {
				if (scaduto == null)
					scaduto = a;
				continue;
			}
			return a;
		}
		if (scaduto != null) {
			String ammesso = (ku <= parameters.NON_REPUDIATION) ? parameters.PAR_FIRMASCADUTO : parameters.PAR_CIFRASCADUTO;
			if ("1".equals(ammesso)) {
				utils.writeLog2("Uso del certificato scaduto con alias " + scaduto);
				return scaduto;
			}
			utils.writeLog2("Il certificato con alias " + scaduto + " e' scaduto e non puo' essere usato");
		}
		return null;
	}

	public String getAliasPrivateKey(int ku) throws Exception {
		return cercaAlias(ku, null);
	}

	public X509Certificate getCertificate(int ku) throws Exception {
		return getCertificate(ku, null);
	}

	/**
	 * @return il certificato con key usage ku e alias dato, null se non trovato
	 */
	public X509Certificate getCertificate(int ku, String alias) throws Exception {
		String a = cercaAlias(ku, alias);
		return (a == null) ? null : (X509Certificate) ks.getCertificate(a);
	}

	/**
	 * @return il certificato con key usage ku seguito dai certificati delle sue CA presenti nel
	 * keystore, null se non trovato
	 */
	public X509Certificate[] getCertificateChain(int ku) throws Exception {
		String a = cercaAlias(ku, null);
		if (a == null)
			return null;
		// a e' una voce di chiave con certificato X509: la sua catena non e' null
		Certificate[] catena = ks.getCertificateChain(a);
		return Arrays.copyOf(catena, catena.length, X509Certificate[].class);
	}

	public PrivateKey getPrivateKey(int ku) throws Exception {
		return getPrivateKey(ku, null);
	}

	/**
	 * @return la chiave privata del certificato con key usage ku e alias dato, null se non trovata
	 */
	public PrivateKey getPrivateKey(int ku, String alias) throws Exception {
		String a = cercaAlias(ku, alias);
		return (a == null) ? null : (PrivateKey) ks.getKey(a, pwd);
	}

	/**
	 * Copia tutte le voci del keystore aperto in un nuovo keystore, protetto da newpwd.
	 *
	 * @param newpwd password del nuovo keystore e delle sue chiavi
	 * @param file file del nuovo keystore
	 * @param type tipo del nuovo keystore
	 * @param prov provider del nuovo keystore ("" per quello di default)
	 */
	public void copiaKs(String newpwd, String file, String type, String prov) throws Exception {
		if (ks == null)
			throw new Exception("Vault non aperto");
		KeyStore dest = (prov == null || prov.equals("")) ? KeyStore.getInstance(type) : KeyStore.getInstance(type, prov);
		dest.load(null, null);
		Enumeration<String> en = ks.aliases();
		while (en.hasMoreElements()) {
			String a = en.nextElement();
			if (ks.isKeyEntry(a))
				dest.setKeyEntry(a, ks.getKey(a, pwd), newpwd.toCharArray(), ks.getCertificateChain(a));
			else
				dest.setCertificateEntry(a, ks.getCertificate(a));
		}
		try (FileOutputStream fos = new FileOutputStream(file)) {
			dest.store(fos, newpwd.toCharArray());
		}
		utils.writeLog3("Keystore copiato in " + file);
	}

	/**
	 * Riscrive il keystore sul suo file protetto dalla nuova password, e lo riapre.
	 */
	public void cambioPassword(String newpwd) throws Exception {
		copiaKs(newpwd, path, tipo, provider);
		Open(newpwd);
	}
}

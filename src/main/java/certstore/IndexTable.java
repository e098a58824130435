package certstore;

import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Tabella indice del certstore: chiave (id del certificato o della crl) -> Object[] di valori.
 * save/load scrivono e leggono la tabella in chiaro (indexcrl, indexcipher, indexfirma);
 * secureSave/secureLoad scrivono e leggono l'indice di una cartella di CA firmato con le chiavi
 * impostate da setSignKeys: un indice la cui firma non si verifica non viene caricato.
 */
public class IndexTable
{
	private Hashtable<String, Object[]> tabella = new Hashtable<String, Object[]>();
	private PrivateKey chiavePrivata = null;
	private PublicKey chiavePubblica = null;

	// Solo le classi che la tabella contiene possono essere lette da file.
	private static final String FILTRO = "java.util.Hashtable;java.util.Map$Entry;java.util.Date;java.lang.String;java.lang.Number;"
			+ "java.lang.Long;java.lang.Integer;java.lang.Boolean;java.lang.Object;maxdepth=5;!*";

	public void addValues(String key, Object[] values)
	{
		tabella.put(key, values);
	}

	public Object[] getValue(String key)
	{
		return tabella.get(key);
	}

	/**
	 * Restituisce un iteratore sulle chiavi della tabella.
	 */
	public Iterator getValues()
	{
		return tabella.keySet().iterator();
	}

	public void removeValue(String key)
	{
		tabella.remove(key);
	}

	public int getSize()
	{
		return tabella.size();
	}

	/**
	 * Scrive nel log (livello 4) ogni voce della tabella, preceduta da prefisso.
	 */
	public void list(String prefisso)
	{
		Enumeration<String> keys = tabella.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			utils.writeLog4(prefisso + key + " = " + Arrays.toString(tabella.get(key)));
		}
	}

	public void save(String path) throws Exception
	{
		Files.write(new File(path).toPath(), serializza());
	}

	public void load(String path) throws Exception
	{
		tabella = deserializza(util.getBytesFromFile(path));
	}

	/**
	 * Imposta le chiavi di firma dell'indice dalla chiave privata (e dal suo certificato) del
	 * keystore PKCS12 p12, aperto con password.
	 */
	public void setSignKeys(String p12, String password) throws Exception
	{
		// Il provider del JDK legge anche i PKCS12 che BouncyCastle 1.49 non sa leggere.
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (FileInputStream fis = new FileInputStream(p12))
		{
			ks.load(fis, password.toCharArray());
		}
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements())
		{
			String alias = aliases.nextElement();
			if (ks.isKeyEntry(alias))
			{
				chiavePrivata = (PrivateKey) ks.getKey(alias, password.toCharArray());
				chiavePubblica = ((X509Certificate) ks.getCertificate(alias)).getPublicKey();
				return;
			}
		}
		throw new Exception("Nessuna chiave privata in " + p12);
	}

	/**
	 * Scrive la tabella firmata con la chiave di setSignKeys in path: lunghezza e dati, lunghezza
	 * e firma.
	 */
	public void secureSave(String path, String password) throws Exception
	{
		byte[] dati = serializza();
		Signature sig = Signature.getInstance(algoritmo(chiavePrivata.getAlgorithm()));
		sig.initSign(chiavePrivata);
		sig.update(dati);
		byte[] firma = sig.sign();
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(path)))
		{
			dos.writeInt(dati.length);
			dos.write(dati);
			dos.writeInt(firma.length);
			dos.write(firma);
		}
		utils.writeLog4("Indice " + path + " salvato con " + tabella.size() + " elementi");
	}

	/**
	 * Carica l'indice della cartella CERTSSTORE/CA/cartella firmato con la chiave di setSignKeys.
	 * Restituisce 0 se caricato, 1 se il file manca, e' illeggibile o la sua firma non si
	 * verifica: in questi casi la tabella resta vuota.
	 */
	public int secureLoad(String cartella, String password) throws Exception
	{
		String path = parameters.PAR_CERTSSTORE + "/CA/" + cartella + "/index";
		tabella = new Hashtable<String, Object[]>();
		if (!new File(path).exists())
		{
			utils.writeLog2("Indice " + path + " non presente: nessuna CA della cartella " + cartella + " e' attendibile");
			return 1;
		}
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(util.getBytesFromFile(path)));
			byte[] dati = new byte[dis.readInt()];
			dis.readFully(dati);
			byte[] firma = new byte[dis.readInt()];
			dis.readFully(firma);
			Signature sig = Signature.getInstance(algoritmo(chiavePubblica.getAlgorithm()));
			sig.initVerify(chiavePubblica);
			sig.update(dati);
			if (dis.available() != 0 || !sig.verify(firma))
			{
				utils.writeLog1("ERRORE - la firma dell'indice " + path + " non e' valida: l'indice non viene caricato");
				return 1;
			}
			tabella = deserializza(dati);
		}
		catch (Exception e)
		{
			utils.writeLog1("ERRORE - indice " + path + " illeggibile: " + e);
			return 1;
		}
		utils.writeLog4("Indice " + path + " caricato con " + tabella.size() + " elementi");
		return 0;
	}

	private static String algoritmo(String alg)
	{
		return "SHA256with" + (alg.equals("EC") ? "ECDSA" : alg);
	}

	private byte[] serializza() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(tabella);
		oos.close();
		return bos.toByteArray();
	}

	private static Hashtable<String, Object[]> deserializza(byte[] dati) throws Exception
	{
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(dati));
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(FILTRO));
		return (Hashtable<String, Object[]>) ois.readObject();
	}
}

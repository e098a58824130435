/*
 * Reads a properties file of certificate policies and keeps, in static state shared by every
 * caller, each policy name mapped to its {type, store directory} pairs, plus one loaded CertsStore
 * per directory. load reads the file from the classpath or, failing that, from the file system. It
 * expands the selected policies through loadPolicy, then loads the CRLs of the stores and logs the
 * result with print. The getters only read the tables that load fills. checkIntegrityAll then
 * checks the stores named by the signature and timestamp policies.
 */
package certstore;

import evvalio.parameters;
import evvalio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class CertStorePool
{	

	/**
	 * Set to true only at the very end of a completed load, so a load that throws leaves it false.
	 */
	static boolean loaded = false;

	/**
	 * All state below is static, so this instance shares the same tables as the static methods.
	 */
	private static final CertStorePool INSTANCE = new CertStorePool();

	private static Logger logger = Logger.getLogger("evvalio");
	
	/**
	 * Keyed by store directory; holds the first CertsStore registered for that directory, and
	 * addCertStore overwrites it.
	 */
	private static Hashtable<String, CertsStore> certstores_dirs = new Hashtable<String, CertsStore>();;
	
	private static HashSet<CertsStore> certstores = new HashSet<CertsStore>();
	
	/**
	 * Policy name to an Object[] whose elements are String[2] pairs {type, directory}, filled by
	 * load from loadPolicy's result.
	 */
	private static Hashtable<String, Object[]> tabella = new Hashtable<String, Object[]>() ;

	private static Hashtable<String, Object[]> policy = new Hashtable<String, Object[]>() ;

	
	private CertStorePool()
	{
		
	}

	public static CertStorePool getInstance() 
	{
		return INSTANCE;
	}

	
	public static Iterator getAssociazioni()
	{
		return tabella.keySet().iterator();
	}
	
	public static int getNumAssociazioni()
	{
		return tabella.size();
	}
	
	public static Set getcertstores_dirs()
	{
		return certstores_dirs.keySet();
	}

	
	public static HashSet getCertstores()
	{
		return certstores;
	}
	
	public static CertsStore getCertStore(String indice)
	{
		return certstores_dirs.get(indice);
	}
	
	public static Object[] getAssociazione(String ass) throws Exception
	{
		return tabella.get(ass);
	}
	
	/**
	 * Logs the directory, element [1], of each pair of the named policy.
	 */
	public static String[] getCartelle(String indice) throws Exception
	{
		Object[] association = getAssociazione(indice);
		String[] result = null;
		if (association != null)
		{
			for (int i=0; i<association.length; i++)
			{
				utils.writeLog3(((String[])association[i])[1]);
			}
		} else  {
			return result;
		}		
		
		return result;
	}
	
	/**
	 * Exactly one of pol and inner_policy is read: an empty inner_policy means the top-level
	 * policy pol, otherwise the VER_ property being expanded. Pairs from every level go into the
	 * same hash, so for FIRMA=QC,dirA;VER_X and VER_X=CA,dirB the hash receives {QC,dirA} and
	 * {CA,dirB}.
	 */
	public static void loadPolicy(Properties props, String password, String pol, String inner_policy, HashSet hash) throws Exception
	{
		String token ="";
		StringTokenizer st = null;
		boolean stop = false;
        CertsStore certStore = null;
		if (inner_policy.equals(""))
			token = props.getProperty(pol);
		else
			token = props.getProperty(inner_policy);
			
		if (token !=null)
		{
			// Each ';' entry is either "type,store" or the name of another property starting with
			// VER_.
			st = new StringTokenizer(token,";");
			int count = st.countTokens();
			StringTokenizer st2 = null;
			String[] arr = null;
			String[] cartelle = new String[count];

			for (int i=0; i<count; i++)
			{
				token = st.nextToken();
				
				if (!token.startsWith("VER_")) //E' un token che definisce una certstore
				{
					st2 = new StringTokenizer(token,",");
					String tipo = st2.nextToken();
					String store = st2.nextToken();
					
					// The hash holds String[] values, which compare by identity, so the same pair
					// listed twice is kept twice.
					arr = new String[2];
					arr[0] = tipo;
					arr[1] = store;
				
					//Istanza il certstore
					certStore = new CertsStore(store);
					// A new store is built and its CAs loaded for every entry, even when the
					// directory is already registered; only the first one for a directory is kept
					// below.
					CertsStore.init();	
					//Carica i certificati relativi al certstore
					certStore.loadCA(password);
						
					// Se il certstore non e' presente in lista lo aggiungo
					if (! certstores_dirs.containsKey(store))
					{
						utils.writeLog4("Caricato certstore " + arr[1]);
						certstores_dirs.put(store,certStore);
						certstores.add(certStore);
					}
					//Aggiunge il tipo certificato e il certstore
					hash.add(arr);
					
				}
				else  //E' un token che rappresenta una verifica
				{	
					loadPolicy(props, password, pol, token, hash);
				}

			}
		} else{ //Errore: non è stato possibile ottenere la policy
			utils.writeLog3("Non Ã¨ stato possibile risolvere la policy " + inner_policy);
		}
	}
	
	public static void load(String password, String properties, boolean reload) throws Exception
	{
		load(password, properties, null, reload);
	}
	
	/**
	 * tipo_policy selects one policy by case-insensitive key match; null loads every key in the
	 * file. This includes the VER_ keys, each then stored as a policy of its own.
	 */
	public static synchronized void load(String password, String properties, String tipo_policy, boolean reload) throws Exception
	{		
		// Without reload, only the first call that completes reads the file; later calls return at
		// once. A call that fails leaves the policies to be read again by the next one.
		boolean rileggi = (reload?true:!loaded);
	
		if (rileggi)
		{
			InputStream stream = null;
			InputStream fileStream = null;
			int count = 0;
			CertsStore certStore = null;
			Properties sysProps = System.getProperties();
			System.setProperties(sysProps);
			Properties props = new Properties();
			
			try 
			{
				// If the resource is absent, getResourceAsStream returns null and props.load
				// throws, which sends control to the file-system fallback below.
				stream = new CertStorePool().getClass().getResourceAsStream(properties);
				props.load(stream);

				stream.close();
			}
			catch (Exception e)
			{
				fileStream = new FileInputStream(new File(properties));
				props.load(fileStream);
			}
			finally
			{
				try
				{
					if (stream != null)
						stream.close();
				} catch (Exception e) {};
				
				try
				{
					if (fileStream != null)
						fileStream.close();
				} catch (Exception e) {};
			}

			// Properties keys come back in hash order, so the order of policies in tabella and in
			// the log does not follow the file.
			Enumeration en = props.keys();
			String token = "";
			StringTokenizer st = null;
			boolean stop = false;
	        HashSet hash = null;
			boolean add = false;
			while (en.hasMoreElements()) 
			{
				String s = (String)en.nextElement();
				token = props.getProperty(s);
				
				//Nel caso sia stata definita una policy,
				//controllo se il nome della policy definito nel
				//file di properties e' lo stesso
				if (tipo_policy== null)
					add = true;
				else
				{
					if (s.toLowerCase().equals(tipo_policy.toLowerCase()))
						add = true;
					else
						add = false;
				}

				if (add)
				{																																								
					hash = new HashSet();
					loadPolicy(props, password,  s,"",hash);
					Object[] o = hash.toArray();	
					// A policy already present from an earlier load is replaced; policies not
					// selected this time stay in the table.
					tabella.put(s,o);
				}					
			}		
			//Ora posso caricare le CRL di tutti i CertStore
			CertsStore.loadCRL();
			
			//posso stampare la policy
			print();
			loaded = true;
		}	
	}
	
	
	/**
	 * The store is registered by directory only; it is not added to the set returned by
	 * getCertstores.
	 */
	public static CertsStore addCertStore(String dir, String password) throws Exception
	{
		CertsStore certStore = null;
		certStore = new CertsStore(dir);
		CertsStore.init();	
		certStore.loadCA(password);
		certstores_dirs.put(dir,certStore);
		return certStore;
	}
	
	/**
	 * Logs one line per policy in the file's own syntax, e.g. FIRMA=QC,dirA;CA,dirB, with ';'
	 * between pairs and none after the last.
	 */
	public static void print() throws Exception
	{
		Iterator it = CertStorePool.getAssociazioni();		
		int count = 0;
		StringBuilder sb = new StringBuilder();
		utils.writeLog3("********Policy file********");		
		
		while (it.hasNext())
		{
			String key = (String)it.next();
			String pol_tmp = key + "=";
			Object [] arr = CertStorePool.getAssociazione(key);
			count = arr.length;
			sb = new StringBuilder();
			sb.append(pol_tmp);
			for (int i=0; i < count; i++)
			{
				if (i == count - 1)
				{
					sb.append(((String[])arr[i])[0]);
					sb.append(",");
					sb.append(((String[])arr[i])[1]);
				} else {
					sb.append(((String[])arr[i])[0]);
					sb.append(",");
					sb.append(((String[])arr[i])[1]);	

					sb.append(";");
				}
			}
			utils.writeLog3(sb.toString());
		}
		
	}
	
	
	/**
	 * Both signature and timestamp policies must already be loaded; the returned value is 1 if any
	 * store checked fails, otherwise 0.
	 */
	public int checkIntegrityAll() throws Exception
	{
		Iterator it = CertStorePool.getAssociazioni();		
		int count = 0;
		Object [] ass;
		int iret =  0;
				
		ass = CertStorePool.getAssociazione(parameters.PAR_POLICY_FIRMA);
		
		int len = ass.length;
		boolean trovato = false;
		String tipo_cert = null;
		String cartella = null;
		CertsStore certs_store = null;
		for (int i=0; i < len; i++)
		{
			tipo_cert = ((String[])ass[i])[0];
			cartella = ((String[])ass[i])[1];
			// The store is looked up through CertsStore.getInstance by directory rather than from
			// certstores_dirs, and every pair is checked even after a failure.
			certs_store = CertsStore.getInstance(cartella);
			if ( certs_store.checkIntegrityAll() != 0 )
				iret = 1;
		}
		
		ass = CertStorePool.getAssociazione(parameters.PAR_POLICY_MARCA);
		
		len = ass.length;
		trovato = false;
		tipo_cert = null;
		cartella = null;
		certs_store = null;
		for (int i=0; i < len; i++)
		{
			tipo_cert = ((String[])ass[i])[0];
			cartella = ((String[])ass[i])[1];
			certs_store = CertsStore.getInstance(cartella);
			if ( certs_store.checkIntegrityAll() != 0 )
				iret = 1;
		}
		
		return iret;
	}

}

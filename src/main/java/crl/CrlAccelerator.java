/*
 * Keeps verified X509 CRLs in a bounded in-memory table and finds the CRL for a certificate by
 * trying that table, then CRL files on disk, then the certificate's http/ldap distribution points.
 * New CRLs enter through addCrl (when loading from disk) or addCrlToHashTable; these validate the
 * CRL and then call addElements, which evicts a smaller entry when the table is full. Two static
 * maps are shared: cdpMap maps an id to {X509CRL, Long size}, and sem maps an id to a lock object
 * that getLock hands out, so threads reading or fetching the same CRL wait for each other. The
 * table is used only when PAR_CRL_HASHING is 1, and each constructor replaces both maps, which
 * drops any earlier entries.
 */
package crl;

import certificateinfo.CertificateParse;

import certstore.CertStorePool;
import certstore.CertsStore;

import evvalio.CRLUtils;
import evvalio.GestoreCRL;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.io.File;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class CrlAccelerator extends AcceleratorUtil {

	/**
	 * Id to Object[2] with the CRL at index 0 and its size as a Long at index 1; replaced in the
	 * constructors only when hashing is enabled.
	 */
	static private ConcurrentHashMap cdpMap = new ConcurrentHashMap();

	/**
	 * Id to lock object, where the object is the id string first registered for that id; entries
	 * are added by getLock and putEntry and removed with the CRL entry.
	 */
	static protected ConcurrentHashMap sem = new ConcurrentHashMap();

	/**
	 * Unlike the no-argument constructor, this one never calls load, so the table starts empty
	 * even with hashing on.
	 */
	public CrlAccelerator(String _policy) throws Exception {
		super(_policy);
		sem = new ConcurrentHashMap(parameters.PAR_MAX_CRL_ENTRY, (float) 1.0,  64);
		if ( parameters.PAR_CRL_HASHING == 1)
			cdpMap = new ConcurrentHashMap(parameters.PAR_MAX_CRL_ENTRY, (float) 1.0, 64);
	}

	public CrlAccelerator() throws Exception	{
		sem = new ConcurrentHashMap(parameters.PAR_MAX_CRL_ENTRY, (float) 1.0,  64);
		if ( parameters.PAR_CRL_HASHING == 1)
		{
			cdpMap = new ConcurrentHashMap(parameters.PAR_MAX_CRL_ENTRY, (float) 1.0, 64);
			load();
		}
	}

	/**
	 * The file name without ".crl" becomes the table key. Each file is handed to addCrl, and a
	 * file that throws is logged and skipped so the others still load.
	 */
	public void load() throws Exception {
		String dir = parameters.PAR_CERTSSTORE + "/CRL";
		File fd = new File(dir);
		if (fd.exists()) {
			String crl_path = "";
			String filenames[] = fd.list();
			String filename = null;
			// File.list returns null when the path is not a directory or cannot be read.
			if (filenames == null) {
				utils.writeLog3("NO CRL IN " + dir);
				return;
			}
			int size = filenames.length;
			utils.writeLog3("****************Caricamento della hashtable delle crl con "
					+ size + " crl lette da " + dir + "*******************");

			File filecert = null;
			for (int i = 0; i < size; i++) {
				filename = dir + "/" + filenames[i];

				try {
					addCrl(filename);

				} catch (Exception e) {
					utils.writeLog1("Errore di add della crl " + filename
							+ " nella hashtable: " + e.getMessage());
				}
			}

			utils.writeLog3("****************Fine Caricamento della hashtable delle crl*******************\n");
		}
	}

	/**
	 * Logs each table entry at level 5 together with whether a lock is registered for its key.
	 */
	private static void printHashTables()
	{
		utils.writeLog5("        ******Printing hastable******");
		X509CRL crl = null;
		Long size=null;
		String key = null;
		Collection coll = cdpMap.keySet();					
		Iterator it = coll.iterator();					
		utils.writeLog4("Presenti "+cdpMap.size()+" elementi nella hashtable delle crl");
		while (it.hasNext()) {
			key = (String)it.next();				
			Object[] crl_entry = (Object[]) cdpMap.get(key);
			crl = (X509CRL) crl_entry[0];
			size = (Long) crl_entry[1];					
			Object semaforo = sem.get(key);
			utils.writeLog5("crl "+key);
			utils.writeLog5("         emessa da: "+crl.getIssuerDN());
			utils.writeLog5("         scade il: "+crl.getNextUpdate());					
			utils.writeLog5("         ha dimensione: "+size.longValue());
			utils.writeLog5("         ha semaforo associato: "+(semaforo!=null));
		}		
	}	

	/**
	 * Synchronized so that two threads asking for a new id cannot register different objects;
	 * every later caller gets the same stored object, and synchronizing on it serializes work on
	 * that id.
	 */
	public static synchronized Object getLock(String crl_name)
	{
		Object o = sem.get(crl_name);
		if ( o == null )
		{
			sem.put(crl_name,crl_name);
			return  crl_name;
		}
		else
			return o;
	}

	/**
	 * Removes both the CRL and its lock, so a later getLock for the key registers a fresh object.
	 */
	private static synchronized void deleteEntry(String key)
	{
		if ( parameters.PAR_CRL_HASHING == 1)
			cdpMap.remove (key);
		sem.remove(key);
	}

	/**
	 * A duplicate name overwrites the CRL and size but keeps the existing lock object.
	 */
	private static synchronized void  putEntry(String name,X509CRL crl,long size)
	{
		if ( parameters.PAR_CRL_HASHING == 1)			
		{
			Object[] crl_obj = new Object[2];
			crl_obj[0] = crl;
			crl_obj[1] = new Long(size);
			cdpMap.put(name,crl_obj);
		}
		if ( sem == null)
			utils.writeLog1(" semaforo null ");
		else if ( !sem.keySet().contains(name))
			sem.put(name,name);
	}	

	/**
	 * Below PAR_MAX_CRL_ENTRY the entry is simply stored. At exactly the limit, the smallest
	 * stored entry that is strictly smaller than the new size is evicted. For example, with a
	 * limit of 3, sizes 10, 4 and 7, and a new size 6, the entry of size 4 is replaced. A new size
	 * of 3 is rejected because nothing is smaller. Above the limit nothing is stored.
	 */
	public static void addElements(String name,X509CRL crl,long size)
	{		
		String curr_key;
		if ( cdpMap.size() < parameters.PAR_MAX_CRL_ENTRY )
		{
			putEntry(name,crl,size);
			utils.writeLog4("crl "+name+" aggiunta alla hashtable. hashtable size: "+ cdpMap.size());
			printHashTables();
		}	
		else if ( cdpMap.size() == parameters.PAR_MAX_CRL_ENTRY)
		{
			utils.writeLog3("crl hashtable full. Trying to remove one element");
			Collection coll = cdpMap.keySet();
			int numcrl = coll.size(); 					
			Iterator it = coll.iterator();
			long min_size =0;
			String key_to_delete = null;
			int count =0;
			long size_to_compare = size;
			Long curr_size_obj;
			// Tracks the minimum size only for the rejection message, truncated to int.
			int min_curr_size =0;
			while ( it.hasNext())
			{
				curr_key = (String) it.next();
				Object[] crl_entry = (Object[]) cdpMap.get(curr_key);
				curr_size_obj = (Long) crl_entry[1];
				int c = curr_size_obj.intValue();
				if ( count==0)min_curr_size = c;
				if ( min_curr_size > c)
					min_curr_size= curr_size_obj.intValue();
				// size_to_compare starts at the new size and drops to each smaller entry seen, so
				// after the loop key_to_delete is the smallest entry below the new size, whatever
				// the iteration order.
				if ( size_to_compare > curr_size_obj)
				{
					key_to_delete = curr_key;
					size_to_compare = curr_size_obj.longValue();
				}
				count++;	
			}
			if ( key_to_delete != null)
			{
				utils.writeLog3("Size della crl da eliminare: "+size_to_compare );
				deleteEntry(key_to_delete);
				putEntry(name,crl,size);
				utils.writeLog3("Size della crl inserita nella hashtable: "+size);
				printHashTables();
			}
			else
			{
				utils.writeLog3("Non è stato possibile inserire la crl "+name+" nella hashatable: la sua"
				                 +" size "+size+" e' inferiore alla minima size: "+min_curr_size+" delle crl presenti");
			}
		}
	}

	/**
	 * The size is the length of the stored file id.crl, and File.length gives 0 if that file is
	 * missing.
	 */
	public static int addCrlToHashTable(X509Certificate cert,X509Certificate cert_father,
	                                  X509CRL crl,String id,String cdp, CertsStore cs,boolean crl_validation,boolean is_subca) throws Exception
	{		
		String dir = parameters.PAR_CERTSSTORE+"/CRL/";
		File fd = new File(dir+id+".crl");
		long lun=fd.length();
		return addCrlToHashTable(cert,cert_father,crl,id,lun,cdp,cs,crl_validation,is_subca);
	}	

	/**
	 * The table key is the file name without a ".crl" suffix, matched case-insensitively. Files
	 * smaller than PAR_MIN_CRL_DIM kilobytes are skipped, and the division truncates, so 2047
	 * bytes count as 1 KB. A CRL loaded this way is stored only if it validates (signature of its
	 * CA, validity) against one of the certstores loaded in the CertStorePool.
	 */
	public static int addCrl(String path_crl) throws Exception
	{		
		File fd = new File(path_crl);
		String name = fd.getName();
		if ( name.toLowerCase().endsWith(".crl"))
			name = name.substring(0,name.length()-4);
		long lun=fd.length();
		long lun_kb = lun/1024;
		if (  lun_kb >= parameters.PAR_MIN_CRL_DIM )
		{
			X509CRL crl = CRLUtils.makeX509CRL(path_crl);

			boolean crl_validation = true;
			int iret = parameters.CRL_ISSUER_NOT_TRUSTED;
			Iterator it = CertStorePool.getCertstores().iterator();
			// Tries each certstore in turn until one validates the CRL (result 0). With no
			// certstores the result stays CRL_ISSUER_NOT_TRUSTED; otherwise it is the last
			// certstore's code.
			while ( iret != 0 && it.hasNext() )
				iret = addCrlToHashTable(null,null,crl,name,lun,null,(CertsStore)it.next(),crl_validation,false);
			return iret;
		}
		else
		{
			utils.writeLog3("Failed to add crl to hashtable: crl'size < "+parameters.PAR_MIN_CRL_DIM+" - "+name);
			return 0;
		}
	}	

	/**
	 * With crl_validation false the CRL is stored without any check and 0 is returned. Otherwise
	 * an expired CRL returns 1 and is never stored, and a failed validation returns its code. The
	 * size lun is in bytes and is what eviction compares.
	 */
	public static int addCrlToHashTable(X509Certificate cert,X509Certificate cert_father,
	                                  X509CRL crl,String name,long lun,String cdp, CertsStore cs,boolean crl_validation,boolean is_subca) throws Exception
	{
		int iret=0;
		Date[] data = new Date[1];
		data[0]= new Date();
		if ( crl_validation)
		{
			if ( isCRLexpired(crl) )
			{
				utils.writeLog3("crl "+name+" e' SCADUTA");
				return 1;
			}
			// A known distribution point selects the validation overload that also checks the CRL
			// against that URL.
			if ( cdp != null)
				iret = crlValidation(cert,cert_father,crl,name,data[0],cs,cdp,is_subca);
			else
				iret = crlValidation(cert,cert_father,crl,name,data[0],cs,is_subca);
			if ( iret == 0)
				utils.writeLog4("Crl validation OK - id "+name);
			else 
				utils.writeLog2("Crl validation FAILED: "+util.getMessage(iret)+" - id "+name);
		}

		if( ( iret==0) && ( parameters.PAR_CRL_HASHING == 1) )
			addElements(name,crl,lun);

		return iret;	
	}

	/**
	 * Result goes to crl[0], which is null when absent. An expired entry is deleted from the table
	 * and also reported as null.
	 */
	public static void getCrlFromHashTable(String name, X509CRL[] crl) throws Exception
	{
		Object[] crl_entry = (Object[]) cdpMap.get(name);
		if ( crl_entry != null)
			crl[0]=(X509CRL)crl_entry[0];
		else
			crl[0]=null;
		if ( crl[0] != null)
		{
			if ( isCRLexpired(crl[0]) )
			{
				deleteEntry(name);
				crl[0] = null;
				utils.writeLog3("La crl "+name+"e' scaduta ed e' stata rimossa dalla hashtable");
			}
		}		
	}

	/***
	 * ritorna la crl presente nella hashtable con il nome indicato,
	 * oppure null se assente; se expiration_check e' true una crl scaduta
	 * viene rimossa dalla hashtable e non viene restituita
	 */
	public static X509CRL getCrlFromHashTable(String name, boolean expiration_check) throws Exception
	{
		X509CRL crl=null;
		boolean refreshCRL = false;
		Object[] crl_entry = (Object[]) cdpMap.get(name);

		if ( crl_entry != null)
			crl=(X509CRL)crl_entry[0];
		if ( expiration_check)
		{
			if ( crl != null)
			{
				if ( isCRLexpired(crl) )
				{
					deleteEntry(name);
					crl = null;
					refreshCRL = true;
					utils.writeLog3("La crl "+name+"e' scaduta ed e' stata rimossa dalla hashtable");
				}
			}
		}
		return crl;
	}	

	/**
	 * Looks first for the global CRL, whose id is built from the issuer DN alone, then for a
	 * partitioned CRL for each http/ldap distribution point, whose id is built from the issuer
	 * plus the URL. The first unexpired match sets crl[0] and crlname[0]. A certificate without
	 * distribution points returns false once the global lookup misses.
	 */
	public static boolean getValidCRLFromHashTable(X509Certificate cert,X509CRL[] crl, String[] crlname) throws Exception
	{
		boolean trovata = false;	
		String issuer  = cert.getIssuerDN().toString();	
		Object[] uri = GestoreCRL.GetCRLDP(cert);
		String id = "";
		id = util.newUniqueId(issuer,"SHA1");
		boolean expiration_check = true;
		crl[0]=getCrlFromHashTable(id,expiration_check);
		
		if (crl[0] != null)
		{
			utils.writeLog4("Trovata crl globale valida nella hashtable - id "+id);
			trovata=true;
			crlname[0] = id;
		}
		else
			utils.writeLog4("Non trovata crl globale valida nella hashtable - id "+id);
		if (!trovata)
		{
			if (uri != null)
			{
				for(int i=0; i < uri.length; i++)
				{
					String url = (String) uri[i];
					// Only http and ldap URLs (case-insensitive prefix) are looked up; others are
					// skipped.
					if ( url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("ldap")  )
					{	
						if ( uri[i] == null) return trovata;
						id = util.newUniqueId(issuer+ uri[i],"SHA1");

						crl[0]=getCrlFromHashTable(id,true);
						
						if (crl[0] != null)
						{
							utils.writeLog4("Trovata CRL parziale non scaduta nella hashtable - id "+id);
							trovata=true;
							crlname[0] = id;
							break;
						}
						else
							utils.writeLog4("Non trovata crl parziale non scaduta nella hashtable - id "+id);
					}
				}
			}
			else
			   return false;
		}
		return trovata; 
	}	

	/**
	 * Same search order as getValidCRLFromHashTable, but reads id.crl files from the CRL directory
	 * under the id's lock and validates each against certsstore. A read error is logged and
	 * treated as not found.
	 */
	public static boolean getValidCRLFromCache(X509Certificate cert,X509Certificate cert_father,X509CRL[] crl,CertsStore certsstore,
	                                         String[] crlname,boolean is_subca) throws Exception
	{
		int iret = 0;
		String issuer  = cert.getIssuerDN().toString();	
		String id = util.newUniqueId(issuer,"SHA1");
		boolean trovata = false;
		boolean good =false;
		Date[] data = new Date[1];
		data[0]= new Date();
		Object o = getLock(id);
		synchronized(o)
		{
			try{
		       	   crl[0]= CRLUtils.getCRLByName(id+".crl",parameters.PAR_CERTSSTORE+"/CRL");
	    		}
	    		catch(Exception ex)
			{
				ex.printStackTrace();
				utils.writeLog3("Exception while reading global crl with id "+ id+" issued by "+issuer);
				crl[0] = null;
			}
		}
		if (crl[0]!=null )	
		{
			utils.writeLog3("Trovata crl globale in cache - id "+id);
			iret = crlValidation(cert,cert_father,crl[0],id,data[0],certsstore,is_subca);
			good = (iret == 0);
			if ( good) 
			{
				utils.writeLog3("Validazione crl globale "+id+" OK");
				// A global CRL that contains only CA certificates is discarded, so the search goes
				// on to the partitioned CRLs.
				boolean ret = CertificateParse.getIDPOnlyContainsCACerts(crl[0]);
				if (!ret) 
				{
					trovata=true;
				}
				else
				{
					utils.writeLog2("global crl is an ARL. The crl is ignored - id "+id);
					crl[0] = null;
				}
			}
			else
				utils.writeLog4("Validazione crl globale "+id+" KO");
		}
		else
		{
			utils.writeLog4("Crl globale "+id+" non trovata in cache");
		}
		if ( !trovata)
		{
			Object[] uri = GestoreCRL.GetCRLDP(cert);
			if (uri!= null)
			{
				for(int i=0; i < uri.length; i++)
				{
					String url = (String) uri[i];
					if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("ldap")  )
					{	
						if ( uri[i] == null) continue;
						id = util.newUniqueId(issuer+ uri[i],"SHA1");
						try{
							o = getLock(id);
							synchronized(o)
							{
								crl[0]= CRLUtils.getCRLByName(id+".crl",parameters.PAR_CERTSSTORE+"/CRL");
							}
						}
						catch(Exception ex)
						{
							utils.writeLog2("Exception while reading partitioned crl with id "+ id+" issued by "+issuer);
							crl[0] = null;
						}
						if (crl[0]!=null )	
						{
							utils.writeLog4("Trovata crl partizionata in cache - id "+id);
							iret = crlValidation(cert,cert_father,crl[0],id,data[0],certsstore,url,is_subca);
							good = (iret == 0);
							if ( good) 
							{
								utils.writeLog4("Validazione crl parziale "+id+" OK "+uri[i]);
								trovata=true;
								break;
							}
							else
								utils.writeLog4("Validazione crl parziale "+id+" KO "+uri[i]);
						}
						else
						{
							utils.writeLog4("Crl parziale "+id+" non trovata in cache");
						}	
					}
				}
			}
			else
			{
				iret = 1;
				return false;
			}
		}			
		// crlname[0] gets the last id tried even when nothing was found, so callers must check the
		// boolean result.
		crlname[0]=id;
		return trovata; 
	}	

	/**
	 * Returns 0 with crl[0] and crlname[0] set on success. Otherwise it returns MISSING_CDP when
	 * the certificate has no distribution points, or the last error code, with crlname[0] empty.
	 * Table and disk-cache hits return 0 without downloading anything.
	 */
	public static int getCRL(X509Certificate cert,X509Certificate cert_father,X509CRL[] crl,CertsStore certsstore,
	                         String[] crlname,boolean is_subca) throws Exception
	{
		int iret=0;
		String issuer  = "";
		String id =null;
		boolean scaduta= false;
		crlname[0]="";
		int res=0;
		boolean trovata=false;
		boolean notgood = false;
		Date[] data = new Date[1];
		data[0]= new Date();
		issuer  = cert.getIssuerDN().toString();	

		if ( parameters.PAR_CRL_HASHING == 1)
		{
			trovata = getValidCRLFromHashTable(cert,crl,crlname);
		}
		if (trovata) return iret;

		if  (  parameters.PAR_CRL_CACHE.equals("1") ) 
		{

			trovata = getValidCRLFromCache(cert,cert_father,crl,certsstore,crlname,is_subca);
		}
		if ( !trovata)
		{
			Object[] uri = GestoreCRL.GetCRLDP(cert);
			if (uri==null) return parameters.MISSING_CDP;
			for(int i=0; i < uri.length; i++)
			{
				String url = (String) uri[i];
				if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("ldap")  )
				{	
					if ( uri[i] == null) continue;
					id = util.newUniqueId(issuer +uri[i],"SHA1");					
					boolean errore = false;
					// Proxy mode: inside the id's lock, checks whether another thread has stored
					// the CRL in the meantime, then tries the disk cache, and only then downloads
					// it through GestoreCRL.
					if ( parameters.PAR_USECRLPROXY == 1)
					{
						Object o = getLock(id);
						synchronized(o)
						{
							if ( parameters.PAR_CRL_HASHING == 1)
							{							
								// No expiry check here, so an entry stored while this thread
								// waited for the lock is used without being rechecked.
								boolean expiration_check = false;
								crl[0]=getCrlFromHashTable(id,expiration_check);
								if (crl[0] != null)
								{
									utils.writeLog4("crl "+id+" aggiornata nel frattempo nella hashtable");
									trovata=true;
									crlname[0] = id;									
									break;
								}
								else
								{
									utils.writeLog4("crl "+id+" non aggiornata nel frattempo nella hashtable");
									if (parameters.PAR_CRL_CACHE.equals("1") )
									{
										iret = getValidCRLFromCache(cert,cert_father,crl,id,data[0],certsstore,(String)uri[i],is_subca);
										if ( iret == 0 && crl[0] != null)
										{
											utils.writeLog4("crl "+id+" aggiornata nel frattempo nella cache");
											trovata = true;
											crlname[0]=id;
											break;
										}

										else
										{
											utils.writeLog4("crl "+id+" non aggiornata nel frattempo nella");									
										}
									}
								}
							}
							else if (parameters.PAR_CRL_CACHE.equals("1") )
							{
								iret = getValidCRLFromCache(cert,cert_father,crl,id,data[0],certsstore,(String)uri[i],is_subca);
								if ( iret == 0 && crl[0] != null)
								{
									utils.writeLog4("Trovata una crl valida in cache: "+id);
									trovata = true;
									crlname[0]=id;
									break;
								}

								else
								{
									utils.writeLog4("Non è stata trovata alcuna crl valida in cache per "+cert.getSubjectDN());
								}
							}
							// A download happens only when neither recheck left a CRL in crl[0].
							if ( crl[0] == null)
							{
								iret = GestoreCRL.getCRL((String)uri[i],issuer,crl);
								if (crl[0] != null)
								{
									boolean crl_validation = true;
									iret = addCrlToHashTable(cert,cert_father,crl[0],id,url,certsstore,crl_validation,is_subca);
									if ( iret == 0)
									{
										trovata = true;
										crlname[0]=id;
										break;
									}
									// A downloaded CRL that fails validation is cleared, so the
									// next distribution point is tried with crl[0] null.
									crl[0] = null;
								}
							}
						}
					}
					else
					{
						// Without the proxy, DiskCacheEntry refreshes id.crl in the CRL directory,
						// and the file is then read, validated and stored.
						DiskCacheEntry entry = new DiskCacheEntry((String)uri[i],parameters.PAR_CERTSSTORE + "/CRL",id);
						try
						{
							iret = entry.refresh();
						}
						catch(Exception e)
						{
							iret = parameters.CRL_NULL;
							errore = true;
						}

						// Every non-zero refresh result (800-807) is handled like an exception (119,
						// crl non disponibile), and the CRL file is not read.
						if( iret != 0 )
						{
							iret = parameters.CRL_NULL;
							errore = true;
						}

						if ( !errore)
						{

							crl[0]= CRLUtils.getCRLByName(id+".crl",parameters.PAR_CERTSSTORE+"/CRL");
							if (crl[0]!=null)
							{
								iret = addCrlToHashTable(cert,cert_father,crl[0],id,(String)uri[i], certsstore,true,is_subca);
								if ( iret == 0)
								{
									trovata=true;
									crlname[0]=id;
									break;
								}
							}
						}
					}
				}
			}

		}
		if ( !trovata) crlname[0] = "";
		return iret;
	}

	/**
	 * Expired means the current time is past nextUpdate. Any exception, such as Date.after
	 * throwing on a CRL without nextUpdate, also counts as expired, so such CRLs are never kept.
	 */
	protected static boolean isCRLexpired(X509CRL crl)
	{ 
		Calendar today = Calendar.getInstance();

		try
		{
			return (today.getTime().after(crl.getNextUpdate()) );
		}catch(Exception e){ return true;}
	}
}

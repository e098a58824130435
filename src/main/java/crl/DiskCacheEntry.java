/*
 * Keeps one cached certificate revocation list (CRL) that can be serialized. setURL splits a
 * distribution URL into protocol, host and port, plus an LDAP filter and base DN. refresh() sends
 * the fetch to the HTTP, HTTPS or LDAP method for that protocol. Each fetch parses the bytes as an
 * X509 CRL, checks the issuer against the stored one and writes the bytes to crlpath, or to
 * crlpath + "_ERR" when the issuer differs. The fetch methods pass results back to refresh through
 * fields they share: errore, nextupdate, valida_da, refresh_interval and issuer. The static
 * fields, including the default expiry in minutes, apply to every instance.
 */
package crl;

import evvalio.CRLUtils;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.HttpsURLConnection;

/**
 * Only the non-transient fields are serialized: the URL parts, id, nextupdate and issuer. On
 * deserialization Java gives transient fields 0 or null and skips their initializers, so
 * scaricabile comes back as 0 rather than 1 until inizializzaVariabiliTransienti sets the
 * transient fields again.
 */
public class DiskCacheEntry implements Serializable {

	private long scaduta_ultimo_refresh = 0;
	private String protocollo;
	private String sito;
	private String porta;
	private String _baseDN = null;
	private String _filtro = null;
	private String id = null;
	private String uriTotale = null;
	/**
	 * Time of the CRL's nextUpdate, in epoch ms. 0 means no CRL has been parsed yet, and scaduta()
	 * then reports not expired.
	 */
	private long nextupdate = 0;
	private long in_blacklist_from = 0;
	/**
	 * Set by the first CRL parsed. Every later download is compared against it, ignoring case.
	 */
	private String issuer;
	
	/**
	 * A quarter of the span from thisUpdate to nextUpdate. For example, a CRL valid for 24 h gives
	 * 21,600,000 ms, or 6 h.
	 */
	private transient long refresh_interval = 0; // ms
	/**
	 * Absolute epoch ms after which hasExpired() returns true. 0 counts as expired.
	 */
	private transient long expires = 0;
	private transient String crlpath = null;
	/**
	 * Set to 0 when a download carries a different issuer.
	 */
	private transient int scaricabile = 1;
	public static transient String hostname;
	private static transient String ip = "";
	/**
	 * In minutes, since every use multiplies it by 60*1000. When 0, refresh() uses the per-CRL
	 * refresh_interval instead.
	 */
	private static transient long defaultExpirationInterval = 0;
	private transient int num_subsequent_errors = 0;
	private transient int num_subsequent_scaduta = 0;
	private transient int num_acceduta = 0;
	private transient int scaduta = 0;
	private transient long valida_da = 0;
	private transient int num_access = 0;
	private transient int errore = 0;
	
	
	/**
	 * setURL's boolean result is not checked. If the url has no "://", protocollo stays null and
	 * refresh() returns ERR_UNEXPECTED_PROTOCOL. Example: path "/c" with key "k" gives crlpath
	 * "/c/k.crl".
	 */
	public DiskCacheEntry(String url, String path_cache_crl, String key)
	{
			
		//funzione di lettura URL	
		id = key;
		setURL(url);
		crlpath = path_cache_crl + "/" + id + ".crl";
			
	}
	
	public String getUriTotale()
	{
		String uritotale = "";
		if (protocollo.toLowerCase().equals("ldap"))
			uritotale =(protocollo + "://" + sito + ":" + porta + "/" + _filtro + "," + _baseDN); 
		else
			if (protocollo.toLowerCase().startsWith("http",0))
				uritotale =(protocollo + "://" + sito + ":" + porta + "/");
		
				
		return uritotale; 
	}
		
	public static void setHostname(String _hostname) {
		hostname = _hostname;
	}
	
	
		/**
		 * Static, so it changes the expiry for every entry. 0 brings back the per-CRL interval.
		 */
		public static void setRefreshInterval(long interval )
		{
			defaultExpirationInterval = interval; 
		}
		
	public static String getHostname() {
		return hostname;
	}
		
	public static String getIp() {
		return ip;
	}
	
	/**
	 * Builds crlpath from parameters.PAR_CERTSSTORE rather than the cache path the constructor was
	 * given. Setting scaduta to 1 marks the entry as expired until a refresh finds a CRL still
	 * within its nextUpdate.
	 */
	public void inizializzaVariabiliTransienti()
	{
		   crlpath=parameters.PAR_CERTSSTORE + "/CRL/" + id + ".crl";
		   scaricabile = 1;
		   num_subsequent_errors=0;
		   num_subsequent_scaduta=0;
		   num_acceduta=0;
		   scaduta=1;
		   valida_da=0;
		   num_access=0;
		   errore=0;
		   
	}
	
	public String getSito() {
		return sito;
	}
	
		/**
		 * Gives "filter,baseDN", the LDAP URL text after the host with any "?attribute" suffix
		 * removed. A part that was never parsed shows as "null".
		 */
		public String getBaseDn()
		{
			return _filtro + "," + _baseDN;
		}

		public String getIssuer() {
	 		return issuer;
		}
		
		public int getNumAcceduta() {
			return num_acceduta;
	}	
	
	
		
		/**
		 * True only when a nextUpdate is known and it is earlier than the current clock.
		 */
		public  boolean scaduta()
		{
		
			if (nextupdate==0) return false;
				
			if (nextupdate < new Date().getTime())
				return true;
			else
				return false;
		}
		
		public long getNextUpdate()
		{
			return nextupdate;
		}
		public long getValidaDa()
		{
			return valida_da;
		}
		
		/**
		 * Orders entries by id. The class implements only Serializable, so this is reached only by
		 * direct calls.
		 */
		public int compareTo(DiskCacheEntry _entry)
		{
			return this.id.compareTo(_entry.getId());
		}
		
		/**
		 * Returns 0 on success or an error code from parameters. The fetch method runs first; only
		 * if it returns normally without an issuer change does the code set expires, count the
		 * access and judge validity from nextupdate.
		 */
		public int refresh() throws Exception
		{
			int ret = 0; 
			boolean ok = true;
			errore =0;
			
			utils.writeLog2("Scarico della crl " + uriTotale +"(" + crlpath +")" + " in corso....");
		    
		    try 
		    {
		    	// protocollo is null when setURL failed before extracting it.
		    	if(protocollo==null){
		    		utils.writeLog2("NON E' STATO POSSIBILE SCARICARE LA CRL " + this.id + 
		    				": protocollo: " + protocollo);
		    		errore = parameters.ERR_UNEXPECTED_PROTOCOL;
		    	    return errore;
		    	}
		    	// The exact string match works because setURL lowercases the protocol.
		    	if ( protocollo.compareTo("http")==0)
				{
					getCRLwithHTTP();
				}
		    	else
		    	if ( protocollo.compareTo("https")==0 ) 
		    		getCRLwithHTTPS(); 
		    	else 
		    	if ( protocollo.compareTo("ldap")==0 )
				{
					getCRLwithLDAP();
				}
		    	else
		    	{
		    		
		    		errore = parameters.ERR_UNEXPECTED_PROTOCOL;
		    		return errore;
		    	}
		    	
		    	// On an issuer change, this returns early: expires and num_acceduta stay
		    	// unchanged, and the new bytes sit only in the "_ERR" file.
		    	if(errore==parameters.ERR_ISSUER_CHANGED) // issuer cambiato
		    	{
		    		return errore;
		    		
		    	}
				long access = System.currentTimeMillis();
				num_acceduta++; //accedute totali
				
				// Example: with defaultExpirationInterval 30, expires is access + 1,800,000 ms.
				// With 0, the per-CRL interval is used, and that interval is 0 if no CRL has been
				// parsed since it was last set.
				if (defaultExpirationInterval==0)
						this.expires = access + this.refresh_interval;
					else
						this.expires = access + (defaultExpirationInterval*60*1000);
					
				
				Date oggi = new Date(access) ;
				// An LDAP search that returns no bytes reaches here without an exception, so
				// validity is judged on the earlier nextupdate. If nextupdate is 0, the expired
				// branch runs. If the time equals nextupdate exactly, neither branch runs and
				// errore stays 0.
				if ( oggi.before(new Date(nextupdate)) ) 
				{				
					 scaduta = 0;
					 num_subsequent_scaduta = 0; //reset scadute consecutive
					 utils.writeLog2("SCARICATA CRL "+uriTotale+"("+id+")" + " VALIDA"+" in scadenza il "
								+new Date(nextupdate)+ " emessa da " + issuer) ;
					 utils.writeLog2("SCARICATA CRL "+uriTotale +"("+id+")" + " VALIDA" +" in scadenza il " 
								+new Date(nextupdate)+ " emessa da " + issuer) ;
				}
				else
				if ( oggi.after(new Date(nextupdate)) )
				{
					
					num_subsequent_scaduta++;
					utils.writeLog2("Numero volte consecutive crl scaduta per la CVRL "+id + ": " + num_subsequent_scaduta);
					
					
					scaduta = 1;
					utils.writeLog2("SCARICATA LA CRL "+ uriTotale +" SCADUTA il "
							+new Date(nextupdate) + " - " + id) ;
					//crl scaduta
					utils.writeLog2("SCARICATA CRL "+uriTotale+" SCADUTA il "
					 	+new Date(nextupdate) + " - " + id) ;
					 // An expired CRL is still saved and still sets expires. Only the return code
					 // tells the caller it is out of date.
					 errore=parameters.ERR_CRL_EXPIRED;
					
				}
				
		    }
		    catch (Exception e)
		    {		    			    
		    	//incremento num errori consecutivi
				num_subsequent_errors ++;	
			    utils.writeLog2("Numero attuale errori consecutivi per la CRL "+ id + ": " + num_subsequent_errors);
				// Keeps a code a fetch method set before throwing, such as the timeout code;
				// otherwise reports ERR_GENERIC.
				if( errore == 0) errore = parameters.ERR_GENERIC;
		    }
		    ret = errore;
		   return(ret);
		}
		/**
		 * Fetches the full original url (uriTotale), with timeouts applied, and reads the whole
		 * body into memory. It parses and checks the issuer before any file is opened, so bytes
		 * that fail to parse are never written.
		 */
		private void getCRLwithHTTP() throws Exception
		{
			URL url;
			DataInputStream in = null;
		    HttpURLConnection crlConnect; 
		    try
		    {
		    	url = new URL(uriTotale); 
				crlConnect = (HttpURLConnection) url.openConnection();
				DiskCacheEntry.setTimeOutConnection(crlConnect);
			    in = new DataInputStream(crlConnect.getInputStream()); 
			    byte[] buff = util.getBytesFromIs(in,0);
			    FileOutputStream crlFileStream = null;
				
			    X509CRL crl1 = null;
			    try
			    {
			    	crl1 = CRLUtils.makeX509CRL(buff);
			    	String issuer_nuovo = crl1.getIssuerDN().toString();
			    	// The first CRL ever parsed becomes the reference issuer, so the comparison
			    	// below passes for it.
			    	if (this.issuer == null){
			    		this.issuer = issuer_nuovo;
			    	}
			    	if (!this.issuer.equalsIgnoreCase(issuer_nuovo)){
			    		utils.writeLog2("ATTENZIONE: l'issuer della crl "+this.id+" " +
			    				"e' cambiato da "+this.issuer+" " +
			    						"in "+issuer_nuovo+". La crl sara' inserita in blacklist");
			    		// On an issuer change, nextupdate and valida_da keep their old values.
			    		this.scaricabile = 0;
			    		this.issuer = issuer_nuovo;
			    		
			    		// salvo con suffisso "_ERR" per non sovrascrivere la crl esistente
			    		crlFileStream = new FileOutputStream(crlpath+"_ERR");
			    		scaricabile =0;
			    		errore = parameters.ERR_ISSUER_CHANGED;
			    	}else{
		    	
				    	
						crlFileStream = new FileOutputStream(crlpath);
				    	this.nextupdate = crl1.getNextUpdate().getTime(); 
				    	this.valida_da = crl1.getThisUpdate().getTime();
						// Rounds the quarter up. The HTTPS and LDAP paths use integer division,
						// which can differ by at most 1 ms.
						this.refresh_interval = (long)Math.ceil((new Long(nextupdate).doubleValue() - new Long(valida_da).doubleValue())/4);
						
			    	}
					
			    }
			    catch (Exception e)
			    {
			    	e.printStackTrace();
			    	utils.writeLog2( "La crl "+uriTotale+" - "+id+" e' corrotta" ) ;
			    	utils.writeLog2( "La crl "+uriTotale+" - "+id+" e' corrotta" ) ;
			    	in.close();
			    	// The outer catch for Exception catches this rethrow again and logs the
			    	// download failure as well.
			    	throw e;
			    }
			    // crlFileStream is set on both issuer branches, so it is never null here.
			    crlFileStream.write(buff);
				crlFileStream.close();
			    in.close();
		    }
		    catch (java.net.SocketTimeoutException e)
		    {
		    	errore = parameters.ERR_SOCKET_CONNECTION_TIMEOUT; 
		    	utils.writeLog2("non e' stato possibile scaricare la crl. "+this.uriTotale + " - "+ id + ": " + e.getMessage());
		    	if (in != null) in.close();
		    	throw e;
		    }
		    catch (Exception e1)
		    {
		    	e1.printStackTrace();
		    	utils.writeLog2("non e' stato possibile scaricare la crl. "+this.uriTotale + " - "+ id + " " + e1.getMessage()); 
		    	if (in != null) in.close();
		    	throw e1;
		    }
		    
		   
		}
		
		/**
		 * Same steps as the HTTP fetch on an HttpsURLConnection. The cast fails unless uriTotale
		 * is an https URL, which refresh() ensures by checking the protocol first.
		 */
		private void getCRLwithHTTPS() throws Exception
		{
			URL url;
			DataInputStream in = null;
		    HttpsURLConnection crlConnect;
		    try{
		    	
		    	url = new URL(uriTotale);
				
				
				crlConnect = (HttpsURLConnection) url.openConnection();
				
				DiskCacheEntry.setTimeOutConnection(crlConnect);
			    crlConnect.setDoInput(true);
			    crlConnect.setDoOutput(true);
			    // Turns off cached responses for this connection and for connections opened later,
			    // so each refresh reads from the server.
			    crlConnect.setUseCaches(false);
				crlConnect.setDefaultUseCaches (false);
				
			    in = new DataInputStream(crlConnect.getInputStream());
			    
			    byte[] buff = util.getBytesFromIs(in,0);
			    
			    FileOutputStream crlFileStream = null;
			    X509CRL crl1 = null;
			    try
			    {
			    	crl1 = CRLUtils.makeX509CRL(buff);
			    	String issuer_nuovo = crl1.getIssuerDN().toString();
			    	if (this.issuer == null){
			    		this.issuer = issuer_nuovo;
			    	}
			    	if (!this.issuer.equalsIgnoreCase(issuer_nuovo)){
			    		utils.writeLog2("ATTENZIONE: l'issuer della crl "+this.id+" " +
			    				"e' cambiato da "+this.issuer+" " +
			    						"in "+issuer_nuovo+". La crl sara' inserita in blacklist");
			    		this.scaricabile = 0;
			    		this.issuer = issuer_nuovo;
			    		// salvo con suffisso "_ERR" per non sovrascrivere la crl esistente
			    		crlFileStream = new FileOutputStream(crlpath+"_ERR");
			    		errore = parameters.ERR_ISSUER_CHANGED;

			    	}else{
		    	
				    	crlFileStream = new FileOutputStream(crlpath);
				    	this.nextupdate = crl1.getNextUpdate().getTime();
				    	this.valida_da = crl1.getThisUpdate().getTime();
						// Whole-millisecond division. For example, a 7 ms span gives 1.
						this.refresh_interval = (nextupdate - valida_da)/4;
			    	}
					
			    }
			    catch (Exception e)
			    {
			    	e.printStackTrace();
			    	utils.writeLog2("La crl "+uriTotale+" - "+id+" e' corrotta "+ uriTotale+". Numero bytes: "+buff.length ) ;
			    	utils.writeLog2("La crl "+uriTotale+" - "+id+" e' corrotta "+ uriTotale+ " " +
			    			e.getMessage() +". Numero bytes: "+buff.length ) ;
			    	in.close();
			    	throw e;
			    }
			    
			    crlFileStream.write(buff);
				crlFileStream.close();
			    
			    in.close();
		    }
		    catch (java.net.SocketTimeoutException e1)
		    {	
		    	errore = parameters.ERR_SOCKET_CONNECTION_TIMEOUT;
		    	utils.writeLog2("non e' stato possibile scaricare la crl. "+this.uriTotale + " - "+ id + " " + e1.getMessage());
		    	if (in != null) in.close();
		    	throw e1;
		    }
		    catch (Exception e)
		    {
		    	utils.writeLog2("non e' stato possibile scaricare la crl "+this.uriTotale + " - "+ id + " " + e.getMessage());
		    	if (in != null) in.close();
		    	throw e;
		    }

		}
		/**
		 * Searches the directory under the base DN in the provider URL, using _filtro as the
		 * search filter over the whole subtree. It takes the CRL bytes from the first matching
		 * attribute name of each result. The bytes are then validated and stored the same way as
		 * in the HTTP paths.
		 */
		private void getCRLwithLDAP() throws Exception
		{
		    byte[] b = null;
		    boolean bret = false;
		    boolean bAttr = false;

		    String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
		    DirContext ctx = null;
		    NamingEnumeration answer = null;
		    String[] attrIDs = null;
		    
			Hashtable env = new Hashtable(11);
			// _baseDN is null if setURL found no comma in the LDAP part, and lastIndexOf then
			// throws. When a '?' is present, the text after the last one is the only attribute
			// requested.
			int posParam = _baseDN.lastIndexOf("?");
			if(posParam >= 0){
				//Indico che il _filtro e' un attributo da prelevare dalla DN
				bAttr = true;
			}

			// The parameters are in seconds and these provider properties take milliseconds as
			// strings. For example, 10 becomes "10000".
			env.put("com.sun.jndi.ldap.connect.timeout", new Integer((parameters.PAR_CONNECTION_TIMEOUT)*1000).toString());
			env.put("com.sun.jndi.ldap.read.timeout", new Integer((parameters.PAR_READ_TIMEOUT)*1000).toString());
			
			env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);

			// Spaces in the DN are percent-encoded so the URL stays valid. For example, "o=My Org"
			// becomes "o=My%20Org".
			String providerUrl = "ldap://" + sito + ":" + porta + "/" + myEncodeSpace(_baseDN, " ", "%20");
			
			env.put(Context.PROVIDER_URL, providerUrl);			
		   
		    Attributes attr = null;
		    Attribute att = null;
			try{
				
				ctx = new InitialDirContext(env);								
								
				SearchControls ctls = new SearchControls();
		
				ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				ctls.setDerefLinkFlag(false);
			
				if(bAttr){
					attrIDs = new String[1];
					attrIDs[0] = _baseDN.substring(posParam + 1);
			    }	    	
				else{
			    	attrIDs = new String[5];
			    	// Spellings of the CRL attribute name, with and without the ";binary" option.
			    	// The loop below uses the first one a result contains, in this order.
			    	attrIDs[0] = "certificaterevocationlist";
			    	attrIDs[1] = "certificaterevocationlist;binary";
			    	attrIDs[2] = "certificateRevocationList;binary";
			    	attrIDs[3] = "certificateRevocationlist;binary";
			    	attrIDs[4] = "certificaterevocationList;binary";
			    }
				ctls.setReturningAttributes(attrIDs);
			
				// The empty name searches from the DN already given in the provider URL.
				answer = ctx.search("", _filtro, ctls);
				
			}catch (CommunicationException e2)
			{
				errore = parameters.ERR_SOCKET_CONNECTION_TIMEOUT;
				utils.writeLog2("non e' stato possibile scaricare la crl "+ this.id + " " +this.uriTotale +
		    			": CONNECTION TIMEOUT ");
				utils.writeLog4("Eccezione - porta: "+porta+" "+
		    			"protocollo: "+protocollo+" "+
		    			"id: "+id+"- totalUri: "+uriTotale + " "+
		    			"_baseDN: "+_baseDN+" "+
		    			"_filtro: "+_filtro + " "+
		    	e2.getMessage ());
				if (ctx != null) ctx.close();
			    	throw e2;
			}catch (Exception e3)
			{
				utils.writeLog2("non e' stato possibile scaricare la crl "+ this.id + " " +this.uriTotale + " "+ e3.getMessage () );
	    		utils.writeLog2("Eccezione - porta: "+porta+" "+
		    			"protocollo: "+protocollo+" "+
		    			"id: "+id+"- totalUri: "+uriTotale + " "+
		    			"_baseDN: "+_baseDN+" "+
		    			"_filtro: "+_filtro + " "+
		    	e3.getMessage ());	        			   
				if (ctx != null) ctx.close();
			    	throw e3;
			}
			
			try{
				// b is overwritten for each result, so when several entries match, the last one's
				// CRL is kept. A result with no attributes is skipped. A result that has none of
				// the requested names ends the whole fetch with an exception.
				while(answer.hasMore()){
					SearchResult sr = (SearchResult) answer.next();

					attr = sr.getAttributes();
		
					if(attr == null){
						continue;
					}			
					att = null;
					for(int x = 0; x < attrIDs.length; x++){
						att = attr.get(attrIDs[x]);
						if (att != null)
							break;
					}
					if (att == null) {
						utils.writeLog2("non e' stato possibile scaricare la crl "
													+ this.id + " " +this.uriTotale + " "  + 1);
						utils.writeLog2("non e' stato possibile scaricare la crl "
								+ this.id + " " +this.uriTotale + ": size "+ (b == null ? 0 : b.length)+" att null") ;			
						throw new Exception();
					}
					// Takes the first value of the attribute, expected to be the DER bytes.
					b = (byte[])att.get();
				}
			//si e' verificata un'eccezione generale
			}catch(Exception e){
				
				utils.writeLog2("non e' stato possibile scaricare la crl "
						+ this.id + " " +this.uriTotale + " " + 2 + e.getMessage()) ;
				
				utils.writeLog2("non e' stato possibile scaricare la crl "
						+ this.id + " " +this.uriTotale + " "  + 2 + " " + e.getMessage()) ;
				throw e;
			}
			finally
			{
				// Runs on success and failure, so the search and the context are closed either
				// way. An exception thrown while closing replaces the one being rethrown.
				answer.close();
				ctx.close();
			}

			
			// No bytes is not an exception here. The method returns normally after counting an
			// error, and refresh() carries on with the previous nextupdate.
			if((b == null)||(b.length == 0)){
				utils.writeLog2("non e' stato possibile scaricare la crl "
						+ this.id + " " +this.uriTotale + " " + 3) ;
				
				utils.writeLog2("la crl "+  this.id + " " +this.uriTotale + " e' di 0 bytes " ) ;
				this.num_subsequent_errors++ ;
				
			}else{
					//vedo se la crl e' valida
					FileOutputStream crlFileStream = null;
					X509CRL crl1 = null;
					try{
						
						crl1 = CRLUtils.makeX509CRL(b);						
					 	String issuer_nuovo = crl1.getIssuerDN().toString();
				    	if (this.issuer == null){
				    		this.issuer = issuer_nuovo;
				    	}
				    	if (!this.issuer.equalsIgnoreCase(issuer_nuovo)){
				    		utils.writeLog2("ATTENZIONE: l'issuer della crl "+this.id+" " +
				    				"e' cambiato da "+this.issuer+" " +
				    						"in "+issuer_nuovo+". La crl sara' inserita in blacklist");
				    		this.scaricabile = 0;
				    		this.issuer = issuer_nuovo;
				    		errore = parameters.ERR_ISSUER_CHANGED;
				    		// salvo con suffisso "_ERR" per non sovrascrivere la crl esistente
							crlFileStream = new FileOutputStream(crlpath+"_ERR");

				    	}else{
			    	
			    	
			    			crlFileStream = new FileOutputStream(crlpath);

			    			this.nextupdate = crl1.getNextUpdate().getTime();
			    			this.valida_da = crl1.getThisUpdate().getTime();
							
			    	} 
				    	// Outside the if/else, so on an issuer change it is recomputed from the
				    	// old nextupdate and valida_da.
				    	this.refresh_interval = (nextupdate - valida_da)/4;
						
					}
					catch (Exception e){
						e.printStackTrace();
						utils.writeLog2("La crl "+id+" e' corrotta " 
								+ uriTotale + " " + e.getMessage() ) ;
						
						utils.writeLog2("La crl "+id+" e' corrotta "+ uriTotale + " "  + e.getMessage()) ;
						throw e;
					}
					
					
					
					crlFileStream.write(b);
					crlFileStream.close();
			
					
				}
		}
		public String getURL()
		{
			return this.uriTotale;
		}
		public String getId()
		{
			return this.id;
		}
/**
 * Only the first character of _strBase is matched, and each match is replaced by the whole
 * _strConversion.
 */
private String myEncodeSpace(String _stringToConvert, String _strBase, String _strConversion)
	{
		StringBuffer buffer = new StringBuffer();
		for(int x = 0; x < _stringToConvert.length(); x++)
		{
			char c = _stringToConvert.charAt(x);
			if (c == _strBase.charAt(0))
				buffer.append(_strConversion);
			else
				buffer.append(c);  
		}
		
		return buffer.toString(); 
	}
		public boolean setURL(String url)
		{
			
			try {

				int pos = 0;
				uriTotale = url;		   
			    	// Only the protocol is lowercased. Host and DN keep their case.
			    	protocollo = url.toLowerCase().substring(0,url.indexOf("://")).trim();
			    	
			    	char sep;
			    	
			    	pos = protocollo.length();
			    	
			   		// The separator is '/' for every protocol. Only the default port differs: 389,
			   		// 443 or 80.
			   		if (protocollo.equals("ldap")) {
			   			sep = '/';
			   			porta = "389";
			   		} else {
			   			if (protocollo.equals("https")){
			   				sep = '/';
			   				porta = "443";
			   			} else {
			   				sep = '/';
			   				porta = "80";
			   			}
			   		}
			   		
			   		pos = pos + 3;
			   	  	
			    	char sep_porta = ':';
			    	
			    	
			    	if ( url.indexOf( sep_porta, pos ) > 0 ) {		   
			    	    sito = url.substring( pos, url.indexOf( sep_porta, pos) ); 
			    	    pos += sito.length() + 1;
			    	    int ind = url.indexOf(sep, pos);
			    	    if (ind > 0) {
			    	    	porta = url.substring(pos,ind);
			    	    } else {
			    	    	porta = url.substring(pos);
			    	    }
			    	    pos += porta.length();
			    	}
			    	else {
			    		sito = url.substring(pos, url.indexOf(sep, pos));
			    		pos += sito.length();
			    	}
			    	
			    	if (protocollo.equals("ldap")) {
			    		String uri;
			    		
			    		pos++;
			    		uri = url.substring(pos);
			    		
			    		int delta = uri.indexOf(',');
			    		// Without a comma, _filtro and _baseDN keep their earlier values, which
			    		// are null for a new entry.
			    		if(delta > 0) {
			    			_filtro = uri.substring(0,delta);
			    			_baseDN = uri.substring(delta + 1);
			    			
			    			// elimino dalla DN la parte degli attributi dopo '?'
			    			int ldap_sep_attr=_baseDN.indexOf('?');
			    			if(ldap_sep_attr>0){
			    				_baseDN=_baseDN.substring(0, ldap_sep_attr);
			    			}
			    		}
			    	}
			    				    									
				}
				catch(Exception e)
				{
					e.printStackTrace();		
					utils.writeLog2("ERRORE lettura URL: "+ url) ;	
					num_subsequent_errors++;
					return false;
				}
				return true;
			
		}
		public long getExpirationTime() 
		{
				return this.expires;
		}
		
		/**
		 * A time already past is replaced by now plus the default minutes. When the default is 0,
		 * that is simply now.
		 */
		public void setExpirationTime(long _v)
		{
				this.expires = _v;
		
				if (this.expires < System.currentTimeMillis())
					this.expires = System.currentTimeMillis() + (this.defaultExpirationInterval*60*1000); 
		}
		  
	    /**
	     * Sets connect and read timeouts, given in seconds in parameters and converted to ms, by
	     * reflection. A missing method is ignored for connect and only logged for read. Reflection
	     * errors not caught here, such as IllegalAccessException or InvocationTargetException,
	     * reach the caller.
	     */
	    public static void setTimeOutConnection(HttpURLConnection connection) throws Exception
		{
			// Imposta il connection timeout
			Method meth = null;
			try 
			{
				Class clazz = ClassLoader.getSystemClassLoader().loadClass("java.net.HttpURLConnection");
				clazz.getMethods();
				Class[] paramTypes = new Class[1];

				paramTypes[0] = Integer.TYPE;
	        
				meth = clazz.getMethod("setConnectTimeout", paramTypes);
				meth.invoke(connection, new Integer(parameters.PAR_CONNECTION_TIMEOUT*1000));
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			// Imposta il read timeout
			try 
			{
				Class clazz = ClassLoader.getSystemClassLoader().loadClass("java.net.HttpURLConnection");
    
				Class[] paramTypes = new Class[1];
				paramTypes[0] = Integer.TYPE;
				meth = clazz.getMethod("setReadTimeout", paramTypes);
				meth.invoke(connection, new Integer(parameters.PAR_READ_TIMEOUT*1000));
			}
			catch (NoSuchMethodException e)
			{
				utils.writeLog2("Non e' stato possibile impostare il timeout sulla read della connessione con il valore " + parameters.PAR_READ_TIMEOUT);
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
		} 
	    
		/**
		 * Example: expires = now + 1000 gives false. expires = 0 or any past time gives true.
		 */
		public boolean hasExpired()
		{
			if ((this.expires > 0)&&(this.expires >= System.currentTimeMillis()))
				return false;
			
			return true;
		}
		
		/**
		 * Reads the last CRL written with a matching issuer. Bytes saved under "_ERR" are not
		 * returned here.
		 */
		public byte[] getCRL() throws Exception
		{
			return util.getBytesFromFile(this.crlpath);
		}
		
}

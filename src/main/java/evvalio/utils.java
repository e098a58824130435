/*
 * Static helpers that download a certificate list over HTTP (optionally with a proxy Basic
 * credential), unpack zip archives into flat target directories, split a zip's entries between a
 * CA directory and a TSA directory by name prefix, export certificates looked up by DN hash from
 * several certificate stores into a new zip, and delete directory trees. Every method reads its
 * settings from static fields of the parameters class, and getCAZipFromProxy also writes
 * parameters.PAR_AUTH. Messages go through the writeLogN methods, which forward either to
 * LoggersManager or to the LogN console filters, depending on PAR_ENABLE_LOG4J_LOGGING.
 */
package evvalio;

import certstore.CertStorePool;
import certstore.CertsStore;

import it.finanze.logging.Category;
import it.finanze.logging.Level;
import it.finanze.logging.LoggersManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import utility.Base64;

public class utils {

	
	/**
	 * Opens an HttpURLConnection to parameters.PAR_LISTACER and copies the response body, one byte
	 * at a time, into a file under temp/. Any exception from opening, reading or writing is
	 * printed and turned into 1.
	 */
	public static int getCAZipFromProxy(){
		// returns 1 on error, 0 on success
			
		writeLog2("Richiesto lo scarico dell'elenco pubblico dei certificatori: " + parameters.PAR_LISTACER);
		String authString = null;
		String auth = null;
		
		// The credential is "user:password" encoded as Base64 from the platform's default charset.
		// It is stored in parameters.PAR_AUTH so that it stays set for the rest of the program.
		if(parameters.PAR_PROXYAUTHORIZATION.equals("1")){
			authString = parameters.PAR_PROXYUSER+":"+parameters.getProxyPassword();
			auth = Base64.encodeBytes(authString.getBytes());
			parameters.PAR_AUTH = auth;
		}
		
		
		
		URL urlLista = null;
		String uri = parameters.PAR_LISTACER;
		
		try{
	        urlLista = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection) urlLista.openConnection();
			
			// The header must be set here, before getInputStream, because that call sends the
			// request.
			if(parameters.PAR_PROXYAUTHORIZATION.equals("1") && parameters.PAR_AUTH != null){
				if(connection == null)
					return 1;
				
				connection.setRequestProperty("Proxy-Authorization", "Basic "+parameters.PAR_AUTH);	
			}
				
			InputStream istream = connection.getInputStream();
		
			
			
			int index=uri.lastIndexOf("/");
			String fileLista="temp/"+uri.substring(index+1);
			FileOutputStream ostream = new FileOutputStream(fileLista);
			
			// A failure while copying returns 1 right away, before the close calls below.
			try {
				int c;
				while ((c = istream.read()) != -1)
					ostream.write(c);
			} 
			catch (Exception e) {
				e.printStackTrace();
				return 1;
			}
			
			ostream.close();
			istream.close();
			
		}catch(Exception e){
			e.printStackTrace();
			return 1;
		}
		
		return 0;
	

		
	}

	
	
	/**
	 * Each writeLogN does the same routing. With PAR_ENABLE_LOG4J_LOGGING equal to 1, levels 5 and
	 * 4 go to TRACE, 3 to DEBUG and 2 to WARN, all under Category.APPLICATION, and level 1 goes to
	 * ERROR under Category.SYSTEM. Any other flag value sends the message to LogN, which applies
	 * the console threshold.
	 */
	public static void writeLog5(String messaggio){
		if(parameters.PAR_ENABLE_LOG4J_LOGGING == 1)
    		LoggersManager.getLoggersManagerFactory().log(Category.APPLICATION, Level.TRACE, messaggio);
    	else
    		Log5(messaggio);
	}
	
	public static void writeLog4(String messaggio){
		if(parameters.PAR_ENABLE_LOG4J_LOGGING == 1)
    		LoggersManager.getLoggersManagerFactory().log(Category.APPLICATION, Level.TRACE, messaggio);
    	else
    		Log4(messaggio);
	}
	
	public static void writeLog3(String messaggio){
		if(parameters.PAR_ENABLE_LOG4J_LOGGING == 1)
    		LoggersManager.getLoggersManagerFactory().log(Category.APPLICATION, Level.DEBUG, messaggio);
    	else
    		Log3(messaggio);
	}
	
	public static void writeLog2(String messaggio){
		if(parameters.PAR_ENABLE_LOG4J_LOGGING == 1)
    		LoggersManager.getLoggersManagerFactory().log(Category.APPLICATION, Level.WARN, messaggio);
    	else
    		Log2(messaggio);
	}
	
	public static void writeLog1(String messaggio){
		if(parameters.PAR_ENABLE_LOG4J_LOGGING == 1)
    		LoggersManager.getLoggersManagerFactory().log(Category.SYSTEM, Level.ERROR, messaggio);
    	else
    		Log1(messaggio);
	}
	

	
	/**
	 * Each LogN prints only when PAR_LOG_LEVEL is one of the strings from N up to "5". For
	 * example, a level of "3" prints Log1, Log2 and Log3 messages and drops Log4 and Log5
	 * messages. Any other string, such as "0" or "6", suppresses all console output. The flush
	 * makes each message appear at once.
	 */
	public static void Log5(String messaggio){

		if(parameters.PAR_LOG_LEVEL.equals("5"))
		{
			System.out.println(messaggio);
			System.out.flush(); 
		}
	}
	
	public static void Log4(String messaggio){

		if(parameters.PAR_LOG_LEVEL.equals("4") || parameters.PAR_LOG_LEVEL.equals("5"))
		{
			System.out.println(messaggio);
			System.out.flush(); 
		}
	}
	
	public static void Log3(String messaggio){

		if(parameters.PAR_LOG_LEVEL.equals("3") || parameters.PAR_LOG_LEVEL.equals("4") || parameters.PAR_LOG_LEVEL.equals("5"))
		{
			System.out.println(messaggio);
			System.out.flush(); 
		}
	}

	
	public static void Log2(String messaggio){
	
		if(parameters.PAR_LOG_LEVEL.equals("2") || parameters.PAR_LOG_LEVEL.equals("3") || parameters.PAR_LOG_LEVEL.equals("4") || parameters.PAR_LOG_LEVEL.equals("5"))
		{
			System.out.println(messaggio);
		    System.out.flush(); 
		}
	}
	
	/**
	 * This is the only console level that prefixes its text, using "ERRORE: ".
	 */
	public static void Log1(String messaggio){
		
		if(parameters.PAR_LOG_LEVEL.equals("1") || parameters.PAR_LOG_LEVEL.equals("2") || parameters.PAR_LOG_LEVEL.equals("3")  || parameters.PAR_LOG_LEVEL.equals("4") || parameters.PAR_LOG_LEVEL.equals("5"))
		{
			System.out.println("ERRORE: "+messaggio);
	    	System.out.flush(); 
		}
	}
	
	

	/**
	 * Returns 1 and logs a message when the file does not exist. Otherwise it delegates to the
	 * stream overload and returns its result, wrapping any failure in a new Exception. The finally
	 * block closes the file stream on both paths.
	 */
	public static int apriArchivio(String archivio, String pathroot) throws Exception {

		File f = new File(archivio);
		
		if (!f.exists()){
			writeLog2("Archivio non presente");
			return 1;
		}
		
		FileInputStream fis = new FileInputStream(archivio);
		int ret = 0;
		try {
			ret = utils.apriArchivio(fis, pathroot);
		} 
		catch (Exception e) {
			throw new Exception(e);
		}
		finally{
			try{
				if(fis != null)
					fis.close();
			} 
			catch(Exception e){}	
		}
		
		return ret;
	} 
	
	/**
	 * Extracts every file entry of the zip into one flat directory, keeping only the part of the
	 * name after the last '/'. The method always returns 0, and errors are thrown instead.
	 */
	public static int apriArchivio(InputStream archivio, String pathroot) throws Exception {
	
		FileOutputStream fos = null;
		BufferedOutputStream targetStream = null;
		ZipInputStream source = new ZipInputStream(archivio);
		ZipEntry entry = null;
		String  outFilename = "";
		boolean success = true;
		byte[] buf = new byte[1024];
		int len = 0;
		String path = "";
		String pathdirs = "";
		int ind = 0;
		File fd = null;
		File fd1 = null;
		
		ZipEntry theEntry = source.getNextEntry();
		File root = new File(pathroot);
		
		// delete only removes a plain file or an empty directory. A non-empty directory survives
		// this call with its old files, and mkdirs then does nothing.
		root.delete();
		root.mkdirs();
		
		while(theEntry != null)
		{
			if (theEntry.isDirectory()) 
			{
				theEntry = source.getNextEntry();
			}
			else
			{
				String name = theEntry.getName();
				

				// pathroot is concatenated with the name directly, so it needs a trailing
				// separator. For example, "out/" with entry "a/b/c.cer" gives "out/c.cer". Two
				// entries with the same last segment go to the same file, and the later one
				// overwrites the earlier.
				ind = name.lastIndexOf("/");
				if(ind > 0)
					name = name.substring(ind+1);
				
				 fd1 = new File(pathroot+name);
				
				//create output stream and writes the entry
				fos = new FileOutputStream(fd1);
				targetStream = new BufferedOutputStream(fos, buf.length);
				
			
				// read returns -1 at the end of the current entry, not the whole archive, so this
				// loop copies exactly one entry.
				while ( (len = source.read(buf)) > 0 ) 
				{
					 targetStream.write(buf, 0, len);
				}

				// Closing the buffered stream flushes it and also closes the underlying
				// FileOutputStream for this entry.
				targetStream.close();
				theEntry = source.getNextEntry();
			}
		}
		
		if (fos != null){
			fos.close();
		}
		if (source != null){
			source.close();
		}
		if (targetStream != null){
			targetStream.close();
		}
		
		return 0;
	}


/**
 * Extracts selected entries into pathrootca or pathroottsa, choosing by the case-insensitive
 * prefix of each entry's last path segment. tipo "5" keeps names starting with "tsa", tipo "0"
 * keeps names starting with "ca", and tipo "3" keeps both and sends each to its own directory. Any
 * other tipo matches no branch, so every file entry is extracted with tipoentry still at its last
 * value, which starts as CA. Returns 1 if the archive is missing and 0 otherwise.
 */
public static int apriArchivioCNIPA(String archivio, String pathrootca ,String pathroottsa, String tipo) throws Exception {

        int CA=0;
        int TSA=1;
        int tipoentry=0;
        FileOutputStream fos = null;
        BufferedOutputStream targetStream = null;

        File f = new File(archivio);

        if (!f.exists()){
                writeLog2("Archivio "+archivio+" non presente");
                return 1;
        }

        ZipInputStream source = new ZipInputStream(new FileInputStream(archivio));
        ZipEntry entry = null;
        String  outFilename = "";
        boolean success = true;
        byte[] buf = new byte[1024];
        int len = 0;
        String path = "";
        String pathdirs = "";
        int ind = 0;
        File fd = null;
        File fd1 = null;
        ZipEntry theEntry = source.getNextEntry();
        File rootca = new File(pathrootca);
        File roottsa= new File(pathroottsa);
        
        // Both target directories are cleared and then recreated. mkdir creates a single level
        // only, so the parent directories must already exist.
        util.deleteDirectory(rootca);

        util.deleteDirectory(roottsa);

        rootca.mkdir();
        roottsa.mkdir();
        
        while(theEntry != null)
        {
                if (theEntry.isDirectory())
                {
                        theEntry = source.getNextEntry();
                }
                else
                {

                		String entry_name="";
                		String entry_name_new="";
                        String name = theEntry.getName();
                        entry_name=theEntry.getName();

                        // Filtering uses the last segment, while the output name is built from the
                        // full path. For example, "lista/CA/x.der" is skipped under tipo "0"
                        // because "x.der" does not start with "ca", even though it sits in a CA
                        // folder. A name such as "catalog.txt" matches "ca".
                        ind = name.lastIndexOf("/");
                        if(ind > 0)
                                name = name.substring(ind+1);

                        if(tipo.equals("5") || tipo.equals("3"))
                        {
                                if(tipo.equals("5"))
                                {
                                        if(!name.toLowerCase().startsWith("tsa"))
                                        {                        		
                                                theEntry = source.getNextEntry();
                                                continue;
                                        }
                                        else
                                        {
                                                writeLog2("Trovata entry TSA: "+name);
                                                tipoentry=TSA;
                                        }
                                }
                                else if(tipo.equals("3"))
                                {
                                        if(!name.toLowerCase().startsWith("ca") && !name.toLowerCase().startsWith("tsa"))
                                        {
                                                theEntry = source.getNextEntry();
                                                continue;
                                        }
                                        else
                                        {
                                                if(name.toLowerCase().startsWith("tsa"))
                                                {
                                                        writeLog2("Trovata entry TSA: "+name);
                                                        tipoentry=TSA;
                                                }
                                                else
                                                {
                                                        writeLog2("Trovata entry CA: "+name);
                                                        tipoentry=CA;
                                                }

                                        }                                        
                                }
                        }

                        else if(tipo.equals("0") || tipo.equals("3"))
                        {
                                if(tipo.equals("0"))
                                {
                                        if(!name.toLowerCase().startsWith("ca"))
                                        {                        		
                                                theEntry = source.getNextEntry();
                                                continue;
                                        }
                                        else
                                        {
                                                writeLog2("Trovata entry CA: "+name);
                                                tipoentry=CA;
                                        }
                                }
                                else if(tipo.equals("3"))
                                {
                                        if(!name.toLowerCase().startsWith("ca") && !name.toLowerCase().startsWith("tsa"))
                                        {
                                                theEntry = source.getNextEntry();
                                                continue;
                                        }
                                        else
                                        {
                                                if(name.toLowerCase().startsWith("tsa"))
                                                {
                                                        writeLog2("Trovata entry TSA: "+name);
                                                        tipoentry=TSA;
                                                }
                                                else
                                                {
                                                        writeLog2("Trovata entry CA: "+name);
                                                        tipoentry=CA;
                                                }

                                        }                                        
                                }                        
                        }

                        
                        
                        // Drops the first path segment and turns any further '/' into '_'. For
                        // example, "lista/CA/x.der" becomes "CA_x.der". An entry with no '/' keeps
                        // its name.
                        ind = entry_name.indexOf('/');
                        entry_name_new = entry_name;
                        if(ind > 0)
                                entry_name_new = entry_name.substring(ind+1).replace('/', '_');
                        
                      
                   
                        
		                // The root paths are concatenated directly, so each one needs a trailing
		                // separator.
		                if (tipoentry == CA)
		                	fd1 = new File(pathrootca+entry_name_new );
		                else
		                	fd1 = new File(pathroottsa+entry_name_new );
		                
		                //create output stream and writes the entry
		                fos = new FileOutputStream(fd1);
		                targetStream = new BufferedOutputStream(fos, buf.length);
                        
                                while ( (len = source.read(buf)) > 0 )
                                {
                                         targetStream.write(buf, 0, len);
                                }
                                
                                if(tipoentry == CA)
                                    writeLog3("Aggiunta entry: "+pathrootca+entry_name_new+" ("+entry_name+")");
                                else
                                    writeLog3("Aggiunta entry: "+pathroottsa+entry_name_new+" ("+entry_name+")");
                                
                                // The buffered stream is flushed and its FileOutputStream is
                                // closed for each entry. The BufferedOutputStream object is only
                                // closed once, after the loop.
                                targetStream.flush();
                                
                                if (fos != null){
                                        fos.close();
                                }
                                
                                theEntry = source.getNextEntry();
                }
        }
        
        if (source != null){
                source.close();
        }
        
        if (targetStream != null){
                targetStream.close();
        }            

        
        return 0;
        
}

	/**
	 * Writes a zip at archivio holding "<hexDN>.der" entries with the DER encoding of each
	 * certificate found for the given DN hashes in the store directories of the PAR_POLICY_FIRMA
	 * policy. Returns false, without creating the file, when no directory list comes back. It also
	 * returns false when an IOException escapes the lookup loop. In every other case it returns
	 * true, whether or not anything was found.
	 */
	public static boolean CreaArchivio(String archivio, String[] hexDNs, String tipo) throws Exception {
		CertsStore[] certsstores = null;
		X509Certificate cert = null;
		boolean trovato = false;
		int N = 0;
		
		String[] dirs = CertStorePool.getCartelle(parameters.PAR_POLICY_FIRMA);
		int count = 0;

		if (dirs == null)
		{
			return false;
		}

		N = dirs.length;
		// Each store is loaded when its turn in the loop comes, and the array is used only to hold
		// these store instances.
		certsstores = new CertsStore[N]; 
		
		
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archivio));
		try
		{
	    for (int i=0; i<N; i++) 
	    {
	    	certsstores[i] = CertsStore.getInstance(dirs[i]);
	    	byte[] buf = new byte[1024];
	    	
	    
	    	try{
		    	
		    		File fd = null;
		    		String commonName = "";
		    		int ind = 0;
		    		
		    		// count runs across all stores. If the same hash is found in a second store,
		    		// or appears twice in hexDNs, putNextEntry throws a ZipException because the
		    		// entry already exists. That exception is printed and is not counted.
		    		for(int j = 0; j < hexDNs.length; j++){
		    			// exports every certificate of this store matching one of the given DN hashes
			    		cert = certsstores[i].getCertificate(hexDNs[j], tipo);
			    		if(cert != null){
			    			
		                  	try{
		                  	 	writeLog3("esportata entry "+hexDNs[j]+" presente in " +dirs[i]);
		                  		out.putNextEntry(new ZipEntry(hexDNs[j]+".der"));	
		                   		out.write(cert.getEncoded());
		                   		out.closeEntry();
		                   		count ++;
	                  	}
		                catch (IOException e) {
		                 	e.printStackTrace();
		                }
		                	
		                trovato = true;
			    		}
		    	}
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		
		// Stops scanning once as many entries have been written as there are hashes. The finally
		// block still closes the zip. With an empty hexDNs, 0 equals 0, so the method returns
		// after the first store with an empty archive.
		if (count == hexDNs.length)
		{
			return true;
		}
	    }
		}
		finally
		{
			try{
				if(out != null)
					out.close();
			}
			catch(Exception e){}
		}
	    
	   return true;
	} 

    /**
     * Deletes children depth-first and then the directory itself, returning only the result of
     * that last delete. Results of the nested deletes are ignored, so the return value is false
     * when anything is left behind or the path never existed. An existing path is expected to be a
     * directory, because listFiles returns null for a plain file.
     */
    public static boolean deleteDirectory (File path) 
    {
    	  if( path.exists() ) {
    	    File[] files = path.listFiles();
    	    for(int i=0; i<files.length; i++) {
    	       if(files[i].isDirectory()) {
    	         deleteDirectory(files[i]);
    	       }
    	      else {
    	        files[i].delete();
    	      }
    	    }
    	  }  return( path.delete() );
    	}
	
}

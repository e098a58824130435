/*
 * Manages a file-based certificate store under the configured certstore path, keeping certificates
 * as .cer files named by an identifier and tracking them in IndexTable entries. Three static
 * tables, shared by every instance, hold the CRL, cipher (CIFRA) and signature (FIRMA) entries,
 * while each instance owns the table for its own folder under CA. Callers load the tables first
 * (loadCRL, loadCipher, loadFirma, loadCA), then add, look up, check or remove certificates, and
 * persist with Save or saveCRL. A string tipo picks the target: "0" the CA folder, "1" cipher, "2"
 * signature, "3" the branches of all of these. Integrity is judged by comparing the SHA1-based
 * identifier stored in entry slot 2 with one recomputed from the certificate file.
 */
package certstore;

import evvalio.CertificateUtils;
import evvalio.util;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class CertsStoreUtils
{
  /**
   * Table of the CA folder named by Cartella; stays null until loadCA or setIndex runs, and
   * addFile, recoverCARep and Save with tipo "0" all go through it.
   */
  private IndexTable index = null;
  private static IndexTable indexcifra = null;
  private static IndexTable indexcrl = null;
  private static IndexTable indexfirma = null;
  //3 anchor points
  // 1 for revoked certificates
  // 1 for cipher certificates
  // 1 for signature certificates
  // others for the different CA which certificates are into the CA\cartella dir

  private String Cartella="";


  /**
   * The folder name is used as a subdirectory of CA in every path this instance builds, so it must
   * not be empty when CA operations are used.
   */
  public CertsStoreUtils(String cartella)
  {
    this.Cartella=cartella;
  }

  public IndexTable getIndex()
  {
    return this.index;
  }
  public void setIndex(IndexTable indice)
  {
    this.index=indice;
  }
  public static IndexTable getIndexCRL()
  {
    return indexcrl;
  }
  public static void setIndexCRL (IndexTable index) 
  {
    indexcrl=index;
  }

  public static void setIndexCipher (IndexTable indice)
  {
    indexcifra=indice;
  }
  public static void setIndexFirma (IndexTable indice)
  {
    indexfirma=indice;
  }

  public static IndexTable getIndexCipher ()
  {
    return indexcifra;
  }
  public static IndexTable getIndexFirma ()
  {
    return indexfirma;
  }
  /**
   * Only checks that the store root exists, logging and throwing if it does not; no table is
   * loaded here.
   */
  public static void init() throws Exception
  {
    //CHECK CERT STORE
    // verifica l'esistenza del certstore


    File f=new File(evvalio.parameters.PAR_CERTSSTORE);
    if (!f.exists())
    {
      evvalio.utils.writeLog1("ERRORE - Certstore: "+evvalio.parameters.PAR_CERTSSTORE+ " doesn't exist");
      throw new Exception("Certstore: "+evvalio.parameters.PAR_CERTSSTORE+ " doesn't exist");
    }
  }

  /**
   * Writes the CRL table to indexcrl in the store root when it has been loaded; a failed save is
   * printed, not rethrown.
   */
  public static void saveCRL()
  {
    if (indexcrl!=null)
    {
      try
      {
        indexcrl.save(evvalio.parameters.PAR_CERTSSTORE+"/"+"indexcrl");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Always replaces the CRL table with a new empty one, so a missing indexcrl file leaves an empty
   * table and still returns 0; only a failing load returns 1.
   */
  public static int loadCRL()
  {
    indexcrl = new IndexTable ();
    try
    {
      File f1 = new File (evvalio.parameters.PAR_CERTSSTORE + "/indexcrl");

      if (f1.exists ())
      {
        indexcrl.load (evvalio.parameters.PAR_CERTSSTORE + "/indexcrl");
      }
    } //try
    catch (Exception e)
    {
      return 1;
    }

    return 0;
  }

  /**
   * Same pattern as loadCRL for the cipher table: an unset store path or a missing indexcipher
   * file is only logged and returns 0 with an empty table, while a load failure returns 1.
   */
  public static int loadCipher() throws Exception
{
    indexcifra = new IndexTable ();

    try
    {

      if (evvalio.parameters.PAR_CERTSSTORE != null && ! (evvalio.parameters.PAR_CERTSSTORE.equals ("")))
      {
        File f1 = new File (evvalio.parameters.PAR_CERTSSTORE + "/indexcipher");
        if (f1.exists ())
        {
          indexcifra.load (evvalio.parameters.PAR_CERTSSTORE + "/indexcipher");
        } //if
        else
        {
          evvalio.utils.writeLog1 ("Il file " + evvalio.parameters.PAR_CERTSSTORE + "/indexcipher " + " non esiste");
        }
      } //if
      else
      {
        evvalio.utils.writeLog1 ("Il path del certstore non e' stato impostato");
      }



    } //try
    catch (Exception e)
    {
      e.printStackTrace();
      return 1;
    }

    return 0;
  }

  /**
   * Mirrors loadCipher for the signature table and the indexfirma file.
   */
  public static int loadFirma() throws Exception
{



        indexfirma=new IndexTable();
        try
        {


      if (evvalio.parameters.PAR_CERTSSTORE!=null && !(evvalio.parameters.PAR_CERTSSTORE.equals("")))
      {

        File f1=new File(evvalio.parameters.PAR_CERTSSTORE+"/indexfirma");

        if (f1.exists())
        {
          indexfirma.load(evvalio.parameters.PAR_CERTSSTORE+"/indexfirma");
        }//if
          else
          {
              evvalio.utils.writeLog1("Il file "+evvalio.parameters.PAR_CERTSSTORE+"/indexfirma "+" non esiste");
          }
     } //if
     else
     {
          evvalio.utils.writeLog1("Il path del certstore non e' stato impostato")
;    }


    }//try
      catch (Exception e)
      {
       e.printStackTrace();
        return 1;
      }

        return 0;
  }



  /**
   * With a null password the fresh table stays empty and 0 is returned; otherwise both store
   * parameters must be set before the signing keys are taken from the key file with the password
   * and the folder's table is read through secureLoad, whose result is returned.
   */
  public int loadCA(String password) throws Exception
  {

    index=new IndexTable();
    int ret=0;
    if (password!=null)
    {

      if (evvalio.parameters.PAR_CERTSSTORE==null || evvalio.parameters.PAR_CERTSSTORE.equals(""))
      {
        throw new Exception ("Il parametro CERTSTORE non e' impostato");
      }
      if (evvalio.parameters.PAR_CERTSTOREKEY==null || evvalio.parameters.PAR_CERTSTOREKEY.equals(""))
      {
        throw new Exception ("Il parametro CERTSTOREKEY non e' impostato");
      }


    //la password imposta le chiavi dell'indice della CA
    //a partire da certstorekey
    try
    {
      // Keys must be set before secureLoad below, which needs them to open the protected index.
      index.setSignKeys(evvalio.parameters.PAR_CERTSTOREKEY,password);
    }catch (Exception e)
    {
      e.printStackTrace();
      throw new Exception
      ("Errore di apertura di "+evvalio.parameters.PAR_CERTSTOREKEY);
    }

    ret=index.secureLoad(Cartella,password);




}
 return ret;
  }


  //--------------------------------------------------------------
  // verifica l'integrita' di un certificato
  // cioe' se si trova il suo hash nella hashtable dei certificati radice
  //--------------------------------------------------------------
  public int checkIntegrityOne(String hashDN) throws Exception
  {
    Object[] value=null;
    byte[] digest=null;
    String hexcert=null;
    String filename=null;
    File fd=null;
    String[] files=null;
    int i=0;
    String file_to_found=hashDN+".cer";
    boolean trovato_parziale=false;
    boolean trovato_completo=false;
    // An identifier starting with "-" is treated as a suffix: the first file in the folder ending
    // with it plus ".cer" supplies the full key, so "-ab" matches "12-ab.cer" and hashDN becomes
    // "12-ab".
    if (hashDN.startsWith("-"))
    {

        File fd2=new File(evvalio.parameters.PAR_CERTSSTORE+"/CA/"+this.Cartella);
        if (fd2.exists())
        {
          files=fd2.list();
        for (i=0;i<files.length;i++)
        {
          filename=evvalio.parameters.PAR_CERTSSTORE+"/CA/"+this.Cartella+"/"+files[i];
          if (files[i].endsWith(file_to_found))
          {
              int indice=files[i].indexOf(".cer");
              hashDN=files[i].substring(0,indice);
              trovato_parziale=true;
            break;
          }
        }

       }
    }
    else
    {
        filename=evvalio.parameters.PAR_CERTSSTORE+"/CA/"+this.Cartella+"/"+hashDN+".cer";
        fd=new File(filename);
        if (fd.exists()) trovato_completo=true;

    }

    // Without a suffix match the path is rebuilt from hashDN, which undoes the per-file path left
    // by the search loop.
    if (!trovato_parziale)
    {
      filename=evvalio.parameters.PAR_CERTSSTORE+"/CA/"+this.Cartella+"/"+hashDN+".cer";
    }

    if (filename==null) //non e' stato trovato nessuno il filename e' rimasto null
    {
      evvalio.utils.writeLog2(file_to_found+" is not found");
      return 1; //errore
    }
    if (!trovato_completo && !trovato_parziale)
    {
        evvalio.utils.writeLog4(filename+" is not found");
        return 1; //errori
    }

    evvalio.utils.writeLog3("****TROVATA CA "+filename);

    // The table is needed for the lookup below; without loadCA or setIndex it is still null.
    if (index==null)
    {
      evvalio.utils.writeLog1("CA HASHTABLE ISN'T INITIALIZED");
      return 1;
    }


    value=this.index.getValue(hashDN);

    if (value==null)
    {
      // On a missing entry the table is listed and its size logged, which helps spot an index that
      // never loaded.
      index.list("");
      Iterator values=index.getValues();
      int size=index.getSize();
      if (size==0) evvalio.utils.writeLog4("Index size of "+evvalio.parameters.PAR_CERTSSTORE+"/CA/"+Cartella+" is "+size);
      evvalio.utils.writeLog2("Controllo integrita' fallito: il certificato di CA "+hashDN+" non e' presente nell'hashtable");
      return 1;
    }

    // The identifier is rebuilt the same way addFile builds slot 2: SHA1 over the DER encoding,
    // then newUniqueId, so the two can be compared as strings.
    X509Certificate x509=CertificateUtils.makeX509Cert(filename);
    byte[] certarr=x509.getEncoded();
    byte[] certarrhash=evvalio.util.digest(certarr,"SHA1");
    hexcert=evvalio.util.newUniqueId(certarrhash,"SHA1");
    if (!value[2].equals(hexcert))
    {
      evvalio.utils.writeLog2("INTEGRITY CHECK FAILED: ");
      evvalio.utils.writeLog2((String)value[0]);
      evvalio.utils.writeLog2("("+hashDN+".cer)");
      evvalio.utils.writeLog2("is tampered");

      return 1;
    }

    return 0;
  }


  /**
   * Drops from this folder's table every entry whose .cer file is gone or whose recomputed
   * identifier differs from slot 2; it changes only the in-memory table, so Save with tipo "0" is
   * needed to keep the result.
   */
  public int recoverCARep() throws Exception
  {
    Iterator iter=this.index.getValues();
    int iret=0;
    String filename=null;
    String[] s=null;
    Object key=null;
    File fd=null;
    Vector v=new Vector();
    Object[] value=null;
    while (iter.hasNext())
    {
        // Keys are gathered in v and removed after the loop so the table is not changed while it
        // is being iterated.
        key=iter.next();
        filename=evvalio.parameters.PAR_CERTSSTORE+"/CA/"+this.Cartella+"/"+(String)key+".cer";
        fd=new File(filename);
        if (!fd.exists())
        {
          v.add(key);
          evvalio.utils.writeLog2("THE CERTIFICATE "+filename+" DOESN'T EXIST ANYMORE. THE ENTRY WILL BE REMOVED");
          continue;
        }

          value=this.index.getValue((String)key);
            // If a file exists but cannot be parsed, the exception leaves the method before any
            // entry is removed.
            X509Certificate x509=CertificateUtils.makeX509Cert(filename);
            byte[] certarr=x509.getEncoded();
            byte[] certarrhash=evvalio.util.digest(certarr,"SHA1");
            String hexcert=evvalio.util.newUniqueId(certarrhash,"SHA1");
            if (!value[2].equals(hexcert))
            {
              v.add(key);
              evvalio.utils.writeLog2("INTEGRITY OF CERTIFICATE "+filename+" CANNOT BE GUARANTEEDED.\n THE FILE WILL BE REMOVED");
            }

    }
    // Both paths return 0; when no entry was removed the second message is logged instead.
    if (v.size()>0)
    {
      for (int i=0;i<v.size();i++)
      {
        this.index.removeValue((String)v.elementAt(i));
      }
      evvalio.utils.writeLog2("Certificate store restored after integrity check failure");
      return 0;
    }
    evvalio.utils.writeLog2("INTEGRITY OF CERTSTORE CAN'T BE GUARANTEEDED");
    return 0;
  }

  /**
   * Checks only the layout: the store root, its CA directory and its CRL directory must exist, and
   * the first missing one returns 1.
   */
  public static int checkIntegrityAll() throws Exception
  {


    int iret=0;
    File f=new File(evvalio.parameters.PAR_CERTSSTORE);
    if (!f.exists())
    {
      evvalio.utils.writeLog2("THE DIRECTORY "+evvalio.parameters.PAR_CERTSSTORE +" DOESNT'T EXIST");
      iret=1;
      return iret;
    }
    f=new File(evvalio.parameters.PAR_CERTSSTORE+"/CA/");
    if (!f.exists())
    {
      evvalio.utils.writeLog2("THE DIRECTORY "+evvalio.parameters.PAR_CERTSSTORE +"/CA/ DOESNT'T EXIST");
      iret=1;
      return iret;
    }
    f=new File(evvalio.parameters.PAR_CERTSSTORE+"/CRL");
    if (!f.exists())
    {
      evvalio.utils.writeLog2("THE DIRECTORY "+evvalio.parameters.PAR_CERTSSTORE +"/CRL/ DOESNT'T EXIST");
      iret=1;
      return iret;
    }

    evvalio.utils.writeLog3("CertStore structure OK");
    return 0;
  }



  // controlla l'integrita' della cartella della CA
  // per ogni entry dell'hashtable il file corrispondente e' presente
  //e il suo hash e' corretto
  public int checkIntegrityCartella() throws Exception
  {

    File f=new File(evvalio.parameters.PAR_CERTSSTORE+"/CA/"+this.Cartella);
    int iret=0;
    if (!f.exists())
    {
      evvalio.utils.writeLog2("THE DIRECTORY "+evvalio.parameters.PAR_CERTSSTORE +"/CA/"+this.Cartella+" DOESNT'T EXIST");
      return iret;
    }

    evvalio.utils.writeLog3("Index size of "+this.Cartella+": "+index.getSize());
    Iterator iter=this.index.getValues();
    String filename=null;
    String[] s=null;
    Object key=null;
    while (iter.hasNext())
    {
        key=iter.next();
        iret=this.checkIntegrityOne((String)key);
        if (iret==1)
        {
          evvalio.utils.writeLog1("Fallito il controllo di integrita' della cartella "+this.Cartella);
          return iret;
        }

    }
    evvalio.utils.writeLog3("Certificate integrity OK");
    return 0;

  }



  //restituisce un nome per il certificato passato
  // ricavato da SN e givenname oppure dal CN del subject DN
  public String getNameFromDN(X509Certificate x509) throws Exception
  {
    String dn=x509.getSubjectDN().toString();
    String serial=null;
    String GN=null;
    String SN=null;
    String CN=null;
    String elem="";

    StringTokenizer st=new StringTokenizer(dn,",");
    while (st.hasMoreElements())
    {
      elem=(String)st.nextElement();
      elem=elem.trim();
      if (elem.toLowerCase().startsWith("sn="))
      {
        SN=elem.substring(3);
      }
      // The offsets skip the attribute name and "=": "givenname=" has 10 characters and
      // "serialnumber=" has 13.
      if (elem.toLowerCase().startsWith("givenname"))
      {
        GN=elem.substring(10);
      }
      if (elem.toLowerCase().startsWith("serialnumber"))
      {
        serial=elem.substring(13);
      }
      if (elem.toLowerCase().startsWith("cn="))
      {
        CN=elem.substring(3);
      }
      // A surname alone is not enough; it is returned only as "SN,GN" once a given name has also
      // been seen.
      if (GN!=null && SN!=null)
        return SN+","+GN;
      if (serial!=null) return serial;
      if (CN!=null) return CN;

    }
    // An empty string means no token matched any of the four prefixes.
    return "";
  }


  //restituisce un entry della hashtable relativo al certificato con chiave key
  //delegate to IndexTable
  public Object[] getValue(String key,String tipo)
  {
    return this.index.getValue(key);
  }

  /**
   * Each table is saved only when tipo selects it: "1" cipher, "2" signature, "0" the CA folder
   * and "3" all three; the password is used only for the CA index.
   */
  public void Save(String tipo,String password) throws Exception
  {
    if ((tipo.equals("1")) || (tipo.equals("3")))
    {
      try
      {

        if (indexcifra!=null)  indexcifra.save(evvalio.parameters.PAR_CERTSSTORE+"/"+"indexcipher");

      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    if ((tipo.equals("2") )|| (tipo.equals("3")))
    {
      try
      {

        if (indexfirma!=null) indexfirma.save(evvalio.parameters.PAR_CERTSSTORE+"/"+"indexfirma");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    if ((tipo.equals("0")) || (tipo.equals("3")))
    {
      try
      {
        if (index!=null)
        {
          index.getSize();
          // The CA index lives inside its own folder, unlike the cipher and signature files in the
          // store root.
          String indice=evvalio.parameters.PAR_CERTSSTORE+"/CA/"+this.Cartella+"/"+"index";
          File ind=new File(indice);
          // Exceptions from secureSave go to the empty catch, so Save returns normally even when
          // the CA index was not written.
          try
          {
            this.index.secureSave(indice,password);
          }
          catch (Exception e)
          {
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

  }




  //aggiunge il certificato x509 al certstore
  // la chiave della hashtable e' l'identificativo del certificato
  // Un entry per questo certificato viene aggiunta nell'hash dei certificati appartenenti alla stessa CA
  public int addFile(X509Certificate x509,String tipo) throws Exception
  {

    byte[] certarr=null;
    String dn=x509.getSubjectDN().toString();
    boolean[] ku=x509.getKeyUsage();
    Date scadenza=x509.getNotAfter();
    String hexDN=evvalio.CertificateUtils.getCertificateId(x509,evvalio.parameters.TIPO_SUBJECT_KEYID);
    certarr=x509.getEncoded ();
    byte[] certarrhash=evvalio.util.digest(certarr,"SHA1");
    String  hexcert=evvalio.util.newUniqueId(certarrhash,"SHA1");
    evvalio.utils.writeLog4("              Hexadecimal(key):"+hexDN);

    //se viene usato come cifra
    // lo aggiunge ad una apposita HashTable e lo copia con nome .cer come chiave in un apposito directory
    if ((tipo.equals("1")) || (tipo.equals("3")))
    {
      // Key usage bit 2 is keyEncipherment in the X.509 order; a certificate without a key usage
      // extension gives null and is refused here.
      if (ku!=null && ku[2]) //il certificato ha il bit di keyEncipherment impostato
      {
          Object[] arr=new Object[4];
          arr[0]=this.getNameFromDN(x509)+"|"+dn;
          arr[1]=scadenza;
          arr[2]=hexcert;
          // Cipher entries have four slots, the last a preselection flag starting at "0", and slot
          // 0 joins the derived name and the full DN with "|".
          arr[3]="0"; //non preselezionato

          evvalio.utils.writeLog4("              DN(1):"+(String)arr[0]);
          evvalio.utils.writeLog4("              Expiration date(2):"+arr[1]);
          evvalio.utils.writeLog4("              preselected(4):"+(String)arr[3]);
          File fd=new File(evvalio.parameters.PAR_CERTSSTORE+"/CIFRA");
          if (!fd.exists())
          {
            fd.mkdir();
          }
          util.fileCopy(x509,hexDN+".cer",evvalio.parameters.PAR_CERTSSTORE+"/CIFRA");

          if (indexcifra==null)
          {
            evvalio.utils.writeLog2("CIPHER HASHTABLE NOT INITIALIZED");
          }
          else
          {
            indexcifra.addValues(hexDN,arr);
          }
          return 0;

      }
      else
      {
        // Only tipo "1" fails here; tipo "3" falls through to the signature test.
        if (tipo.equals("1"))
        {
          evvalio.utils.writeLog2("THE CERTIFICATE ISN'T A CIPHER CERTIFICATE");
          return evvalio.parameters.ERR_NOTCIPHER;
        }
      }
    }



      if ((tipo.equals("2") ) || (tipo.equals("3")))
      {
        // Bit 1 is nonRepudiation; signature entries have only three slots, without the flag or
        // folder of the other kinds.
        if (ku!=null && ku[1])//il cert ha il bit di nonrepudiation impostato
        {
          Object[] arr=new Object[3];
          arr[0]=dn;
          arr[1]=scadenza;
          arr[2]=hexcert;

          evvalio.utils.writeLog4("              DN(0):"+(String)arr[0]);
          evvalio.utils.writeLog4("              Expiration date(1):"+arr[1]);

          File fd=new File(evvalio.parameters.PAR_CERTSSTORE+"/FIRMA");
          if (!fd.exists()) fd.mkdir();
          evvalio.util.fileCopy(x509,hexDN+".cer",evvalio.parameters.PAR_CERTSSTORE+"/FIRMA");
          if (indexfirma==null)
          {
            evvalio.utils.writeLog2("SIGNATURE HASHTABLE NOT INITIALIZED");

          }
          else
          {
            indexfirma.addValues(hexDN,arr);
          }
          return 0;

        }
        else
        {
          // As above, tipo "3" goes on to the CA branch when the bit is missing.
          if (tipo.equals("2"))
          {
            evvalio.utils.writeLog2("THE CERTIFICATE ISN'T A SIGNATURE CERTIFICATE");
            return evvalio.parameters.ERR_SIGNATURE;
          }
        }

      }

      // CA certificates need no key usage test. Slot 3 records the folder, and index must already
      // be set by loadCA or setIndex or addValues throws.
      if ((tipo.equals("0")) || (tipo.equals("3")))
      {

            Object[] arr=new Object[4];
            arr[0]=dn;
            arr[1]=scadenza;
            arr[2]=hexcert;
            arr[3]=Cartella;
            evvalio.utils.writeLog4("              DN(1):"+(String)arr[0]);
            evvalio.utils.writeLog4("              Expiration date(2): "+arr[1]);
            evvalio.utils.writeLog4("              cartella(4): "+(String)arr[3]);

            File fd=new File(evvalio.parameters.PAR_CERTSSTORE+"/CA/"+Cartella);
            if (!fd.exists()) fd.mkdir(); //se non e' presente la cartella la crea

            util.fileCopy(x509,hexDN+".cer",evvalio.parameters.PAR_CERTSSTORE+"/CA/"+Cartella);

            index.addValues(hexDN,arr);
      }

    // A tipo outside "0" to "3" matches no branch and still reaches this log and returns 0.
    evvalio.utils.writeLog4("Certificate "+hexDN+".cer imported into CertStore");
    return 0;

  }

  //controlla se il certificato con hash id esiste gia' nelle cartelle del certstore
  public boolean isIn(String id,String tipo) throws Exception
  {
      File f=null;
      if ((tipo.equals("1")) || (tipo.equals("3")))
      {
        f=new File(evvalio.parameters.PAR_CERTSSTORE+"/CIFRA/"+id+".cer");
        if (f.exists())
          return true;
        else return false;
      }
      if ((tipo.equals("2") ) || (tipo.equals("3")))
      {
        f=new File(evvalio.parameters.PAR_CERTSSTORE+"/FIRMA/"+id+".cer");
        if (f.exists())
          return true;
        else return false;
      }
      if ((tipo.equals("0")) || (tipo.equals("3")))
      {
        f=new File(evvalio.parameters.PAR_CERTSSTORE+"/CA/"+this.Cartella+"/"+id+".cer");
        if (f.exists())
          return true;
        else return false;
      }
    return false;

  }


  //Aggiunge un file al certstore
  // o come certificato di CA o come certificato di chiave di cifra
  // se tipo =0 aggiunge il certificato ad una categoria dei certificati radice
  // se tipo =1 aggiunge il certificato alla categoria dei certificati di cifra

  public int addFile(String filename,String tipo) throws Exception
  {
    File fdtemp=null;
    X509Certificate x509=null;
    fdtemp=new File(filename);

    evvalio.utils.writeLog4("Adding certificate "+filename+" to "+this.Cartella);

    if (fdtemp.isDirectory())
    {
      evvalio.utils.writeLog2("****FILE "+filename+" IS A DIRECTORY");
      return evvalio.parameters.ERR_ISDIR;
    }
    if (!fdtemp.exists())
    {
      evvalio.utils.writeLog2("****FILE "+filename+" DOESN'T EXIST");
      return evvalio.parameters.ERR_NOT_EXIST;
    }
    try
    {


      x509=CertificateUtils.makeX509Cert(filename);
    }
    catch (Exception e)
    {
      evvalio.utils.writeLog2("****FILE "+filename+" ISN'T A CERTIFICATE");
      return evvalio.parameters.ERR_NOTCERT;
    }
    if (x509==null)
    {
      evvalio.utils.writeLog2("****FILE "+filename+" ISN'T A CERTIFICATE");
      return evvalio.parameters.ERR_NOTCERT;
    }

    return this.addFile(x509,tipo);
  }


  /**
   * Tries every entry of dir, continuing after failures; each failure appends "name: message" to
   * errori and the result becomes 1, while a dir that cannot be listed returns 600.
   */
  public int addAll(String dir,String tipo,Vector errori) throws Exception
  {
    File fd=new File(dir);
    // A missing directory is created, so the listing below is normally empty rather than null.
    if (!fd.exists())
    {
      evvalio.utils.writeLog2("DIRECTORY "+dir+" NOT EXISTING. The directory will be created");
      fd.mkdir();
    }
    String[] filenames=fd.list();
    String filename=null;
    if (filenames==null)
    {
      evvalio.utils.writeLog2("NO CERTIFICATE IN "+dir);
      return 600;
    }

    int size=filenames.length;
    int iret=0;
    File filecert=null;
    boolean flag=true;
    int ret=0;
    for (int i=0;i<size;i++)
    {
      filename=dir+"/"+filenames[i];

      iret=this.addFile(filename,tipo);

      if (iret!=0)
      {
        errori.add(filenames[i]+": "+util.getMessage(iret));
        if (ret==0) ret=1;
      }
    }

    return ret;
  }


  public void removeAll(String dir)
  {
    util.deletefilesInDir(dir);
  }


  //rimuove un singolo certificato
  //tipo 0 rimuove un certificato di CA
  // tipo 1 rimuove un certificato di cifra
  // tipo 2 rimuove un certificato di firma
  public int removeOne(String hashDN,String tipo)
{
    String filename=null;
    File fd=null;
    if (tipo.equals("1"))
    {
      filename=evvalio.parameters.PAR_CERTSSTORE+"/CIFRA/"+hashDN+".cer";
    }
    else if (tipo.equals("0"))
    {
      filename=evvalio.parameters.PAR_CERTSSTORE+"/CA/"+this.Cartella+"/"+hashDN+".cer";
    }
    else if (tipo.equals("2"))
    {
      filename=evvalio.parameters.PAR_CERTSSTORE+"/FIRMA/"+hashDN+".cer";
    }

    fd=new File(filename);
    if (fd!=null)
    {
      if (!fd.exists())
      {
        evvalio.utils.writeLog2("FILE "+filename+" DOESN'T EXIST");
        return 1;
      }
      fd.delete();
    }


    // The table follows the same codes as the path above, with any code other than "0" or "2"
    // going to the cipher table.
    if (tipo.equals("0"))
    {
      this.index.removeValue(hashDN);
    }
    else if (tipo.equals("2"))
    {
      indexfirma.removeValue(hashDN);
    }
    else
    indexcifra.removeValue(hashDN);




    evvalio.utils.writeLog2(filename+"DELETED");
    return 0;
}


  //permette di estrarre un determinato certificato dal suo hash
  // se tipo=0 cerca un certificato di CA
  // altrimenti un cert cifra

  public X509Certificate getCertificate(String hashDN,String tipo) throws Exception
  {
    String[] value=null;
    String filename=null;
    File fd=null;
    int iret=0;
    if (tipo!=null)
    {
      //trova come path del file del certificato passatogli
      if (tipo.equals("0"))
      {
        if (!hashDN.startsWith("-"))
        {
          filename=evvalio.parameters.PAR_CERTSSTORE+"/CA/"+this.Cartella+"/"+hashDN+".cer";
        }
        else
        {

         File fd2=new File(evvalio.parameters.PAR_CERTSSTORE+"/CA/"+this.Cartella);
         if (fd2.exists())
         {
          String[] files=fd2.list();
          for (int i=0;i<files.length;i++)
          {
           if (files[i].endsWith(hashDN+".cer"))
           {
               filename=evvalio.parameters.PAR_CERTSSTORE+"/CA/"+this.Cartella+"/"+files[i];
             break;
           }
         }
       }
        }
      }
      else
      {
        filename=evvalio.parameters.PAR_CERTSSTORE+"/CIFRA/"+hashDN+".cer";
      }
    }
    X509Certificate cert=null;

    if (filename!=null)
    {
      File fd2=new File(filename);
      if (fd2.exists())
      {
        // CA certificates are only returned after passing the integrity check against this
        // folder's table.
        if (tipo.equals("0"))
        {
          iret=checkIntegrityOne(hashDN);
          if (iret==1) return null;
        }

        cert=getCertificateByFilename(filename);
      }
      else
      {
        evvalio.utils.writeLog4(filename+" is not found");
      }
    }

    return cert;
  }

    /**
     * Gathers every certificate whose key is in this folder's table and whose .cer file exists; no
     * self-signature test is made here, and any tipo other than "0" gives an empty set.
     */
    public Set getSelfSignedCertificates(String tipo) throws IOException,
                                                             CertificateException,
                                                             NoSuchProviderException
    {
        String[] value = null;
        String filename = null;
        File fd = null;
        Set list = new HashSet();
        int iret = 0;
        if (tipo != null)
        {
            if (tipo.equals("0"))
            {
                File fd2 = new File(evvalio.parameters.PAR_CERTSSTORE +
                                    "/CA/" + Cartella);
                if (fd2.exists())
                {
                    Iterator it = index.getValues();
                    Object[] s = null;
                    while (it.hasNext())
                    {
                        String key = (String) it.next();
                        filename = evvalio.parameters.PAR_CERTSSTORE +
                                   "/CA/" + Cartella +
                                   "/" + key + ".cer";
                        File f = new File(filename);
                        if (f.exists())
                        {
                            X509Certificate certificate = CertificateUtils.makeX509Cert(filename);
                            list.add(certificate);
                        }
                    }
                    return list;
                }
            }
        }
        return list;
    }
    /**
     * Turns a parse failure into null after printing the trace, so callers must test the result.
     */
    public static X509Certificate getCertificateByFilename(String filename) throws Exception
{
 byte[] certdata=null;
 X509Certificate cert=null;
 try
 {
   cert=CertificateUtils.makeX509Cert (filename);
   return cert;
 }
 catch (Exception ex)
 {
    ex.printStackTrace();
    return null;
 }
}
}

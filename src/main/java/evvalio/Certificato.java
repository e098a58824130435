package evvalio;

import certificateinfo.CertificateParse;

import certstore.CertStorePool;
import certstore.CertsStore;

import crl.CrlAccelerator;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/** 
 * Libreria per la gestione dei certificati digitali per applicazioni di firma
 * digitale. La libreria usa le librerie bouncycastle.org e il package CertStore.
 * 
 * Implements certificate methods, it's used for verification of signature or for
 * verification of Timestamp. The abstract methods are implemented in the subclasses.
 *
 */
abstract public class Certificato {
			
  protected boolean CRLCHECKENABLE=true; // indica se effettuare i controlli di revoca
  protected X509Certificate cert=null;  // certificato applicazione
  protected X509Certificate cert_authority=null; // certificato CA che ha emesso cert
  protected String policy; // policy della verifica (eventuale)
  protected CertsStore certsstore=null; // oggetto CertsStore contenente i certificati e le crl per verifica
  protected String cartella=null; // cartella CertsStore
  protected String tipo=""; // tipo di certificato
  
  // dichiarazioni di metodi che le sottoclassi devono implementare
  public abstract String leggiIDSigner(); // restituisce l'identificativo di chi ha firmato
  public abstract boolean KUCheck(Risultati r) throws Exception; 
  public abstract boolean Check(Risultati r) throws Exception;
  public abstract void verificaFormato(Risultati risultati,Date datainput) throws Exception;
  /**
   * Costruttore della classe
   * @param cert certificato su cui operare
   * @param _cartella cartella del CertsStore
   * @param crl_check se gestire o meno i controlli di revoca
   * @throws Exception
   */
	public Certificato(X509Certificate cert,String _cartella,Boolean crl_check) throws Exception 
    {
      this.cert=cert;
      this.cartella=_cartella;
      this.CRLCHECKENABLE=crl_check; 
      certsstore=CertsStore.getInstance(_cartella);
    }
	
	/**
	 * No application certificate is set here. Methods that use cert need it to be assigned before
	 * they are called.
	 */
	public Certificato(String _cartella,Boolean crl_check) throws Exception 
    {
      this.cartella=_cartella;
      this.CRLCHECKENABLE=crl_check;  
      certsstore=CertsStore.getInstance(_cartella);
    }
	
	/**
	 * Permette di capire se il certificato ha l'AKI
	 * @param certificato certificato da esaminare
	 * @return true se l'AuthorityKeyIdentifier e' presente
	 * @throws Exception
	 */
	public static boolean getAKI(X509Certificate certificato) throws Exception
	{
		boolean flag=true;
		byte[] aki=CertificateParse.getAuthorityKeyId(certificato);
		if (aki==null)
			flag=false;
		return flag;
	}
				
	/**
	 * Restituisce un riferimento al CertStore
	 * @return CertsStore
	 */
	public CertsStore getCertstore()
	{
	  return certsstore;
	}
	
	/**
	 * Restituisce un riferimento al certificato applicazione
	 * @return certificato applicazione
	 */
	public X509Certificate getCertificato()
	{
	  return cert;
	}

	/**
	 * Restituisce true se bisogna effettuare il controllo di revoca sul certificato
	 * @return boolean
	 */
	public boolean CRLCheckenbled()
	{
	   return CRLCHECKENABLE;	
	}
	
	/**
   * (Re)Inizializzazione dell'oggetto CertsStore
   * @throws Exception
   */
	public void init() throws Exception
	{
	  // Re-obtains the CertsStore for the current folder. Needed after the folder's contents or
	  // cartella have changed.
	  certsstore=CertsStore.getInstance(cartella);	
	}
	
	/**
	* (Re)Imposta il valore del campo cartella e reinizializza il CertStore
	* @throws Exception
	*/
	public void setCartella(String cartella) throws Exception
	{
	 this.cartella=cartella;
	 certsstore=CertsStore.getInstance(cartella);	
	}
	
	/**
	 * Restituisce i CertsStore associati alla policy
	 * @param pol policy
	 * @return i CertsStore trovati, null se nessuno
	 * @throws Exception
	 */
	public static CertsStore[] getCertStores(String pol) throws Exception
    {
		CertsStore[] certsstores=null;
    	String[] dirs=CertStorePool.getCartelle(pol);    	    	    	
    	if (dirs==null) // nessun certstore trovato con questa policy
    		return null;
    	int len=dirs.length;
    	certsstores=new CertsStore[len];
    	for (int i=0;i < len;i++)
    		certsstores[i]=CertsStore.getInstance(dirs[i]);
      return certsstores;
    }
    

	/**
	 * Trova la CA trusted che ha emesso il certificato del sottoscrittore
	 * @param risultati
	 * @return int esito dell'operazione
	 */
	public int trovaCAValida(Risultati risultati) throws Exception
	{
	 return trovaCAValida(risultati,null);	
	}
	
   /**
    * Trova la CA che ha emesso il certificato
    * @param risultati
    * @param id_cert
    * @return X509Certificate
    */
	public X509Certificate trovaCA(Risultati risultati,String[] id_cert) throws Exception
	{
	  int iret=0;	
	  boolean res=true;      
      X509Certificate certAuthority=null;
	  String[] cartella_=new String[1];
	  if (certsstore!=null)
	  {
	    certAuthority=CertificateUtils.getCACertificate(cert,certsstore,cartella_,id_cert);    
	  }
	  else
	  {
	    utils.writeLog4("The CertStore directory "+cartella+" cannot be found. Check if the policy is correct");
	  }
	  return certAuthority;
	}
	
   /**
    * Trova la CA trusted che ha emesso il certificato, all'interno del CertPath
    * @param risultati
    * @param lista_certs_subca certificati intermedi del certpath
    * @param data data di riferimento della verifica
    * @param lastintermediatecertAuthority ultimo certificato del certpath
    */
	public int trovaCAValidaNelCertPathEValidaCert(Risultati risultati,ArrayList lista_certs_subca,Date data,X509Certificate lastintermediatecertAuthority) throws Exception
	{
	  Checks vc=null;	
	  vc=risultati.getVerifyChecks();
	  int iret=0;	
	  String[] id_cert=new String[1];
      X509Certificate certAuthority=null;
	  RisultatiVerifica ris=null;
	  String[] cartella_=new String[1];
      PKIXCertPathValidatorResult result=null;  
      X509Certificate subca_father=null;
      X509Certificate subca_son=null;
      int ret=0;
      boolean is_ca=true;
	  if (risultati instanceof RisultatiVerifica)
		  ris=(RisultatiVerifica)risultati;
	  else
		  return iret;
	  if (lastintermediatecertAuthority!=null)
	  {
		  if (certsstore!=null)
		  {
		    // Trust is anchored by finding the issuer of the last path certificate in the
		    // CertsStore. That CA then becomes the only trust anchor for the path validation
		    // below.
		    certAuthority=CertificateUtils.getCACertificate(lastintermediatecertAuthority,certsstore,cartella_,id_cert);
		    if (certAuthority!=null)
		    {
		      utils.writeLog4("Verificata attendibilita' ultimo certificato del certpath: "+lastintermediatecertAuthority.getSubjectDN().toString()+" rispetto ala cartella "+cartella+". CA fidata: "+certAuthority.getSubjectDN());
		      risultati.setIssuerCert(certAuthority);
		      iret=0;
		    }
		    else
		    { 
		       iret=89; // certificato (CA?) non trusted
			}
		 }
		 else // certstore
		   iret=89; // certificato (CA?) non trusted
		 if (iret!=0)
         { 
           vc=ris.getVerifyChecks();      
           vc.setSignerTrustCheck(1);
		   vc.setSignerTrustCodeCheck(iret);
         }
		 else
		 {
			 // Preset to non-zero so that only a completed path validation leaves 0. Every
			 // exception below maps to 81.
			 iret=1;
			 try //verifica il certpath
			 {
				 Set trustAnchors=new HashSet();
				 //certificato della CA
				 trustAnchors.add(certAuthority);
				 // Intermediates are handed over as an unordered set, so their order in the list
				 // does not matter for path validation.
				 Set intcerts=new HashSet(lista_certs_subca); 
				 result=CertPathVerifier.verifyCertificate(cert,trustAnchors,intcerts);
				 iret=0;
				 utils.writeLog4("Validazione certpath OK per "+risultati.getSignerDN());
			}
			catch (NoSuchAlgorithmException e2) 
    		{
    			iret=81;
    			utils.writeLog3("Errore validazione certpath("+cartella+"): "+e2.getMessage()+" "+e2.getCause());
    			// eccezione tipo NoSuchAlgorithm
    		}
    		catch (NoSuchProviderException e) 
    		{
    			iret=81;
    			utils.writeLog3("Errore validazione certpath("+cartella+"): "+e.getMessage()+" "+e.getCause());
    			// -- no provider
    		}
    			catch (InvalidAlgorithmParameterException e2) 
    		{
    			iret=81;
    			utils.writeLog3("Errore validazione certpath("+cartella+"): "+e2.getMessage()+" "+e2.getCause());
    		}
    		catch (CertPathValidatorException e2) 
    		{
    			iret=81;
    			utils.writeLog3("Errore validazione certpath ("+cartella+"): "+e2.getMessage()+" "+e2.getCause());
    		}
    		catch (Exception e2) 
    		{
    			e2.printStackTrace();
    			iret=81;
    			utils.writeLog3("Altri errori("+cartella+"): "+e2.getMessage()+" "+e2.getCause());
    		}
    		// Trust is marked ok only after path validation has succeeded. The CA validity dates
    		// are checked after that.
    		if (iret==0) // se validato il CertPath, verifica le date
    		{
    		  vc=risultati.getVerifyChecks();                           
    		  vc.setSignerTrustCheck(0);
   		      vc.setSignerTrustCodeCheck(iret);   		       
   		      ris.setCartellaCertStore(cartella);
    		  if (certAuthority!=null)
    		  {
    		    iret=checkCAExpiration(certAuthority,risultati,data);
    		    // ORA VERIFICA IL CERTIFICATO PER LA CRL SERVE LA SUBCA X1
    		    
    		    // is_ca: flag che indica se ente certificatore (e' una CA)
                int size=lista_certs_subca.size();   		    
                // Each intermediate is checked against the next one in the list, its issuer. The
                // last one is checked against the trusted CA. Results go into the checks; ret is
                // not used for the return value.
                for (int i=0;i < size;i++)
                {
                  subca_son=(X509Certificate)lista_certs_subca.get(i);	
                  utils.writeLog4("Controllo stato revoca della subca "+i+subca_son.getSubjectDN());
                  if (i==size-1)     
                  {    
                    // is_ca is true here, so a revoked intermediate yields 109 and a missing CRL
                    // (126) is not recorded.
                    ret=readStatus(subca_son,certAuthority,risultati,data,null,is_ca);
                  }
                  else // verifica rispetto alla CA successiva, che e' la sua emettitrice
                  {
                    subca_father=(X509Certificate)lista_certs_subca.get(i+1);
                    ret=readStatus(subca_son,subca_father,risultati,data,null,is_ca);
                  }  
                  
                }
                
	  		    
    		  }
    		}
    		else
    		{
    		  vc=ris.getVerifyChecks();
    		  vc.setSignerTrustCheck(1);
    		  vc.setSignerTrustCodeCheck(iret);
    		}
		 }
	  }
      else // non esiste la CA del firmatario
      {
		// No last path certificate means the signer's CA is unknown. This is reported as 91.
		iret=91;
   	    ris.getVerifyChecks().setSignerTrustCodeCheck(iret);
		ris.getVerifyChecks().setSignerTrustCheck(1);
      }
	  return iret;
	}
	
	
	/**
	 * Trova la CA trusted che ha emesso il certificato del sottoscrittore
	 * @param risultati
	 * @return int esito dell'operazione
	 */
	public int trovaCAValidaNelCertPathEValidaCert(Risultati risultati,Date data) throws Exception
	{
	  int iret=1;
      RisultatiVerifica ris=null;
      if (risultati instanceof RisultatiVerifica)
      {
         ris=(RisultatiVerifica)risultati;   
         X509Certificate lastintermediatecertAuthority=ris.getLastPathCert();
         ArrayList certpath=ris.getCertPath();
         iret = trovaCAValidaNelCertPathEValidaCert(risultati,certpath,data,lastintermediatecertAuthority);
      }
      else
      {
    	  utils.writeLog3("Errore di validazione del CertPath: atteso un oggetto di tipo RisultatiVerifica");
      }
	  return iret;
	}
	/**
	 * Trova la CA trusted che ha emesso il certificato del sottoscrittore
	 * @param risultati
	 * @return int esito dell'operazione
	 */
	public int trovaCAValida(Risultati risultati,Date data) throws Exception
	{
	  Checks vc=null;	
	  int iret=0;	

      Risultati ris=null;
	  if (risultati instanceof RisultatiVerifica)
	     ris=(RisultatiVerifica)risultati;
	  else 
      {
        if (risultati instanceof RisultatiVerificaMarca)
        	ris=(RisultatiVerificaMarca)risultati;
	    else
	    {iret=1;return 1;}
      }
		String[] id_cert=new String[1];
      	X509Certificate certAuthority=trovaCA(risultati,id_cert);
		// Verifies the signature on cert with the issuer's public key. The result is 89 when no
		// issuer was found and 81 when the signature does not verify.
		iret=checkCertificateTrust(certAuthority,risultati,data); 
		ris=risultati;		
		if (iret!=0) // la CA non e' stata trovata o non ha validato il certificato
        { 
           vc=ris.getVerifyChecks();      
           vc.setSignerTrustCheck(1);
		   vc.setSignerTrustCodeCheck(iret);
        }
        else
        {
          vc=risultati.getVerifyChecks();            
          vc.setSignerTrustCheck(0);
   	      vc.setSignerTrustCodeCheck(iret);
   	      utils.writeLog3("Certificato validato dalla CA emettitrice "+id_cert[0]);
   	      ris.setCartellaCertStore(cartella);
   	      // The issuing CA is remembered only once it has verified the certificate.
   	      cert_authority=certAuthority;		
   	      if (certAuthority!=null)
   	        iret=checkCAExpiration(certAuthority,risultati,data);
        }
	  return iret;
	}
	
	/**
	 * Methods which implements some checks related to certificate 
	 * @param risultati instance of Risultati
	 * @param datainput data of the verification
	 */
    public void readInfo(Risultati risultati,Date datainput) throws Exception
    {
      readInfo(risultati,datainput,cert); // legge i dati relativi al certificato
    }    
    
    
    /**
     * Converte i booleani nella stringa del KeyUsage
     * @param k
     * @return stringa che riporta i KU presenti
     */
    public static String getKU(boolean [] k)
    {
      String Tipo="";
      if (k[0])
      {
        if (Tipo.equals(""))
				Tipo="digitalSignature";
					else
				Tipo=Tipo+","+"digitalSignature";
      }
      if (k[1])
      {
        if (Tipo.equals(""))
	  			Tipo="nonRepudiation";
					else
				Tipo=Tipo+","+"nonRepudiation";
      }
      if (k[2])
      {
        if (Tipo.equals(""))
				Tipo="keyEncipherment";
					else
				Tipo=Tipo+","+"keyEncipherment";
      }
      if (k[3])
      {
        if (Tipo.equals(""))
				Tipo="dataEncipherment";
					else
				Tipo=Tipo+","+"dataEncipherment";
       }
       if (k[4])
       {
         if (Tipo.equals(""))
				Tipo="keyAgreement";
					else
				Tipo=Tipo+","+"keyAgreement";
        }
        if (k[5])
        {
          if (Tipo.equals(""))
	  			Tipo="keyCertSign";
					else
				Tipo=Tipo+","+"keyCertSign";
         }
         if (k[6])
         {  
           if (Tipo.equals(""))
	  			Tipo="cRLSign";
				else
				Tipo=Tipo+","+"cRLSign";
          }
          if (k[7])
          {  
            if (Tipo.equals(""))
	  			Tipo="encipherOnly";
					else
			  Tipo=Tipo+","+"encipherOnly";
			}
			if (k[8])
		    {
		      if (Tipo.equals(""))
		    Tipo="decipherOnly";
			else
			  Tipo=Tipo+","+"decipherOnly";
			}
    return Tipo;
}
    
	/**
	 * Methods which implements some checks related to certificate 
	 * @param risultati instance of Risultati
	 * @param datainput data of the verification
	 * @param cert certificate to verify
	 */
    public static void readInfo(Risultati risultati,Date datainput,X509Certificate cert) throws Exception
    {
	      Checks vc=null;
	      vc=risultati.getVerifyChecks();
          boolean ok=false;
          risultati.setSignerDN(cert.getSubjectDN().getName());
          risultati.setIssuerDN(cert.getIssuerDN().getName());          
          Date validita=new Date();  // data dello scadere del certificato
          String[] crl=new String[1];
          int iret=0;
          validita.setTime(cert.getNotAfter().getTime());
          Date oggi=null;
          if (datainput==null)
            oggi=new Date();
          else 
        	oggi = datainput;
          risultati.setVerificaRispettoA(oggi);
          // The comparisons are strict, so the exact notBefore and notAfter instants count as
          // valid. 82 means not yet valid, 83 means expired.
          if (oggi.before(cert.getNotBefore()))
          {
        	vc.setCertificateValidityCodeCheck(82);
        	vc.setCertificateValidityCheck(1);
		  }
          else
          {
            if (oggi.after(validita))
			{
			  vc.setCertificateValidityCheck(1);
			  vc.setCertificateValidityCodeCheck(83);
		    }
		    else
            {
			  vc.setCertificateValidityCheck(0);
			  vc.setCertificateValidityCodeCheck(0);			  
			}
          }
          // imposta i campi della classe Risultati relativi al certificato del firmatario
	  risultati.setSignerEndValidity(cert.getNotAfter());
	  risultati.setSignerInitValidity(cert.getNotBefore());
	  boolean ret = false;
	  ret= getAKI(cert);
	  if (ret) {
			vc.setAuthorityKeyIdentifierCheck(0);
			vc.setAuthorityKeyIdentifierCodeCheck(0);	
		} else {
			vc.setAuthorityKeyIdentifierCheck(1);
			// 157 marks a missing AuthorityKeyIdentifier. It is reported by
			// getCertificateFormatErrors.
			vc.setAuthorityKeyIdentifierCodeCheck(157);
		}
	  boolean k[]=cert.getKeyUsage();  // key usage del certificato  
	  String tipo_cert="";
	  if (k!=null)
	  {
	    String Tipo=getKU(k);
	    risultati.setTipoKUCertificato(Tipo);
	  }
	  else
	    risultati.setTipoKUCertificato(null);
    }
    
    /**
     * Operazione che implementa il controllo sulla revoca all'interno dell'oggetto certificato  
     * @param cert1
     * @param risultati
     * @param datainput
     * @return esito del controllo
     * @throws Exception
     */
    public int readStatus(X509Certificate cert1,Risultati risultati,Date datainput,X509CRL crl,boolean is_ca) throws Exception
    {
    	return (readStatus(cert1,null,risultati,datainput,crl,is_ca));
    }	
    
    /**
     * Operazione che implementa il controllo sulla revoca all'interno dell'oggetto certificato  
     * @param cert1 certificato su cui operare
     * @param cert_padre certificato padre
     * @param risultati instance of Risultati
     * @param datainput
     * @return esito del controllo
     * @throws Exception
     */
    public int readStatus(X509Certificate cert1,X509Certificate cert_padre,Risultati risultati,Date datainput,X509CRL crl,boolean is_ca) throws Exception
    {     
              X509CRLEntry entry=null;
	      Checks vc=null;
              vc=risultati.getVerifyChecks();  
              boolean ok=false;
          
              int iret=0;
          
              iret=1;
              if (datainput==null)
        	    datainput=new Date();
	      // A failure already recorded by this verification (e.g. a revoked CA of the certpath) is
	      // kept. Otherwise the CRL check starts at "ok" and is only switched to failed further
	      // down, once a revocation or a retrieval error has been established.
	      int precedente=vc.getCRLCodeCheck();
	      if (precedente!=0 && precedente!=parameters.UNKNOWN_CERTIFICATE_REVOCATION_STATUS)
	        return precedente;
	      vc.setCRLCheck(0);
	          vc.setCRLCodeCheck(0);      
              boolean res=true;
              X509CRL[] crl_new=new X509CRL[1];
              // With no CRL supplied, certificateStatus fetches one into crl_new[0]. A supplied
              // CRL is stored in crl_new[0] too, so the serial lookup below reads the same slot
              // either way.
              if (crl==null) // CRL non passata dall'oggetto che ha chiamato questo metodo 
            	  iret=certificateStatus(cert1,cert_padre,risultati,datainput,crl_new,is_ca);
              else
              {
            	 iret=certificateStatus(cert1,cert_padre,crl,risultati,datainput,is_ca);
            	 crl_new[0]=crl;
              }
              
              if (iret==0)
              {   
                 try
                 {                                                           
                   // The lookup is by serial number only. A non-null entry means the certificate
                   // appears on the CRL; its date is examined below.
                   entry=crl_new[0].getRevokedCertificate(cert1.getSerialNumber());                
                   res=(entry!=null);
                 }
                 catch (Exception e)
		 {
		   e.printStackTrace();
		   utils.writeLog2("ERRORE CRL: "+e.getMessage()+", "+crl_new[0].getIssuerDN()+" "+risultati.getCrlsString()+" crl size: "+crl_new[0].getEncoded().length);
		   return 125;
		 } 
              }      
	  if (iret==0)	
          {
	    if (!res) // certificato non revocato
	    {	
                  vc.setCRLCheck(0);
	          vc.setCRLCodeCheck(0);
            }
            else // certificato revocato
            {  
              if (entry==null)
		    {
			 utils.writeLog2("ERRORE LETTURA ENTRY CRL: NULL");
			 return 1;
	    	}
	    	Date datarev=entry.getRevocationDate(); 
		risultati.setRevocationDate(entry.getRevocationDate());
		// A revocation counts only if it happened before the reference date. A certificate revoked
		// after the verification date is treated as valid for that verification, and the check is
		// reset to 0.
		if (datainput.after(datarev))
                {
                  if (is_ca)
                  	iret=109;
	          else 
                	iret=111;
                }
                else
                  iret=0;     
                if (iret!=0)                                      
		{
	          vc.setCRLCheck(1);
	          vc.setCRLCodeCheck(iret);
                }
		else
                {
                  vc.setCRLCheck(0);
	          vc.setCRLCodeCheck(0);                                      
                }
            }
	  }
      else // errore nel reperimento o nella valutazione della crl
      {  if (is_ca)
	     {
	       // For a CA, code 126 (CRL could not be retrieved) is not recorded, so a missing CA CRL
	       // does not fail the CRL check. For the signer, every non-zero code is recorded.
	       if (iret!=126)
	       {
		      vc.setCRLCheck(1);
	          vc.setCRLCodeCheck(iret);
	       }
           }
	       else  // CRL del firmatario
	       {
	    	  vc.setCRLCheck(1);
	          vc.setCRLCodeCheck(iret);
	       }
	  } 
	  return iret;
	}
	
	
	
	  /**
		 * Controlla le date di validita' del certificato della CA
		 * @param certAuthority
		 * @param risultati
		 * @param datainput
		 * @return 0 ok, >0 se il certificato della CA e' scaduto
		 */
	   public int checkCAExpiration(X509Certificate certAuthority,Object risultati,Date datainput) throws Exception
	   {
		 Risultati ris=(Risultati)risultati;
		 ris.setIssuerEndValidity(certAuthority.getNotAfter());        
		 ris.setIssuerInitValidity(certAuthority.getNotBefore());   
		 int iret=0;
         Date oggi=null;
         if (datainput==null)
           oggi=new Date();
         else
        	oggi = datainput;
         if (oggi.before(certAuthority.getNotBefore()))	
         {
           ris.getVerifyChecks().setSignerTrustCheck(1);
           ris.getVerifyChecks().setSignerTrustCodeCheck(87);
           utils.writeLog2("Certificato CA non ancora valido: "+certAuthority.getSubjectDN());
		 }
         else if (oggi.after(certAuthority.getNotAfter()))	
         {
           ris.getVerifyChecks().setSignerTrustCheck(1);
		   ris.getVerifyChecks().setSignerTrustCodeCheck(88);
           iret=88;
           utils.writeLog2("Certificato CA Scaduto: "+certAuthority.getSubjectDN());
		 }
		 else
		 {
		    ris.getVerifyChecks().setSignerTrustCheck(0);
		    ris.getVerifyChecks().setSignerTrustCodeCheck(0);
		 }
		 return iret;
	   }
	
	
	/**
	 * Controlla la validita' del certificato della CA
	 * @param certAuthority
	 * @param risultati
	 * @param datainput
	 * @return 0 ok, >0 se ci sono errori
	 */
	public int checkCertificateTrust(X509Certificate certAuthority,Object risultati,Date datainput) throws Exception
	{
      int iret=0;	
      boolean res=true;
	  Risultati ris=(Risultati)risultati;
	  if (certAuthority!=null)
	  {
        try
        {
          cert.verify(certAuthority.getPublicKey());
          ris.setIssuerCert(certAuthority);
          iret=0;
          utils.writeLog2("Certificato "+cert.getSubjectDN()+" validato dalla CA "+certAuthority.getSubjectDN());
        }
        catch (Exception e)
        {
        	utils.writeLog2("Errore verifica integrita' del certificato "+cert.getSubjectDN()+": "+e.getMessage());
          iret=81; // firma del certificato non verificata con la chiave della CA
          return iret;
        }
	  }
      else  // non ha trovato la CA
      {
        iret=89; // certificato (CA?) non trusted
      }
      return iret;
	}
	
	
	/**
	 * Stato del certificato: reperisce la crl e ne valuta l'utilizzabilita'
	 * @param datarif
	 * @return esito dell'operazione
	 */
	public int certificateStatus(X509Certificate cert,X509Certificate certificato_padre,Risultati risultati,Date datarif,X509CRL[] crl1, boolean is_ca) throws Exception
	{
	  int iret=0;
	  String[] crlname=new String[1];
	  iret=CrlAccelerator.getCRL(cert,certificato_padre,crl1,certsstore,crlname,is_ca);
	  if (iret==0)
	  {
		Object o=null;  
	    try
		{ 
		  o=CrlAccelerator.getLock(crlname[0]);		    
        }
        catch (Exception e)
		{
		  e.printStackTrace();
		  utils.writeLog1("ERRORE GETLOCK richiamata con parametro "+crlname[0]);
		}
		// Without a lock object the CRL is not evaluated, and the result is reported as 1.
		if (o!=null)
		{   
		  // Evaluation of a given CRL is serialised on the lock object returned for its name.
		  // Concurrent verifications sharing that CRL wait here rather than reading it together.
		  synchronized(o) 
		  {  			           
		  	risultati.setCrlsString(crlname[0]);
            iret=certificateStatus(cert,certificato_padre,crl1[0],risultati,datarif,is_ca);
		  }
        }
        else
          iret=1;
	  }
	  else
			if (iret==126 && is_ca)  //errore nel reperimento della CRL
			{
				utils.writeLog3("Warning: problemi scarico crl della CA - "+cert.getSubjectDN()+", "+util.getMessage(iret));
			}
      return iret;
	}
	
	
	/**
	 * Verifica se lo stato di revoca e' valutabile con la crl indicata
	 * @param datarif
	 * @return esito dell'operazione
	 */
	public int certificateStatus(X509Certificate cert,X509Certificate certificato_padre,X509CRL crl,Risultati risultati,Date datarif, boolean is_ca) throws Exception
	{
	  int iret=0;
	  boolean res=true;
      X509CRLEntry entry=null;
	  Date certexpiredoncrl_from=CertificateParse.getExpiredCertsOnCRL(crl);	
	  // risultati.getTipoCertificato() must not be null here, because it is upper-cased
	  // unconditionally.
	  String TipoCertificato=risultati.getTipoCertificato().toUpperCase();
	  Date oggi=new Date();
	  boolean scaduto_oggi=oggi.after(cert.getNotAfter());
	  boolean ancora_non_valido_oggi=oggi.before(cert.getNotBefore());
	  if (scaduto_oggi) // certificato scaduto: serve l'estensione ExpiredCertsOnCRL
	  {
	   if (certexpiredoncrl_from==null)
	   {
	     iret=113;
	     utils.writeLog2("Stato di revoca non valutabile: certificato oggi scaduto ed estensione ExpiredCertsOnCRL non presente nella crl");
	   }
	   else
	   {
						    
	     // Expired certificates are covered only from the ExpiredCertsOnCRL date onward. A
	     // reference date earlier than that cannot be answered by this CRL (112).
	     if (datarif.before(certexpiredoncrl_from))
	     {
	         iret=112;
	         utils.writeLog2("Stato di revoca non valutabile: certificato oggi scaduto ed estensione ExpiredCertsOnCRL riporta una data successiva a quella della verifica");
	     }
	   }
	  }
	  return iret;
	}	  
	
	
	/**
	 * Restituisce gli errori di formato del certificato
	 */
	public Vector[] getFormatErrors(Risultati risultati) throws Exception
	{
		
      Vector[] v=new Vector[2];
      v[0]= new Vector();
      v[1]= new Vector();
      String err="";
      utils.writeLog3("Tipo Certificato: "+risultati.getTipoCertificato());
      int code=0;
      Checks vc=null;
      vc=risultati.getVerifyChecks();
      code=risultati.getVerifyChecks().getSignatureIntegrityCodeCheck();       
      switch (code)
      {
        case 0:
             utils.writeLog3("Firma integra");
	         break;  
        case 19:
        case 20:
        	utils.writeLog4(util.getMessage(code));
        	break;
        // The integrity 312 adds no entry here. The same failure is also stored as other-format
        // 312 and reported by the second switch, with the CMS message.
        case 312:
        	err="";
        	break;
        case 354:
        	err=util.getMessage(code);
        	break;
        case 400:
            err=util.getMessage(code);
            break;
        case 402:
            err=util.getMessage(code);
            break;
        case 407:
            err=util.getMessage(code);
            break;
        default:     
            utils.writeLog3("Errore verifica integrita' non gestito: "+code);
      }     
      if (!err.equals("")) 
      {
      	utils.writeLog2(err);
      	v[0].add(err);
      	v[1].add(new Integer(code));
      }
	  err="";
	  code=vc.getOtherFormatCodeCheck();
      switch (code)
          {
            case 0:
		break;    
            case 19:
            case 40:
            	utils.writeLog4(util.getMessage(code));
            	break;                   
            case 312:
            	err="Integrita': "+vc.getOtherFormatMessageCheck();
                break;
            default:
            	utils.writeLog3("Errore verifica altri controlli formato non gestito: "+code);
          }     
          if (!err.equals("")) 
          {
          	utils.writeLog2(err);
          	v[0].add(err);
          	v[1].add(new Integer(code));
          }     	
          return v;
	}
	
	/**
	 * Restituisce i warning del certificato
	 */
	public Vector[] getWarnings(Risultati risultati) throws Exception
	{
	  Vector[] v=new Vector[2];
      v[0]= new Vector();
      v[1]= new Vector();
	  
      return v;
	}
	
	/**
	 * Restituisce gli errori di validita' e attendibilita' del certificato
	 */
	public static Vector[] getErrorsIfCertNotTrusted(Risultati risultati) throws Exception
	{
	  Vector[] v=new Vector[2];
      v[0]= new Vector();
      v[1]= new Vector();
      utils.writeLog3("Verifica eseguita alla data: "+risultati.getVerificaRispettoA());
	  int code=0;	
      Checks vc=null;
      vc=risultati.getVerifyChecks();
      utils.writeLog3("Titolare: "+risultati.getSignerDN());
      utils.writeLog3("Issuer: "+risultati.getIssuerDN());
      utils.writeLog3("Seriale del certificato: "+risultati.getSerialCert());
      utils.writeLog3("Normativa: "+risultati.getNormativa());
	  if (risultati instanceof RisultatiVerifica)
	      utils.writeLog3("Ruolo: "+((RisultatiVerifica)risultati).getTitle());
	  String err="";
	  String datarif="";
	  code=risultati.getVerifyChecks().getCertificateValidityCodeCheck();
	  if (risultati.getVerificaRispettoA()!=null)
	  {
	     datarif=". Data di riferimento "+risultati.getVerificaRispettoA();
	  }
	  if (parameters.PAR_CERTIFICATE_MAIN_CHECKS.equals("1"))
	  {
        switch (code)
        {
          case 0:
	               utils.writeLog3("Certificato valido");
	               break;
          case 19:
          case 21:
        	  	   utils.writeLog4(util.getMessage(code));
        	  	   break;
          case 82: 
	               err=util.getMessage(code)+". Inizio validita' "+risultati.getSignerInitValidity();
	               break;    
          case 83: 
        	  	   err=util.getMessage(code)+". Scaduto il "+risultati.getSignerEndValidity();
        	  	   break;
          default:     
                   utils.writeLog3("Errore scadenza del certificato del firmatario non gestito: "+code);
	    }
	      if (!err.equals("")) 
          {
            v[0].add(err);
            v[1].add(new Integer(code));
            utils.writeLog2(err);
	   }
	   err="";
	   code=risultati.getVerifyChecks().getSignerTrustCodeCheck();
       switch (code)
       {
          case 0:
        	  		   utils.writeLog3("Certificato attendibile");
        	  		   break;
          case 19:
          case 22: 
        		   utils.writeLog4(util.getMessage(code));
        		   break;
          case 81: 
	               err=util.getMessage(code);
                   break;
          case 87: 
	               err=util.getMessage(code);
                   break;
          case 88: 
	               err=util.getMessage(code);
                   break;
          case 89: 
	               err=util.getMessage(code);
                   break;
          case 91: 
	               err=util.getMessage(code);
                   break;
          // 92 is only logged with the non-conformity detail and never becomes an error entry.
          case 92: 
                   if (risultati instanceof RisultatiVerifica)
                        utils.writeLog3(util.getMessage(code)+": "+((RisultatiVerifica)risultati).getNonConfomeAProfilo());
                    break;
          default:     
        	        utils.writeLog3("Errore attendibilita' del certificato del firmatario non gestito: "+code);
        }  		            
        if (!err.equals("")) 
        {
           v[0].add(err);
           v[1].add(new Integer(code));
           utils.writeLog2(err);
        }
	  }
	  return v;
	}
	
	
	/**
	 * Restituisce gli errori di formato del certificato (AuthorityKeyIdentifier e keyusage)
	 */
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception
	{
	  Vector[] v=new Vector[2];
      v[0]= new Vector();
      v[1]= new Vector();
	  String err="";
	  Checks vc=null;
      vc=risultati.getVerifyChecks();
	  int code=0;
	  code=vc.getAuthorityKeyIdentifierCodeCheck();
      err="";
      switch (code)
          {
            case 0:
            	utils.writeLog3("AuthorityKeyIdentifier presente");
		        break;
            case 19:
            case 23: 
            	utils.writeLog4(util.getMessage(code));
		        break;                     
            case 157: 
            	err=util.getMessage(code);
                break;
            default:     
            	utils.writeLog3("Errore su AuthorityKeyIdentifier non gestito: "+code);
          }     
          if (!err.equals("")) 
          {
        	v[0].add(err);
            v[1].add(new Integer(code));
            utils.writeLog2(err);
          }
          err="";
          code=risultati.getVerifyChecks().getKeyUsageCodeCheck();
          String kus="";
          switch (code)
          {
              case 0:
            	  	utils.writeLog3("Keyusage corretto");
		            break;
              case 19:
              case 25: 
            	  utils.writeLog4(util.getMessage(code));
		            break;                     
              case 163:
            	 kus=risultati.getKeyUsages();
                 err=util.getMessage(code)+": "+kus;
                 break;
               case 164:
                 kus=risultati.getKeyUsages();	
            	 err=util.getMessage(code)+": "+kus;
            	 break;
               case 165:
                 err=util.getMessage(code);
            	 break;              		  		              		    
               default:     
            	   utils.writeLog3("Errore su keyusage non gestito: "+code);
           }      
           if (!err.equals("")) 
           {
            	v[0].add(err);
                v[1].add(new Integer(code));
                utils.writeLog2(err);
           }
           return v;
	}
	
	/**
	 * Restituisce gli errori del certificato
	 * @param risultati
	 * @return messaggi di errore e relativi codici
	 * @throws Exception
	 */
	public Vector[] getErrors(Risultati risultati) throws Exception
	{
	  Vector[] v=new Vector[2];
      v[0]= new Vector();
      v[1]= new Vector();
	  int code=0;	
      Checks vc=null;
      vc=risultati.getVerifyChecks();
      utils.writeLog3("Verifica eseguita alla data: "+risultati.getVerificaRispettoA());
      String serial=risultati.getSerialCert();
      utils.writeLog3("Titolare: "+risultati.getSignerDN());
      utils.writeLog3("Issuer: "+risultati.getIssuerDN());
      utils.writeLog3("Seriale del certificato : "+serial);
   	  String Tipo=risultati.getTipoCertificato();
   	  utils.writeLog3("Normativa: "+risultati.getNormativa());
  	  if(risultati instanceof RisultatiVerifica)
  	      utils.writeLog3("Ruolo: "+((RisultatiVerifica)risultati).getTitle());
	  String err="";
	  String datarif="";
	  if (risultati.getVerificaRispettoA()!=null)
	  {
	     datarif=". Data di riferimento "+risultati.getVerificaRispettoA();
	  }
	  code=risultati.getVerifyChecks().getCertificateValidityCodeCheck();
      switch (code)
          {
            case 0:
            	utils.writeLog3("Certificato valido");
		        break;
            case 19:
            case 21:
                utils.writeLog4(util.getMessage(code));
		        break;                     
            case 82: 
                err=util.getMessage(code);
            	break;    
            case 83: 
                err=util.getMessage(code)+". Scaduto il "+risultati.getSignerEndValidity();
                break;
            default:     
                utils.writeLog3("Errore scadenza del certificato del firmatario non gestito: "+code);
          }     
          if (!err.equals("")) 
          {
        	v[0].add(err);
            v[1].add(new Integer(code));
            utils.writeLog2(err);
          }
          err="";
	          code=risultati.getVerifyChecks().getSignerTrustCodeCheck();
          switch (code)
          {
              case 0:
            	  	  utils.writeLog3("Certificato attendibile");
		              break;
              case 19:
              case 22: 
            	  	  utils.writeLog4(util.getMessage(code));
		              break;                     
              case 81: 
		    	      err=util.getMessage(code);
                      break;
              case 87: 
                      err=util.getMessage(code);
                      break;
              case 88: 
                         err=util.getMessage(code);
                         break;
              case 89: 
    	                 err=util.getMessage(code);
                         break;	
              case 91: 
                         err=util.getMessage(code);
                         break;
              case 92: 
            	  	     if (risultati instanceof RisultatiVerifica)
                            utils.writeLog3(util.getMessage(code)+": "+((RisultatiVerifica)risultati).getNonConfomeAProfilo());
                         break;
              default:     
            	  utils.writeLog4("Errore verifica attendibilita' del certificato del firmatario non gestito: "+code);
          }  		            
          if (!err.equals("")) 
          {
        	v[0].add(err);
            v[1].add(new Integer(code));
            utils.writeLog2(err);
          }
          // Revocation errors are reported only when CRL checking was enabled in the constructor.
          if (CRLCHECKENABLE)
          {
        	  err="";
              code=vc.getCRLCodeCheck();
              switch (code)
              {
                case 0:
               		 utils.writeLog3("Certificato attivo");
                	 break;
                case 19:
                case 24: 
                	 utils.writeLog4(util.getMessage(code));
         	         break;    
                case 87: 
  			    	 err=util.getMessage(code);
            	     break;    
	      	    case 88: 
			    	 err=util.getMessage(code);
            	     break;  
                // A revoked certificate, or a revoked CA of its certpath (109), with the revocation date.
                case 109: 
                case 111: 
            	     err=util.getMessage(code)+". Revocato il "+risultati.getRevocationDate();
            	     break;    
  	            case 112: 
 		        	 err=util.getMessage(code);
		        	 break;
  	            case 113: 
  	                 err=util.getMessage(code);
  	                 break;	
  	            case 114: 
  	                err=util.getMessage(code);
                    break;
    	        case 116: 
    	  	   		err=util.getMessage(code);
                   	break;
                case 117:
                	err=util.getMessage(code);
                	break;	   		
                case 118: 
    		   		err=util.getMessage(code);
                    break;
                case 119: 
                	err=util.getMessage(code);
                    break;	
                case 125:
                	err=util.getMessage(code);
                    break;	
                case 126:
                	err=util.getMessage(code);
                    break;	
                case 200:
                	err=util.getMessage(code);
                    break;	
                case 201:
                	err=util.getMessage(code);
                    break;	
                case 202:
                	err=util.getMessage(code);
                    break;	
                case 203:
                	err=util.getMessage(code);
                    break;	
                case 205:
                	err=util.getMessage(code);
                    break;	
                default:     
                    utils.writeLog3("Errore verifica stato di revoca del certificato del firmatario non gestito: "+code);
                    
              }     
              if (!err.equals("")) 
              {
            	utils.writeLog2(err);
            	v[0].add(err);
                v[1].add(new Integer(code));
              }
          }
          return v;
	}
	
	/**
	 * Verifica la integrita' della firma nella busta CMS
	 * @param risultati
	 * @param datainput
	 * @throws Exception
	 */
	public void verificaIntegrita(Risultati risultati,Date datainput) throws Exception
	{
      if (risultati instanceof RisultatiVerifica)
      {
        // verifica firma
        SignerInformation signer=((RisultatiVerifica)risultati).getSignerInformation();
        VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();
        int cms_data_present=vc.getDataInsideCMSCheck();
          boolean eccezione=false; // per indicare se l'errore è dovuto ad un'eccezione
          boolean res=true;
          if (cert!=null)
          {    
		   if (cms_data_present==0) // procedura standard per la verifica della firma 
          {  
            // Clears any earlier format error first, so a successful verification does not carry a
            // stale 312.
            risultati.getVerifyChecks().setOtherFormatCheck(0);
            risultati.getVerifyChecks().setOtherFormatMessageCheck("");
            risultati.getVerifyChecks().setOtherFormatCodeCheck(0);
            try
            {
                // Requires the BouncyCastle provider to be registered under the name "BC".
                res=signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert.getPublicKey()));
            }
            catch (CMSSignerDigestMismatchException cmse)
            {
               cmse.printStackTrace();
               utils.writeLog3("Errore durante la verifica della firma: "+cmse.getMessage()); 
               res=false;  
            }
            catch (CMSException e)
            {
               res=false;
               utils.writeLog4("Errore durante la verifica della firma: "+e.getMessage());
               // Any other CMS error is a file-format problem. It is recorded as 312 in both the
               // integrity check and the other-format check.
               eccezione=true;  // si tratta di eccezione di formato del file l'errore
               ((VerifyChecks)risultati.getVerifyChecks()).setOtherFormatCheck(1);
               ((VerifyChecks)risultati.getVerifyChecks()).setOtherFormatMessageCheck(e.getMessage());
               ((VerifyChecks)risultati.getVerifyChecks()).setOtherFormatCodeCheck(312);
            }
            if (res)
            {
	      risultati.getVerifyChecks().setSignatureIntegrityCheck(0);
	      risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(0);
            }
            else
	    {
	      if (!eccezione)
              {
		risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
                risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(400);	  
              }
              else
              {
		risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
                risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(312);	  
              }
            }
		   } 
          } 
          else
          {
	            // Without a signer certificate, integrity cannot be checked and is reported as
	            // 402.
	            risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
                    risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(402);
          }
          // The CAdES check is set to 0 for every RisultatiVerifica, whether or not the signature
          // was verified.
          vc.setIsCadesCheck(0);
          vc.setIsCadesCodeCheck(0);
      }
  }

}

/*
 * Builds and validates X.509 certification paths with the Java PKIX API on the BC provider. On one
 * route, getIntermediateCerts gathers the non-self-signed CA certificates from a BC Store or a
 * list. sortCerts then chains them upward from the user certificate's issuer, reporting the first
 * and last links through one-element arrays. getCertPath turns the list into a CertPath, and
 * verifyCertificate checks it against one root at a chosen date. On the other route, the PKIX
 * builder searches for a path from a target certificate to the self-signed certificates of a
 * CertsStore. Revocation checking is turned off on both routes.
 */
package evvalio;

import certificateinfo.CertificateParse;

import certstore.CertsStore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Store;

public class CertPathVerifier
{ 
  /**
   * Verifica del certificato
   * @param certificate
   * @param intermediateCerts
   * @param cs
   * @throws CertPathBuilderException
   * @throws GeneralSecurityException
   * @throws InvalidAlgorithmParameterException
   * @throws IOException
   */
  public static PKIXCertPathBuilderResult verifyCertificate(
            X509Certificate      certificate,
            Set     intermediateCerts,
            CertsStore      cs)
            throws CertPathBuilderException,
                   GeneralSecurityException,
                   InvalidAlgorithmParameterException,
                   IOException
  {
	  Set trustedRootCerts=null;
      PKIXCertPathBuilderResult verifiedCertChain = null;
      X509Certificate certAuthority=null;
      
      // Every self-signed certificate returned by the store becomes a trust anchor; the builder
      // overload also adds the target certificate to intermediateCerts.
      trustedRootCerts=cs.getSelfSignedCertificates("0");
      verifiedCertChain=verifyCertificate(certificate,trustedRootCerts,intermediateCerts);
      
      return verifiedCertChain;
  }
  // Il seguente metodo controlla che il certificato sia autofirmato
  private static boolean isSelfSigned(X509Certificate cert) throws CertificateException,
  NoSuchAlgorithmException, NoSuchProviderException
  {
      try 
      {
      // Try to verify certificate signature with its own public key
      PublicKey key = cert.getPublicKey();
      // A signature that does not match the certificate's own key throws SignatureException and
      // yields false; other failures, such as an unknown algorithm, propagate to the caller.
      cert.verify(key);
      return true;
      } 
      catch (SignatureException sigEx)
      {
      // Invalid signature --> not self-signed
      return false;
      } 
      catch (InvalidKeyException keyEx) 
      {
      	 // Invalid key --> not self-signed
          return false;
      }
  } 

  /**
   * Costruisce la lista delle CA intermedie partendo dalla CA che ha firmato
   * il certificato da verificare e risalendo verso la root
   * @param cs
   * @param lastCert
   * @param firstCert
   * @return
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  public static ArrayList getCertPathList(Store cs,X509Certificate[] lastCert,
          X509Certificate[] firstCert,X509Certificate user_cert) throws Exception
  {
	  CertPath cp=null;
	  // lastCert and firstCert are one-element arrays that sortCerts fills as outputs.
	  ArrayList certchain = getIntermediateCerts(cs,lastCert,firstCert,user_cert);
      return certchain;
  }
  @SuppressWarnings("unchecked")
  public static ArrayList getCertPathList(List certificati,X509Certificate[] lastCert,
	          X509Certificate[] firstCert,X509Certificate user_cert) throws Exception
	  {
		  CertPath cp=null;
		  ArrayList certchain = getIntermediateCerts(certificati,lastCert,firstCert,user_cert);

	      return certchain;
	  }
 
  /**
   * Genera il Certificate Path partendo dall'ArrayList di certificati costruita a monte
   * @param certchain
   * @param rootCert
   * @return
   * @throws Exception
   */
  public static CertPath getCertPath(List certchain,X509Certificate[] rootCert) throws Exception
  {
	  CertPath cp=null;
      // The list order becomes the path order; PKIX expects the target first and each next
      // certificate to be the issuer of the previous one.
      cp = CertificateFactory.getInstance("X.509","BC").generateCertPath(certchain);
      return cp;
  }
  
  /**
   * Costruisce una lista di certificati che compone il certificate path
   * @param cs
   * @param lastCert
   * @return
   * @throws CertStoreException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws IOException
   */
  public static ArrayList getIntermediateCerts(Store cs,X509Certificate[] lastCert,
          X509Certificate[] firstCert,X509Certificate user_cert) throws CertStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException
  {
      ArrayList intermediateCerts = new ArrayList();
      // A null selector returns every entry in the BC Store.
      Collection coll = cs.getMatches(null);
      Iterator it = coll.iterator();
      ArrayList list = new ArrayList(coll);
      intermediateCerts=getIntermediateCerts(list,lastCert,firstCert,user_cert);
      return intermediateCerts;
  }

  @SuppressWarnings("unchecked")
  public static ArrayList getIntermediateCerts(List list,X509Certificate[] lastCert,
	          X509Certificate[] firstCert,X509Certificate user_cert) throws CertStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException
	  {
	      ArrayList intermediateCerts = new ArrayList();
	      X509Certificate cert=null;
	      Iterator it = list.iterator();
	      while (it.hasNext())
	      {
	    	  // Entries may be BC holders or JCA certificates; both are re-encoded and parsed into
	    	  // X509Certificate so the checks below work on one type.
	    	  Object o = it.next();
	    	  // inizio controllo
	    	  if (o instanceof X509CertificateHolder)
	    	  {
	    		  X509CertificateHolder certHolder=null;
	    		  certHolder = (X509CertificateHolder)o;
	    	      cert = CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded()); // X509Certificates
	    	  }
	    	  else
	    	  {
	    		  cert = CertificateUtils.makeX509Cert(((X509Certificate)o).getEncoded());
	    	  };
	    	  
	    	  // fine controllo
	    	  if (CertificateParse.isCA(cert))
	    	  {
	    		  // Self-signed CAs are roots, so they are dropped; only intermediate CAs are kept
	    		  // for chaining.
	    		  if (isSelfSigned(cert))
	    		  {
	    			  utils.writeLog4("Scartato il certificato perche' root: "+cert.getSubjectDN());
	    		  }
	    		  else
	    		  {
	    	              if (CertificateParse.isCA(cert))
	    	              {
	    	                  intermediateCerts.add(cert);
	    	              }
	    		  };
	    	  };
	      };
	      // si ordinano i certificati rispetto al criterio subjectName - Issuer e 
	      // si ritornano gli ulteriori parametri
	      if (intermediateCerts.size()>0)
	      {
	    	  // Sorting is skipped for an empty list because sortCerts reads element 0 when there
	    	  // are fewer than two entries; the output arrays are then left untouched.
	    	  intermediateCerts=sortCerts(intermediateCerts,user_cert,lastCert,firstCert);
	      };
	      return intermediateCerts;
	  }
  public static PKIXCertPathValidatorResult verifyCertificate(CertPath cp,Date data_verifica,
		  X509Certificate rootCert)
  			throws NoSuchAlgorithmException, NoSuchProviderException,
  		InvalidAlgorithmParameterException,CertPathValidatorException
  {
	  PKIXCertPathValidatorResult result = null;
  	  Set trust = new HashSet();
	  trust.add(new TrustAnchor(rootCert,null));
  	  CertPathValidator cpv = CertPathValidator.getInstance("PKIX","BC");
  	  
	  PKIXParameters param = new PKIXParameters(trust);
	  Calendar cl=Calendar.getInstance();
	  // Calendar months are zero-based. When no date is given, validation runs at this fixed day,
	  // not at the current time, keeping the time of day from getInstance().
	  cl.set(2009,6,5);
	 
	  Date data_rif=new Date();
	  if (data_verifica==null)
	  {
	      data_rif = cl.getTime();
	  }
	  else
	  {
		  data_rif=data_verifica;
	  }
  	  // The validity of every certificate in the path is judged at this date, and a failure throws
  	  // CertPathValidatorException.
  	  param.setDate(data_rif);
  	  param.setRevocationEnabled(false);
  	  // verifica dell'utente
  	  result = (PKIXCertPathValidatorResult)cpv.validate(cp , param);
  	  result.getPolicyTree();
	  result.getPublicKey();
  	  return result;
  }
  public static PKIXCertPathBuilderResult verifyCertificate( X509Certificate cert,
                                                   Set trustedRootCerts,
                                                   Set intermediateCerts)
    throws GeneralSecurityException, CertPathBuilderException, InvalidAlgorithmParameterException, IOException
  {
   // Create the selector that specifies the starting certificate
   X509CertSelector selector = new X509CertSelector();
   // Matches the target by serial number plus encoded issuer name.
   selector.setSerialNumber(cert.getSerialNumber());
   selector.setIssuer(cert.getIssuerX500Principal().getEncoded());
 
   // Create the trust anchors (set of root CA certificates)
   Set trustAnchors = new HashSet();
   X509Certificate trustedRootCert=null;
   
   trustedRootCerts.size();
   Iterator i = trustedRootCerts.iterator();
   while (i.hasNext())
   {
	   trustedRootCert = (X509Certificate) i.next();
	   trustAnchors.add(new TrustAnchor(trustedRootCert, null));
   };
  // Configure the PKIX certificate builder algorithm parameters
  intermediateCerts.add(cert);
  CollectionCertStoreParameters params=new CollectionCertStoreParameters(intermediateCerts);
  CertStore store=CertStore.getInstance("Collection",params);
 
  
  PKIXBuilderParameters pkixParams =new PKIXBuilderParameters(trustAnchors, selector);
  pkixParams.setRevocationEnabled(false);
  pkixParams.addCertStore(store);
  CertPathBuilder builder = CertPathBuilder.getInstance("PKIX","BC");
  // Build the certification path
  PKIXCertPathBuilderResult result=(PKIXCertPathBuilderResult)builder.build(pkixParams);
  return result;
}
 /**
  * Each pass looks for the certificate whose subject equals the current issuer, appends it and
  * moves up to its issuer, stopping when no pass finds a match. Certificates off the chain are
  * dropped. Example: a user issued by B with list [A issued by Root, B issued by A] gives [B, A],
  * with firstCert B and lastCert A.
  */
 public static ArrayList sortCerts(ArrayList certs,X509Certificate user_cert,X509Certificate[] lastCert,
		 X509Certificate[] firstCert)
 {
	 // firstCert is cleared so it stays null if the user's issuer is absent; lastCert is not
	 // cleared and keeps its earlier value in that case.
	 firstCert[0]=null;
	 if (certs.size()<2)
	 {
		 // With one certificate it is returned as both first and last without checking that it
		 // issued the user certificate.
		 lastCert[0]=(X509Certificate)certs.get(0);
		 firstCert[0]=(X509Certificate)certs.get(0);
		 return certs;
	 };
	 ArrayList retList = new ArrayList(certs.size());
	 boolean found=false;
	 X500Principal subject = null;
	 X509Certificate c=null;
	 X500Principal issuer = user_cert.getIssuerX500Principal();
	 boolean stop=false;
	 int len = certs.size();
	 int count=0;
	 while (stop==false)
	 {
		 boolean trovato=false;
		 for (int j=0;j<len;j++)
		 {
			 c= (X509Certificate)certs.get(j);
			 if (!issuer.equals(c.getSubjectX500Principal()))
			 {
				 trovato=false;
				 continue;
			 }
			 else
			 {
				 retList.add(c);
				 issuer=c.getIssuerX500Principal();
				 lastCert[0]=c;
				 trovato=true;
				 // count is 0 only on the first pass, so firstCert is always the user
				 // certificate's direct issuer.
				 if (count==0)
				 {
					 firstCert[0]=c;
				 }
				 break;
			 }
		 };
		 count++;
		 if (!trovato)
		 {
			 stop=true;
		 };
		 
	 };
	 stampaListaOrdinata(retList);
	 return retList;
 }
 /**
  * Logs each certificate's position and subject name at level 4.
  */
 public static void stampaListaOrdinata(ArrayList list)
 {
	 Iterator it = list.iterator();
	 int j=0;
	 while (it.hasNext())
	 {
		 X509Certificate cert = (X509Certificate)it.next();
		 utils.writeLog4("CA intermedia "+j+": "+cert.getSubjectX500Principal().getName());
		 j++;
	 };
 }
}

/*
 * Loads X.509 revocation lists and checks them and the certificates they cover. checkCRL reads a
 * raw DER CRL and looks for one certificate's serial number. getIdCRL builds a lookup key from the
 * authority key identifier and a hash of the issuer DN. getCACertificate uses that key to fetch
 * the issuing CA from a CertsStore. The checkCRLStatus overloads then check the CA's validity
 * period, verify the CRL signature with the CA key and compare thisUpdate/nextUpdate with the
 * current clock. Results are int codes from parameters, where 0 means no problem was found.
 */
package evvalio;

import certificateinfo.CertificateParse;

import certstore.CertsStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.util.encoders.Hex;

/**
 * All methods are static and no state is kept between calls.
 */
public class CRLUtils 
{
  /**
   * @param args
   */
  public static void main(String[] args) 
  {
	  CRLUtils crl=new CRLUtils();
	  
  }
  /**
   * Returns CERTIFICATE_REVOKED only when a matching entry's revocation date is strictly before
   * the reference date (the current time if datarif is null); otherwise it returns 0. The match
   * uses the serial number alone, so the CRL must come from the certificate's issuer.
   */
  public static int checkCRL(InputStream inStream, X509Certificate cert,Date datarif) throws IOException
  {
	  int iret=0;
	  ASN1InputStream asn1 = new ASN1InputStream(inStream, Integer.MAX_VALUE,true);
	  // The whole stream must hold one top-level DER SEQUENCE; any other object type fails this
	  // cast.
	  ASN1Sequence seq = (ASN1Sequence)asn1.readObject();
	  CertificateList cl = CertificateList.getInstance(seq);
	  Enumeration e = cl.getRevokedCertificateEnumeration();
	  Date datarev=null;
	  while (e.hasMoreElements())
      {
		  TBSCertList.CRLEntry tcl =(TBSCertList.CRLEntry)e.nextElement();		  
		  DERInteger di = tcl.getUserCertificate();
		  // Each entry's own revocation date is read before comparing serials, so datarev always
		  // belongs to the entry being tested.
		  datarev = tcl.getRevocationDate().getDate();
		  BigInteger big = di.getValue();
		  BigInteger big2 = cert.getSerialNumber();
		  if (big.equals(big2))
		  {
		      if (datarif==null)
			  {
			      datarif=new Date();
			  };
			  // Example: with the entry revoked at 10:00 and datarif at 11:00, after() is true and
			  // the result is revoked; with datarif at 09:00, or exactly 10:00, the result is 0.
			  if (datarif.after(datarev))
			  {
			      iret=parameters.CERTIFICATE_REVOKED;
			  }
			  else
			  {
			      iret=0;
			  };
			  // Stops at the first matching entry, so any later entry with the same serial is
			  // never considered.
			  break;
		  };
      };
      return iret;
  }
  
  /**
   * La funzione restituisce in esadecimale il valore dell'estensione
   * AuthorityKeyIdentifier della crl passata come parametro
   * @param crl
   * @return
   * @throws Exception
   */
  public static String getKeyId(X509CRL crl) throws Exception
  {
	  String id=null;
	  
	  CertificateFactory certfact = null;
	  byte[] authext=null;
	  
	  try
	  {
		  certfact = CertificateFactory.getInstance("X.509");
		  // getExtensionValue returns the DER-encoded OCTET STRING that wraps the extension, so
		  // the hex produced below includes the wrapper's tag and length bytes, not just the key
		  // identifier.
		  authext = crl.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
		  if (authext==null)
		  {
			  return null;
		  }
		  id = new String(Hex.encode(authext));
	  }
	  catch(Exception e)
	  {
		  // Any failure is only logged; id is still null at this point, so the caller receives
		  // null rather than an exception.
		  utils.writeLog2("ERROR reading crl key identifier of "+crl.getIssuerDN().toString());
	  };
	  return id;
  }
  /**
   * The key is the authority key id in hex, then "-", then String.hashCode of the issuer DN in
   * hex; for example, key id "ab12" and hash 31 give "ab12-1f". A negative hash prints as eight
   * hex digits in two's complement.
   */
  public static String getIdCRL(X509Certificate cert) throws Exception
  {
	  // identificativo: key id dell'autorita' emittente seguito
	  // dall'hash esadecimale del dn dell'emittente

	  String dn = cert.getIssuerDN().toString();

	  String hex = CertificateParse.getAuthorityKeyIdAsString(cert);
	  
	  if (hex==null)
	  {
		  hex="-"+Integer.toHexString(dn.hashCode());
	  }
	  else
	  {
		  hex=hex+"-"+Integer.toHexString(dn.hashCode());
	  }
	  return hex;
  }
  
  /**
   * Uses the same rule from the CRL side, so a CRL and the certificates of the same authority map
   * to the same key when both sides give equal DN strings and key id strings.
   */
  public static String getIdCRL(X509CRL crl) throws Exception
  {
	  // identificativo: key id dell'autorita' emittente seguito
	  // dall'hash esadecimale del dn dell'emittente

	  String dn = crl.getIssuerDN().toString();

	  String hex = CertificateParse.getAuthorityKeyIdAsString(crl);
	  
	  if (hex==null)
	  {
		  hex="-"+Integer.toHexString(dn.hashCode());
	  }
	  else
	  {
		  hex=hex+"-"+Integer.toHexString(dn.hashCode());
	  }
	  return hex;
  }
  /**
   * Looks the CA up by a key built as in getIdCRL, passing the same fixed second argument "0" that
   * verifyCertificate passes when reading self-signed certificates.
   */
  public static X509Certificate getCACertificate(String hex,CertsStore cs) throws Exception
  { 
	  int iret=0;
	  boolean res=true;
	  X509Certificate certAuthority=null;
	  
	  certAuthority=cs.getCertificate(hex,"0");
	  return certAuthority;
  }
  /**
   * Derives the key from the CRL itself and does the same lookup; callers treat a null result as
   * an untrusted issuer.
   */
  public static X509Certificate getCACertificate(X509CRL crl,CertsStore cs) throws Exception
  { 
	  int iret=0;
	  boolean res=true;
	  X509Certificate certAuthority=null;
      String dn = crl.getIssuerDN().toString();
      String hex=getIdCRL(crl);
      certAuthority=cs.getCertificate(hex,"0");
	  return certAuthority;
  }
  /**
   * Returns 0 when the date lies within notBefore..notAfter; the bounds count as valid because
   * before() and after() are strict. A null date means the current time.
   */
  public static int checkCAExpiration(X509Certificate certAuthority,Date data) throws Exception
  {
	  Date oggi=null;
	  int iret=0;
	  if (data==null)
	  {
	      oggi=new Date();
	  }
	  else
	  {
		  oggi=data;
	  };
	  if (oggi.before(certAuthority.getNotBefore()))
	  {
		  // certificato non ancora valido
		  iret=parameters.CA_CERTIFICATE_NOT_YET_VALID;
		  utils.writeLog2("Certificato di ca non ancora valido. Inizio validita': "+certAuthority.getNotBefore()+" - "+certAuthority.getSubjectDN());
	  }
	  else if (oggi.after(certAuthority.getNotAfter()))
	  {
	      iret=parameters.CA_CERTIFICATE_EXPIRED;
	      utils.writeLog2("Il certificato di ca e' scaduto. Fine validita': "+certAuthority.getNotAfter()+" - "+certAuthority.getSubjectDN());
	  };
	  return iret;
  }
  
  
  /**
   * The CRL must verify under certAuthority's key. If it fails with a SignatureException, the
   * subca key is tried only to log which key it was, and CRL_NOT_TRUSTED is returned either way.
   * The time window is judged against the current clock, and a non-null data is overwritten with
   * nextUpdate.
   */
  public static int checkCRLStatus(X509Certificate cert_subca,X509Certificate certAuthority,X509CRL crl,String crl_name,Date data,boolean is_subca) throws Exception
  {
	  int iret=1;
	  RisultatiVerifica ris=null;
	  
      try 
      {
    	  crl.verify(certAuthority.getPublicKey());
          utils.writeLog3("Crl "+crl_name+" relativa alla subca "+cert_subca.getSubjectDN()+" validata dalla CA "+certAuthority.getSubjectDN());
      }
      catch (SignatureException e)
      {
    	  utils.writeLog2("Errore verifica firma crl "+crl_name+", emessa da "+certAuthority.getIssuerDN()+" "+e.getMessage());
    	  try
    	  {
    	      crl.verify(cert_subca.getPublicKey());
              utils.writeLog3("Crl "+crl_name+" relativa alla subca "+cert_subca.getSubjectDN()+" validata dalla CA "+cert_subca.getSubjectDN());
    	  }
          catch (Exception e2)
          {
             utils.writeLog2("Errore verifica firma per crl "+crl_name+" relativa alla subca "+cert_subca.getSubjectDN()+" "+e2.getMessage());
          }
          // This is reached whether or not the subca key verified the signature; that attempt only
          // affects the log.
          return parameters.CRL_NOT_TRUSTED;
      }
      catch (Exception e) 
      {
    	  e.printStackTrace();
    	  utils.writeLog2("Errore verifica firma crl "+crl_name);
    	  return parameters.CRL_NOT_TRUSTED;
      }
      
      Date next_up = crl.getNextUpdate();
      Date updated = crl.getThisUpdate();
      Date oggi = new Date();
      if (data!=null)
      {
    	  // The caller's Date object is reused as an output holding the CRL's nextUpdate; it plays
    	  // no part in the window check below.
    	  data.setTime(next_up.getTime());
      };
      // CONTROLLO DI VALIDITA' DELLA CRL
      if (oggi.before(updated)) 
      {
    	  iret=parameters.CRL_NOT_YET_VALID;
    	  // crl non ancora valida
    	  utils.writeLog2("Crl "+crl_name+" not yet valid");
      }
      else if (oggi.after(next_up))
      {
    	  // Example: with thisUpdate on day 1 and nextUpdate on day 8, any moment on day 9 lands
    	  // here; on day 0 the previous branch fires instead.
    	  iret=parameters.CRL_EXPIRED;
    	  utils.writeLog2("Crl "+crl_name + " EXPIRED on "+next_up);
      }
      else
      {
    	  iret=0;
      };
      return iret;
  }
  /**
   * The steps run in order: find the CA by its key, check the CA's validity period at data (or
   * now), verify the CRL signature, then check the CRL's window against now. The first failing
   * step decides the returned code.
   */
  public static int checkCRLStatus(String hex,X509CRL crl,String crl_name,CertsStore cs,Date data) throws Exception
  {
	  int iret=0;
	  String issuerdn=null;
	  X509Certificate certAuthority=null;
	  boolean res=false;
      certAuthority=getCACertificate(hex,cs);
      if (certAuthority==null)
      {
      	iret=parameters.CRL_ISSUER_NOT_TRUSTED;
      	return iret;
      };
      // data still holds the caller's reference date here; it is overwritten with nextUpdate only
      // after this check, so the order matters.
      iret=checkCAExpiration(certAuthority,data);
      if (iret==0)
      {
    	   try 
	       {
    	       crl.verify(certAuthority.getPublicKey());
	           utils.writeLog3("Crl "+crl_name+" validata dalla CA "+certAuthority.getSubjectDN());
	       }
	       catch (Exception e ) 
	       {
	          utils.writeLog2("Errore verifica crl: "+e.getMessage());
	          return parameters.CRL_NOT_TRUSTED;
	       }
    	   Date next_up = crl.getNextUpdate();
           Date updated = crl.getThisUpdate();
           Date oggi = new Date();
           if (data!=null)
           {
           	   data.setTime(next_up.getTime());
           };
           // CONTROLLO DI VALIDITA' DELLA CRL
           if (oggi.before(updated)) 
           {
                iret=parameters.CRL_NOT_YET_VALID;
           		// crl non ancora valida
           	    utils.writeLog2("Crl "+crl_name+" not yet valid");
           }
           else if (oggi.after(next_up))
           {
           	    iret=parameters.CRL_EXPIRED;
                utils.writeLog2("Crl "+crl_name + " EXPIRED on "+next_up);
           }
           else
           {
           	    iret=0;
           }
      };
	  return iret;
  }
  /**
   * Same sequence as the overload above, but the lookup key is derived from the CRL.
   */
  public static int checkCRLStatus(X509CRL crl,String crl_name,CertsStore cs,Date data) throws Exception
  {
	  int iret=0;
	  String issuerdn=null;
	  X509Certificate certAuthority=null;
	  boolean res=false;
      certAuthority=getCACertificate(crl,cs);
      if (certAuthority==null)
      {
      	iret=parameters.CRL_ISSUER_NOT_TRUSTED;
      	return iret;
      };
      iret=checkCAExpiration(certAuthority,data);
      if (iret==0)
      {
    	  try
    	  {
    	      crl.verify(certAuthority.getPublicKey());
    	  }
    	  catch (Exception e)
    	  {
    		  e.printStackTrace();
    		  utils.writeLog2("The public key of ca certificate doesn't verify signature for crl "+crl_name);
    		  return parameters.CRL_NOT_TRUSTED;
    	  };
    	  Date next_up = crl.getNextUpdate();
          Date updated = crl.getThisUpdate();
          Date oggi = new Date();
          if (data!=null)
          {
          	   data.setTime(next_up.getTime());
          };
          // CONTROLLO DI VALIDITA' DELLA CRL
          if (oggi.before(updated)) 
          {
               iret=parameters.CRL_NOT_YET_VALID;
          		// crl non ancora valida
          	    utils.writeLog2("Crl "+crl_name+" not yet valid");
          }
          else if (oggi.after(next_up))
          {
          	    iret=parameters.CRL_EXPIRED;
               utils.writeLog2("Crl "+crl_name + " EXPIRED on "+next_up);
          }
          else
          {
          	    iret=0;
          }
      }
	  return iret;
  }
  public static X509CRL makeX509CRL(InputStream crl) throws Exception
  {
	  // Needs the "BC" provider to be registered, or getInstance throws NoSuchProviderException.
	  CertificateFactory cf = CertificateFactory.getInstance("X.509","BC");
	  X509CRL Crl = (X509CRL)cf.generateCRL(crl);
	  return Crl;
  }
  public static X509CRL makeX509CRL(byte[] crl) throws Exception
  {
	  CertificateFactory cf = CertificateFactory.getInstance("X.509","BC");
	  X509CRL Crl = (X509CRL)cf.generateCRL(new ByteArrayInputStream(crl));
	  return Crl;
  }  
  public static X509CRL makeX509CRL(String path_crl) throws Exception
  {
	  X509CRL crl = null;
	  File fd = null;
	  FileInputStream fis = null;
	  byte[] data = null;
	  String id = null;
	  fd = new File(path_crl);
	  // A missing file gives null rather than an exception; a file that does not parse still
	  // throws.
	  if (!fd.exists()) return null;
	  fis = new FileInputStream(fd);
	  try
	  {
		  crl = makeX509CRL(fis);
	  }
	  finally
	  {
		  // The stream is closed even when parsing throws.
		  fis.close();
	  }
	  return crl;
  }
  public static X509CRL getCRLByName(String crl_name, String dir) throws Exception
  {
	  X509CRL crl=null;
	  File fd=null;
	  FileInputStream fis=null;
	  
	  // The directory and file name are joined with "/"; an existence check repeats inside
	  // makeX509CRL.
	  String path_crl=dir+"/"+crl_name;
	  fd=new File(path_crl);
	  if (!fd.exists()) return null;
	  crl = CRLUtils.makeX509CRL(path_crl);
	  return crl;
  }
}

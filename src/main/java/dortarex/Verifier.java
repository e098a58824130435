/*
 * Verifies enveloped XML signatures in a DOM document and writes each signer's outcome into a
 * RisultatiVerifica, collecting the array on a PilaRisultatiVerifica. The desecure overloads open
 * files or streams and parse them into a Document. They then pick every ds:Signature that is not
 * directly inside a CounterSignature and pass each one to LeggiRisultati. LeggiRisultati validates
 * the signature through the javax.xml.crypto API and builds the certificate path from the KeyInfo
 * certificates. It then checks whether the signer certificate is bound by a signed KeyInfo or by a
 * XAdES SigningCertificate, reads SigningTime, may run policy checks, and recurses into
 * countersignatures. The static XPath helpers match elements by local-name, so any namespace
 * prefix works.
 */
package dortarex;

import evvalio.CertPathVerifier;
import evvalio.CertificateUtils;
import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.ValidaCertificato;
import evvalio.VerifyChecks;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import exceptions.MalformedDataException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Verifier
{
	/**
	 * Shared by all instances because it is static; null makes LeggiRisultati use the default DOM
	 * XMLSignatureFactory.
	 */
	private static Provider provider = null;
	
	
	/**
	 * Writes the static field, so the most recently constructed Verifier decides the provider for
	 * every instance.
	 */
	public Verifier(Provider _provider)
	{
		this.provider = _provider;
	}

	
	
	/**
	 * Sets the "other format" check to failed with code OTHER_FORMAT_ERRORS and the given message.
	 * LeggiRisultati uses it for each structural or initialisation failure, and clears the same
	 * three fields once validation and path building succeed.
	 */
	public void impostaAltriErroriFormato(RisultatiVerifica risultati, String message)
	{
		risultati.getVerifyChecks().setOtherFormatCheck(1);
		risultati.getVerifyChecks().setOtherFormatMessageCheck(message);
		risultati.getVerifyChecks().setOtherFormatCodeCheck(parameters.OTHER_FORMAT_ERRORS);
	}
	
	
	/**
	 * Returns true when a Reference's URI, with its first character dropped, equals the KeyInfo
	 * Id, ignoring case. Example: KeyInfo Id="ki1" and URI="#ki1" give "ki1" after substring(1),
	 * so the result is true. Any exception is printed and yields false.
	 */
	private static boolean isKeyInfoSigned(Element signature)
	{
		boolean is_signed=false;
		Element sign = null;
		
		try {
			String keyid = getKeyIdId(signature);
			
			if(keyid==null)
				return false;
			
			// getElementsByTagNameNS searches all descendants, so references inside nested
			// countersignatures are scanned as well.
			NodeList nl = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference");
			int size = nl.getLength();
			for(int i=0;i<size;i++)
			{
				String URI="";
		        String nodo_nome = nl.item(i).getNodeName();
		        // Only references whose qualified name is "ds:Reference" are compared; the same
		        // element under another prefix is skipped.
		        if(nodo_nome.equalsIgnoreCase("ds:Reference"))
		        {
		        	URI = ((Element)(nl.item(i))).getAttribute("URI");
		        	
		        	if(URI.equals(""))
		        		continue;
		        	
		        	URI = URI.substring(1,URI.length());
		        	if(URI.equalsIgnoreCase(keyid))
		        	{
		        		return true;
		        	}
		        }
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return is_signed;
	}
    
    
    
    /**
     * Looks up a KeyInfo that is a direct child of the given node and returns its Id attribute, or
     * null when there is no KeyInfo. Per DOM, getAttribute yields an empty string rather than null
     * when Id is absent, and that empty string is what gets returned.
     */
    public static String getKeyIdId(Node signature) throws Exception 
    {
    	int is_signed=0;
		XPathExpression expr = null;
        XPathFactory xPathFactory = XPathFactory.newInstance();
        xPathFactory.newXPath();
        
        String expression = "." +
		"/*[local-name() = 'KeyInfo']";
		
		expr = getXpathExpr(expression);
    
    
		// The expression starts with ".", so it is evaluated relative to the signature node and
		// finds only a direct KeyInfo child.
		Node nodo = (Node) expr.evaluate(signature, XPathConstants.NODE);
		if(nodo==null)
    	{
    		utils.writeLog3("KeyInfo non presente");
    		is_signed = 2;
    		return null;
    	}
		String id_keyinfo = ((Element)nodo).getAttribute("Id");
		if(id_keyinfo==null)
		{
			is_signed = 2;
    		return null;
		}
		
		return id_keyinfo;
    
    }
	
	
	
	/**
	 * Verifies one ds:Signature and records every check in risultati. It returns 1 when the key
	 * selector cannot be built and POL_NULL when the policy cannot be read. When certificate
	 * checks run, it returns the value from ValidaCertificato.eseguiControlli; otherwise it
	 * returns 0. Verification errors are stored in risultati rather than thrown, and any exception
	 * that escapes the inner handlers is printed and the current ret is returned.
	 */
	public int LeggiRisultati(Node node_signature, RisultatiVerifica risultati, OutputStream os, String pol,  boolean firmaitaliana)
	{
		int ret=0;
		// This is fixed to true, so the SigningCertificate check runs for both Italian and
		// European signatures, and the IT/EU normativa branch further down is never entered.
		boolean modificanormativa = true;
		try {
				
			X509Certificate[] x509 = new X509Certificate[1];
	        byte[] cert_hash = null;
	        String[] algorithm = new String[1];
	        DOMValidateContext valContext;
            KeySelector KVKS=null;
            KeySelector KVKS2=null;
            boolean errore = false;
            
        	
            try {
                // The selector receives risultati; the checks after validation read the signer
                // certificate back from risultati.getSignerCert().
                KVKS = new KeyValueKeySelector(risultati,null, null, true);
                if(KVKS==null)
                {
                	impostaAltriErroriFormato(risultati, "Errore di individuazione chiave pubblica");
                }
                
            } catch(Exception e)
            {
            	impostaAltriErroriFormato(risultati, "Errore di lettura chiave pubblica :"+e.getMessage());
            	// Returning here also skips the signing time, certificate validation and
            	// countersignature steps.
            	return 1;
            }
			

    		XMLSignature signature = null;
    		boolean coreValidity = false;
   
            if(KVKS!=null)
            {
            	
	            try
	            {

	                // This same context is used for unmarshalling, core validation and
	                // per-reference validation, so they all resolve keys and URIs against
	                // node_signature.
	                valContext = new DOMValidateContext(KVKS, node_signature);
	           
				
	                XMLSignatureFactory factory=null;
	                if(provider!=null)
	                	factory = XMLSignatureFactory.getInstance("DOM", provider);
	                else
	                	factory = XMLSignatureFactory.getInstance("DOM");

	                // With reference caching on, validate keeps the dereferenced and digested
	                // bytes of each Reference. Reference.getDigestInputStream, used further down
	                // to inspect KeyInfo and SignedProperties, depends on that cache.
	                valContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
	                
	                try {
	                	// If unmarshalling fails, signature stays null, and the else branch
	                	// further down replaces this message with its own.
	                	signature = factory.unmarshalXMLSignature(valContext);
	                    
	                } catch(Exception e)
	                {
	                	e.printStackTrace();
	                	impostaAltriErroriFormato(risultati, "Errore di struttura Signature: "+e.getMessage());
	                	
	                }
	                
	                if(signature!=null)
	                {
	                
		                
		                String alg="";
		                
		                // For Italian signatures under format checking, the SignedInfo signature
		                // method must equal the rsa-sha256 URI, ignoring case. Otherwise the check
		                // is flagged and the hash name is taken from the URI suffix. Example: a
		                // URI ending in "rsa-sha1" records "SHA1".
		                if(parameters.PAR_FORMATCHECK.equals("1") && firmaitaliana)
		                {
		                	risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
			                risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(0);

			                alg = signature.getSignedInfo().getSignatureMethod().getAlgorithm(); 
			                if(!alg.toLowerCase().equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"))
			               	{
			               	   	risultati.getVerifyChecks().setDigestAlgorithmOidCheck(1);
			               	   	risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(parameters.SIGNATURE_ALGORITHM_INVALID);

			               	   	if(signature.getSignedInfo().getSignatureMethod().getAlgorithm().toLowerCase().endsWith("sha1"))
			               	   		risultati.setDigestAlgorithm("SHA1");
			               	   	else if(signature.getSignedInfo().getSignatureMethod().getAlgorithm().toLowerCase().endsWith("sha256"))
							           risultati.setDigestAlgorithm("SHA256");
			               	}
		                
		                }
		                
		                JcaCertStore store = null;
		                try
			            {
							// The certificate type is stored before validation, so it is present
							// even if validate throws.
							if(firmaitaliana)
								risultati.setTipoCertificato("FIRMAITALIANA");
							else
								risultati.setTipoCertificato("FIRMAEUROPEA");
						
							// Core validation checks the SignatureValue and every Reference. A
							// mismatch returns false; key-selection or processing problems raise
							// XMLSignatureException, which is handled further down.
							coreValidity = signature.validate(valContext);
							ArrayList intermediateCerts = null;
							// Certificates come from KeyInfo/X509Data. CertPathVerifier orders
							// them from the signer certificate and fills the one-element arrays
							// with the first certificate and the last non-root certificate.
							ArrayList list = getCertificates((Element)node_signature);
							X509Certificate[] lastCertInChain_no_root = new X509Certificate[1];
							X509Certificate[] firstCertInChain = new X509Certificate[1];
							intermediateCerts = CertPathVerifier.getCertPathList(list, lastCertInChain_no_root, firstCertInChain, risultati.getSignerCert());
							if(intermediateCerts.size() > 0)
							{
								risultati.setCertPath(intermediateCerts);
								risultati.setLastPathCert(lastCertInChain_no_root[0]);
								risultati.setFirst_cert_in_certpath(firstCertInChain[0]);
							
								// The store exists only when a path was found; otherwise
								// checkSigningCertificate receives null and compares against the
								// signer certificate directly.
								store = new JcaCertStore(list);
							}
						
							// This point is reached only when validation and path building did not
							// throw, so any format error recorded earlier is reset here.
							risultati.getVerifyChecks().setOtherFormatCheck(0);
						    risultati.getVerifyChecks().setOtherFormatMessageCheck("");
						    risultati.getVerifyChecks().setOtherFormatCodeCheck(0);
							
							if (coreValidity == true)
						    {
						    	risultati.getVerifyChecks().setSignatureIntegrityCheck(0);
			                    risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(0);
			                    
						        
						    } else
						    {
						        
						      	// A failed core validation also overrides the digest-algorithm
						      	// code, replacing a SIGNATURE_ALGORITHM_INVALID set earlier with
						      	// UNKNOWN_DIGEST_ALGORITHM.
						      	risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(parameters.UNKNOWN_DIGEST_ALGORITHM);
						       	risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
						       	risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
						    }
							
	            
						    // References are visited in SignedInfo order. The loop stops early
						    // once a KeyInfo match or a SignedProperties digest match settles the
						    // binding.
						    Iterator i = signature.getSignedInfo().getReferences().iterator();
						    Reference refer = null;
	            
						    boolean valutatoKeyInfo = false;
						    boolean valutatoSigningCertificate = false;
	            
						    for (int j=0; i.hasNext(); j++) 
						    {
						        refer = (Reference) i.next();
	            
						    	// The binding checks run only for a valid signature with format
						    	// checking on; in every other case the else branch only
						    	// re-validates each reference to log the failing ones.
						    	if(coreValidity==true && parameters.PAR_FORMATCHECK.equals("1"))
							    {
       

			                 	  	
							    	if(firmaitaliana)
							    	{
									    // For Italian signatures every reference digest must be
									    // xmlenc#sha256. A SHA-1 URI records "SHA1", and any other
									    // URI is recorded in full.
									    alg= refer.getDigestMethod().getAlgorithm();
									    if(!alg.toLowerCase().equals("http://www.w3.org/2001/04/xmlenc#sha256"))
									   	{
									   	   	risultati.getVerifyChecks().setDigestAlgorithmOidCheck(1);
									  	   	risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(parameters.DIGEST_ALGORITHM_INVALID);
									 	   	if(alg.endsWith("sha1"))
									 	   		risultati.setDigestAlgorithm("SHA1");
									 	   	else
									 	   		risultati.setDigestAlgorithm(alg);
									   	}
							    	}
									
	                 	 		 	// References with an empty URI point to the whole document;
	                 	 		 	// they are not parsed for KeyInfo or SignedProperties.
	                 	 		 	if(!refer.getURI().equals(""))
							    	{	
								 		// These are the exact bytes that were digested for this
								 		// reference. Parsing them gives a standalone document
								 		// whose root element tells the checks whether it is a
								 		// KeyInfo or a SignedProperties.
								 		InputStream keyinfo_i = refer.getDigestInputStream();
								 		try {
								 			
									 	 	// Rewinds the cached stream so parsing starts from its
									 	 	// first byte, even though validation already consumed
									 	 	// it.
									 	 	keyinfo_i.reset();
									 	 	if(keyinfo_i==null)
									 	 		continue;
								 		} catch(Exception e){e.printStackTrace();}
								 	 		
										// Utils here is a different class from the lowercase utils
										// used for logging.
										org.w3c.dom.Document doc = Utils.getDocument(keyinfo_i);
									 	
										
										// A KeyInfo result is recorded only once. The result 1
										// (root is not a KeyInfo) sets nothing. The result 0
										// passes and ends the scan. The result 4 flags
										// CERT_NOT_FOUND, and 2 flags CERTHASH_NOT_MATCH.
										if(valutatoKeyInfo==false)
										{
										    int ok = checkSignerCertificate(doc, risultati.getSignerCert());
										    if(ok==0)
										    {
										    	utils.writeLog2("Il certificato firmato non e' quello atteso");
												risultati.getVerifyChecks().setSigningCertCheck(0);
												risultati.getVerifyChecks().setSigningCertCodeCheck(0);
												
												valutatoKeyInfo=true;
												// a matching signed KeyInfo ends the scan of the references
												break;
										    }
										    
										    if(ok==4)
										    {
										    	risultati.getVerifyChecks().setSigningCertCheck(1);
										    	risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.CERT_NOT_FOUND);
											 	valutatoKeyInfo = true;
										    }
										    
										    if(ok==2)
										    {
										    	utils.writeLog2("Il certificato firmato non e' quello atteso");
										    	risultati.getVerifyChecks().setSigningCertCheck(1);
										    	risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.CERTHASH_NOT_MATCH);
										   	    
											   	valutatoKeyInfo=true;
										    }
										    
										}
									 	  
									 	// The same parsed reference is also tried as
									 	// SignedProperties. A result of 1 (not SignedProperties,
									 	// no Cert, or no digest) records nothing, so the scan
									 	// continues with the next reference.
									 	if(valutatoSigningCertificate == false)
									 	{
									 		String type = refer.getType();
									 		if(firmaitaliana==false || modificanormativa==true)
									 		{
				    	
											 	int ok=-1;
					            	  		
					            	  			// The store lets IssuerSerial select which embedded
					            	  			// certificate the Cert entry refers to.
					            	  			ok = checkSigningCertificate(doc, store, risultati.getSignerCert(),firmaitaliana);
											 	
											 	
											 	if(ok==2)
											 	{
											 		risultati.getVerifyChecks().setSigningCertCheck(1);
											 		risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.CERTHASH_NOT_MATCH);
											 		valutatoSigningCertificate = true;
											 	}
	        
											 	if(ok==3)
											 	{
											 		risultati.getVerifyChecks().setSigningCertCheck(1);
											 		risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.DIGEST_ALGORITHM_SIGNING_CERTIFICATE_INVALID);
											 		valutatoSigningCertificate = true;
											 	}
	        
										    	if(ok==0)
										    	{
										    		// A digest match counts only if the Reference
										    		// declares the SignedProperties type; otherwise
										    		// SIGNING_CERT_TYPE_NOT_VALID is recorded. Both
										    		// outcomes end the scan.
										    		if("http://uri.etsi.org/01903#SignedProperties".equalsIgnoreCase(type))
										    		{
										    			risultati.getVerifyChecks().setSigningCertCheck(0);
										    			risultati.getVerifyChecks().setSigningCertCodeCheck(0);
										    		}
										    		else
										    		{
										    			risultati.getVerifyChecks().setSigningCertCheck(1);
										    			risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.SIGNING_CERT_TYPE_NOT_VALID);
										    		}
										    			
										    		valutatoSigningCertificate = true;
										    		break;
										    	}
									 		}
										}
								 	
									}
							    	
							    }  else
							    {
								    // Here the references are only re-validated for logging;
								    // results are not changed.
								    String ref_s = refer.getId();
								    boolean refValid = refer.validate(valContext);
								    if(refValid==false)
								    {
								    	utils.writeLog2("Firma non validata reference "+ref_s+ "con URI "+refer.getURI());
								    }
							    }
	        
							   }
	        
						   // Both flags can be set when one reference concluded the KeyInfo check
						   // and another concluded the SigningCertificate check. The exception is
						   // caught by the generic handler below and stored as a format error.
						   if(valutatoKeyInfo && valutatoSigningCertificate)
						   {
							   throw new Exception("Presenti contemporaneamente SigningCertificate e KeyInfo firmato");
						   }
						   
						
						   // Any concluded binding, even a failed one, classifies the signature as
						   // XAdES. With no binding, a valid signature is marked NON_CONFORME_IT
						   // or NOT_XADES. An invalid signature with no binding keeps its earlier
						   // format.
						   if(parameters.PAR_FORMATCHECK.equals("1"))
						   {
								if(valutatoKeyInfo || valutatoSigningCertificate)
								{
									risultati.setSignatureFormat(parameters.IS_XADES);
							    	risultati.getVerifyChecks().setIsCadesCheck(0);
							    	risultati.getVerifyChecks().setIsCadesCodeCheck(0);
									
							    	if(modificanormativa==false)
							    	{
								    	if(valutatoKeyInfo)
								    	{
								    		risultati.setNormativa("IT");
								    	}
								    	else
								    	{
								    		risultati.setNormativa("EU");
								    	}
							    	}
								}
								else
								{
									if (coreValidity == true)
									{
										if(firmaitaliana)
									 	{
									 		risultati.setSignatureFormat(parameters.NON_CONFORME_IT);
									 		risultati.getVerifyChecks().setIsCadesCodeCheck(parameters.NON_CONFORME_IT);
									 	}
									 	else
									 	{
									 		risultati.setSignatureFormat(parameters.NOT_XADES);
									 		risultati.getVerifyChecks().setIsCadesCodeCheck(parameters.NOT_XADES);
									 	}
										
										risultati.getVerifyChecks().setIsCadesCheck(1);
									}
								}
						   }
	            
			            } catch(XMLSignatureException xmlError)
			            {
			            	// The cause's class name tells a missing key (KeySelectorException,
			            	// recorded as SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT) apart from any
			            	// other integrity failure.
			            	String name = xmlError.getCause().getClass().getName();
			            	if(name.endsWith("KeySelectorException"))
			            	{
			            		risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
			                    risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT);
			            	}
			            	else
			            	{
					            risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
			                    risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
			            	}
			            	
			            	risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(parameters.UNKNOWN_DIGEST_ALGORITHM);
			            	
			            	
			            	
			            } catch(Exception e)
				        {
	    	        		// This also catches the exception thrown above when both binding kinds
	    	        		// are present.
	    	        		e.printStackTrace();
	    	        		impostaAltriErroriFormato(risultati, "Errore generico di verifica: "+e.getMessage());
						}
			        } else
			        {
		                impostaAltriErroriFormato(risultati, "Impossibile inizializzare l'oggetto XMLSignature: probabile errore formato struttura Signature");
		                
			        }
	            
	            } catch(Exception e2)
	            {
	                impostaAltriErroriFormato(risultati, "Errore di verifica: "+e2.getMessage());
	            }
	           
            }
	          
          
	        
	        // SigningTime is read even after a failed verification and is null when absent. A
	        // parse error escapes to the outer catch and skips the certificate and
	        // countersignature steps.
	        Date data = getSigningTimeValue((Element)node_signature);
            risultati.setSigningTime(data);
            
            
             
    		// Policy-based certificate validation runs only when a signer certificate was found
    		// and PAR_CERTIFICATECHECK is "1".
    		if(risultati.getSignerCert()!=null && parameters.PAR_CERTIFICATECHECK.equals("1"))
            {
            	utils.writeLog4("Richiesta la validazione del certificato.....");

            	
            	// senza policy (es. GestTSL) vale quella di firma della configurazione, come negli altri desecure
            	if(pol==null) pol=parameters.PAR_POLICY_FIRMA;
            	// The reference date comes from risultati. desecure sets it for top-level signers,
            	// while the countersigner objects created below are not given one here.
            	ValidaCertificato valida = new ValidaCertificato(CertificateUtils.makeX509Cert(risultati.getSignerCert().getEncoded()),pol,risultati.getVerificaRispettoA());
                ret = valida.eseguiControlli(risultati);
                
                // A policy read failure returns at once, so countersignatures are not processed.
                if(ret==parameters.POL_NULL)
                {
                    System.out.println("Errore nella lettura delle Policy. Certificato non validato");
                    return parameters.POL_NULL;
                }
            }
    		
    		        
    		    	
            
            
            // Each CounterSignature's first ds:Signature descendant is verified recursively with
            // the same stream, policy and flag, and its result goes to slot k. Example: with two
            // CounterSignatures where the second has no Signature, the array has length 2 and slot
            // 1 stays null.
            int numNodes=0;
            NodeList countersignatures = getCounterSignaturesElement(node_signature);
            if(countersignatures!=null)
            	numNodes = countersignatures.getLength();

            RisultatiVerifica[] counterSigners = risultati.getListCounterSigners();
            if(numNodes>0)
            {
            	counterSigners = new RisultatiVerifica[numNodes];
            	risultati.setListCounterSigners(counterSigners);
            	for(int k=0;k<numNodes;k++)
            	{
            		Element el = (Element)countersignatures.item(k);
            		Element sign = (Element)el.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            		if(sign!=null)
            		{
            			counterSigners[k] = new RisultatiVerifica();
            			counterSigners[k].setId(k);
            			LeggiRisultati(sign, counterSigners[k], os, pol, firmaitaliana);
            		}
	        		else
	        		{
	        			System.out.println("Elemento signature assente nelle Qualifying properties");
	        		}
            	}
            	// Only this signer's ret is returned; the countersigners' return values are
            	// discarded.
            	return ret;
            }
            else
            {
            		// With no countersignatures the list is reset to null.
            		risultati.setListCounterSigners(null);
            }
               
   		} catch(Exception e)
	    {
      		e.printStackTrace();
		}
		
		return ret;
	}
	
	
	



	/**
	 * Returns 1 when the document root is not a KeyInfo, 0 when every X509Certificate equals the
	 * signer certificate byte for byte, and 2 at the first mismatch or on any exception. It
	 * returns 4 when no certificate element is found, which is the initial ret.
	 */
	public int checkSignerCertificate(org.w3c.dom.Document doc, X509Certificate signerCert)
	{
		X509Certificate cert=null;
        int ret=4;
    	try {
	   
	       
	
            Element root = doc.getDocumentElement();
			String root_name = root.getNodeName();
			
			
			// The prefix is everything before "KeyInfo". Example: "ds:KeyInfo" gives "ds:", so the
			// lookup searches for the qualified name "ds:X509Certificate".
			int index = root_name.indexOf("KeyInfo");
			String prefix="";
			if(index==-1)
			{
				return 1;
			}
			else
				prefix = root_name.substring(0, index);
        
           NodeList certs = root.getElementsByTagName(prefix+"X509Certificate");
           
           int len=certs.getLength();

           for (int temp = 0; temp < len; temp++) 
           {
              Node nNode = certs.item(temp);
              if (nNode.getNodeType() == Node.ELEMENT_NODE) 
              {
                 String b64 = nNode.getTextContent();
                 if (b64 != null) 
                 {
                    // The element text is passed as bytes to CertificateUtils.makeX509Cert to
                    // build the certificate.
                    cert = CertificateUtils.makeX509Cert(b64.getBytes());
                   
                    // Certificates are compared by their DER encoding, so two equal certificates
                    // match regardless of how each was built.
                    boolean equals = Arrays.equals(cert.getEncoded(),signerCert.getEncoded());
                    if(equals)
                    	ret = 0;
                    else
                    	return 2;
                    
                    
                 } else 
                 {
                    return 4; 
                 }
              }
           }
           
           
           
        } catch(Exception e)
        {
        	e.printStackTrace();
        	ret = 2;
        }
        return ret;
	}
	
	
	/**
	 * Returns 0 on a digest match and 1 when the root is not SignedProperties or a Cert or digest
	 * is missing. It returns 3 for a disallowed algorithm or an IssuerSerial not found in the
	 * store, and 2 for a mismatch or an error. It can also return CERT_ISSUERSERIAL_NOT_MATCH.
	 * Each Cert is read in turn: its digest method and value, then its issuer and serial. The
	 * certificate it names is resolved through the store, Cert entries naming another certificate
	 * are skipped, and the first Cert not skipped decides the result.
	 */
	public int checkSigningCertificate(org.w3c.dom.Document doc, JcaCertStore cs, X509Certificate signerCert, boolean firmaitaliana)
	{
        int ret=2;
    	try {
	   
	       
	
            Element root = doc.getDocumentElement();
			String root_name = root.getNodeName();
			
			
			int index = root_name.indexOf("SignedProperties");
			String prefix="";
			if(index==-1)
			{
				return 1;
			}
			else
				prefix = root_name.substring(0, index);
        
           // The lookup uses exact qualified names built from the root's prefix, so "xades:Cert"
           // does not match "xades:CertDigest". Example: root "xades:SignedProperties" gives the
           // prefix "xades:".
           NodeList certs = root.getElementsByTagName(prefix+"Cert");
           
           
           int len=certs.getLength();
           if(len==0)
        	   return 1;
           
           String algorithm = "";
           String cert_hash = "";
           String IssuerName = null;
           String SerialNumber = null;
           boolean equal = true;
           byte[] digest = null;

           for (int temp = 0; temp < len; temp++) 
           {
              Node nNode = certs.item(temp);
               if (nNode.getNodeType() ==  Node.ELEMENT_NODE) 
               {
                   // Inside each CertDigest, children whose names contain DigestMethod or
                   // DigestValue supply the algorithm URI and the digest.
                   NodeList children = ((Element)nNode).getElementsByTagName(prefix+"CertDigest");
                   int count = children.getLength();
                   for(int j=0;j<count;j++)
                   {
                   	   NodeList digests = ((Element)children.item(j)).getChildNodes();
                   	   int size=digests.getLength();
                   	   for(int h=0;h<size;h++)
                   	   {
                   	   	  Node nNode2=digests.item(h);
                   	   	  String nn = nNode2.getNodeName();
                   	   	  index = nn.indexOf("DigestMethod");
                   	   	  if(index>=0)
                   	   		  algorithm = ((Element)nNode2).getAttribute("Algorithm");
                   	   	  else
                   	   	  {
                   	   		  index = nn.indexOf("DigestValue");
                   	   		  if(index>=0)
                   	   		  {
                   	   			  // The decoded text is the full text content of the first
                   	   			  // CertDigest element, which contains the DigestValue text; the
                   	   			  // Bouncy Castle Base64 decoder ignores whitespace between the
                   	   			  // children.
                   	   			  cert_hash = ((Element)children.item(0)).getTextContent();
                   	   			  Base64 b = new Base64();
                   	   			  digest = b.decode(cert_hash.getBytes());
                   	   		  }
                   	   	  }
                   	   	 
                   	   }
                   }
                   
                   // Issuer and serial are declared outside the loop, so a Cert without
                   // IssuerSerial reuses the values from the previous Cert.
                   children = ((Element)nNode).getElementsByTagName(prefix+"IssuerSerial");
                   count = children.getLength();
                   for(int j=0;j<count;j++)
                   {
                   	   NodeList digests = ((Element)children.item(j)).getChildNodes();
                   	   int size=digests.getLength();
                   	   for(int h=0;h<size;h++)
                   	   {
                   	   	  Node nNode2=digests.item(h);
                   	   	  String nn = nNode2.getNodeName();
                   	   	  index = nn.indexOf("X509IssuerName");
                   	   	  if(index>=0)
                   	   		  IssuerName = ((Element)nNode2).getTextContent();
                   	   	  else
                   	   	  {
                   	   		  index = nn.indexOf("X509SerialNumber");
                   	   		  if(index>=0)
                   	   		  {
                   	   			  SerialNumber = ((Element)nNode2).getTextContent();
                   	   		  }
                   	   	  }
                   	   	 
                   	   }
                   }
                   X509Certificate cert = null;
                   Collection coll=null;
                   // The issuer DN is parsed by X500Name, and the serial is read as a decimal
                   // BigInteger; a non-numeric serial throws into the outer catch, which gives 2.
                   // The store is then searched by issuer and serial: no match returns 3,
                   // otherwise the first match is converted to an X509Certificate.
                   if(cs!=null && IssuerName!=null && SerialNumber!=null)
                   {
                	   System.out.println("IssuerName: "+IssuerName);
                	   X500Name name = new X500Name(IssuerName);
                	   SignerId sid = new SignerId(name, new BigInteger(SerialNumber));
                	   int num=0;
                	   try {
                		   coll = cs.getMatches(sid);
	                	   num = coll.size();
	                	   if(num==0)
	                	   {
	                		   return 3;
	                	   }
	                	   else
	                	   {
		                	   X509CertificateHolder certHolder = (X509CertificateHolder)coll.iterator().next();
		           			   cert = CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded());
	                	   }
	                   } catch(NoSuchElementException e)
	                   {
	                	   e.printStackTrace();
	                	   return parameters.CERT_ISSUERSERIAL_NOT_MATCH;
	                   }
                	   // un Cert che indica un altro certificato non lega il firmatario
                	   if(!cert.equals(signerCert))
                		   continue;
                	   
                	   
                   }
                   else
                 	  cert = signerCert;
                
				   // Without an algorithm URI or a decoded digest, the Cert cannot be checked, so
				   // 1 is returned.
				   if(algorithm.equals("") || digest==null)
					   return 1;
					   
					// Only the xmlenc#sha256 URI is allowed for Italian signatures. European
					// signatures also accept a URI ending in "sha1". Example: ".../xmldsig#sha1"
					// gives SHA1 for a European signature but 3 for an Italian one.
					String ALGO = "";
                	try {
					   if(algorithm.toLowerCase().equals("http://www.w3.org/2001/04/xmlenc#sha256"))
						   ALGO ="SHA256";
					   else
					   {
					   	if(firmaitaliana==true)
					   		return 3;
					   	if((algorithm.toLowerCase().endsWith("sha1")))
					   		ALGO = "SHA1";
					   	else
					   		return 3;
					   }
					   
					   // The chosen certificate's DER encoding is hashed with util.digest, and the
					   // raw bytes are compared with the decoded DigestValue.
					   byte[] b = util.digest(cert.getEncoded(), ALGO);
					   equal = Arrays.equals(digest,b);
					   if(equal)
						   	return 0;
					   else
						   return 2;
					   
                	} catch(Exception e2)
                	{
                		// A digest error moves on to the next Cert; if none is left, the method
                		// returns 2.
                		e2.printStackTrace();
                		equal=false;
                	}
                   
               }
           }

           
        } catch(Exception e)
        {
        	e.printStackTrace();
        }
        return ret;
	}
	
	/**
	 * Same digest check as the store-based overload, but always against signerCert and without
	 * IssuerSerial. Values are gathered from every CertDigest in the document, and the last
	 * DigestMethod and DigestValue found win.
	 */
	public int checkSigningCertificate(org.w3c.dom.Document doc, X509Certificate signerCert, boolean firmaitaliana)
	{
        int ret=2;
    	try {
	   
	       
	
            Element root = doc.getDocumentElement();
			String root_name = root.getNodeName();
			
			
			int index = root_name.indexOf("SignedProperties");
			String prefix="";
			if(index==-1)
			{
				return 1;
			}
			else
				prefix = root_name.substring(0, index);
        
           // CertDigest elements are found at any depth under the root, by qualified name built
           // from the root's prefix.
           NodeList certs = root.getElementsByTagName(prefix+"CertDigest");
           
           
           int len=certs.getLength();
           
           String algorithm = "";
           String cert_hash = "";
           boolean equal = true;
           byte[] digest = null;

           for (int temp = 0; temp < len; temp++) 
           {
              Node nNode = certs.item(temp);
               if (nNode.getNodeType() ==  Node.ELEMENT_NODE) 
               {
                   NodeList children = nNode.getChildNodes();
                   int count = children.getLength();
                   for(int j=0;j<count;j++)
                   {
                   	   String nn = children.item(j).getNodeName();
                   	   index = nn.indexOf("DigestMethod");
                   	   if(index>=0)
                   		   algorithm = ((Element)children.item(j)).getAttribute("Algorithm");
                   	   else
                   	   {
                   		   index = children.item(j).getNodeName().indexOf("DigestValue");
                   		   if(index>=0)
                   		   {
                   			   cert_hash = children.item(j).getTextContent();
                   			   Base64 b = new Base64();
                   			   digest = b.decode(cert_hash.getBytes());
                   		   }
                   	   }
                   }
               }
           }

           // An empty algorithm or a missing DigestValue returns 1, and the caller then records
           // nothing.
           if(algorithm.equals("") || digest==null)
        	   return 1;
        	   
           String ALGO = "";
           try {
        	   if(algorithm.toLowerCase().equals("http://www.w3.org/2001/04/xmlenc#sha256"))
        		   ALGO ="SHA256";
        	   else
        	   {
        	   	if(firmaitaliana==true)
			   		return 3;
        	   	if((algorithm.toLowerCase().endsWith("sha1")))
        	   		ALGO = "SHA1";
        	   	else
        	   		return 3;
        	   }
				
				// Hashes the signer certificate's DER encoding; a match returns 0, anything else
				// returns 2.
				byte[] b = util.digest(signerCert.getEncoded(), ALGO);
				equal = Arrays.equals(digest,b);
				if(equal)
				   	return 0;
				else
					return 2;
				
				
           } catch(Exception e2)
           {
        	   e2.printStackTrace();
        	   equal=false;
        	   return ret;
           }
           
           
        } catch(Exception e)
        {
        	e.printStackTrace();
        }
        return ret;
	}
	
	public void desecure(String file_to_verify, String verified_file, PilaRisultatiVerifica pila, boolean firmaitaliana, InputStream[] schemaLocations) throws Exception
	{
		// Uses the configured signature policy, the current time and SYSTEM_DATE as the time
		// reference.
		this.desecure(file_to_verify, verified_file, pila, parameters.PAR_POLICY_FIRMA, new java.util.Date(), parameters.SYSTEM_DATE, firmaitaliana, schemaLocations);
	}
	
	
	
	/**
	 * Passes null schema locations, so the document is parsed without schemas.
	 */
	public void desecure(String file_to_verify, String verified_file, PilaRisultatiVerifica pila, String pol, boolean firmaitaliana) throws Exception
	{
		this.desecure(file_to_verify, verified_file, pila, pol, firmaitaliana, null);
	}

	public void desecure(String file_to_verify, String verified_file, PilaRisultatiVerifica pila, String pol, boolean firmaitaliana, InputStream[] schemaLocations) throws Exception
	{
		// FileOutputStream creates or truncates the output file before the input file is opened,
		// so the output exists even if the input is missing.
		FileOutputStream verified_file_os = new FileOutputStream(verified_file);
		FileInputStream file_to_verify_is = new FileInputStream(file_to_verify);
		
		this.desecure(file_to_verify_is, verified_file_os, pila, pol, new java.util.Date(), parameters.SYSTEM_DATE, firmaitaliana, schemaLocations);
	}
	
	public void desecure(String file_to_verify, String verified_file, PilaRisultatiVerifica pila, String pol, java.util.Date data, int rif_temp, boolean firmaitaliana, InputStream[] schemaLocations) throws Exception
	{
		FileOutputStream verified_file_os = new FileOutputStream(verified_file);
		FileInputStream file_to_verify_is = new FileInputStream(file_to_verify);
		
		this.desecure(file_to_verify_is, verified_file_os, pila, pol, data, rif_temp, firmaitaliana,schemaLocations);
	}
	

   
    
    /**
     * Collects EncapsulatedTimeStamp nodes under UnsignedSignatureProperties/SignatureTimeStamp,
     * matching each step by local-name relative to the signature.
     */
    private static NodeList getTimeStampElement(Node signature) throws Exception
	{
		XPathExpression expr = null;
		XPathFactory xPathFactory = XPathFactory.newInstance();
		xPathFactory.newXPath();
		
		String expression = "." +
		      "/*[local-name() = 'Object']" +
		      "/*[local-name() = 'QualifyingProperties']" +
		      "/*[local-name() = 'UnsignedProperties']" +
		      "/*[local-name() = 'UnsignedSignatureProperties']" +
		      "/*[local-name() = 'SignatureTimeStamp']" +
		      "/*[local-name() = 'EncapsulatedTimeStamp ']";

		
		expr = getXpathExpr(expression);

		NodeList nodi = (NodeList) expr.evaluate(signature, XPathConstants.NODESET);
		if(nodi==null)
    	{
    		utils.writeLog2("EncapsulatedTimeStamp non presente");
    	}
		
	    return nodi;
	}
    
   
    
    /**
     * Same path as the time-stamp lookup, ending at the SignatureTimeStamp's
     * CanonicalizationMethod.
     */
    private static NodeList getTSCanonicalizationMethodElement(Node signature) throws Exception
	{
		XPathExpression expr = null;
		XPathFactory xPathFactory = XPathFactory.newInstance();
		xPathFactory.newXPath();
		
		String expression = "." +
		      "/*[local-name() = 'Object']" +
		      "/*[local-name() = 'QualifyingProperties']" +
		      "/*[local-name() = 'UnsignedProperties']" +
		      "/*[local-name() = 'UnsignedSignatureProperties']" +
		      "/*[local-name() = 'SignatureTimeStamp']" +
		      "/*[local-name() = 'CanonicalizationMethod ']";


		
		expr = getXpathExpr(expression);

		NodeList nodi = (NodeList) expr.evaluate(signature, XPathConstants.NODESET);
		if(nodi==null)
    	{
    		utils.writeLog2("CanonicalizationMethod non presente");
    	}
		
	    return nodi;
	}
    
    /**
     * Returns the CounterSignature elements of this signature's unsigned properties;
     * LeggiRisultati verifies the ds:Signature inside each one recursively.
     */
    private static NodeList getCounterSignaturesElement(Node signature) throws Exception
	{
		XPathExpression expr = null;
		XPathFactory xPathFactory = XPathFactory.newInstance();
		xPathFactory.newXPath();
		
		String expression = "." +
	      "/*[local-name() = 'Object']" +
	      "/*[local-name() = 'QualifyingProperties']" +
	      "/*[local-name() = 'UnsignedProperties']" +
	      "/*[local-name() = 'UnsignedSignatureProperties']" +
	      "/*[local-name() = 'CounterSignature']";


		
		expr = getXpathExpr(expression);

		NodeList nodi = (NodeList) expr.evaluate(signature, XPathConstants.NODESET);
		if(nodi==null)
    	{
    		utils.writeLog2("Controfirma non presente");
    	}
		
	    return nodi;
	}
		
    
    /**
     * Collects SignatureValue nodes found as children of SignedInfo.
     */
    private static NodeList getSignatureValueElement(Node signature) throws Exception
	{
		XPathExpression expr = null;
		XPathFactory xPathFactory = XPathFactory.newInstance();
		xPathFactory.newXPath();
		
		String expression = "." +
	      "/*[local-name() = 'SignedInfo']" +
	      "/*[local-name() = 'SignatureValue']";


		
		expr = getXpathExpr(expression);

		NodeList nodi = (NodeList) expr.evaluate(signature, XPathConstants.NODESET);
		if(nodi==null)
    	{
    		utils.writeLog2("SignatureValue non presente");
    	}
		
	    return nodi;
	}

	 public void desecure(InputStream is, OutputStream os, PilaRisultatiVerifica pila, boolean firmaitaliana, InputStream[] schemaLocations) throws Exception 
	{
		// Unlike the file-based overloads, this one passes 0 as the time-reference kind instead of
		// SYSTEM_DATE.
		this.desecure(is, os, pila, parameters.PAR_POLICY_FIRMA, new java.util.Date(), 0, firmaitaliana, schemaLocations);
	}
	

    
    public void desecure(InputStream file_to_verify, OutputStream verified_file, PilaRisultatiVerifica pila, String pol,  java.util.Date data_rif, int rif_temp, boolean firmaitaliana, InputStream[] schemaLocations) throws Exception 
	{
        
    	Document doc=null;
    	// With schema locations the stream is parsed by the Utils.getDocument overload that takes
    	// schemas; otherwise by the plain one.
    	if(schemaLocations!=null)
    		doc = Utils.getDocument(file_to_verify, schemaLocations);
    	else
    		doc = Utils.getDocument(file_to_verify);
    	
    	desecure(doc, verified_file, pila, pol, data_rif, rif_temp, firmaitaliana);
    }
    
    
    
    
    /**
     * Verifies every top-level signature of doc and pushes the results. A null data_rif means
     * "now". The first loop counts signatures and rejects non-enveloped ones, and the second fills
     * a compact result array. Signatures whose parent is CounterSignature are left to
     * LeggiRisultati's recursion.
     */
    public void desecure(Document doc, OutputStream verified_file, PilaRisultatiVerifica pila, String pol, java.util.Date data_rif, int rif_temp, boolean firmaitaliana) throws Exception
    {
		RisultatiVerifica risultati[] = null;
		java.util.Date datacorrente=null;
		if(data_rif!=null)
		{
			datacorrente = data_rif;
		}
		else
			datacorrente = new java.util.Date();
		
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		int size = nl.getLength();
        // With no signatures, a null array is pushed first so the stack still gets an entry, and
        // then MalformedDataException is thrown.
        if(size == 0)
         {
           utils.writeLog2("Attenzione. Il numero dei firmatari e' 0");
           pila.pushRisultati(risultati);
           throw new MalformedDataException("Elemento Signature non presente");
         }
        
        int count=0;
		String padre="";
        for(int i=0; i<size ; i++)
        {
        	
        	// A Signature that is itself the root element has the Document as parent and a null
        	// grandparent. The whole call then fails at the first such signature.
        	if(nl.item(i).getParentNode().getParentNode()==null)
        	{
        		utils.writeLog2("ATTENZIONE: la firma non è di tipo enveloped");
				throw new Exception("Firma non enveloped");
			}
				
        	padre = nl.item(i).getParentNode().getParentNode().getNodeName();
			
			// "#document" is the DOM name of the Document node, so a grandparent with that name
			// means the Signature is a direct child of the root element.
			if(padre.equalsIgnoreCase("#document"))
			{
				count++;
			}
			else
				if("CounterSignature".equals(nl.item(i).getParentNode().getLocalName()))
				{
								
				}
				else
				{
					count++;
				}
        }
        
        if(count>0)
        {
          risultati = new RisultatiVerifica[count];
          boolean corretto=false;
          // n walks all Signature nodes and i is the next free result slot. Example: nodes [top,
          // countersignature, top] give count 2, filling risultati[0] from n=0 and risultati[1]
          // from n=2.
          for(int i=0, n=0; n<size ; n++)
          {
		     padre = nl.item(n).getParentNode().getParentNode().getNodeName();
		     if(padre.equalsIgnoreCase("#document"))
			 {
			      corretto=true;
			 }
			 else
			 if("CounterSignature".equals(nl.item(n).getParentNode().getLocalName()))
			 {
				corretto=false;
			 }
			 else
			 {
			 	corretto=true;
			 }
		
		     if(corretto)
		     {
		        risultati[i] = new RisultatiVerifica();
		        risultati[i].setId(i);
		        // The reference date must be set before LeggiRisultati, because the certificate
		        // validation inside it reads getVerificaRispettoA.
		        risultati[i].setVerificaRispettoA(datacorrente);
		        
		
		        Element el = (Element)nl.item(n);
		        LeggiRisultati(el, risultati[i], verified_file, pol, firmaitaliana);
		        
		        X509Certificate cert = risultati[i].getSignerCert();
		        i++;
		     }
		
		
          }
         
          // The array is pushed even when individual signatures failed; their errors are recorded
          // inside each RisultatiVerifica.
          pila.pushRisultati(risultati); 
	    }
	    else
	    {
	       System.out.println("");
	    }
	}

	

	/**
	 * Returns the text of the first X509IssuerName under the SigningCertificate's
	 * Cert/IssuerSerial, or null when it is absent.
	 */
	private static String getCertificateIssuerValue(Element signature) throws Exception
	{			
		String DigestValue = "";
		XPathExpression expr = null;
		String issuerName = "";
	      
		String expression = "." +
	      "/*[local-name() = 'Object']" +
	      "/*[local-name() = 'QualifyingProperties']" +
	      "/*[local-name() = 'SignedProperties']" +
	      "/*[local-name() = 'SignedSignatureProperties']" +
	      "/*[local-name() = 'SigningCertificate']" +
	      "/*[local-name() = 'Cert']" +
	      "/*[local-name() = 'IssuerSerial']" +
	      "/*[local-name() = 'X509IssuerName']";
	      
	    
	      	
		expr = getXpathExpr(expression);
		byte[] digestvalue = null;
		Node X509IssuerNameNode = (Node) expr.evaluate(signature, XPathConstants.NODE);
		if(X509IssuerNameNode!=null)
		{
			issuerName = X509IssuerNameNode.getTextContent();
			return issuerName;
		}
		
		return null;
	}
	
	/**
	 * Returns the text of the first X509SerialNumber under the SigningCertificate's
	 * Cert/IssuerSerial, or null when it is absent.
	 */
	private static String getCertificateSerialValue(Element signature) throws Exception
	{
		
		String DigestValue = "";
		XPathExpression expr = null;
		String serialName = "";
		String issuerName ="";
	      
		String expression = "." +
	      "/*[local-name() = 'Object']" +
	      "/*[local-name() = 'QualifyingProperties']" +
	      "/*[local-name() = 'SignedProperties']" +
	      "/*[local-name() = 'SignedSignatureProperties']" +
	      "/*[local-name() = 'SigningCertificate']" +
	      "/*[local-name() = 'Cert']" +
	      "/*[local-name() = 'IssuerSerial']" +
	      "/*[local-name() = 'X509SerialNumber']";
	      
	      	
		expr = getXpathExpr(expression);
		byte[] digestvalue = null;
		Node X509SerialNode = (Node) expr.evaluate(signature, XPathConstants.NODE);
		if(X509SerialNode!=null)
		{
			serialName = X509SerialNode.getTextContent();
			return serialName;
		}
		
		return null;
	}
	
	
	/**
	 * Compiles an expression with a new XPath that uses NamespaceContextImpl. A syntax error is
	 * printed and rethrown as a plain Exception naming the expression.
	 */
	private static XPathExpression getXpathExpr(String _expr) throws Exception
	{
		XPathExpression expr=null;
	      XPath xpath = XPathFactory.newInstance().newXPath(); 
	      
	      NamespaceContext ctx = new NamespaceContextImpl();  
	      xpath.setNamespaceContext(ctx);
	        
	      try
	      {
		      expr = xpath.compile(_expr);
	      } catch(XPathExpressionException e)
	      {
	    	  e.printStackTrace();
	    	  throw new Exception("Non e' stato possibile trovare l'elemento "+_expr);
	      }
	      
	      return expr;
	}
	
	/**
	 * Sets the XAdES check by whether the SigningCertificate CertDigest has a DigestMethod:
	 * present marks IS_XADES, absent marks NOT_XADES. Returns its Algorithm attribute, or an empty
	 * string when the node is missing.
	 */
	private static String getAlgorithmDigestValue(Element signature, RisultatiVerifica risultati) throws Exception
	{
		XPathExpression expr = null;
		XPathFactory xPathFactory = XPathFactory.newInstance();
		xPathFactory.newXPath();
		VerifyChecks vc = risultati.getVerifyChecks();
		
		
		
		String expression = "." +
		      "/*[local-name() = 'Object']" +
		      "/*[local-name() = 'QualifyingProperties']" +
		      "/*[local-name() = 'SignedProperties']" +
		      "/*[local-name() = 'SignedSignatureProperties']" +
		      "/*[local-name() = 'SigningCertificate']" +
		      "/*[local-name() = 'Cert']" +
		      "/*[local-name() = 'CertDigest']" +
		      "/*[local-name() = 'DigestMethod']";
		
		expr = getXpathExpr(expression);
		Node nodo = (Node) expr.evaluate(signature, XPathConstants.NODE);
		if(nodo==null)
    	{
    		utils.writeLog3("DigestMethod non presente");
    		vc.setIsXadesCheck(1);
    		vc.setIsXadesCodeCheck(parameters.NOT_XADES);
    	}
		else
		{
			vc.setIsXadesCheck(0);
			vc.setIsXadesCodeCheck(0);
			risultati.setSignatureFormat(parameters.IS_XADES);
		}
		
		String algo = "";
		if(nodo!=null)
		{
			algo = ((Element)nodo).getAttribute("Algorithm");
	    }
		
		return algo;
	}
	
	/**
	 * Parses the SigningTime text as an xsd:dateTime through XMLGregorianCalendar. Invalid text
	 * throws IllegalArgumentException, and a missing element returns null. A value without a
	 * timezone is converted using the JVM default zone.
	 */
	private static java.util.Date getSigningTimeValue(Element signature) throws Exception
	{
		String DigestValue = "";
		XPathExpression expr = null;
	     
		String expression = "." +
	      "/*[local-name() = 'Object']" +
	      "/*[local-name() = 'QualifyingProperties']" +
	      "/*[local-name() = 'SignedProperties']" +
	      "/*[local-name() = 'SignedSignatureProperties']" +
	      "/*[local-name() = 'SigningTime']";
	      
	     
	    expr = getXpathExpr(expression);
	    
	   	
		Node signingTimeValueNode = (Node) expr.evaluate(signature, XPathConstants.NODE);
		java.util.Date data=null;
		
		if(signingTimeValueNode!=null)
		{
			String signingTimeValue = signingTimeValueNode.getTextContent();
			java.util.Date result=null;
			DatatypeFactory dt = DatatypeFactory.newInstance();
			XMLGregorianCalendar xgc = dt.newXMLGregorianCalendar(signingTimeValue);
			data = xgc.toGregorianCalendar().getTime();
		}
		else
		{
			utils.writeLog3("SigningTime non presente");
		}
		
		return data;
	}
	
	
	/**
	 * Returns the SigningCertificate DigestValue as the bytes of its Base64 text, not decoded, and
	 * sets the XAdES check by whether the node is present.
	 */
	private static byte[] getCertificateDigestValue(Element signature, RisultatiVerifica risultati) throws Exception
	{
		String DigestValue = "";
		XPathExpression expr = null;
		VerifyChecks vc = risultati.getVerifyChecks();
		
		String expression = "." +
		      "/*[local-name() = 'Object']" +
		      "/*[local-name() = 'QualifyingProperties']" +
		      "/*[local-name() = 'SignedProperties']" +
		      "/*[local-name() = 'SignedSignatureProperties']" +
		      "/*[local-name() = 'SigningCertificate']" +
		      "/*[local-name() = 'Cert']" +
		      "/*[local-name() = 'CertDigest']" +
		      "/*[local-name() = 'DigestValue']";
		      
		      	
		expr = getXpathExpr(expression);
		byte[] digestvalue = null;
		Node digestValueNode = (Node) expr.evaluate(signature, XPathConstants.NODE);
		if(digestValueNode!=null)
		{
			digestvalue = digestValueNode.getTextContent().getBytes();
			vc.setIsXadesCheck(0);
			vc.setIsXadesCodeCheck(0);
			risultati.setSignatureFormat(parameters.IS_XADES);
		}
		else
		{
			System.out.println("DigestValue non presente");
			vc.setIsXadesCheck(1);
			vc.setIsXadesCodeCheck(1);
		}
		return digestvalue;
	}
	
	
    /**
     * Collects the certificates in KeyInfo/X509Data/X509Certificate, in document order, as a raw
     * ArrayList of X509Certificate, and logs each subject and issuer. No match gives an empty
     * list; a certificate that cannot be decoded propagates its exception.
     */
    public static ArrayList getCertificates(Element signature) throws Exception
    {
		XPath xpath = XPathFactory.newInstance().newXPath(); 
		NamespaceContext nsc = new NamespaceContextImpl(); 
		xpath.setNamespaceContext(nsc); 
		XPathExpression expr = null;
    	String _expr = "." +
		      "/*[local-name() = 'KeyInfo']" +
		      "/*[local-name() = 'X509Data']" +
		      "/*[local-name() = 'X509Certificate']";

		
		NodeList x509Nodes;
		try {
			expr = xpath.compile(_expr);
			Node x509Node = null;
			x509Nodes = null;
			
		} catch (XPathExpressionException e) {
			throw new Exception("errore compilazione di "+_expr+" per elem signature con id "+signature.getAttributeNode("Id"));
		}
	
	    try
	      {
			x509Nodes = (NodeList) expr.evaluate(signature, XPathConstants.NODESET);
	      } catch (XPathExpressionException e) 
	      {
	    	  throw new Exception("errore valutazione di "+_expr+" per elem signature con id "+signature.getAttributeNode("Id"));
	      }
	      
	       
	      if(x509Nodes != null)
	      {
		      int j = x509Nodes.getLength(); 
		      
		      ArrayList contentList = new ArrayList();
		      utils.writeLog4("Certificati trovati nella sezione X509Data:");
		      for(int i=0;i<j;i++)
		      {
		        String nome_nodo = x509Nodes.item(i).getNodeName();
		        // The XPath already selects X509Certificate elements; the suffix test also accepts
		        // any prefix.
		        if(nome_nodo.endsWith("X509Certificate"))
		        {
		          
		          String certificato = x509Nodes.item(i).getTextContent();
		          X509Certificate cert = CertificateUtils.makeX509Cert(certificato.getBytes());
		          
	            	contentList.add(cert);
	            	utils.writeLog4("Certificato "+i);
              		utils.writeLog4(cert.getSubjectDN().toString());
              		utils.writeLog4(cert.getIssuerDN().toString());

              		
		        }
		      }
		      return contentList;
	      }
	      else
	      {
	    	  throw new Exception("certificato null per elem signature con id "+signature.getAttributeNode("Id")+" "+_expr);
	      }
    }
}

package evvalio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

/**
 * This class handle CMS signature. Enveloped and detached are supported.
 *
 */

public class signerutil {
	static final boolean DEBUG = false;
	private static Vault _vault = null;
	public static String providerName="";
	public static void setVault(Vault vault) {
		// The counter-signing code is given the same vault so that both sign with the same default
		// keys.
		_vault = vault;
		countersigner.setVault(vault);
	}
	public static void setProviderName(String pn) {
		// The provider name is shared with countersignerutil so that both generate signatures
		// through the same provider.
		providerName=pn;
		countersignerutil.setProviderName(pn);
	}
	/**
	 * It allows to sign and save file in PKCS#7 format
	 *@param inputFile File to sign
	 *@param outputFile Signed file
	 *@param vaults Vault(s) used for signing
	 *@return The content signed
	 */
	public static CMSSignedData sign(String inputFile,String outputFile,Vault[] vaults, X509Certificate[] signer_cert, X509Certificate[] cert_path) throws Exception {
		CMSSignedData signedData=null;
		CMSSignedDataGenerator signGen=prepareCMSSignedDataGenerator(vaults, signer_cert, cert_path);
		File f=new File(inputFile);
		// A missing input fails before any output is created; when the input exists, the output
		// file is created or truncated.
		if (f.exists()) {
			CMSProcessable content=new CMSProcessableFile(f);
			signedData= signGen.generate(content,true,providerName);
			FileOutputStream out=new FileOutputStream(outputFile);
			byte[] data=signedData.getEncoded();
			out.write(data);
			out.close();
			return signedData;
		}
		else
			throw new Exception("File not found: "+inputFile);

	}
	// CREATE OPAQUE SIGNATURE
	public static CMSSignedData sign(String file_da_firmare, String file_firmato) throws Exception {
		FileInputStream is = new FileInputStream(file_da_firmare);
		FileOutputStream os = new FileOutputStream(file_firmato);

		// Passing null vaults signs with the default vault and its configured alias.
		CMSSignedData signedData = sign( is, os, null, null, null);
		return signedData;
	}

	// CREATE OPAQUE SIGNATURE
	public static CMSSignedData sign(String file_da_firmare, String file_firmato, String dir_ert_path) throws Exception {
		FileInputStream is = new FileInputStream(file_da_firmare);
		FileOutputStream os = new FileOutputStream(file_firmato);

		CMSSignedData signedData = sign( is, os, null, null, null);
		return signedData;
	}


	public static CMSSignedGenerator addSignerCMSGenerator(CMSSignedGenerator signGen, X509Certificate cert, PrivateKey pk) throws Exception {
		
				ContentSigner sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").build(pk);
			      JcaSignerInfoGeneratorBuilder genBuild = new JcaSignerInfoGeneratorBuilder(
			         new JcaDigestCalculatorProviderBuilder().build());
                  
				// The CAdES flag takes precedence: it always signs with SHA-256 and adds the
				// signing-certificate-v2 attribute, whatever PAR_SHAALGORITHM says.
				if(parameters.PAR_SIGNASCADES.equals("1"))
			      {
			        CMSAttributeTableGenerator attrGen = new DefaultSignedAttributeTableGenerator(CADESUtils.addSigningCertificatev2(cert,null));
					genBuild.setSignedAttributeGenerator(attrGen);
					
					// Only the stream and non-stream data generators receive a signer; any other
					// CMSSignedGenerator is returned unchanged.
					if (signGen instanceof CMSSignedDataStreamGenerator) 
					   {
						((CMSSignedDataStreamGenerator) signGen).addSignerInfoGenerator(genBuild.build(sha256Signer, cert));
				      }
					else if(signGen instanceof CMSSignedDataGenerator) 
				      {
				        ((CMSSignedDataGenerator) signGen).addSignerInfoGenerator(genBuild.build(sha256Signer, cert));
				      }
			      }
				
				else if(parameters.PAR_SHAALGORITHM.equals("1"))
			      {
					ContentSigner sha1Signer = new JcaContentSignerBuilder("SHA1withRSA").build(pk);
					if (signGen instanceof CMSSignedDataStreamGenerator) 
				      {
				        ((CMSSignedDataStreamGenerator) signGen).addSignerInfoGenerator(genBuild.build(sha1Signer, cert));
				      }
					else if(signGen instanceof CMSSignedDataGenerator) 
				      {
				        ((CMSSignedDataGenerator) signGen).addSignerInfoGenerator(genBuild.build(sha1Signer, cert));
				      }
			      }
				
				else
			      {
					if (signGen instanceof CMSSignedDataStreamGenerator) 
				      {
				        ((CMSSignedDataStreamGenerator) signGen).addSignerInfoGenerator(genBuild.build(sha256Signer, cert));
				      }
					else if(signGen instanceof CMSSignedDataGenerator) 
				      {
				        ((CMSSignedDataGenerator) signGen).addSignerInfoGenerator(genBuild.build(sha256Signer, cert));
				      }
				      }
				

				return signGen;
	}
	/**
	 * Prepare CMSGenerator for signing
	 * @param signGen CMSSignedGenerator param
	 * @param vaults Vaults used for signing
	 */
	public static CMSSignedGenerator prepareCMSGenerator(CMSSignedGenerator signGen,Vault[] vaults,X509Certificate[] signer_cert, X509Certificate[] cert_path) throws Exception {
		X509Certificate cert=null;
		PrivateKey pk=null;
		ArrayList certList=new ArrayList();
		boolean Vault_specificato=true;

		// The default vault is used when vaults is null or its first entry is null; in both cases
		// the loop over vaults below is skipped.
		if (vaults!=null) {
			if (vaults[0]==null)
				Vault_specificato=false;
		}
		else
			Vault_specificato=false;
		if (!Vault_specificato) {
			if (parameters.PAR_ALIAS_FIRMA!=null) {
				if (!parameters.PAR_ALIAS_FIRMA.equals(""))  {
					// PAR_KEYUSAGEALLOWED is parsed as a decimal integer, so a non-numeric value
					// throws NumberFormatException before any lookup.
					cert=_vault.getCertificate(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue(),parameters.PAR_ALIAS_FIRMA);
				}
			}
			else
				cert=_vault.getCertificate(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue());
			if (cert==null)
				throw new Exception("Non e' stato possibile trovare il certificato di firma nel vault di default");
			// check key usage
			if (parameters.PAR_ALIAS_FIRMA!=null && !(parameters.PAR_ALIAS_FIRMA.equals(""))) 
				pk=_vault.getPrivateKey(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue(),parameters.PAR_ALIAS_FIRMA);
			else
				pk=_vault.getPrivateKey(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue());
			if (pk==null)
				throw new Exception("Key usage non trovato nel vault di default");
			// fine check key usage
			if (pk!=null) {
				signGen=addSignerCMSGenerator(signGen, cert, pk);
				// The certificate is rebuilt from its encoding before it is stored, so the list
				// holds an independent X509Certificate rather than the vault's object.
				cert=CertificateUtils.makeX509Cert(cert.getEncoded());
				certList.add(cert);
				// signer_cert works as an output: a slot is filled with the signing certificate
				// only when the caller has already put a non-null value there.
				if (signer_cert!=null) {
					if (signer_cert[0]!=null)
						signer_cert[0]=cert;
				}
			}
		}
		// gestisco i vaults
		if (vaults!=null) {
			if (vaults[0]!=null) {
				int size=vaults.length;
				for(int i=0;i<size;i++) {
					long tempo1=System.currentTimeMillis();
					try  {
						if (parameters.PAR_ALIAS_FIRMA!=null && !parameters.PAR_ALIAS_FIRMA.equals("")) 
							cert=vaults[i].getCertificate(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue(),parameters.PAR_ALIAS_FIRMA);
						else
							cert=vaults[i].getCertificate(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue());
					}
					catch(Exception e) {
						utils.writeLog1("Certificato di firma "+i+" non trovato");
					}
					if (cert==null)
						throw new Exception("Non e' stato possibile trovare il certificato di firma");
					pk=vaults[i].getPrivateKey(parameters.NON_REPUDIATION);
					signGen=addSignerCMSGenerator(signGen, cert, pk);
					cert=CertificateUtils.makeX509Cert(cert.getEncoded());
					certList.add(cert);
					// signer_cert must be at least as long as vaults when it is not null, or
					// indexing it throws.
					if (signer_cert!=null) {
						if (signer_cert[i]!=null)
							signer_cert[i]=cert;
					}
				}
			}
		}
		
		// certificati del percorso di certificazione
		if (cert_path!=null) {
			// Chain certificates are appended after all signer certificates.
			for(int k=0;k<cert_path.length;k++) {
				certList.add(cert_path[k]);
			}
		}

	
		CertStore certs=null;
	
		// Requires the BouncyCastle provider to be registered under the name "BC".
		certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList),"BC");
		
        // add the certificates and CRLs to the signed data
        signGen.addCertificatesAndCRLs(certs);

		return signGen;
	}
	/**
	 * Prepare CMSSignedDataStreamGenerator for signing
	 * @param vaults Vaults used for signing
	 */
	public static CMSSignedDataStreamGenerator prepareCMSSignedDataStreamGenerator(Vault[] vaults,X509Certificate[] signer_cert, X509Certificate[] cert_path) throws Exception {
		CMSSignedDataStreamGenerator signGen = new CMSSignedDataStreamGenerator();
		signGen=(CMSSignedDataStreamGenerator) prepareCMSGenerator(signGen,vaults,signer_cert,cert_path);
		return signGen;
	}


	/**
	 * It allows to sign and save file in PKCS#7 format using streaming
	 *@param inputFile File to sign
	 *@param p7mFile Signed file
	 *@param vaults Vault(s) used for signing
	 *@param encapsulated If true the content is enveloped in the signature (attached),
	 *                                  if false the signature is detached
	 */
	public static void streamSign(String inputFile,String p7mFile,Vault[] vaults,X509Certificate[] signer_cert, X509Certificate[] cert_path, boolean encapsulated) throws Exception {
		FileInputStream fis=new FileInputStream(inputFile);
		FileOutputStream fos=new FileOutputStream(p7mFile);
		streamSign(fis,fos,vaults,signer_cert,cert_path, encapsulated);
		fis.close();
		fos.close();
	}
	/**
	 * It allows to sign and save file in PKCS#7 format using streaming
	 *@param is InputStream to sign
	 *@param os Signed OuputStream
	 *@param vaults Vault(s) used for signing
	 *@param encapsulated If true the message is signed in attached format (enveloped),
	 *                                 if false the message is signed in detached format
	 */
	public static void streamSign(InputStream is,OutputStream os,Vault[] vaults,X509Certificate[] signer_cert, X509Certificate[] cert_path, boolean encapsulated) throws Exception {
		CMSSignedDataStreamGenerator signGen=prepareCMSSignedDataStreamGenerator(vaults, signer_cert, cert_path);
		CMSSignedData signedData=null;
		OutputStream sigout=signGen.open(os,encapsulated);
		// PAR_STREAMBUFFERSIZE sets the read chunk and must be positive.
		byte[] data=new byte[parameters.PAR_STREAMBUFFERSIZE];
		// Reading stops as soon as available() reports 0, not at end of stream, so the input must
		// report its remaining length the way FileInputStream does.
		while (is.available()>0) {
			int iread=is.read(data);
			sigout.write(data,0,iread);
		}
		// Closing the signing stream writes the signer infos that end the CMS structure; without
		// it the output is incomplete.
		sigout.close();
	}
	/**
	 * Add only one signature to a file that is already in CMS format.
	 * @param p7mname File to sign in CMS format (P7M)
	 * @param vaults Vault(s) used to add new signature
	 */
	public static void addSignature(String p7mname,Vault[] vaults) throws Exception {
		addSignature(p7mname,vaults,null);
	}
	/**
	 * Add only one signature to a file that is already in CMS format.
	 * @param p7mname File to sign in CMS format (P7M)
	 * @param vaults Vault(s) used to add new signature
	 * @param out PrintWriter (for logging operations)
	 */
	public static void addSignature(String p7mname,Vault[] vaults,PrintWriter out) throws Exception {
		FileInputStream is =new FileInputStream(p7mname);
		CMSSignedData signedData=null;
		try {
			signedData=addSignature(is,vaults);
		}
		catch(Exception e) {
			if (out!=null)
					out.println(p7mname+"......."+"ERRORE:"+e.getMessage());
				// The error is logged to out when out is given, then rethrown wrapped in a new
				// Exception.
				throw new Exception(e);
		}
		if (out!=null)
			out.println(p7mname+"......."+"OK");
		if (signedData!=null) {
			// The input file is overwritten in place, and only after the new signature has been
			// built successfully.
			FileOutputStream fos=new FileOutputStream(p7mname);
			fos.write(signedData.getEncoded());
			fos.close();
		}
	}

	/**
	 * Add only one signature to a file that is already in CMS format.
	 * @param is InputStream referred to a file in CMS format (P7M)
	 * @param vaults Vault(s) used to add new signature
	 */
	public static CMSSignedData addSignature(InputStream is,Vault[] vaults) throws Exception {
		CMSSignedData signature=verifier.desecure(is,null,false);
		CMSSignedData signedData=addSignature(signature,vaults);
		return signedData;
	}

	/**
	 * Add only one signature to a CMSSignedData.
	 * @param signedData CMS object in which you want add a new signature
	 * @param vaults Vault(s) used to add new signature
	 */
	public static CMSSignedData addSignature(CMSSignedData signedData,Vault[] vaults) throws Exception {
		return addSignature(signedData,vaults,null);
	}

	/**
	 * Add only one signature to a CMSSignedData.
	 * @param signedData CMS object in which you want add a new signature
	 * @param vaults Vault(s) used to add new signature
	 * @param othercertificates Other certificates used to add in path certificate
	 */
	public static CMSSignedData addSignature(CMSSignedData signedData,Vault[] vaults,X509Certificate[] othercertificates) throws Exception {
		X509Certificate cert=null; //certificato di firma
		PrivateKey pk=null;
		String ALIAS="";
		long tempo1;
		ArrayList certList=new ArrayList();

		SignerInformationStore signers=null;
		CertStore certs; //conterrà certificati per la verifica
		CMSSignedDataGenerator signGen= new CMSSignedDataGenerator();
		//prima rileggo la firma già in formato PKCS7, poi con qeusta come base genererò la nuova firma

		CMSProcessable content=null;
		// The new signature covers the content taken from the existing envelope, so earlier
		// signers and the new one sign the same bytes; generate(content, true, ...) keeps that
		// content encapsulated.
		content=signedData.getSignedContent();
		signers=signedData.getSignerInfos();
		certs = signedData.getCertificatesAndCRLs("Collection", "BC");
		if (vaults!=null) {
			int size=vaults.length;
			for(int i=0;i<size;i++) {
				ALIAS=vaults[i].getAliasPrivateKey(parameters.NON_REPUDIATION);
				long t1=System.currentTimeMillis();
				cert=vaults[i].getCertificate(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue(),parameters.PAR_ALIAS_FIRMA);
				tempo1=System.currentTimeMillis();
				// A vault with no certificate for the configured alias and key usage adds no
				// signer and raises no error.
				if (cert!=null) {
					certList.add(cert);
					pk=vaults[i].getPrivateKey(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue());
					if(parameters.PAR_SHAALGORITHM.equals("1"))
					{
					signGen.addSigner(pk,cert, CMSSignedDataGenerator.DIGEST_SHA1);
					}
					else signGen.addSigner(pk,cert, CMSSignedDataGenerator.DIGEST_SHA256);
				}
			}
		}
		else {
			cert=_vault.getCertificate(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue(),parameters.PAR_ALIAS_FIRMA);
			pk=_vault.getPrivateKey(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue());
			if (cert!=null)		{
				String subjectDN=cert.getSubjectDN().toString();
				if(parameters.PAR_SIGNASCADES.equals("1"))
				{
					signGen.addSigner(pk,cert,"1.2.840.113549.1.1.11", CMSSignedDataGenerator.DIGEST_SHA256, CADESUtils.addSigningCertificatev2(cert,null), null);
				}
				else
				{
					if(parameters.PAR_SHAALGORITHM.equals("1"))
					{
					signGen.addSigner(pk,cert, CMSSignedDataGenerator.DIGEST_SHA1);
					}
					else signGen.addSigner(pk,cert, CMSSignedDataGenerator.DIGEST_SHA256);
				}
			}
			else return null;
			certList.add(cert);
		}
		
		// certificati aggiuntivi del percorso di certificazione
		if (othercertificates!=null) {
			for(int k=0;k<othercertificates.length;k++) {
				certList.add(othercertificates[k]);
			}
		}
	
		
		X509CertSelector sel=new X509CertSelector();
		// An X509CertSelector with no criteria matches every certificate, so all certificates
		// already in the envelope are carried over after the new signer and extra certificates.
		certList.addAll(certs.getCertificates(sel));
		certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList),"BC");

		signGen.addCertificatesAndCRLs(certs);
		// Keys held on a smart card must be used through the configured provider; every other key
		// type is signed with BouncyCastle.
		if (parameters.PAR_SIGNKEY.equalsIgnoreCase("smartcard")) {
			signedData = signGen.generate(content,true,providerName);
		}
		else {
			signedData = signGen.generate(content,true,"BC");
		}
		
		// unisce i firmatari esistenti con quelli nuovi
		Collection coll2=signedData.getSignerInfos().getSigners();
		Collection coll1=signers.getSigners();
		coll1.addAll(coll2);
		int num1=coll1.size();
		SignerInformationStore signersAggregated=new SignerInformationStore(coll1);
		// Certificates are replaced before the signers, and both steps return new objects that
		// must be reassigned to signedData.
		signedData = CMSSignedData.replaceCertificatesAndCRLs(signedData, certs);
		SignerInformationStore store = new SignerInformationStore(coll1);
		signedData=CMSSignedData.replaceSigners(signedData,store);
		return signedData;
	}
	
	/**
	 * Print Signer Info of SignerInformation
	 * @param signerinfo 
	 */	
	public static void printsignerInfo(SignerInformation signerinfo) throws Exception
	{
			SignerId id = signerinfo.getSID();
            BigInteger big = id.getSerialNumber();
            utils.writeLog2("***************"+"Signer"+"************");
            utils.writeLog2("            id: " + id.getIssuer());
            utils.writeLog2("            big: " + big);
            // Only countersignatures one level deep are logged.
            SignerInformationStore store=signerinfo.getCounterSignatures();
            Collection coll =store.getSigners();
            Iterator it = coll.iterator();
            while(it.hasNext())
            {
            	  SignerInformation signer = (SignerInformation)it.next();
            	 
            	  id = signer.getSID();
            	  big = id.getSerialNumber();
            	  utils.writeLog2("***************"+"Controfirma"+"************");
            	  utils.writeLog2("            id: " +  id);
                  utils.writeLog2("            big: " + big);
            }
        } 
	
	
	/**
	 * Prepare CMSSignedDataGenerator for signing
	 * @param vaults Vaults used for signing
	 */
	public static CMSSignedDataGenerator prepareCMSSignedDataGenerator(Vault[] vaults,X509Certificate[] signer_cert, X509Certificate[] cert_path) throws Exception {
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		signGen=(CMSSignedDataGenerator) prepareCMSGenerator(signGen,vaults,signer_cert,cert_path);
		return signGen;
	}

	/**
	 * It allows to sign a stream and save it in PKCS#7 format
	 *@param is InputStream to sign
	 *@param os Signed OuputStream
	 *@return The content signed
	 */
	public static CMSSignedData sign(InputStream is,OutputStream os) throws Exception {
		CMSSignedData signeddata=null;
		return sign(is,os,null,null,null);
	}
	/**
	 * It allows to sign a stream and save it in PKCS#7 format (enveloped)
	 *@param is InputStream to sign
	 *@param os Signed OuputStream
	 *@param vaults Vault(s) used for signing
	 *@return The content signed
	 */
	public static CMSSignedData sign(InputStream is,OutputStream os,Vault[] vaults,X509Certificate[] signer_cert, X509Certificate[] cert_path) throws Exception {
		CMSSignedData signeddata=null;
		CMSSignedDataGenerator signGen=prepareCMSSignedDataGenerator(vaults, signer_cert, cert_path);
		// The whole input is read into memory before signing.
		byte[] buffer=util.getBytesFromIs(is,0);
		CMSProcessable content=new CMSProcessableByteArray(buffer);
		CMSSignedData signedData=null;
		signedData = signGen.generate(content,true,providerName);
		byte[] data=signedData.getEncoded();
		// With a null os nothing is written or closed, and the result is only returned.
		if (os!=null) {
			os.write(data);
			os.close();
		}
		return signedData;
	}
	
	public static CMSSignedData rimuoviFirma(CMSSignedData signedData,X509Certificate searchCert, Vault[] vaults) throws Exception {
		X509Certificate cert=null; //certificato di firma
		PrivateKey pk=null;
		String ALIAS="";
		ArrayList certList=new ArrayList();
		CertStore certs=null; //conterrà certificati per la verifica
		CertStore _certs=null; //conterrà certificati per la verifica
		ArrayList signerList=new ArrayList();
		ArrayList certsList=new ArrayList();
		
		SignerInformationStore signers=signedData.getSignerInfos();

        Collection firmatari=signers.getSigners();
        Iterator it_firmemultiple = firmatari.iterator();
        SignerInformation si=null;
        
    	X509CertSelector sel=new X509CertSelector();
    	sel.setIssuer(searchCert.getIssuerX500Principal()); 
    	sel.setSerialNumber(searchCert.getSerialNumber());
    	
        String issuer2=searchCert.getIssuerDN().toString();
        utils.writeLog2("issuer da trovare: "+issuer2);
        BigInteger big2=searchCert.getSerialNumber();
        byte[] bIssuer2=searchCert.getIssuerX500Principal().getEncoded();
        utils.writeLog2("seriale da trovare: "+big2.toString());
        
        boolean trovato=false;
        // tiene tutti i firmatari tranne il primo con issuer e seriale del certificato cercato
        while (it_firmemultiple.hasNext()) 
        {
        	si=(SignerInformation)it_firmemultiple.next();
        	SignerId signerId=si.getSID();
            byte[] name1=signerId.getIssuer().getEncoded();
            byte[] name2=searchCert.getIssuerX500Principal().getEncoded();
            // Issuers are compared on their DER encoding, not on the printed DN, so two names that
            // print alike but encode differently do not match.
            boolean blnResult = Arrays.equals(name1, name2) && big2.equals(signerId.getSerialNumber());
         
            
        	// Only the first signer whose issuer bytes and serial both match searchCert is
        	// dropped; any later signer with the same issuer and serial is kept, because trovato
        	// is already true.
        	if (!blnResult  || trovato==true) {
        	
        		signerList.add(si);
        	}
        	else {
        		trovato=true;
        		utils.writeLog4("trovato issuer "+issuer2+" con seriale "+big2.toString());
        	}
        }
        
        // When no signer matched, the input object is returned unchanged and the certificate set
        // is left as it was.
        if (trovato) {
            int i=0;
            Store cs = signedData.getCertificates();
            Collection coll =signedData.getSignerInfos().getSigners();
            Iterator it = coll.iterator();
            SignerInformation signer;
            X509Certificate cert2,cert3=null;
            while (it.hasNext()) 
            {
            	   signer = (SignerInformation)it.next();
            	   SignerId id=signer.getSID();
                   coll = cs.getMatches(id);
                   cert2=null;
                   it=coll.iterator();
                   int count=coll.size();
                   if (count>0)
                   {
                	   X509CertificateHolder certh=(X509CertificateHolder)it.next();
                	   cert3 = CertificateUtils.makeX509Cert(certh.toASN1Structure().getEncoded());
                	   certsList.add(cert3);
                	   utils.writeLog3("Aggiunto alla busta il certificato: "+cert3.getSubjectDN());
                   }
           }
    
            SignerInformationStore sis=new SignerInformationStore(signerList);
    		signedData=CMSSignedData.replaceSigners(signedData, sis);    
    		
    		CertStore cs_= CertStore.getInstance("Collection", new CollectionCertStoreParameters(certsList));
    		CMSSignedData.replaceCertificatesAndCRLs(signedData,cs_);
    		
        }
        
        return signedData;	
        
	}
	
	public static CMSSignedData rimuoviFirma(String cmsfilename,X509Certificate certificato, Vault[] vaults) throws Exception {
		byte[] buffer=util.getBytesFromFile(cmsfilename);
	    CMSSignedData signedData=null;
	    
	    // If Base64 decoding fails, the original bytes are kept and parsing goes ahead on them.
	    if (util.isBase64Encoded(buffer)) {
	    	Base64 b64=null;
	    	try {	
	    		b64= new Base64();
	    		buffer=b64.decode(buffer);
	    		utils.writeLog2("Signature file is BASE64 encoded");
	    	 }
	      catch (Exception ioe){
	    	  utils.writeLog2("Problem decoding from b64");
	    	 
	      }
	      
	    }
		try {
			signedData = new CMSSignedData(buffer);
		}
		catch(Exception e) {
			utils.writeLog2("Formato file non CMS - Controfirma non eseguita");
			return null;
		}
		
        return rimuoviFirma(signedData,certificato,vaults);
		
	}
	
	public static int getSignersNum(CMSSignedData signedData, String cmsfilename) throws Exception {
		X509Certificate cert=null; //certificato di firma
		PrivateKey pk=null;
		String ALIAS="";
		ArrayList certList=new ArrayList();
		CertStore certs=null; //conterrà certificati per la verifica
		CertStore _certs=null; //conterrà certificati per la verifica
		ArrayList signerList=new ArrayList();
		
		SignerInformationStore signers=signedData.getSignerInfos();

        Collection firmatari=signers.getSigners();
       	// Counts top-level signers only; countersignatures held inside a signer do not add to this
       	// number.
       	return firmatari.size();
	}
	public static boolean saveSignature(CMSSignedData signedData,String cmsfilename) throws Exception {

        
        	// A null input writes nothing and gives false, so an existing file stays as it was.
        	if (signedData!=null) {
    			byte[] data=signedData.getEncoded();
    			FileOutputStream fos=new FileOutputStream(cmsfilename);
    			fos.write(data);
    			fos.flush();
    			fos.close();
    			return true;
    		}
        	else
        		return false;
 
	}
	
	public static CMSSignedData rimuoviUltimaFirmaCatena(CMSSignedData signedData) throws Exception{
		
		CMSSignedData cms=null;
		CMSProcessable sc=null;
		ByteArrayInputStream bis=null;
		
		sc=signedData.getSignedContent();
		
		// The signed content is taken to be a nested CMS envelope, as in a file signed twice, so
		// the inner envelope is returned without the outer signature.
		byte[] data=(byte[])sc.getContent();
		
		try
		{
			cms=new CMSSignedData(data);	
		}
		catch (Exception e)
		{
		 			    // When the inner bytes are not raw DER, they are read as PEM, reduced to
		 			    // Base64 and decoded; if that also fails, the method returns null.
		 			    bis = new ByteArrayInputStream(data);
			          ByteArrayOutputStream bos=utilInner.pemToB64(bis);
			          Base64 b64= new Base64();
			          try {
				        data=b64.decode(bos.toByteArray());
					      cms=new CMSSignedData(data);
			        }
                  catch(Exception ecms1) {
                	  utils.writeLog2("errore di decodifica");
                	  return null;
                  }
		}
		
		
		return cms;
	}
	
	public static int getp7mNum(String filepath) throws Exception {
		
		File f = new File(filepath);
		  // File.length() is also 0 for a file that does not exist, so a missing path returns 0.
		  if (f.length()==0)
			  return 0;
		  
		  String fileorig = filepath;
		  // The extension is matched case-insensitively, and each pass removes the last four
		  // characters. For example, "doc.pdf.p7m.p7m" gives 2 and "doc.pdf" gives 0.
		  int ind=filepath.toLowerCase().lastIndexOf(".p7m");
		  // A path that is only ".p7m" has index 0, passes this check and still returns 0, because
		  // the loop needs an index above 0.
		  if (ind<0)
			  return 0;
		  ByteArrayOutputStream baos=null;
		  InputStream bais=null;
		  String fileverificato = fileorig.substring(0, fileorig.length() -4);
		  int count=0;
		  // conta le estensioni .p7m annidate
		  while (ind>0)
		  {
			  count=count+1;
			  fileorig=fileverificato;
			  ind=fileorig.toLowerCase().lastIndexOf(".p7m");
			  if (ind>0)
			  fileverificato = fileorig.substring(0, fileorig.length() -4);
		  }
		  
		  return count;
	}
}

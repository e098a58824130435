/*
 * Loads a trust status list from a file path, a DOM Document, a byte array or a stream, and keeps
 * it as a typed XMLBeans document. For path and byte input it also keeps a separate
 * namespace-aware DOM, and for Document input it keeps the given one. The signature methods run
 * the Verifier over that DOM, over the file at the stored path, or over a caller's stream. They
 * require exactly one signature with no failed checks, then compare the signer certificate's
 * Base64 SHA-1 fingerprint with an expected certificate or fingerprint string. The extraction
 * methods walk the pointers to other lists, or the provider services, and write DER certificate
 * files that fileInDir keeps inside their target directory. scaricaTSL chains loading, extraction
 * and AggiornaCertStore.aggiorna for every file unpacked from an archive.
 */
package etsi.tsl;

import batch.AggiornaCertStore;

import evvalio.CertificateUtils;
import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import exceptions.MalformedDataException;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlbeans.XmlBase64Binary;
import org.apache.xmlbeans.XmlObject;
import org.bouncycastle.util.encoders.Base64;
import org.etsi.uri.x02231.v2.DigitalIdentityListType;
import org.etsi.uri.x02231.v2.DigitalIdentityType;
import org.etsi.uri.x02231.v2.InternationalNamesType;
import org.etsi.uri.x02231.v2.MultiLangNormStringType;
import org.etsi.uri.x02231.v2.NextUpdateType;
import org.etsi.uri.x02231.v2.OtherTSLPointersType;
import org.etsi.uri.x02231.v2.ServiceDigitalIdentityListType;
import org.etsi.uri.x02231.v2.TSLSchemeInformationType;
import org.etsi.uri.x02231.v2.TSPServiceInformationType;
import org.etsi.uri.x02231.v2.TSPServiceType;
import org.etsi.uri.x02231.v2.TSPServicesListType;
import org.etsi.uri.x02231.v2.TSPType;
import org.etsi.uri.x02231.v2.TrustServiceProviderListType;
import org.etsi.uri.x02231.v2.TrustServiceStatusListDocument;
import org.etsi.uri.x02231.v2.TrustStatusListType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dortarex.Environment;
import dortarex.Verifier;

public class GestTSL {
	
    private static int ACCREDITED=0;
    private static int UNDERSUPERVISION=1;
    private static int SUPERVISIONCEASED=2;
    private static int SUPERVISIONINCESSATION=3;
    private static int EXPIRED=4;
    private static int SUSPENDED=5;
    private static int REVOKED=6;
    private static int UNKNOWN=7;
    
	/**
	 * Per-status counters indexed by the constants above; UNKNOWN is the highest index, so the
	 * array has UNKNOWN+1 = 8 slots. Only getInstance zeroes them, so repeated
	 * printInfoandSaveCertificates calls on one instance add up.
	 */
	private int []STATUS=new int[UNKNOWN+1];
	
	/**
	 * Typed view used by every extraction method; the DOM in document is used only by
	 * verifySignature when no stream is given.
	 */
	private TrustServiceStatusListDocument tslDoc = null;
	
	/**
	 * Set only when getInstance receives a String path; verifySignature(PilaRisultatiVerifica)
	 * reads the file from here.
	 */
	private String DocPath=null;
	public Document document=null;
	Provider provider=null;
	
	/**
	 * Service type identifiers that printInfoandSaveCertificates compares case-insensitively to
	 * decide whether a certificate goes to the CA directory, the TSA directory, or is discarded.
	 */
	public final static String ID_TSA = "http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-QC";
    public final static String ID_CA = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
    public final static String ID_IDV = "http://uri.etsi.org/TrstSvc/Svctype/IdV";
    public final static String ID_PKC = "http://uri.etsi.org/TrstSvc/Svctype/CA/PKC";
    public final static String ID_OCSP = "http://uri.etsi.org/TrstSvc/Svctype/Certstatus/OCSP";
	
    /**
     * Status URIs counted into STATUS; any other non-null status lands in the UNKNOWN slot.
     */
    public final static String STATUS_ACCREDITED="http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/accredited";
    
    public final static String STATUS_UNDERSUPERVISION="http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/undersupervision";
    public final static String STATUS_SUPERVISIONCEASED="http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/supervisionceased";
    public final static String STATUS_SUPERVISIONINCESSATION="http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/supervisionincessation";    
    
    public final static String STATUS_EXPIRED="http://uri.etsi.org/TrstSvc/Svcstatus/expired";
    public final static String STATUS_SUSPENDED="http://uri.etsi.org/TrstSvc/Svcstatus/suspended";
    public final static String STATUS_REVOKED="http://uri.etsi.org/TrstSvc/Svcstatus/revoked";
    
	/**
	 * Instances are created only through getInstance, which fills the fields.
	 */
	private GestTSL()
	{
		
	}
	
	/**
	 * Trust Service Status List nella versione 3
	 * @param TLSin Object 
	 * @return la tsl estratta dalla classe DOM
	 * @throws Exception 
	 */
	public static GestTSL getInstance(Object TLSin, Provider _provider) throws Exception
	{
		XmlObject xmlObjExpected=null;
		ByteArrayInputStream bais = null;
		
		// Dispatches on the runtime type of TLSin; anything that is not a String, Document or
		// byte[] is cast to InputStream, so other types fail with a ClassCastException.
		if (TLSin instanceof String) {
			xmlObjExpected = XmlObject.Factory.parse(new File((String)TLSin));
		}
		else if (TLSin instanceof Document)
		{
			xmlObjExpected = XmlObject.Factory.parse(((Document)TLSin).getDocumentElement());
		}
		else if (TLSin instanceof byte[])
		{
			bais = new ByteArrayInputStream((byte[])TLSin);
			xmlObjExpected = XmlObject.Factory.parse(bais);
		}
		else
		{
			xmlObjExpected = XmlObject.Factory.parse((InputStream)TLSin);
		}
    	
		// Any well-formed XML whose root is not a trust status list is rejected here, before any
		// field is set.
		if(!(xmlObjExpected instanceof TrustServiceStatusListDocument))
    	{
    		throw new Exception("Document is not an ETSI TSL 102-231-v3.1.2");
    	}
		
		GestTSL tsl=null;		
		if(xmlObjExpected!=null)
		{
			tsl = new GestTSL();
			// The source is parsed a second time into a plain DOM because signature verification
			// works on the DOM rather than on the XMLBeans object. A stream cannot be read twice,
			// so for InputStream input document stays null and the in-memory verification returns
			// 16.
			if (TLSin instanceof String) {
				tsl.DocPath = (String)TLSin;

				// Same namespace-aware, entity-restricted parser settings as the byte[] branch
				// below, so both inputs produce equivalent DOMs.
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				// external entities are not resolved
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = dbf.newDocumentBuilder();
				tsl.document = builder.parse(new File(tsl.DocPath));
			}
			else if (TLSin instanceof Document) {
				tsl.document = (Document)TLSin;
			}
			else if (TLSin instanceof byte[])
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				// external entities are not resolved
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = dbf.newDocumentBuilder();
				// A fresh stream is needed because the first ByteArrayInputStream was consumed by
				// the XMLBeans parse.
				bais = new ByteArrayInputStream((byte[])TLSin);
				tsl.document = builder.parse(bais);
			}
			
			tsl.provider = _provider;
			
			
			// Sets every counter to zero, so status totals start from a clean slate for this
			// instance.
			for (int i=0; i<tsl.STATUS.length; i++)
				tsl.STATUS[i]=0;
			tsl.tslDoc = (TrustServiceStatusListDocument)xmlObjExpected;
		}
		else
		{
			throw new Exception("Document non riconosciuto");
		}
		return tsl;
	}

	/**
	 * Returns the location of the first pointer whose location ends in "xml" (case-insensitive).
	 * If none does, it returns the last pointer's location, and an empty string when there are no
	 * pointers. For example, pointers [a.pdf, b.xml] give b.xml, while [a.pdf, c.pdf] give c.pdf.
	 */
	public String getPointersToOtherTSL() throws Exception
	{
		TrustStatusListType tslt=tslDoc.getTrustServiceStatusList();
		TSLSchemeInformationType tslsit=null;
		OtherTSLPointersType otslp=null;
		int len = 0;
		
		tslsit = tslt.getSchemeInformation();
		otslp=tslsit.getPointersToOtherTSL();
		
		len = otslp.getOtherTSLPointerList().size();
		
		String location = "";
		
		for(int i = 0; i < len; i ++){
			location = tslsit.getPointersToOtherTSL().getOtherTSLPointerArray(i).getTSLLocation();
			if(location.toLowerCase().endsWith("xml"))
				break;
		}		
			
		return location;
		
	}
	
	
	/**
	 * Creates the certs directory if needed, then scans each pointer to another list that carries
	 * service digital identities. Each scanned pointer yields a territory code, which becomes the
	 * table key, and a location, stored with the code as a two-element array. Its certificates are
	 * written as .cer files named after the territory. Only pointers whose additional information
	 * has a MIME type other than PDF are stored.
	 */
	public Hashtable getTSLNazioniUrlandCerts(String certs) throws Exception
	{
		File f = new File(certs);
		// creo path per certstore
		if (!f.exists())
		{
			boolean ok=f.mkdirs();
			if (!ok)
			{
				String msg = "Non e' stato possibile creare il path " + certs;
				utils.writeLog2(msg);
				throw new Exception(msg);							
			}
		}
		TrustStatusListType tslt=tslDoc.getTrustServiceStatusList();
		Hashtable hash_table=new Hashtable(120);	 
		TSLSchemeInformationType tsleu= tslt.getSchemeInformation();				
		
		// Each pointer is looked up again by index in the loop below instead of being held in a
		// local variable; the values are the same.
		int count=tsleu.getPointersToOtherTSL().sizeOfOtherTSLPointerArray();
			
		for (int i=0; i<count; i++)
		{
			
			ServiceDigitalIdentityListType sdi = tsleu.getPointersToOtherTSL().getOtherTSLPointerArray(i).getServiceDigitalIdentities();
			if (sdi!=null)
			{
				ServiceDigitalIdentityListType listcerts = tsleu.getPointersToOtherTSL().getOtherTSLPointerArray(i).getServiceDigitalIdentities();
				String tsllocation=tsleu.getPointersToOtherTSL().getOtherTSLPointerArray(i).getTSLLocation();
				// The territory and MIME type are read from this pointer's OtherInformation
				// entries. The flags and values declared below persist across those entries within
				// the same pointer.
				List list_o_i = tsleu.getPointersToOtherTSL().getOtherTSLPointerArray(i).getAdditionalInformation().getOtherInformationList(); 
				int num = list_o_i.size();
				boolean trovato_scheme_territory = false;
				boolean trovato_MimeType_xml=false;
				String nome_nodo="";
				String nazione="";
				String[] arr= null;
				String mymetype="";
			
				for(int j = 0; j < num; j ++)
				{
					
					XmlObject info = (XmlObject)list_o_i.get(j);
					Node nodo = info.getDomNode();
					// Each OtherInformation fragment is copied into a standalone DOM document so
					// its child elements can be walked with plain DOM calls.
					XmlObject info_copia = XmlObject.Factory.parse(nodo);
					Document doc1 =(Document) info_copia.newDomNode();
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc2 = builder.newDocument();
					Element newRoot = (Element) doc2.importNode(doc1.getDocumentElement(),true);
					doc2.appendChild(newRoot);
					NodeList nodelist = newRoot.getChildNodes();
					int size=nodelist.getLength();
					for (int k=0;k<size;k++)
					{
						Node el= nodelist.item(k);
						nome_nodo=el.getNodeName();
						// Child elements are matched by the suffix of their node name, so any
						// namespace prefix is accepted.
						if (nome_nodo.toLowerCase().endsWith("schemeterritory"))
						{
							trovato_scheme_territory=true;
							nazione=el.getTextContent();
							if (trovato_MimeType_xml)
								break;
						}
						else if (nome_nodo.toLowerCase().endsWith("mimetype"))
						{
							mymetype=el.getTextContent();
							// Any MIME type that does not end in application/pdf counts, for
							// example "application/vnd.etsi.tsl+xml". A pointer with no MIME type
							// element never sets the flag and is skipped.
							if (!mymetype.toLowerCase().endsWith("application/pdf")) 
							{
								trovato_MimeType_xml=true;
								if (trovato_scheme_territory)
									break;
							}
						}
					}					
					
				// This check runs after each OtherInformation entry, using whatever territory has
				// been seen so far.
				if (trovato_MimeType_xml) 
				{
					
					arr= new String[2];
					arr[0]=nazione;
					arr[1]=tsllocation;
					// Hashtable.put replaces an earlier entry, so if two pointers name the same
					// territory, the later pointer's location wins.
					hash_table.put(nazione, arr);
				
					// Certificates from the first identity list are written to "<territory>.cer",
					// and later lists get an index suffix, for example "AT_2.cer" for x=2. Several
					// certificates in the same list share one name, so each one overwrites the
					// previous file.
					int n = listcerts.sizeOfServiceDigitalIdentityArray();
					for (int x=0; x<n; x++)
					{
						DigitalIdentityListType id=listcerts.getServiceDigitalIdentityArray(x);
						List dit=id.getDigitalIdList();
						byte[] cert=null;
						int c = dit.size();
						for(int k = 0; k < c; k ++)
						{
							FileOutputStream fos=null;
							DigitalIdentityType d = (DigitalIdentityType)dit.get(k);
							cert=d.getX509Certificate();
							// an identity given only by name or key identifier has no file to write
							if (cert==null)
								continue;
							// fileInDir rejects a territory value that would place the file
							// outside certs, for example one containing "../".
							if (x==0)			
								fos = new FileOutputStream(fileInDir(f, new File(certs + "/" + nazione + ".cer")));
							else		
								fos = new FileOutputStream(fileInDir(f, new File(certs + "/" + nazione + "_" + x + ".cer")));
					
							fos.write(cert);
							fos.close();
							
						}
					}
				
				}
			}
		}
	}

	return hash_table;
	}
	
	/**
	 * Both paths are canonicalized, and the target's parent must equal the directory exactly, so a
	 * file in a subdirectory is rejected as well as one outside it. For example, dir "certs" with
	 * file "certs/../x.cer" resolves to a parent outside certs and throws IOException. On success
	 * the canonical target is returned.
	 */
	private static File fileInDir(File dir, File file) throws IOException
	{
		File base = dir.getCanonicalFile();
		File target = file.getCanonicalFile();
		if (!base.equals(target.getParentFile()))
			throw new IOException("Nome file non valido: " + file.getPath());
		return target;
	}
	
	/**
	 * Verifies the file at DocPath, then compares the expected certificate, given as PEM/Base64
	 * text to makeX509Cert, with the signer of the first top result. A mismatch, or a missing
	 * signer certificate, turns a 0 result into 11.
	 */
	public int verifyNationSignature(String signer_certificate) throws Exception
	{
		X509Certificate cert = CertificateUtils.makeX509Cert(signer_certificate);
		
		PilaRisultatiVerifica pila =new PilaRisultatiVerifica();
		
		int ret=verifySignature(pila);
		
		if (ret==0)
		{
			RisultatiVerifica[] ris =pila.topRisultati();
			boolean res = isValidSignerCertificate(cert,ris[0].getSignerCert());
			if (!res)
			{
				ret=11;
			}
		}
		
		return ret;		
	}
	
	/**
	 * Verifies the signature in the caller's stream rather than the loaded document. cer is a
	 * one-slot out parameter that verifySignature fills with the signer certificate.
	 */
	public int verifyNationSignature(InputStream is, String signer_certificate) throws Exception
	{
		X509Certificate cert =CertificateUtils.makeX509Cert(signer_certificate);
		X509Certificate[] cer= new X509Certificate[1];
		int ret=verifySignature(is,cer);
		if (ret==0)
		{
			boolean res=isValidSignerCertificate(cert,cer[0]);
			if (!res)
			{
				ret=11;
			}
			if (res)
				utils.writeLog3("Verifica della firma OK");
		}
		
		return ret;		
	}
	
	/**
	 * A null stream makes verifySignature use the in-memory DOM, so this works only for path,
	 * Document or byte[] input. For stream input it returns 16.
	 */
	public int verifyEUSignature() throws Exception
	{
		
		X509Certificate[] cer= new X509Certificate[1];										
		int ret=verifySignature(null, cer);
		if (ret==0)
		{			
			boolean res=isValidSignerCertificate(Parameters.EUCERT,cer[0]);
			if (!res)
			{
				ret=11;
			}
			if (res)
				utils.writeLog3("Verifica della firma OK");
		}
		
		return ret;		
	}
	
	/**
	 * Same in-memory verification as verifyEUSignature, but the expected signer is
	 * Parameters.ITCERT.
	 */
	public int verifyITSignature() throws Exception
	{
		X509Certificate[] cer= new X509Certificate[1];
		int ret=verifySignature(null, cer);
		if (ret==0)
		{			
			boolean res=isValidSignerCertificate(Parameters.ITCERT,cer[0]);
			if (!res)
			{
				ret=11;
			}
			if (res)
				utils.writeLog3("Verifica della firma OK");
		}
		return ret;		
	}

	/**
	 * Stream variant of verifyITSignature: verifies the caller's stream against Parameters.ITCERT.
	 */
	public int verifyITSignature(InputStream is) throws Exception
	{
		X509Certificate[] cer= new X509Certificate[1];
		int ret=verifySignature(is, cer);
		if (ret==0)
		{
			boolean res=isValidSignerCertificate(Parameters.ITCERT,cer[0]);
			if (!res)
			{
				ret=11;
			}
			if (res)
				utils.writeLog3("Verifica della firma OK");
		}
		return ret;		
	}


	/**
	 * Return codes: 16 when there is no stream and no DOM, 13 when no signature is found, 10 when
	 * more than one is found, 12 when any verification check failed, 17 when there is no signer
	 * certificate, and 0 otherwise. On 12 and 17, cer[0] has already been assigned.
	 */
	public int verifySignature(InputStream is, X509Certificate[] cer) throws Exception
	{
		
		PilaRisultatiVerifica pila =new PilaRisultatiVerifica();
		Verifier verifier = new Verifier(provider);		
		try {
			if (is==null)
			{
				if (document==null)
				{
					utils.writeLog2("Empty document");
					return 16;
				}
				else verifier.desecure(document, null, pila, null, null, parameters.SYSTEM_DATE, false);
			}	
			else
				verifier.desecure(is, null, pila, false, null);
		}
		catch (MalformedDataException e) {
			System.out.println("Errore di formato");
		}
		if (pila.numElementi() == 0) 
		{
			utils.writeLog2("Non e' stata individuata alcuna firma");
			return 13;
		} 
		else if (pila.numElementi() > 1) 
		{
			utils.writeLog2("Nella TSL deve essere presente una e una sola firma. Firme individuate: " + pila.numElementi());
			return 10;
		}
		// Even with a single stack element, more than one top result is treated like multiple
		// signatures.
		RisultatiVerifica[] ris = pila.topRisultati();
		if (ris.length>1)
		{
			return 10;
		}
		else if (ris != null) {
			if (ris.length>1)
			{
				return 10;
			}
			else 
			{
				// The failed-check test comes before the signer test, so a signature with both
				// problems returns 12, not 17.
				int count = ris[0].getVerifyChecks().checksWithErrors();
				cer[0]=ris[0].getSignerCert();
				if (count>0)
					return 12;
				if (cer[0] == null)
					return 17;
			}
		} 
		else {
			utils.writeLog2("Nella TSL non e' presente alcuna firma");
			return 13;
		}
		return 0;
	}
	
	/**
	 * Path-based verification of DocPath. It reads results from pila.copia() rather than pila
	 * itself, and the caller then reads pila's own top results. Unlike the stream variant, it does
	 * not count stack elements or check the signer certificate: null top results give 13, several
	 * give 10, failed checks give 12, and otherwise 0.
	 */
	public int verifySignature(PilaRisultatiVerifica pila) throws Exception
	{
		Verifier verifier = new Verifier(provider);		
		try {
			verifier.desecure(DocPath, "file_eu.ver", pila, false, null);
		}
		catch (MalformedDataException e) {
			System.out.println("Errore di formato");
		}
		PilaRisultatiVerifica pila_copia=pila.copia();
		RisultatiVerifica[] ris = pila_copia.topRisultati();
		if (ris != null) {			
			if (ris.length>1)
			{
				return 10;
			}
			else 
			{
				int count = ris[0].getVerifyChecks().checksWithErrors();
				if (count>0)
					return 12;
				return 0;
			}
		} 
		else {
			return 13;
		}
	}
	
	
	/**
	 * Compares the Base64 SHA-1 fingerprint of cert's DER encoding with the expected value. That
	 * value can be an X509Certificate, which is digested the same way, or a String already holding
	 * the fingerprint, compared as its default-charset bytes. A 20-byte SHA-1 encodes to 28 Base64
	 * characters, so the string must have that form. A null cert, or an expected value of any
	 * other type, yields false.
	 */
	private boolean isValidSignerCertificate(Object signer_certificate, X509Certificate cert) throws Exception{
		
		if(cert == null){
			utils.writeLog2("Certificato di firma non trovato ");
			return false;
		}
			
		byte[] digest1 = util.digest(cert.getEncoded(), "SHA1");
		Base64 b64= new Base64();
		byte[] encoded = b64.encode(digest1);
		System.out.println("certificato tsl europea " + new String(encoded));
		byte[] encoded2=null;
		
		boolean res=false;
		if (signer_certificate instanceof X509Certificate)
		{
			
			byte[] digest2 = util.digest(((X509Certificate)signer_certificate).getEncoded(), "SHA1");
			encoded2 = b64.encode(digest2);
			res = util.confronta(encoded,encoded2);
			
		}
		
		else if (signer_certificate instanceof String)
		{	
			res=util.confronta(encoded,((String)signer_certificate).getBytes());
		}
			
		if (res) 
			utils.writeLog4("Certificato utilizzato per la firma corretto");
		else
			utils.writeLog4("Certificato utilizzato per la firma NON corretto");

		return res;
	}
	
	
	/**
	 * Non-CNS mode: PKC, OCSP and IdV certificates are discarded, and CA and TSA certificates go
	 * to separate directories.
	 */
	public void printInfoandSaveCertificates(String saveDir) throws Exception {
		printInfoandSaveCertificates(saveDir, false);
	}
	
    /**
     * Logs the list header and every provider service, counts statuses, and saves each decodable
     * CA or TSA certificate as a DER file. CA files go under saveDir and TSA files under the
     * sibling directory saveDir + "_TSA", which is not created when is_cns is set. A null saveDir
     * means logging and counting only, with no files written.
     */
    public void printInfoandSaveCertificates(String saveDir, boolean is_cns) throws Exception
    {
    	File tsa_dir=null;
    	File ca_dir=null;
		if (saveDir!=null) {
			ca_dir= new File(saveDir);
			if (!ca_dir.exists())
			{
				boolean ok=ca_dir.mkdirs();
				if (!ok)
				{
					String msg = "Non e' stato possibile creare il path " + saveDir;
					System.out.println(msg);
					throw new Exception(msg);							
				}
			}
            if (!is_cns)
            {
                tsa_dir = new File(saveDir + "_TSA");
                if (!tsa_dir.exists())
                {
                    boolean ok=tsa_dir.mkdirs();
                    if (!ok)
                    {
                        String msg = "Non e' stato possibile creare il path " + saveDir;
                        System.out.println(msg);
                        throw new Exception(msg);
                    }
                }
            }

            // An existing path that is a regular file is rejected here, after the TSA directory
            // may already have been created.
            if (!ca_dir.isDirectory()) {
				String msg = "Il path non e' una directory: " + saveDir;
				System.out.println(msg);
				throw new Exception(msg);
		    }
    	}
        String nation = null;
    	
    	TrustStatusListType tslt =null;    	
    	tslt = tslDoc.getTrustServiceStatusList();
 

    	utils.writeLog4(tslt.getTSLTag());
    	utils.writeLog4(tslt.getId());
    	
    	TSLSchemeInformationType tslsit = tslt.getSchemeInformation();
        nation = tslsit.getSchemeTerritory();
    	utils.writeLog4("Scheme Territory: " + nation);
    	 
    	// NextUpdate is read without a null check, so a list without one stops the method here.
    	NextUpdateType nut = tslsit.getNextUpdate();
    	Calendar cal = nut.getDateTime();
    	utils.writeLog4("NextUpdate: "+cal.toString());
    	utils.writeLog4("NextUpdate: "+cal.getTime());
    	
    	// Trust Service Provider List
    	TrustServiceProviderListType tsplt = tslt.getTrustServiceProviderList();
    	int numCertificates=0;
    	int  numGoodCertificates = 0;
    	int  numScartati = 0;
    	ArrayList<String> service_err = null;
    	if (tsplt!=null)
    	{
	    	List<TSPType> lTSPL = tsplt.getTrustServiceProviderList();
	    	if (lTSPL.size()>0)
	    	{
		    	// A one-slot array is passed, but lTSPL is non-empty, so toArray returns an array
		    	// sized to the list.
		    	TSPType[] tspt =  lTSPL.toArray(new TSPType[1]);
		    	
		    	utils.writeLog4("TrustServiceProviderListType total: " + tspt.length);
		    	service_err = new ArrayList<String>();
		    	String servicename_tmp="";
		    	for (int i=0; i<tspt.length; i++) {
		    		
		    		utils.writeLog4("TrustServiceProviderListType num: " + i);
		    		
		    		// TSP Services
		    		TSPServicesListType tspslt = tspt[i].getTSPServices();
		    		List<TSPServiceType> lTSPSP = tspslt.getTSPServiceList();
		    		TSPServiceType[] tspst = lTSPSP.toArray(new TSPServiceType[1]);
		    		utils.writeLog4("TSPServiceType total: " + tspst.length);
		    		for (int k=0; k<tspst.length; k++) {
		    			utils.writeLog4("+++++++++++++++++++++++++++++++++++++++++++++");
		    			utils.writeLog4("TSPServiceType num: " + k);

			    		// Service Information
			    		TSPServiceInformationType tspsit = tspst[k].getServiceInformation();
			    		
			    		// Service Name
			    		InternationalNamesType inamest = tspsit.getServiceName();
			    		if (inamest!=null) {
				    		List<MultiLangNormStringType> l = inamest.getNameList();
				    		for (int h=0; h<l.size(); h++) {
					    		// servicename_tmp keeps the last name of the list. It is not reset
					    		// between services, so a service without names is reported in
					    		// errors under the previous service's name.
					    		servicename_tmp = l.get(h).getStringValue();
					    		utils.writeLog4("Service Name: " + servicename_tmp);
				    		}
			    		}
			    		
			    		// Service Type Identifier
			    		String identifier = tspsit.getServiceTypeIdentifier();
			    		utils.writeLog4("Service Type Identifier: " + identifier);
			    		
			    		// Service Status
			    		String status = tspsit.getServiceStatus();
			    		if (status != null) {
			    			utils.writeLog4("Service Status: " + status);
			    			// Each status is compared case-insensitively with the constants; a
			    			// null status is logged nowhere and counted nowhere.
			    			if(status.equalsIgnoreCase(STATUS_ACCREDITED))
			    				STATUS[ACCREDITED]++;
			    			else if(status.equalsIgnoreCase(STATUS_EXPIRED))
			    				STATUS[EXPIRED]++;
			    			else if(status.equalsIgnoreCase(STATUS_REVOKED))
			    				STATUS[REVOKED]++;
			    			else if(status.equalsIgnoreCase(STATUS_SUSPENDED))
			    				STATUS[SUSPENDED]++;
			    			else if(status.equalsIgnoreCase(STATUS_UNDERSUPERVISION))
			    				STATUS[UNDERSUPERVISION]++;
			    			else if(status.equalsIgnoreCase(STATUS_SUPERVISIONCEASED))
			    				STATUS[SUPERVISIONCEASED]++;
			    			else if(status.equalsIgnoreCase(STATUS_SUPERVISIONINCESSATION))
			    				STATUS[SUPERVISIONINCESSATION]++;
			    			else 
			    			{
			    				utils.writeLog4("ATTENTION: STATUS UNKNOWN " + status);
			    				STATUS[UNKNOWN]++;
			    			}
			    		}
			    		
			    		// Status Starting Time
			    		try {
				    		Calendar cal2 = tspsit.getStatusStartingTime();
				    		if (cal2 != null) {
				    			utils.writeLog4("Status Starting Time: " + cal2);
				    			utils.writeLog4("Status Starting Time: " + cal2.getTime());
				    		}
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    		}

			    		// Service Digital Identity
			    		DigitalIdentityListType dilt = tspsit.getServiceDigitalIdentity();
			    		if (dilt != null) {
			    			
				    		List<DigitalIdentityType> l2 = dilt.getDigitalIdList();
				    		utils.writeLog4("DigitalIdentityType total: " + l2.size());
				    		for (int hh=0; hh<l2.size(); hh++) {
				    			utils.writeLog4("DigitalIdentityType num: " + hh);
				    			
				    			DigitalIdentityType dia = l2.get(hh);
				    			utils.writeLog4("X509SubjectName: " + dia.getX509SubjectName());
				    			
				    			boolean isSetX509Certificate = dia.isSetX509Certificate();
				    			utils.writeLog4("isSetX509Certificate: " + isSetX509Certificate);
				    			
				    			if (!isSetX509Certificate) {
				    				utils.writeLog4("********************************************");
				    				utils.writeLog4("ERROR: X509Certificate not set!");
				    				utils.writeLog4("********************************************");
				    			}
				    			else {
				    			    // Counts every identity with a certificate element, including
				    			    // ones later discarded or failing to parse. The running value
				    			    // is also the numeric suffix that makes each file name unique.
				    			    numCertificates++;
				    	            String fcertname = "";
				    	            String subj = "";
				    			    try {	
				    			        String ftype = "xxx";
				    			        byte[] bcert = dia.getX509Certificate();
				    			        
				    			        if(bcert.length == 0) {
				    			        	utils.writeLog2("ATTENZIONE...");
				    			        }
				    			        							
				    					CertificateFactory certfact = CertificateFactory.getInstance("X509");							
				    					X509Certificate cert = (X509Certificate) certfact.generateCertificate(new ByteArrayInputStream(bcert));
				    					
				    	
				    					if (saveDir != null) {
				    						
				    						subj = cert.getSubjectDN().getName();
				    						// Classification order matters. CA and TSA are saved,
				    						// and PKC and OCSP are always discarded. With is_cns
				    						// every other type, IdV included, is saved as CA
				    						// because that branch comes before the IdV test.
				    						// Without is_cns, IdV is discarded, and any other type
				    						// keeps "xxx" and is neither saved nor counted as
				    						// discarded.
				    						if(identifier.equalsIgnoreCase(ID_CA))
				    						{
				    							ftype = "CA";			    												    							
				    							numGoodCertificates++;
				    						}
				    						else if(identifier.equalsIgnoreCase(ID_TSA))
				    						{ 
				    							ftype = "TSA";		    							
				    							numGoodCertificates++;
				    						}
				    						else if(identifier.equalsIgnoreCase(ID_PKC))
				    						{
				    							numScartati++;
				    							utils.writeLog3("Certificato scartato per tipo PKC: "+subj);
				    						}
				    						else if(identifier.equalsIgnoreCase(ID_OCSP))
				    						{
				    							numScartati++;
				    							utils.writeLog3("Certificato scartato per tipo OCSP: "+subj);
				    						}
				    						else if (is_cns)
				    						{
				    						    ftype="CA";
				    						}
				    				        else if (identifier.equalsIgnoreCase(ID_IDV))
				    				        {
				    							numScartati++;
				    							utils.writeLog3("Certificato scartato per tipo IDV: "+subj);
				    				        
				    				        }
				    			            
				    						// Replaces characters that are awkward in file names;
				    						// for example "CN=Foo, O=Bar" becomes "CN_Foo__O_Bar".
				    						subj=subj.replaceAll("=", "_");
				    						subj=subj.replaceAll(",", "_");
				    						subj=subj.replaceAll("\\+", "_");
				    						subj=subj.replaceAll("\\\\", "_");
				    						subj=subj.replaceAll("/", "_");
				    						subj=subj.replaceAll("\\(", "_");
				    						subj=subj.replaceAll("\\)", "_");
				    						subj=subj.replaceAll("\"", "_");
				    						subj=subj.replaceAll(" ", "_");
				    						subj=subj.replaceAll("\\*", "_");
				    						subj=subj.replaceAll(":", "_");
				    						subj=subj.replaceAll("@", "_");
				    						
				    						if(!ftype.equals("xxx")){
				    							fcertname = "";
				    							// Names follow
				    							// "<dir>/<type>_<nation>_<subject>_<count>.cer", for
				    							// example ".../CA_IT_CN_Foo_12.cer".
				    							if(ftype.equals("CA"))
				    								fcertname = String.format("%1$s/%2$s_%3$s_%4$s_%5$d.cer", ca_dir.getAbsolutePath(), ftype,nation,subj,numCertificates);
				    							else if(ftype.equals("TSA"))
				    								fcertname = String.format("%1$s/%2$s_%3$s_%4$s_%5$d.cer", tsa_dir.getAbsolutePath(), ftype,nation,subj,numCertificates);
				    							
				    							utils.writeLog3("extracted certificate Subject DN: " + cert.getSubjectDN().getName());
				    							utils.writeLog4("extracted certificate Certificate Issuer  DN: "+cert.getIssuerDN().getName());
				    							utils.writeLog4("Not Before : " +cert.getNotBefore());
				    							utils.writeLog4("Not After  : " +cert.getNotAfter());
				    					
				    							int maxpathlen = 260;
				    							// An over-long name keeps its first 257 characters
				    							// (260-4+1) and then has ".cer" appended again.
				    							if(fcertname.length() > maxpathlen) {
				    								utils.writeLog4("ATTENTION: filename truncated to " + maxpathlen + " characters!");
				    								fcertname = fcertname.substring(0, maxpathlen-4+1) + ".cer";
				    							}
				    							
				    							try {
					    							utils.writeLog3("Scritto "+fcertname);
					    					        // fileInDir makes sure the subject text cannot move
					    					        // the file out of its directory. Any failure here is
					    					        // logged and the service recorded, and the loop
					    					        // continues with the next identity.
					    					        File out = fileInDir(ftype.equals("CA") ? ca_dir : tsa_dir, new File(fcertname));
					    					        FileOutputStream fos = new FileOutputStream(out);							
					    					        fos.write(cert.getEncoded());
					    					        fos.flush();							
					    					        fos.close();
				    							}
				    							catch (Exception e) {
					    							utils.writeLog3("ERROR: writing to "+fcertname);
					    							utils.writeLog3("ERROR:" + e.getMessage());
				    							    service_err.add(servicename_tmp);
				    							}	
				    						}
				    					} // Save Certificate
				    			    } catch (Exception e) {
				    			    	// Every failure from parsing through file naming lands
				    			    	// here. The service name is listed, and the raw Base64
				    			    	// element is appended to errors.txt under saveDir, if set.
				    			    	System.out.println("ERRORE: " + e.getClass().getName());
				    			    	System.out.println("ERRORE: " + e.getMessage());
				    			    	e.printStackTrace();
				    			    	service_err.add(servicename_tmp);
				    			    	
			    		      			XmlBase64Binary b64 = dia.xgetX509Certificate();
			    		      			String b64txt = b64.xmlText();
			    		      			String newline = System.getProperty("line.separator");
			    		      			if (saveDir != null) {
			    		      				// The file is opened in append mode, so entries build
			    		      				// up across runs and across lists that share the same
			    		      				// saveDir.
			    		      				BufferedWriter writer = new BufferedWriter(new FileWriter(saveDir + "/" + "errors.txt", true));
			    		      				writer.write("Service Name: " + servicename_tmp + newline);
			    		      				writer.write(b64txt);
			    		      				writer.write(newline);
			    		      				writer.write(newline);
			    		      				writer.close();
			    		      			}
				    			    	
				    			    	System.out.flush();
				    			    	System.out.println("********************************************");
			    		      			System.out.println("Base64 X509Certificate: " + b64txt);
			    		      			System.out.println("ERRORE: " + e.getMessage());
			    		      			System.out.println("********************************************");
			    		      			System.out.flush();
				    			    }
				    			}
				    			utils.writeLog4("+++++++++++++++++++++++++++++++++++++++++++++");
				    		}	
			    		}
		    		}
		    	}
	    	}
    	}
    	
    	// The STATUS totals logged below include counts from earlier calls on this instance.
    	utils.writeLog3("CERTIFICATI TROVATI: "+ numCertificates);
    	utils.writeLog3("CERTIFICATI BUONI: "+ numGoodCertificates);
    	utils.writeLog3("CERTIFICATI SCARTATI: "+ numScartati);
    	utils.writeLog4("CERTIFICATI ACCREDITED: " + STATUS[ACCREDITED]);
    	utils.writeLog4("CERTIFICATI EXPIRED: " + STATUS[EXPIRED]);
    	utils.writeLog4("CERTIFICATI REVOKED: " + STATUS[REVOKED]);
    	utils.writeLog4("CERTIFICATI SUSPENDED: " + STATUS[SUSPENDED]);
    	utils.writeLog4("CERTIFICATI UNDERSUPERVISION: " + STATUS[UNDERSUPERVISION]);
    	utils.writeLog4("CERTIFICATI SUPERVISIONCEASED: " + STATUS[SUPERVISIONCEASED]);
    	utils.writeLog4("CERTIFICATI SUPERVISIONINCESSATION: " + STATUS[SUPERVISIONINCESSATION]);
    	utils.writeLog4("CERTIFICATI UNKNOWN: " + STATUS[UNKNOWN]);
    	// service_err stays null when the list has no provider list or an empty one, and then
    	// nothing is reported.
    	if (service_err!=null)
    	{
    		if (service_err.size()>0)
    			utils.writeLog2("SERVIZI CON ERRORE: ");
	    	for (int z=0; z<service_err.size(); z++) {
		    	utils.writeLog2("\t"+service_err.get(z));
	    	}
    	}
    }
    
    
    
    /**
     * Estrae i certificati dalle TSL scaricate in archivio_tsl e li inserisce nella cartella
     * cartella_dest_certs. Utilizza il nome del file della TSL come directory per memorizzare 
     * i certificati della TSL.
     * @param archivio_tsl 
     * @param cartella_dest_certs
     * @param providernme
     * @throws Exception 
     */
    public static void scaricaTSL(String archivio_tsl,String cartella_dest_certs, String providernme) throws Exception {
    	// Selects the XML signature provider by name, then unpacks the archive into temp/TSL,
    	// relative to the working directory. Every file found there is processed as a trust list.
    	Provider provider=Environment.setXmlDsigProvider(providernme);
        utils.apriArchivio(archivio_tsl,"temp/TSL/");
        File fd_tsl = new File("temp/TSL");
        // list() returns null when the directory is missing, in which case nothing is processed.
        String []tsls=fd_tsl.list();
        String nome=null;
        GestTSL tsl = null;
        int ret=0;
        String messaggio="";
        if (tsls!=null) {
	        for (int i=0; i<tsls.length; i++) {
	        	nome=tsls[i];
		    	int ind=0;
		        try {
		        	// A file that cannot be parsed as a trust list is logged and skipped, and the
		        	// loop continues.
		        	tsl = GestTSL.getInstance("temp/TSL/" + nome,provider);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	utils.writeLog1("Errore validazione documento " + nome);
		        	continue;
		        }        
		        // The file name minus its extension names both the certificate directory and the
		        // certstore. A name with no dot gives -1 here, the substring call throws, and the
		        // exception is not caught, so it ends the whole run.
		        ind = nome.lastIndexOf('.');
		        String stato = nome.substring(0, ind);
		        
				utils.writeLog3("Caricamento del CertStore con i certificati della TSL "+nome+" in corso.....");
				String dir_tmp=cartella_dest_certs + "/" + stato;
				try {
					// Save errors are only printed, so aggiorna below still runs on whatever files
					// were written.
					tsl.printInfoandSaveCertificates(dir_tmp);          
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				String dir_certstore = "";
           	    dir_certstore = "EU/" + stato;
	            
	            // Loads the extracted certificates into the certstore at "EU/<name>".
	            AggiornaCertStore.aggiorna(dir_certstore, dir_tmp, "1234");
	        }
        }
    }
    
	/**
	 * Loads one fixed relative file. With a null saveDir it only logs the list contents and
	 * counters, writing no certificate files.
	 */
	public static void main(String[] args) {
		try {
			Provider provider=Environment.setXmlDsigProvider("XMLDSig");
			String filePath = "..\\TSL-102-231-v3.1.2\\DigitPA\\IT_TSL_CNS.xml";
			GestTSL tsl = GestTSL.getInstance(filePath, provider);
			String saveDir = null;
			tsl.printInfoandSaveCertificates(saveDir);
		} catch (Exception e) {
			e.printStackTrace();
		}        
    }   

}

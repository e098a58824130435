package evvalio;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Store;

/**
 * Utilità' per il controllo dei riferimenti ai certificati
 * Questa versione supporta sia il formato ESSCertID che il formato ESSCertIDv2
 */
public class CADESUtils
{
    /** identificativo dell'algoritmo utilizzato per la creazione del componente ESSCertIDv2 */
    public final static String digestAlgorithmOID = "2.16.840.1.101.3.4.2.1";
    /** algoritmo utilizzato per la creazione del componente ESSCertIDv2 */
    public final static String digestAlgorithm = "SHA-256";

    /**
     * After construction at most one of attr_v1 and attr_v2 is non-null. A signer carrying both
     * attributes is treated as v1 only, because the v2 lookup runs only when v1 is absent.
     */
    Attribute attr_v1 = null;
    Attribute attr_v2 = null;
    // 301: nessun signing certificate, 300: formato v1, 299: formato v2
    private int signatureFormat = parameters.IS_PKCS7;


    /**
     * Costruttore
     * 
     * @param signerInfo SignerInformation Informazioni sul firmatario
     */
    public CADESUtils(SignerInformation signerInfo){
 
        // If either lookup throws, both attributes stay null and signatureFormat keeps 301.
        // checkSigningCertificate then returns 1 and getSignatureFormat reports no signing
        // certificate.
        try{
            attr_v1 = getSingleValuedSignedAttribute(PKCSObjectIdentifiers.id_aa_signingCertificate, "SigningAttribute", signerInfo);
            if (attr_v1 == null){
                attr_v2 = getSingleValuedSignedAttribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, "SigningAttribute", signerInfo);
                if (attr_v2 != null){
                    signatureFormat = parameters.IS_CADES;
                }
            }else{
                signatureFormat = parameters.IS_CADES_V1;
            }

        }catch(Exception ce){
            attr_v1 = null;
            attr_v2 = null;
        }

    }
    
    /**
     * Costruisce un elenco dei valori della signer info
     * Il metodo restituisce null se non ci sono attributi associati alla signer info
     * 
     * @param signer SignerInformation Informazioni sulla firma
     * @return AttributeTable Elenco degli attributi
     */
    public static AttributeTable getUnsignedAttributes(SignerInformation signer){
    	// Returns null rather than an empty table when the signer has no unsigned attributes, so
    	// callers must test for null.
    	SignerInfo info = signer.toASN1Structure();

    	ASN1Set v = info.getUnauthenticatedAttributes();

    	if (v == null)
    	{
    		return null;
    	}

    	AttributeTable unsignedAttributeValues = new AttributeTable(v);

    	return unsignedAttributeValues;
    }
    
    /**
     * Imposta l'elenco degli attributi relativi all'utente che ha firmato
     * 
     * @param signer SignerInformation
     * @return AttributeTable
     */
    public static AttributeTable getSignedAttributes(SignerInformation signer){
    	SignerInfo info = signer.toASN1Structure();

    	ASN1Set v = info.getAuthenticatedAttributes();

    	if (v == null)
    	{
    		return null;
    	}

    	AttributeTable signedAttributeValues = new AttributeTable(v);

    	return signedAttributeValues;
    }
    
    
    /**
     * Ricava dall'elenco degli attributi l'elenco di una specifica tipologia.
     * Restituisce un errore se l'elenco degli attributi relativi ad una tipologia contenga piu' di un valore
     * 
     * @param attrOID DERObjectIdentifier Tipologia di attributi da ricercare
     * @param printableName String nome stampabile
     * @param signer SignerInformation informazioni del firmatario
     * @return Attribute Attributi della tipologia ricercata
     * @throws CMSException
     */
    private static Attribute getSingleValuedSignedAttribute(DERObjectIdentifier attrOID, String printableName, SignerInformation signer) throws CMSException{
        getUnsignedAttributes(signer);
        AttributeTable signedAttrTable = getSignedAttributes(signer);
        ASN1EncodableVector v = null;

        if (signedAttrTable == null){
          return null;
        }

        // The result depends on how many attributes carry the OID. None gives null and exactly one
        // is returned. Two or more are logged and also give null, so callers cannot tell a
        // duplicated attribute from a missing one.
        v = signedAttrTable.getAll(attrOID);
        switch (v.size()){
        	case 0:
                return null;
        	case 1:
        		Attribute t = (Attribute)v.get(0);
        		t.getAttrValues();
        		return t;
        	default:
        		utils.writeLog2("The SignedAttributes in a signerInfo MUST NOT include multiple instances of the " + printableName
        				+ " attribute");
        		return null;
        }
    }

    /**
     * Legge il time in cui e' stato firmato il documento
     * 
     * @param si SignerInformation informazione relative al firmatario
     * @return Date data in cui e' stato firmato il documento
     * @throws CMSException
     */
    public static Date getSigningTime(SignerInformation si) throws CMSException{
    	// Returns null when signing-time is absent, duplicated or not a valid Time. Only the first
    	// value in the attribute's set is read.
    	Attribute validSigningTime = getSingleValuedSignedAttribute(CMSAttributes.signingTime, "signing-time", si);

    	if (validSigningTime == null){
    		return null;
    	}

    	try{
    		Object o = validSigningTime.getAttrValues().getObjectAt(0);

    		Time tm = Time.getInstance(o);
    		String s_tm = null;

    		// A malformed time string that makes getTime throw StringIndexOutOfBoundsException
    		// yields null instead of an exception. getTime runs before getDate for this reason,
    		// and its result is otherwise unused.
    		try{
    			if (tm == null){
    				return null;
    			}
    			s_tm = tm.getTime();
    		}catch (StringIndexOutOfBoundsException e){
    			return null;
    		}
    		return tm.getDate();
    	}catch (IllegalArgumentException e){
    		// Reached when Time.getInstance rejects the value because it is neither UTCTime nor
    		// GeneralizedTime.
    		utils.writeLog2("signing-time attribute value not a valid 'Time' structure");
    		return null;
    	}
    }
    
    
    /**
     * Legge il timestamp token
     * 
     * @param signed_filename nome del file di firma
     * @param canbeb64 controllo se il nome del file firmato corrisponde ad un documento firmato codificato in base 64
     * @return TimeStampToken
     * @throws Exception
     */
    public static TimeStampToken readTimestampToken(String signed_filename, boolean canbeb64) throws Exception{
        CMSSignedData signature=null;
        byte[] buffer = null;
        SignerInformation signer = null;
        FileInputStream is = null;
        Iterator it;
        
        try
        {
            
            is = new FileInputStream(signed_filename);
            signature=verifier.getCMSSigneDataDERFormat(is, canbeb64);
            TimeStampToken tto =null;
            SignerInformationStore signerInfos = signature.getSignerInfos();
            // Only a file with exactly one signer is accepted. Zero or several signers are logged
            // and give null.
            int size = signerInfos.size();
            if (size == 0) {
                utils.writeLog3("Il numero dei firmatari e' 0");
                return null;
            }else if (size >1) {
                utils.writeLog3("Il numero dei firmatari e' > 1");
                return null;
            }else{
                it = signature.getSignerInfos().getSigners().iterator();
                signer=(SignerInformation)it.next();
            }
        }catch(Exception io){
            // Any failure while opening or parsing the file gives null, even though the method
            // declares Exception.
            io.printStackTrace();
            return null;
        }finally{
            //se è rimasto aperto lo chiude
            if (is != null){
                // The finally block closes the stream on every path, including the early returns.
                // Errors from close are ignored.
                try{
                    is.close();
                }catch(Exception ioex){
                }
            }
        }
        
    	// The file is already closed here. signer is non-null, because every other path has
    	// returned.
    	return readTimestampToken(signer);
    }
    
    /**
     * Estrae dal controst le informazioni relative al timestamp token
     * 
     * @param signer SignerInformation
     * @return TimeStampToken
     * @throws Exception
     */
    public static TimeStampToken readTimestampToken(SignerInformation signer) throws Exception{

        TimeStampToken timeStampToken=null;
        // Gives null when there are no unsigned attributes or no signature-time-stamp attribute.
        // If several attributes carry that OID, AttributeTable.get yields the first, and only that
        // attribute's first value is parsed.
        AttributeTable attrs = getUnsignedAttributes(signer);
        Attribute att = null;
        if (attrs != null)
        {
        	att = attrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        	if (att != null)
        	{
        		ContentInfo contentInfo =
        				ContentInfo.getInstance(att.getAttrValues().getObjectAt(0));
                timeStampToken = new TimeStampToken(contentInfo);
        	}
                return timeStampToken;
        }else{
        	return null;
        }
    }
    
    /**
     * Effettua il controllo del riferimento al signing certificate
     * 
     * @param cs Store Certificati contenuti nella mappa
     * @param cert X509Certificate certificato in verifica
     * @return int esito della verifica
     * 
     * @throws Exception
     */
    public int checkSigningCertificate(Store cs, X509Certificate cert) throws Exception{
    	// Return codes are 1 when there is no signing-certificate attribute, 348 when a referenced
    	// issuer and serial has no certificate in cs, 352 when no reference matched cert and 0 on a
    	// match.
    	X509CertificateHolder certHolder = null;
    	byte[] imprint = null;
    	ASN1Set obj = null;
    	CertID certID = null;
    	boolean is_v2 = false;
    	// Same precedence as the constructor: v1 is checked whenever present.
    	if (attr_v1 != null){
    		is_v2 = false;
    		obj = attr_v1.getAttrValues();
    	}else if (attr_v2 != null){
    		is_v2 = true;
    		obj = attr_v2.getAttrValues();
    	}else{
    		return 1;
    	}
    	int size_essc = obj.size();
    	boolean trovato = false;
    	SigningCertificate signCert = null;
    	SigningCertificateV2 signCertV2 = null;
    	ESSCertID[] esscertid = null;
    	ESSCertIDv2[] esscertid_v2 = null;
    	int esscertid_size = 0;
    	// Every value of the attribute and every ESSCertID inside it is scanned. trovato is set
    	// and never reset, so one reference matching cert anywhere is enough. A missing
    	// certificate in the store returns 348 at once and stops the scan.
    	for (int j = 0; j < size_essc; j++){
    		ASN1Encodable si = obj.getObjectAt(j);
    		if (is_v2){
    			signCertV2 = SigningCertificateV2.getInstance(si);
    			esscertid_v2 = signCertV2.getCerts();
    			esscertid_size = esscertid_v2.length;
    		}else{
    			signCert = SigningCertificate.getInstance(si);
    			esscertid = signCert.getCerts();
    			esscertid_size = esscertid.length;
    		}
    		for (int k = 0; k < esscertid_size; k++){
    			if (is_v2){
    				certID = new CertID(ESSCertIDv2.getInstance(esscertid_v2[k]));
    			}else{
    				certID = new CertID(ESSCertID.getInstance(esscertid[k]));
    			}
    			IssuerSerial is = certID.getIssuerSerial();
    			Object o = null;
    			Collection<?> coll = null;
    			X509Certificate certificate = null;
    			// With an issuer and serial present, the hash is computed over the certificate
    			// found in cs, which must be cert itself. Only the first GeneralName of the issuer
    			// is used, read as an X500Name.
    			if (is != null){
    				GeneralName[] names = is.getIssuer().getNames();
    				X500Name name = X500Name.getInstance(names[0].getName());
    				SignerId sid = new SignerId(name, is.getSerial().getValue());
    				int num = 0;
    				try{
    					coll = cs.getMatches(sid);
    					num = coll.size();
    					if (num == 0){
    						return parameters.CERT_ISSUERSERIAL_NOT_MATCH;
    					}
    					// When several certificates match the SignerId, only the first is hashed.
    					o = coll.iterator().next();
    					certHolder = (X509CertificateHolder) o;
    					certificate = CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded());
                    }catch(NoSuchElementException e){
                        e.printStackTrace();
                        return parameters.CERT_ISSUERSERIAL_NOT_MATCH;
                    }
    				// a reference to another certificate does not bind the signer
    				if (!certificate.equals(cert)) continue;
    			}else{
    				certificate = cert;
    			}
    			// The algorithm is "SHA-1" for v1 and "SHA-256" for the SHA-256 OID. Any other v2
    			// algorithm passes its dotted OID to MessageDigest.getInstance, which throws if no
    			// provider knows it.
    			String alg = certID.getHashAlgorithm();
    			imprint = MessageDigest.getInstance(alg).digest(certificate.getEncoded());

    			byte[] b = certID.getCertHash();
    			// A stored hash of a different length never matches. The comparison time does not
    			// depend on where the bytes first differ.
    			if (Arrays.constantTimeAreEqual(b, imprint))
    			{
    				trovato = true;
    			}
    		}
    	}
    	if (trovato){
    		return 0;
    	}
    	return parameters.CERTHASH_NOT_MATCH;
    }
    
 
 
    /**
     * Crea un attributo relativo al certificato di firma
     * 
     * @param signingCert X509Certificate certificato da inserire come attributo
     * @param signedAttr AttributeTable Elenco degli attributi della signer info
     * @return AttributeTable Elenco di attributi aggiornato
     * @throws Exception
     */
    public static AttributeTable addSigningCertificatev2(X509Certificate signingCert, AttributeTable signedAttr) throws Exception{
        SigningCertificateV2 signingCertV2;
        Hashtable signedAttrs = new Hashtable();
        AttributeTable signedAttrTable = null;

        // Attributes are keyed by OID, so the put below replaces any existing signingCertificateV2
        // and keeps all other attributes. A null table gives a result holding only the new
        // attribute.
        if (signedAttr != null)
        {
            signedAttrs = signedAttr.toHashtable();
        }
        else
        {
            signedAttrs = new Hashtable();
        }
        //Calcola l'hash del certificato
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The SHA-256 digest covers the whole DER encoding of the certificate and matches
        // digestAlgorithmOID.
        byte[] dgst = md.digest(signingCert.getEncoded());
        AlgorithmIdentifier algoID = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestAlgorithmOID));
        // The issuer is rebuilt from the principal's DER encoding, so IssuerSerial carries that
        // exact encoding as a directory name.
        ASN1Primitive obj = new ASN1InputStream(signingCert.getIssuerX500Principal().getEncoded()).readObject();
        X509Name name = new X509Name((ASN1Sequence) obj);
        GeneralName gn = new GeneralName(name);
        GeneralNames gns = new GeneralNames(gn);
        ASN1Integer sn = new ASN1Integer(signingCert.getSerialNumber());
        IssuerSerial is = new IssuerSerial(gns, sn);
        // Exactly one ESSCertIDv2 is written. checkSigningCertificate resolves it through its
        // issuer and serial against the certificate store.
        ESSCertIDv2[] esscert = new ESSCertIDv2[1];
        esscert[0] = new ESSCertIDv2(algoID, dgst, is);
        signingCertV2 = new SigningCertificateV2(esscert);
        signedAttrs.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
            new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(signingCertV2)));
        signedAttrTable = new AttributeTable(signedAttrs);

        return signedAttrTable;    	
    }

    /**
     * Ricava le informazioni sul signing certificate
     * 
     * @param signer SignerInformation Informazioni sulla firma
     * @return int tipo di formato di signing certificate
     * @throws Exception
     */
    public int getSignatureFormat(SignerInformation signer) throws Exception
    {
        // The signer argument is not read. The value is fixed by the constructor: 301 for none,
        // 300 for v1, 299 for v2.
        return signatureFormat;
    }
    
    
    /**
     * Struttura utilizzata per controllare il contenuto dei campi del signingcertificate
     * 
     */
    private static class CertID {
    	/**
    	 * Exactly one of certID and certIDv2 is non-null, chosen by the constructor used. Every
    	 * getter branches on that.
    	 */
    	private ESSCertID certID;
    	private ESSCertIDv2 certIDv2;
    	private boolean isv2 = false;

		CertID(ESSCertID certID) {
			this.certID = certID;
			this.certIDv2 = null;
			this.isv2 = false;
			}

		CertID(ESSCertIDv2 certID){
		  	this.certIDv2 = certID;
		  	this.certID = null;
		  	this.isv2 = true;
		}

		public boolean isESSCertIDv2()
		{
			return isv2;
		}

		public String getHashAlgorithm(){
			if (certID != null){
				// An ESSCertID always carries a SHA-1 hash.
				return "SHA-1";
			}
			ASN1ObjectIdentifier alg = certIDv2.getHashAlgorithm().getAlgorithm();
			ASN1ObjectIdentifier obj = NISTObjectIdentifiers.id_sha256;
			// Only the SHA-256 OID is mapped to a name. Other OIDs are returned as their dotted
			// string.
			if (NISTObjectIdentifiers.id_sha256.equals(alg)){
				return "SHA-256";
			}
			return certIDv2.getHashAlgorithm().getObjectId().getId();
		}

		public byte[] getCertHash(){
			if (certID != null){
				return certID.getCertHash();
			}
			return certIDv2.getCertHash();
		}

		

		public IssuerSerial getIssuerSerial(){
			if (certID != null){
				return certID.getIssuerSerial();
			}
			return certIDv2.getIssuerSerial();
		}

    }
}

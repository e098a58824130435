/*
 * Creates a 2048-bit RSA key pair, stores its private key with a self-signed certificate in a
 * PKCS12 keystore file under a target directory, and writes a DER-encoded PKCS#10 request that
 * carries a challenge password. A certificate can later be put on an existing key entry through
 * importCertificate, which first runs checkCertKeyCorrespondence to test that the certificate's
 * public key and the stored key belong together. Every keystore change loads the whole file, edits
 * it in memory and rewrites it at the same path. The keystore password is also used as the
 * password of each key entry.
 */
package pkcs10;

import evvalio.CertificateUtils;
import evvalio.RSA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class PKCS10CertificateRequestUtil {

	

	/**
	 * Only builds an instance; it generates, reads and writes nothing.
	 */
	public static void main(String[] args) {
		new PKCS10CertificateRequestUtil();
	}

	
	/**
	 * Writes the key under alias with a one-certificate chain, replacing any entry already under
	 * that alias, and keeps the other entries when the file already exists.
	 */
	public  void importKeyIntoKeystore(Key privatekey, String keystorePassword, String keystoreFile,
			X509Certificate cert, String alias,String cartella_dest) throws Exception {

		
		// The "BC" provider must already be registered, or getInstance throws
		// NoSuchProviderException.
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		File file = new File(cartella_dest + "/" + keystoreFile);
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			ks.load(fis, keystorePassword.toCharArray());
			System.out.println("ks " + keystoreFile + " gia' presente");
			fis.close();
		}

		else {
			System.out.println("ks " + keystoreFile + " non presente");
			// Loading a null stream initialises an empty keystore, which setKeyEntry requires;
			// without it setKeyEntry throws KeyStoreException.
			ks.load(null, keystorePassword.toCharArray());

		}
		X509Certificate[] lcerts = new X509Certificate[1];
		lcerts[0] = cert;
		ks.setKeyEntry(alias, privatekey, keystorePassword.toCharArray(), lcerts);
		FileOutputStream out = new FileOutputStream(cartella_dest + "/" + keystoreFile);

		ks.store(out, keystorePassword.toCharArray());
		out.close();

	}

	/**
	 * Builds an X509 v3 certificate for the key pair, signed with its own private key.
	 */

	public X509Certificate selfsign(KeyPair kp) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();

		g.setIssuerDN(new X509Name("C=DE,O=Adam CA,CN=IAMSSI"));

		g.setNotAfter(new Date());

		g.setNotBefore(new Date());

		g.setPublicKey(kp.getPublic());

		// Every certificate from this method gets serial number 1.
		g.setSerialNumber(BigInteger.ONE);

		g.setSignatureAlgorithm("SHA256WithRSAEncryption");

		g.setSubjectDN(new X509Name("C=FI,O=Dave Device,CN=AAABBB66L88GG13R,SN=4711"));

		// critical extended key usage extension
		g.addExtension(X509Extensions.ExtendedKeyUsage, true,
				new DERObjectIdentifier("2.23.43.6.1.2"));

		return g.generate(kp.getPrivate(), "BC");

	}

	public  void importCertificate(String cert, String keystorePassword, String keystoreFile,
			 String alias,String dir) throws Exception{
		// Parses the text form, then passes its encoding to the byte[] overload, which parses it
		// again and does all the keystore work.
		X509Certificate certificate = CertificateUtils.makeX509Cert(cert);
		importCertificate(certificate.getEncoded(),keystorePassword,keystoreFile,
				 alias,dir);
	}

	public  void importCertificate(byte[] cert, String keystorePassword, String keystoreFile,
			 String alias,String dir) throws Exception {
		
		// parse the certificate to be imported
		X509Certificate certificate = CertificateUtils.makeX509Cert(cert);
		
		KeyStore ks = null;
		
		File fileIn = new File(dir+"/"+keystoreFile);

		// canRead is false for a missing file too, so this method only updates an existing
		// keystore and never creates one.
		if (!fileIn.canRead()) {
			System.err.println("Unable to access input keystore: "
					+ fileIn.getPath());
			throw new Exception ("Errore lettura  keystore");
		}

		if (fileIn.exists() && !fileIn.canWrite()) {
			System.err.println("Output file is not writable: "
					+ fileIn.getPath());
			throw new Exception ("Errore scrittura  keystore");
		}

		ks = KeyStore.getInstance("PKCS12", "BC");
		// Load the keystore file
		FileInputStream in = new FileInputStream(fileIn);
		ks.load(in, keystorePassword.toCharArray());
		in.close();

		// Alias listing is diagnostic output only and does not affect the result.
		Enumeration en = ks.aliases();
		while (en.hasMoreElements()) {
			String aliase = (String) en.nextElement();
			System.out.println("alias " + aliase);
		}

		// Returns null when the alias has no key entry, and checkCertKeyCorrespondence then throws
		// before anything is written.
		Key key = ks.getKey(alias, keystorePassword.toCharArray());
		
		checkCertKeyCorrespondence(certificate, key);
		

		
		// The loaded keystore is rewritten, so its other entries are kept.
		if (certificate != null) {
			X509Certificate cc[] = new X509Certificate[1];
			cc[0] = certificate;
			// Replaces the entry's chain with this single certificate while reusing the stored
			// key.
			ks.setKeyEntry(alias, key, keystorePassword.toCharArray(), cc);
			FileOutputStream out = new FileOutputStream(dir+"/"+keystoreFile);
			ks.store(out, keystorePassword.toCharArray());
			out.close();
		}
		


	}
	
	/**
	 * Throws on a null certificate, a null key, a non-RSA public key, or a false result from
	 * RSA.verify; it returns normally only when the check passes.
	 */
	public  void checkCertKeyCorrespondence(X509Certificate cert,Key privateKey) throws Exception{
		
		if(cert==null)
			throw new Exception ("Il certificato è null");
		if(privateKey==null)
			throw new Exception ("LA chiave privata è null");
		
		PublicKey pk = null;
		boolean ret = false;
		pk = cert.getPublicKey();
		if(pk instanceof RSAPublicKey){
			
			BigInteger modulus = ((RSAPublicKey)pk).getModulus();
			modulus
			.bitLength();
			
			// The fixed bytes "123456" go through RSA.setData and RSA.sign, and the signature is
			// checked against the same bytes. A key that is not an RSAPrivateKey fails here with
			// ClassCastException.
			RSA.setData((RSAPrivateKey)privateKey, (RSAPublicKey)pk, "123456".getBytes());
			byte signedData[] = RSA.sign((RSAPrivateKey)privateKey);
			RSA.setData((RSAPrivateKey)privateKey, (RSAPublicKey)pk, signedData);
			boolean res = RSA.verify(signedData, "123456".getBytes());
			if (!res)
				throw new Exception ("Il certificato non corrisponde alla chiave selezionata");
		}
			
		
			else {
				ret = false;
				throw new Exception ("La chiave pubblica non e' di tipo RSA");
			}
			
		
		
	}




/**
 * checkValidity throws if the current date is outside the certificate's validity period. The cast
 * works only for certificate objects that implement PKCS12BagAttributeCarrier, and the same object
 * is returned with its friendly-name attribute set.
 */
public static X509Certificate createMasterCert(X509Certificate cert,PrivateKey privKey) throws Exception {
		
		cert.checkValidity(new Date());
		
		PKCS12BagAttributeCarrier bagAttr = (PKCS12BagAttributeCarrier) cert;
		
		//
		// this is actually optional - but if you want to have control
		// over setting the friendly name this is the way to do it...
		//
		bagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,
				new DERBMPString("Bouncy Primary Certificate"));
		
		return cert;

	}




/**
 * Genera un  certificato di firma  e una richiesta per una CA 
 */
public void generateCertificate(String cf, String keystorePassword, String challengePassword, String keystoreFile,
		String alias, String cartella_dest, String pkcs10request, String partOfDN) throws Exception {

	// generate a fresh RSA key pair
	KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
	// Fixes the modulus at 2048 bits.
	kpg.initialize(2048);
	KeyPair kp = kpg.genKeyPair();
	PublicKey publicKey = kp.getPublic();
	PrivateKey privateKey = kp.getPrivate();

	X509Certificate cert = selfsign(kp);
	// The keystore is written before the request is built, so a later failure still leaves the key
	// stored.
	importKeyIntoKeystore(privateKey, keystorePassword, keystoreFile, cert, alias,cartella_dest);
	// The two strings are joined with no separator, so partOfDN must end with the attribute
	// prefix; for example "C=IT,CN=" plus "X" gives "C=IT,CN=X".
	X509Name subject = new X509Name(partOfDN + cf);

	ASN1EncodableVector vec = new ASN1EncodableVector();
	// we add a challengePassword
	vec.add(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
	ASN1EncodableVector values = new ASN1EncodableVector();
	values.add(new DERPrintableString(challengePassword));
	vec.add(new DERSet(values));

	ASN1EncodableVector v = new ASN1EncodableVector();
	v.add(new DERSequence(vec));
	DERSet set = new DERSet(v);

	// The request is signed with the new private key, so a CA can check it against the included
	// public key.
	PKCS10CertificationRequest p10request = new PKCS10CertificationRequest("SHA256WithRSA", subject, publicKey, set,
			privateKey);

	FileOutputStream out = null;

	// Any existing request file at this path is overwritten.
	out = new FileOutputStream(cartella_dest + "/" + pkcs10request);
	out.write(p10request.getEncoded());
	out.close();

}

}

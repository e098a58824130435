/*
 * Checks that a timestamp token was issued under a given TSA certificate and raises a
 * TSPValidationException carrying a failure code for the first rule that fails. validate first
 * reads the ESS signing-certificate attribute from the token's signed attributes. It then hashes
 * the certificate's DER encoding and compares it with the attribute's hash, and matches the
 * optional issuer and serial. Next it checks that the certificate was valid at the token's
 * generation time. Last, it verifies the CMS signature with the certificate's key. The token is
 * set once in the constructor and only read afterwards.
 */
package patchbc;

import java.io.OutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Validazione di una marca temporale rispetto al certificato della TSA, con i codici di
 * ReadErrors nel failure code della TSPValidationException: 352 hash del SigningCertificate
 * (o V2) diverso da quello del certificato, 350 issuer e 351 seriale dell'ESSCertID diversi,
 * 353 attributo SigningCertificate assente, 354 certificato non valido alla data della marca,
 * 400 firma non integra.
 */
public class TimeStampTokenValidator {

	private TimeStampToken token;

	public TimeStampTokenValidator(TimeStampToken token) {
		this.token = token;
	}

	/**
	 * provider names the JCA provider used for both the digest and the signature verifier. Inside
	 * the try, any failure that is not a TSPException, such as an unsupported digest algorithm,
	 * comes out as a plain TSPException with the cause attached.
	 */
	public void validate(X509Certificate cert, String provider) throws TSPException {
		byte[] hash;
		AlgorithmIdentifier algHash;
		IssuerSerial issuerSerial;
		AttributeTable attributi = token.getSignedAttributes();
		Attribute v1 = attributi.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
		Attribute v2 = attributi.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
		// When both attributes are present, only the V1 attribute is read. Only the first
		// ESSCertID of the list is compared.
		if (v1 != null) {
			ESSCertID id = SigningCertificate.getInstance(v1.getAttrValues().getObjectAt(0)).getCerts()[0];
			hash = id.getCertHash();
			// A V1 ESSCertID has no algorithm field, so its hash is always taken as SHA-1.
			algHash = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
			issuerSerial = id.getIssuerSerial();
		}
		else if (v2 != null) {
			ESSCertIDv2 id = SigningCertificateV2.getInstance(v2.getAttrValues().getObjectAt(0)).getCerts()[0];
			hash = id.getCertHash();
			// A V2 ESSCertID names its own hash algorithm, which drives the digest below.
			algHash = id.getHashAlgorithm();
			issuerSerial = id.getIssuerSerial();
		}
		else
			throw new TSPValidationException("Attributo Signing Certificate assente", 353);

		try {
			// The digest covers the whole DER encoding of the certificate, not just its public
			// key.
			DigestCalculator dc = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build().get(algHash);
			OutputStream os = dc.getOutputStream();
			os.write(cert.getEncoded());
			os.close();
			// A length mismatch also fails here, for example a 20-byte SHA-1 hash compared against
			// a 32-byte SHA-256 digest.
			if (!Arrays.equals(hash, dc.getDigest()))
				throw new TSPValidationException("L'hash del Signing Certificate non coincide con quello del certificato", 352);

			// IssuerSerial is optional. When it is absent, only the hash ties the attribute to the
			// certificate.
			if (issuerSerial != null) {
				X500Name issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
				GeneralName[] nomi = issuerSerial.getIssuer().getNames();
				boolean trovato = false;
				// The issuer is a list of general names. It matches if any directoryName entry
				// equals the certificate's issuer DN, compared as X500Name values. Entries of any
				// other kind are skipped.
				for (int i = 0; i < nomi.length; i++)
					if (nomi[i].getTagNo() == GeneralName.directoryName && X500Name.getInstance(nomi[i].getName()).equals(issuer))
						trovato = true;
				if (!trovato)
					throw new TSPValidationException("Il DN dell'issuer nell'ESSCertID non coincide con quello del certificato", 350);
				// Serials are compared as BigInteger values, not as encoded bytes.
				if (!issuerSerial.getSerial().getValue().equals(cert.getSerialNumber()))
					throw new TSPValidationException("Il seriale nell'ESSCertID non coincide con quello del certificato", 351);
			}

			try {
				// Validity is judged at the token's genTime, not the current time. A timestamp
				// made while the certificate was valid therefore still passes after the
				// certificate expires.
				cert.checkValidity(token.getTimeStampInfo().getGenTime());
			}
			catch (CertificateExpiredException e) {
				throw new TSPValidationException("Certificato della TSA scaduto alla data della marca", 354);
			}
			catch (CertificateNotYetValidException e) {
				throw new TSPValidationException("Certificato della TSA non ancora valido alla data della marca", 354);
			}

			// The signer is looked up in the CMS form of the token by the token's own SignerId.
			SignerInformation si = token.toCMSSignedData().getSignerInfos().get(token.getSID());
			boolean integra;
			try {
				// An exception while building the verifier or verifying, such as a key that does
				// not match, is reported with the same code 400 as a false result.
				integra = si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(cert));
			}
			catch (Exception e) {
				throw new TSPValidationException("Firma della marca non integra: " + e.getMessage(), 400);
			}
			if (!integra)
				throw new TSPValidationException("Firma della marca non integra", 400);
		}
		catch (TSPException e) {
			// TSPValidationException is a subclass of TSPException. Rethrowing here keeps its
			// failure code from being lost in the generic wrapper below.
			throw e;
		}
		catch (Exception e) {
			throw new TSPException("Errore nella validazione della marca: " + e.getMessage(), e);
		}
	}
}

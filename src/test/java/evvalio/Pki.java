/*
 * Builds a throwaway PKI in memory with BouncyCastle for the tests. `ca` makes a self-signed CA
 * through `emetti`, and `emetti` generates an RSA key and a certificate signed by the issuer's
 * private key, or by its own key when no issuer is given. `crl` produces CRLs in a CA's name,
 * `p12` writes the key and chain as a PKCS12, and `der` writes the bare certificate. Each instance
 * pairs a key pair with its certificate. All certificates draw serial numbers from one static
 * counter.
 */
package evvalio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: a self-made PKI (CA, end-entity certificates, CRLs, PKCS12 written by BC).
 */
public class Pki {

	/**
	 * One day in milliseconds. Validity bounds are offsets from the current time, so -GIORNO means
	 * yesterday.
	 */
	public static final long GIORNO = 24L * 3600 * 1000;
	/**
	 * The counter is seeded from the clock and incremented per certificate, so certificates issued
	 * in one run get different serials. CRL entries identify a revoked certificate by serial.
	 */
	private static long seriale = System.currentTimeMillis();

	static {
		// Every builder and converter below asks for the "BC" provider by name, so it is
		// registered once when the class loads.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	public final KeyPair chiavi;
	public final X509Certificate cert;

	private Pki(KeyPair chiavi, X509Certificate cert) {
		this.chiavi = chiavi;
		this.cert = cert;
	}

	public static KeyPair nuoveChiavi() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/** A self-signed CA. */
	public static Pki ca(String dn) throws Exception {
		// A CA is valid from yesterday to about ten years ahead, may sign certificates and CRLs,
		// and has no distribution point.
		return emetti(null, dn, true, KeyUsage.keyCertSign | KeyUsage.cRLSign, -GIORNO, 3650 * GIORNO, null);
	}

	/**
	 * A certificate issued by this CA (or self-signed when issuer is null), valid from now+from to
	 * now+to, with the given key usage bits and, when crlUrl is given, a CRL distribution point
	 * naming crlUrl and altriUrl.
	 */
	public static Pki emetti(Pki issuer, String dn, boolean isCa, int keyUsage, long from, long to, String crlUrl,
			String... altriUrl)
			throws Exception {
		KeyPair kp = nuoveChiavi();
		long now = System.currentTimeMillis();
		X500Name subject = new X500Name(dn);
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		// When self-signed, the issuer name equals the subject. Otherwise the issuer name is taken
		// from the issuer's certificate.
		X509v3CertificateBuilder b = issuer == null
				? new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(seriale++), new Date(now + from),
						new Date(now + to), subject, kp.getPublic())
				: new JcaX509v3CertificateBuilder(issuer.cert, BigInteger.valueOf(seriale++), new Date(now + from),
						new Date(now + to), subject, kp.getPublic());
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(kp.getPublic()));
		// The authority key id comes from the key that signs the certificate, its own key or the
		// issuer's, in step with the choice of `firma` below.
		b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(
				issuer == null ? kp.getPublic() : issuer.cert.getPublicKey()));
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		if (crlUrl != null) {
			// `crlUrl` comes first, then each `altriUrl` in order. For example, `crlUrl` A with
			// `altriUrl` {B} gives [A, B], both as URIs in a single distribution point. `altriUrl`
			// is ignored when `crlUrl` is null.
			GeneralName[] nomi = new GeneralName[altriUrl.length + 1];
			for (int i = 0; i < nomi.length; i++)
				nomi[i] = new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(i == 0 ? crlUrl : altriUrl[i - 1]));
			GeneralNames gn = new GeneralNames(nomi);
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(gn), null, null) }));
		}
		PrivateKey firma = issuer == null ? kp.getPrivate() : issuer.chiavi.getPrivate();
		X509Certificate c = new JcaX509CertificateConverter().setProvider("BC")
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(firma)));
		return new Pki(kp, c);
	}

	/** A CRL of ca signed with chiave, valid from now+da to now+a, revoking the given certificates. */
	public static X509CRL crl(Pki ca, PrivateKey chiave, long da, long a, X509Certificate... revocati) throws Exception {
		long now = System.currentTimeMillis();
		// The CRL issuer is the CA's subject and `thisUpdate` is now+da.
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.cert.getSubjectX500Principal().getEncoded()), new Date(now + da));
		b.setNextUpdate(new Date(now + a));
		// Each revoked entry uses `thisUpdate` as its revocation date, with reason keyCompromise.
		for (X509Certificate r : revocati)
			b.addCRLEntry(r.getSerialNumber(), new Date(now + da), CRLReason.keyCompromise);
		// The authority key id always names the CA's public key, even when `chiave` is another
		// key. This lets a test build a CRL that claims the CA as issuer but fails signature
		// checks.
		b.addExtension(Extension.authorityKeyIdentifier, false,
				new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca.cert.getPublicKey()));
		return new JcaX509CRLConverter().setProvider("BC")
				.getCRL(b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(chiave)));
	}

	/** Writes a PKCS12 (through BC, so that BC 1.49 reads it) with this key and the chain. */
	public File p12(File file, String pwd, X509Certificate... catena) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(null, null);
		// The own certificate goes in slot 0, followed by `catena` in the given order.
		Certificate[] chain = new Certificate[catena.length + 1];
		chain[0] = cert;
		System.arraycopy(catena, 0, chain, 1, catena.length);
		// The key entry uses the same password as the store, so one pin opens both.
		ks.setKeyEntry("chiave", chiavi.getPrivate(), pwd.toCharArray(), chain);
		try (OutputStream os = new FileOutputStream(file)) {
			ks.store(os, pwd.toCharArray());
		}
		return file;
	}

	/** Writes the certificate in DER (creating its folder). */
	public File der(File file) throws Exception {
		// The folder is created so nested paths such as `certificati/EntrateTF.cer` can be written
		// directly.
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			os.write(cert.getEncoded());
		}
		return file;
	}
}

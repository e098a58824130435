package evvalio;

import certificateinfo.CertificateParse;

import certstore.CertsStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class CertificateUtils {

	/**
	 * Registra il provider BouncyCastle ("BC") se non e' gia' presente.
	 */
	public static synchronized void installBCProvider() {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	public static X509Certificate makeX509Cert(String path) throws IOException, CertificateException, NoSuchProviderException {
		return makeX509Cert(util.getBytesFromFile(path));
	}

	/**
	 * Certificato da DER, Base64 o PEM, sempre dal provider "BC" (gli id del CertsStore usano il DN
	 * come lo stampa BC).
	 */
	public static X509Certificate makeX509Cert(byte[] data) throws IOException, CertificateException, NoSuchProviderException {
		installBCProvider();
		// un DER inizia con SEQUENCE (0x30); altrimenti e' testo Base64, con o senza righe PEM
		if (data.length > 0 && data[0] != 0x30)
			data = Base64.decode(utilInner.pemToB64(new ByteArrayInputStream(data)).toByteArray());
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(data));
	}

	/**
	 * 0 se il certificato e' valido adesso, 82 se non ancora valido, 83 se scaduto.
	 */
	public static int IsCertvalid(X509Certificate cert) {
		try {
			cert.checkValidity();
			return 0;
		}
		catch (CertificateNotYetValidException e) {
			return parameters.CERTIFICATE_NOT_YET_VALID;
		}
		catch (CertificateExpiredException e) {
			return parameters.CERTIFICATE_EXPIRED;
		}
	}

	/**
	 * tipo TIPO_SUBJECT_KEYID (503): "<SubjectKeyIdentifier hex>-<hex dell'hashCode del subject DN>",
	 * id con cui una CA e' salvata nel CertsStore; tipo TIPO_AUTHORITY_KEYID (502): lo stesso da
	 * AuthorityKeyIdentifier e issuer DN (= CRLUtils.getIdCRL), cioe' l'id della CA emittente.
	 * Senza key identifier l'id inizia con "-". Altri tipi danno null.
	 */
	public static String getCertificateId(X509Certificate cert, int tipo) throws Exception {
		if (tipo == parameters.TIPO_AUTHORITY_KEYID)
			return CRLUtils.getIdCRL(cert);
		if (tipo != parameters.TIPO_SUBJECT_KEYID)
			return null;
		byte[] ski = CertificateParse.getSubjectKeyId(cert);
		String hex = (ski == null) ? "" : util.bytes2Hex(ski);
		return hex + "-" + Integer.toHexString(cert.getSubjectDN().toString().hashCode());
	}

	/**
	 * Cerca nel CertsStore la CA emittente del certificato (per id 502). Se la trova, l'id va in
	 * idOut[0]; altrimenti restituisce null. folderOut non e' scritto: nessun chiamante lo legge.
	 * La firma del certificato non e' verificata qui.
	 */
	public static X509Certificate getCACertificate(X509Certificate cert, CertsStore cs, String[] folderOut, String[] idOut) throws Exception {
		if (cert == null || cs == null) return null;
		String id = getCertificateId(cert, parameters.TIPO_AUTHORITY_KEYID);
		X509Certificate ca = CRLUtils.getCACertificate(id, cs);
		if (ca == null) {
			utils.writeLog4("CA emittente " + id + " di " + cert.getSubjectDN() + " non trovata nel CertsStore");
			return null;
		}
		idOut[0] = id;
		return ca;
	}
}

/*
 * Reads fields and extensions of X509 certificates and CRLs using BouncyCastle ASN.1 classes. Most
 * extension readers go through getEstensione, which fetches the extension by OID and parses its
 * value. When the extension is absent it returns null, and each public getter turns that null into
 * its own "absent" result. Policy readers share getPolicies and getQualificatore. QC statement
 * readers share getQcStatements and getQcStatementInfo. Every method is static and the only fields
 * are constants.
 */
package certificateinfo;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Lettura dei campi e delle estensioni di certificati e CRL. Un'estensione assente da' null
 * (getQcStatementIds una collezione vuota, getQcStatementRetentionLimit -1).
 */
public class CertificateParse {

	/**
	 * Names indexed by KeyUsage bit position, 0 to 8, in the order of the boolean array from
	 * X509Certificate.getKeyUsage; any bit beyond index 8 maps to an empty string in getKeyUsage.
	 */
	private static final String[] NOMI_KU = { "digitalSignature", "nonRepudiation", "keyEncipherment",
		"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	/** estensione ExpiredCertsOnCRL */
	private static final String OID_EXPIRED_CERTS_ON_CRL = "2.5.29.60";

	/**
	 * getExtensionValue returns the extension value still wrapped in its outer OCTET STRING.
	 * fromExtensionValue strips that wrapper and parses the inner DER value.
	 */
	private static ASN1Primitive getEstensione(X509Extension x, ASN1ObjectIdentifier oid) throws IOException {
		byte[] b = x.getExtensionValue(oid.getId());
		if (b == null) return null;
		return X509ExtensionUtil.fromExtensionValue(b);
	}

	/**
	 * Valore del primo attributo attr del DN stampato (ad esempio "CN=Rossi\, Mario,O=Prova,C=IT"),
	 * con il nome confrontato senza badare alle maiuscole e l'eventuale prefisso "OID." ignorato;
	 * null se assente. Separatori preceduti da '\' o tra virgolette restano nel valore.
	 */
	public static String getPartFromDN(String dn, String attr) {
		// A null DN or a null attribute name gives null without scanning.
		if (dn == null || attr == null) return null;
		StringBuffer parte = new StringBuffer();
		boolean escape = false;
		boolean virgolette = false;
		// The loop runs one position past the end and feeds a virtual ',' there, so the last
		// component is tested like the others. Example: for "CN=Rossi\, Mario,O=Prova" and attr
		// "cn", the escaped comma is appended without its backslash. At the real comma, parte
		// holds "CN=Rossi, Mario", the name "CN" matches ignoring case, and "Rossi, Mario" is
		// returned.
		for (int i = 0; i <= dn.length(); i++) {
			char c = (i < dn.length()) ? dn.charAt(i) : ',';
			if (escape) {
				parte.append(c);
				escape = false;
			}
			else if (c == '\\')
				escape = true;
			else if (c == '"')
				virgolette = !virgolette;
			else if (!virgolette && (c == ',' || c == '+')) {
				int ind = parte.indexOf("=");
				// A component with no '=' or starting with '=' has no name and is skipped.
				if (ind > 0) {
					String nome = parte.substring(0, ind).trim();
					if (nome.toUpperCase().startsWith("OID."))
						nome = nome.substring(4);
					if (nome.equalsIgnoreCase(attr.trim()))
						return parte.substring(ind + 1).trim();
				}
				// The buffer is reset after every non-matching component, whether or not it had a
				// name.
				parte.setLength(0);
			}
			else
				parte.append(c);
		}
		return null;
	}

	/**
	 * SHA-1 della codifica DER in esadecimale minuscolo, senza separatori (40 caratteri).
	 */
	public static String getFingerprintAsString(X509Certificate cert) throws Exception {
		return new String(Hex.encode(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())));
	}

	/**
	 * keyIdentifier dell'AuthorityKeyIdentifier di un certificato o di una CRL.
	 */
	public static byte[] getAuthorityKeyId(X509Extension x) throws IOException {
		ASN1Primitive p = getEstensione(x, Extension.authorityKeyIdentifier);
		if (p == null) return null;
		// The result is also null when the extension carries only authorityCertIssuer and serial
		// number and no keyIdentifier.
		return AuthorityKeyIdentifier.getInstance(p).getKeyIdentifier();
	}

	public static byte[] getSubjectKeyId(X509Certificate cert) throws IOException {
		ASN1Primitive p = getEstensione(cert, Extension.subjectKeyIdentifier);
		if (p == null) return null;
		// The SubjectKeyIdentifier value is a bare OCTET STRING, so its octets are the key id
		// itself.
		return ASN1OctetString.getInstance(p).getOctets();
	}

	/**
	 * keyIdentifier dell'AuthorityKeyIdentifier in esadecimale minuscolo, lo stesso formato della
	 * parte chiave degli id del CertsStore (SubjectKeyIdentifier della CA).
	 */
	public static String getAuthorityKeyIdAsString(X509Extension x) throws IOException {
		byte[] aki = getAuthorityKeyId(x);
		if (aki == null) return null;
		// Example: key id bytes 0x0A 0xFF give "0aff".
		return new String(Hex.encode(aki));
	}

	private static PolicyInformation[] getPolicies(X509Certificate cert) throws IOException {
		ASN1Primitive p = getEstensione(cert, Extension.certificatePolicies);
		if (p == null) return null;
		return CertificatePolicies.getInstance(p).getPolicyInformation();
	}

	/**
	 * OID delle policy del certificato, null senza estensione CertificatePolicies.
	 */
	public static String[] getCertificatePolicyId(X509Certificate cert) throws IOException {
		PolicyInformation[] pi = getPolicies(cert);
		if (pi == null) return null;
		String[] oid = new String[pi.length];
		for (int i = 0; i < pi.length; i++)
			oid[i] = pi[i].getPolicyIdentifier().getId();
		return oid;
	}

	/**
	 * Testo esplicito dello UserNotice. Con oid[0] valorizzato si cerca solo in quella policy,
	 * altrimenti nella prima che ne ha uno e il suo OID va in oid[0].
	 */
	public static String getCertificatePolicyUserNotice(X509Certificate cert, String[] oid) throws IOException {
		return getQualificatore(cert, oid, PolicyQualifierId.id_qt_unotice);
	}

	/**
	 * URI della CPS, con oid usato come in getCertificatePolicyUserNotice.
	 */
	public static String getCertificatePolicyCPURI(X509Certificate cert, String[] oid) throws IOException {
		return getQualificatore(cert, oid, PolicyQualifierId.id_qt_cps);
	}

	private static String getQualificatore(X509Certificate cert, String[] oid, ASN1ObjectIdentifier tipo) throws IOException {
		PolicyInformation[] pi = getPolicies(cert);
		if (pi == null) return null;
		// An empty or blank oid[0] means every policy is searched. The array must have at least
		// one element, because oid[0] is always read.
		boolean tutte = oid[0] == null || oid[0].trim().equals("");
		for (int i = 0; i < pi.length; i++) {
			String id = pi[i].getPolicyIdentifier().getId();
			ASN1Sequence q = pi[i].getPolicyQualifiers();
			// Policies without qualifiers are skipped, and so are policies with a different OID
			// when a filter is given.
			if (q == null || (!tutte && !id.equals(oid[0].trim()))) continue;
			for (int j = 0; j < q.size(); j++) {
				PolicyQualifierInfo pq = PolicyQualifierInfo.getInstance(q.getObjectAt(j));
				if (!pq.getPolicyQualifierId().equals(tipo)) continue;
				String valore = null;
				// A CPS qualifier is read directly as a string. A user notice is a structure whose
				// explicitText is optional.
				if (tipo.equals(PolicyQualifierId.id_qt_cps))
					valore = ((ASN1String) pq.getQualifier()).getString();
				else {
					DisplayText testo = UserNotice.getInstance(pq.getQualifier()).getExplicitText();
					if (testo != null) valore = testo.getString();
				}
				// A notice without explicit text does not end the search: the next qualifier, then
				// the next policy, is tried.
				if (valore == null) continue;
				// When all policies are searched, this writes back which policy supplied the
				// value. When filtering, it rewrites the same OID, trimmed.
				oid[0] = id;
				return valore;
			}
		}
		return null;
	}

	public static boolean isCA(X509Certificate cert) {
		// getBasicConstraints is -1 when BasicConstraints is absent or cA is false; otherwise it
		// is the path length constraint.
		return cert.getBasicConstraints() != -1;
	}

	private static QCStatement[] getQcStatements(X509Certificate cert) throws IOException {
		ASN1Primitive p = getEstensione(cert, Extension.qCStatements);
		// An empty array instead of null lets both callers loop without a null check.
		if (p == null) return new QCStatement[0];
		ASN1Sequence seq = ASN1Sequence.getInstance(p);
		QCStatement[] qc = new QCStatement[seq.size()];
		for (int i = 0; i < qc.length; i++)
			qc[i] = QCStatement.getInstance(seq.getObjectAt(i));
		return qc;
	}

	private static ASN1Encodable getQcStatementInfo(X509Certificate cert, ASN1ObjectIdentifier id) throws IOException {
		QCStatement[] qc = getQcStatements(cert);
		// The first statement with the given OID wins. Its statementInfo may itself be null, and
		// callers then treat it as absent.
		for (int i = 0; i < qc.length; i++)
			if (qc[i].getStatementId().equals(id))
				return qc[i].getStatementInfo();
		return null;
	}

	/**
	 * OID (String) dei QCStatement; vuota, mai null, senza estensione.
	 */
	public static Collection getQcStatementIds(X509Certificate cert) throws IOException {
		Collection ids = new ArrayList();
		QCStatement[] qc = getQcStatements(cert);
		for (int i = 0; i < qc.length; i++)
			ids.add(qc[i].getStatementId().getId());
		return ids;
	}

	/**
	 * Limite di valore come "importo valuta", ad esempio "10000 EUR" (importo * 10^esponente).
	 */
	public static String getQcStatementValueLimit(X509Certificate cert) throws IOException {
		ASN1Encodable info = getQcStatementInfo(cert, ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue);
		if (info == null) return null;
		MonetaryValue mv = MonetaryValue.getInstance(info);
		Iso4217CurrencyCode cur = mv.getCurrency();
		// The currency is the ISO 4217 alphabetic code when present, otherwise the numeric code
		// printed as digits.
		String valuta = cur.isAlphabetic() ? cur.getAlphabetic() : String.valueOf(cur.getNumeric());
		// Example: amount 1 with exponent 4 becomes 1 * 10^4, and toPlainString prints "10000"
		// rather than "1E+4". Amount 1500 with exponent -2 gives "15.00".
		BigDecimal importo = new BigDecimal(mv.getAmount()).scaleByPowerOfTen(mv.getExponent().intValue());
		return importo.toPlainString() + " " + valuta;
	}

	/**
	 * Periodo di conservazione in anni, -1 se assente.
	 */
	public static int getQcStatementRetentionLimit(X509Certificate cert) throws IOException {
		ASN1Encodable info = getQcStatementInfo(cert, ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod);
		if (info == null) return -1;
		// intValue keeps only the low 32 bits if the encoded integer is larger.
		return ASN1Integer.getInstance(info).getValue().intValue();
	}

	/**
	 * Data di nascita dell'estensione SubjectDirectoryAttributes come "dd/MM/yyyy" (UTC).
	 */
	public static String getSubjectDirectoryDateOfBirth(X509Certificate cert) throws Exception {
		ASN1Primitive p = getEstensione(cert, Extension.subjectDirectoryAttributes);
		if (p == null) return null;
		Vector attributi = SubjectDirectoryAttributes.getInstance(p).getAttributes();
		for (int i = 0; i < attributi.size(); i++) {
			Attribute a = (Attribute) attributi.get(i);
			// Only the first dateOfBirth attribute is used, and only its first value.
			if (a.getAttrType().equals(BCStyle.DATE_OF_BIRTH)) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				// Formatting in UTC keeps the calendar date encoded in the certificate. In a zone
				// west of UTC, a midnight UTC date would otherwise print as the previous day.
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				return sdf.format(DERGeneralizedTime.getInstance(a.getAttrValues().getObjectAt(0)).getDate());
			}
		}
		return null;
	}

	/**
	 * Un elemento per bit del KeyUsage: il nome se il bit e' acceso, "" altrimenti; null senza
	 * estensione.
	 */
	public static String[] getKeyUsage(X509Certificate cert) {
		boolean[] ku = cert.getKeyUsage();
		if (ku == null) return null;
		String[] nomi = new String[ku.length];
		for (int i = 0; i < ku.length; i++)
			nomi[i] = (ku[i] && i < NOMI_KU.length) ? NOMI_KU[i] : "";
		return nomi;
	}

	private static IssuingDistributionPoint getIssuingDistributionPoint(X509CRL crl) throws IOException {
		ASN1Primitive p = getEstensione(crl, Extension.issuingDistributionPoint);
		if (p == null) return null;
		return IssuingDistributionPoint.getInstance(p);
	}

	/**
	 * Primo URI del distributionPoint dell'IssuingDistributionPoint, null se assente.
	 */
	public static String getIDP(X509CRL crl) throws IOException {
		IssuingDistributionPoint idp = getIssuingDistributionPoint(crl);
		if (idp == null || idp.getDistributionPoint() == null) return null;
		DistributionPointName dpn = idp.getDistributionPoint();
		// A distribution point given as nameRelativeToCRLIssuer carries no URI, so the result is
		// null.
		if (dpn.getType() != DistributionPointName.FULL_NAME) return null;
		GeneralName[] nomi = GeneralNames.getInstance(dpn.getName()).getNames();
		// Names of other types, such as directoryName, are skipped; the first URI found is
		// returned.
		for (int i = 0; i < nomi.length; i++)
			if (nomi[i].getTagNo() == GeneralName.uniformResourceIdentifier)
				return DERIA5String.getInstance(nomi[i].getName()).getString();
		return null;
	}

	/**
	 * True quando la CRL e' una ARL (onlyContainsCACerts nell'IssuingDistributionPoint).
	 */
	public static boolean getIDPOnlyContainsCACerts(X509CRL crl) throws IOException {
		IssuingDistributionPoint idp = getIssuingDistributionPoint(crl);
		// A CRL without the IssuingDistributionPoint extension is not treated as an ARL.
		return idp != null && idp.onlyContainsCACerts();
	}

	/**
	 * Data dell'estensione ExpiredCertsOnCRL (2.5.29.60), null se assente.
	 */
	public static Date getExpiredCertsOnCRL(X509CRL crl) throws Exception {
		// ExpiredCertsOnCRL has no constant in Extension, so its OID is built from the string.
		ASN1Primitive p = getEstensione(crl, new ASN1ObjectIdentifier(OID_EXPIRED_CERTS_ON_CRL));
		if (p == null) return null;
		// The extension value is a GeneralizedTime.
		return DERGeneralizedTime.getInstance(p).getDate();
	}
}

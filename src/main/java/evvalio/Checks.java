/*
 * Keeps the outcome of each signature and certificate check as a pair of protected int fields, a
 * pass/fail flag and a detail code, which subclasses and callers fill through the setters. The
 * counting methods then turn those pairs into totals of errors, warnings and certificate-profile
 * problems. The counts assume every flag is 0 or 1 and that each code is either 0 or still its
 * default. reset returns the object to that starting state so one instance can serve another
 * verification.
 */
package evvalio;

/**
 * Outcome of the checks common to every verification. Each check has a flag (0 passed, 1 failed)
 * and a detail code; until a check runs its code is the "non valutato" code of ReadErrors
 * (20 integrity, 21 validity, 22 trust, 23 AKI, 24 revocation, 25 keyusage, 26 format,
 * 27 digest, 29 signing certificate, 30 extended keyusage, 33 policy, 40 other format errors).
 */
public abstract class Checks {

	/**
	 * Each check is a flag/code pair; setting one member of a pair never changes the other, so
	 * callers must set both.
	 */
	protected int SIGNATURE_INTEGRITY = 0;
	protected int SIGNATURE_INTEGRITY_CODE = parameters.UNKNOWN_SIGNATURE_INTEGRITY;

	protected int CERTIFICATE_VALIDITY = 0;
	protected int CERTIFICATE_VALIDITY_CODE = parameters.UNKNOWN_CERTIFICATE_EXPIRATION;

	protected int SIGNER_TRUST = 0;
	protected int SIGNER_TRUST_CODE = parameters.UNKNOWN_CERTIFICATE_TRUST_STATE;

	protected int AKI = 0;
	protected int AKI_CODE = parameters.UNKNOWN_AUTHORITY_KEY_IDENTIFIER;

	protected int CRL = 0;
	protected int CRL_CODE = parameters.UNKNOWN_CERTIFICATE_REVOCATION_STATUS;

	protected int KEY_USAGE = 0;
	protected int KEY_USAGE_CODE = parameters.UNKNOWN_KEY_USAGE;

	/**
	 * The CAdES and XAdES checks share the same "non valutato" default (26), so their codes alone
	 * do not tell which format was evaluated.
	 */
	protected int CADESCHECK = 0;
	protected int CADESCHECK_CODE = parameters.UNKNOWN_SIGNATURE_FORMAT;

	protected int XADESCHECK = 0;
	protected int XADESCHECK_CODE = parameters.UNKNOWN_SIGNATURE_FORMAT;

	/**
	 * Despite the name, this pair holds the digest-algorithm check; a passing flag with code 1
	 * counts as a warning in checksWithWarnings.
	 */
	protected int SHA_256 = 0;
	protected int SHA_256_CODE = parameters.UNKNOWN_DIGEST_ALGORITHM;

	protected int ISSUING_CERT_CHECK = 0;
	protected int ISSUING_CERT_CHECK_CODE = parameters.UNKNOWN_SIGNING_CERTIFICATE;

	protected int EXKEYUSAGE = 0;
	protected int EXKEYUSAGE_CODE = parameters.UNKNOWN_EXTENDED_KEYUSAGE;

	protected int CERTIFICATE_POLICY = 0;
	protected int CERTIFICATE_POLICY_CODE = parameters.UNKNOWN_CERTIFICATEPOLICY;

	/**
	 * The message starts as an empty string, not null, and reset restores that empty string.
	 */
	protected int OTHER_FORMAT_ERRORS = 0;
	protected int OTHER_FORMAT_ERRORS_CODE = parameters.UNKNOWN_OTHERFORMATERROR;
	protected String OTHER_FORMAT_ERRORS_MESSAGE = "";

	/**
	 * Restores every check of this class to its initial flag and code.
	 */
	public void reset() {
		// Must mirror the field initializers one for one; a pair left out here would carry its
		// values over from the previous verification.
		SIGNATURE_INTEGRITY = 0;
		SIGNATURE_INTEGRITY_CODE = parameters.UNKNOWN_SIGNATURE_INTEGRITY;
		CERTIFICATE_VALIDITY = 0;
		CERTIFICATE_VALIDITY_CODE = parameters.UNKNOWN_CERTIFICATE_EXPIRATION;
		SIGNER_TRUST = 0;
		SIGNER_TRUST_CODE = parameters.UNKNOWN_CERTIFICATE_TRUST_STATE;
		AKI = 0;
		AKI_CODE = parameters.UNKNOWN_AUTHORITY_KEY_IDENTIFIER;
		CRL = 0;
		CRL_CODE = parameters.UNKNOWN_CERTIFICATE_REVOCATION_STATUS;
		KEY_USAGE = 0;
		KEY_USAGE_CODE = parameters.UNKNOWN_KEY_USAGE;
		CADESCHECK = 0;
		CADESCHECK_CODE = parameters.UNKNOWN_SIGNATURE_FORMAT;
		XADESCHECK = 0;
		XADESCHECK_CODE = parameters.UNKNOWN_SIGNATURE_FORMAT;
		SHA_256 = 0;
		SHA_256_CODE = parameters.UNKNOWN_DIGEST_ALGORITHM;
		ISSUING_CERT_CHECK = 0;
		ISSUING_CERT_CHECK_CODE = parameters.UNKNOWN_SIGNING_CERTIFICATE;
		EXKEYUSAGE = 0;
		EXKEYUSAGE_CODE = parameters.UNKNOWN_EXTENDED_KEYUSAGE;
		CERTIFICATE_POLICY = 0;
		CERTIFICATE_POLICY_CODE = parameters.UNKNOWN_CERTIFICATEPOLICY;
		OTHER_FORMAT_ERRORS = 0;
		OTHER_FORMAT_ERRORS_CODE = parameters.UNKNOWN_OTHERFORMATERROR;
		OTHER_FORMAT_ERRORS_MESSAGE = "";
	}

	/**
	 * Sum of the failure flags; it equals the number of failed checks while every flag is 0 or 1.
	 */
	public int checksWithErrors() {
		// Worked example: failed integrity (1) plus failed CRL (1) gives 2. XADESCHECK and
		// OTHER_FORMAT_ERRORS are not in the sum, so their flags never change this count, and a
		// flag set to 2 would add 2.
		return SIGNATURE_INTEGRITY + SIGNER_TRUST + CERTIFICATE_VALIDITY + CRL + KEY_USAGE + AKI +
				EXKEYUSAGE + CERTIFICATE_POLICY + ISSUING_CERT_CHECK + CADESCHECK + SHA_256;
	}

	/**
	 * A warning is a passing check whose code is neither 0 nor its "non valutato" default, e.g.
	 * a digest code 1 with flag 0.
	 */
	public int checksWithWarnings() {
		int sum = 0;
		// Example: flag 0 with code 1 counts as one warning; flag 0 with code 27 (still the
		// default) does not; flag 1 counts as an error in checksWithErrors, not as a warning here.
		if (SHA_256 == 0 && SHA_256_CODE != 0 && SHA_256_CODE != parameters.UNKNOWN_DIGEST_ALGORITHM) sum++;
		if (CADESCHECK == 0 && CADESCHECK_CODE != 0 && CADESCHECK_CODE != parameters.UNKNOWN_SIGNATURE_FORMAT) sum++;
		return sum;
	}

	/**
	 * Profile errors of the certificate only (keyusage, AKI, extended keyusage, policy).
	 */
	public int erroriFormatoCertificato() {
		// The subset of checksWithErrors covering only the certificate profile, so it is never
		// larger than that total while flags stay non-negative.
		return KEY_USAGE + AKI + EXKEYUSAGE + CERTIFICATE_POLICY;
	}

	/**
	 * Profile warnings, with the same rule as checksWithWarnings.
	 */
	public int warningsFormatoCertificato() {
		int count = 0;
		// Each nested if behaves like a single condition joined with &&: a check is counted only
		// when it passed and its code is neither 0 nor its default.
		if (KEY_USAGE == 0) if (KEY_USAGE_CODE != 0 && KEY_USAGE_CODE != parameters.UNKNOWN_KEY_USAGE) count++;
		if (AKI == 0) if (AKI_CODE != 0 && AKI_CODE != parameters.UNKNOWN_AUTHORITY_KEY_IDENTIFIER) count++;
		if (EXKEYUSAGE == 0) if (EXKEYUSAGE_CODE != 0 && EXKEYUSAGE_CODE != parameters.UNKNOWN_EXTENDED_KEYUSAGE) count++;
		if (CERTIFICATE_POLICY == 0) if (CERTIFICATE_POLICY_CODE != 0 && CERTIFICATE_POLICY_CODE != parameters.UNKNOWN_CERTIFICATEPOLICY) count++;
		return count;
	}

	/**
	 * Integrity outcome of the signature: 0 intact.
	 */
	public int getVerifyStatusCheck() {
		// Returns the integrity flag, not its detail code; use getSignatureIntegrityCodeCheck for
		// the code.
		return SIGNATURE_INTEGRITY;
	}

	public int getSignatureIntegrityCodeCheck() {
		return SIGNATURE_INTEGRITY_CODE;
	}
	public void setSignatureIntegrityCheck(int signature_integrity) {
		SIGNATURE_INTEGRITY = signature_integrity;
	}
	public void setSignatureIntegrityCodeCheck(int signature_integrity_code) {
		SIGNATURE_INTEGRITY_CODE = signature_integrity_code;
	}

	public int getCertificateValidityCheck() {
		return CERTIFICATE_VALIDITY;
	}
	public int getCertificateValidityCodeCheck() {
		return CERTIFICATE_VALIDITY_CODE;
	}
	public void setCertificateValidityCheck(int certificate_validity) {
		CERTIFICATE_VALIDITY = certificate_validity;
	}
	public void setCertificateValidityCodeCheck(int certificate_validity_code) {
		CERTIFICATE_VALIDITY_CODE = certificate_validity_code;
	}

	public int getSignerTrustCheck() {
		return SIGNER_TRUST;
	}
	public int getSignerTrustCodeCheck() {
		return SIGNER_TRUST_CODE;
	}
	public void setSignerTrustCheck(int signer_trust) {
		SIGNER_TRUST = signer_trust;
	}
	public void setSignerTrustCodeCheck(int signer_trust_code) {
		SIGNER_TRUST_CODE = signer_trust_code;
	}

	/**
	 * For AKI only the code has a getter; its flag reaches callers only through the counting
	 * methods.
	 */
	public int getAuthorityKeyIdentifierCodeCheck() {
		return AKI_CODE;
	}
	public void setAuthorityKeyIdentifierCheck(int aki) {
		AKI = aki;
	}
	public void setAuthorityKeyIdentifierCodeCheck(int aki_code) {
		AKI_CODE = aki_code;
	}

	/**
	 * As with AKI, the CRL flag has no getter and is visible only through checksWithErrors.
	 */
	public int getCRLCodeCheck() {
		return CRL_CODE;
	}
	public void setCRLCheck(int crl) {
		CRL = crl;
	}
	public void setCRLCodeCheck(int crl_code) {
		CRL_CODE = crl_code;
	}

	public int getKeyUsageCheck() {
		return KEY_USAGE;
	}
	public int getKeyUsageCodeCheck() {
		return KEY_USAGE_CODE;
	}
	public void setKeyUsageCheck(int key_usage) {
		KEY_USAGE = key_usage;
	}
	public void setKeyUsageCodeCheck(int key_usage_code) {
		KEY_USAGE_CODE = key_usage_code;
	}

	public int getExtendedKeyUsageCodeCheck() {
		return EXKEYUSAGE_CODE;
	}
	public void setExtendedKeyUsageCheck(int exkeyusage) {
		EXKEYUSAGE = exkeyusage;
	}
	public void setExtendedKeyUsageCodeCheck(int exkeyusage_code) {
		EXKEYUSAGE_CODE = exkeyusage_code;
	}

	public int getCertificatePolicyCodeCheck() {
		return CERTIFICATE_POLICY_CODE;
	}
	public void setCertificatePolicyCheck(int certificate_policy) {
		CERTIFICATE_POLICY = certificate_policy;
	}
	public void setCertificatePolicyCodeCheck(int certificate_policy_code) {
		CERTIFICATE_POLICY_CODE = certificate_policy_code;
	}

	public int getIsCadesCheck() {
		return CADESCHECK;
	}
	public int getIsCadesCodeCheck() {
		return CADESCHECK_CODE;
	}
	public void setIsCadesCheck(int cadescheck) {
		CADESCHECK = cadescheck;
	}
	public void setIsCadesCodeCheck(int cadescheck_code) {
		CADESCHECK_CODE = cadescheck_code;
	}

	/**
	 * Here only the XAdES flag has a getter; the code can be set but not read back through this
	 * class.
	 */
	public int getIsXadesCheck() {
		return XADESCHECK;
	}
	public void setIsXadesCheck(int xadescheck) {
		XADESCHECK = xadescheck;
	}
	public void setIsXadesCodeCheck(int xadescheck_code) {
		XADESCHECK_CODE = xadescheck_code;
	}

	public int getDigestAlgorithmOidCheck() {
		return SHA_256;
	}
	public int getDigestAlgorithmOidCodeCheck() {
		return SHA_256_CODE;
	}
	public void setDigestAlgorithmOidCheck(int sha_256) {
		SHA_256 = sha_256;
	}
	public void setDigestAlgorithmOidCodeCheck(int sha_256_code) {
		SHA_256_CODE = sha_256_code;
	}

	public int getSigningCertCodeCheck() {
		return ISSUING_CERT_CHECK_CODE;
	}
	public void setSigningCertCheck(int issuing_cert_check) {
		ISSUING_CERT_CHECK = issuing_cert_check;
	}
	public void setSigningCertCodeCheck(int issuing_cert_check_code) {
		ISSUING_CERT_CHECK_CODE = issuing_cert_check_code;
	}

	/**
	 * OTHER_FORMAT_ERRORS exposes its code and message but not its flag, and the flag is left out
	 * of every count.
	 */
	public int getOtherFormatCodeCheck() {
		return OTHER_FORMAT_ERRORS_CODE;
	}
	public String getOtherFormatMessageCheck() {
		return OTHER_FORMAT_ERRORS_MESSAGE;
	}
	public void setOtherFormatCheck(int other_format_errors) {
		OTHER_FORMAT_ERRORS = other_format_errors;
	}
	public void setOtherFormatCodeCheck(int other_format_errors_code) {
		OTHER_FORMAT_ERRORS_CODE = other_format_errors_code;
	}
	public void setOtherFormatMessageCheck(String message) {
		OTHER_FORMAT_ERRORS_MESSAGE = message;
	}
}

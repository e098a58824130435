/*
 * Holds the outcome of each check on a signer certificate and its envelope as a pass/fail flag,
 * plus a detail code for most checks. The flags are summed to count errors. The codes are
 * inspected to count warnings on checks whose flag is 0. ValidaCertificato reads
 * erroriFormatoCertificato to decide whether a certificate's profile fits the CA it was tried
 * against: zero means it conforms, anything else marks it non-conforming.
 */
package evvalio;

public class VerifyChecks extends Checks {
  /**
   * Flag for the identity check, also reached through the serial-number accessors, which read and
   * write these same two fields.
   */
  private int CF = 0;
  private int CF_CODE = parameters.UNKNOWN_USER_IDENTITY;

  private int NOME = 0;

  private int QC = 0;
  private int QC_CODE = parameters.UNKNOWN_QCSTATEMENT;

  private int CMS_DATA = 0;

  private int USER_NOTICE = 0;
  private int USER_NOTICE_CODE = parameters.UNKNOWN_USER_NOTICE;
  
  private int FINGERPRINT = 0;
  private int FINGERPRINT_CODE = 0;

  private int ENCRYPTIONALG = 0;
  private int ENCRYPTIONALG_CODE = parameters.UNKNOWN_ENCRYPTION_ALGORITHM;
  
  private int TIMESTAMP_IN_CADEST = 0;
  private int TIMESTAMP_IN_CADEST_CODE = parameters.UNKNOWN_TIMESTAMP;


  public VerifyChecks() {
  }

  /**
   * Used between attempts with different CAs or policies, so one attempt's profile results do not
   * leak into the next.
   */
  public void reset(){
    super.reset();
    CF = 0;
    CF_CODE = parameters.UNKNOWN_USER_IDENTITY;

    NOME = 0;

    QC = 0;
    QC_CODE = parameters.UNKNOWN_QCSTATEMENT;

    CMS_DATA = 0;

    USER_NOTICE = 0;
    USER_NOTICE_CODE = parameters.UNKNOWN_USER_NOTICE;
    
    FINGERPRINT = 0;
    FINGERPRINT_CODE = 0;
  }


  /**
   * Each flag adds its own value, so with 0/1 flags the result is a count; for example, CF=1 and
   * AKI=1 give 2.
   */
  public int checksWithErrors() {
    int sum = SIGNATURE_INTEGRITY + SIGNER_TRUST + CERTIFICATE_VALIDITY +
              CRL + CF + QC + KEY_USAGE + AKI +
              EXKEYUSAGE + USER_NOTICE + CERTIFICATE_POLICY + ISSUING_CERT_CHECK + CADESCHECK +
              ENCRYPTIONALG + SHA_256 + TIMESTAMP_IN_CADEST;
    return sum;
  }

  /**
   * Covers only the certificate-profile fields; a nonzero sum makes
   * trovaCAAdattaAProfiloCertificato return 2 instead of 0.
   */
  public int erroriFormatoCertificato() {
    int sum = CF + QC + KEY_USAGE + AKI + EXKEYUSAGE + USER_NOTICE + CERTIFICATE_POLICY;
    return sum;
  }
  
  /**
   * Adds to the inherited count a check that passed but carries a code other than 0 or its unknown
   * value; USER_NOTICE is counted from its code alone, whatever its flag.
   */
  public int warningsFormatoCertificato(){
	  int count = super.warningsFormatoCertificato();
	  if( CF == 0 ) if( CF_CODE != 0 && CF_CODE != parameters.UNKNOWN_USER_IDENTITY )	count++;
	  if( QC == 0 ) if( QC_CODE != 0 && QC_CODE != parameters.UNKNOWN_QCSTATEMENT ) count++;
	  if( USER_NOTICE_CODE != 0 && USER_NOTICE_CODE != parameters.UNKNOWN_USER_NOTICE ) count++;
	  return count;
  }

  /**
   * Sums the envelope-format flags, kept apart from the certificate-profile sum above.
   */
  public int erroriFormatoBusta(){
	  int sum = ISSUING_CERT_CHECK+CADESCHECK+ENCRYPTIONALG+SHA_256+TIMESTAMP_IN_CADEST+OTHER_FORMAT_ERRORS;
	  return sum;
  }
  
  
  /**
   * Counts passed checks with a discouraged outcome: SHA_256 with an unexpected digest code, and
   * CADESCHECK with either IS_CADES_V1 or IS_PKCS7. The first case falls through into the second,
   * so each adds exactly one.
   */
  public int checksWithWarnings() {
	    int sum = 0;
	    
	    if( SHA_256 == 0 )
	    	if( SHA_256_CODE == parameters.DIGEST_ALGORITHM_NOT_EXPECTED ) sum++;
	    if( CADESCHECK == 0 ) {
	    	switch(CADESCHECK_CODE){
	    		case parameters.IS_CADES_V1:
	    		case parameters.IS_PKCS7: sum++;
	    		default:
	    	}
	    }
	  return sum;
  }


  public int getCFCheck() {
    return this.CF;
  }
  public int getSerialNumberCodeCheck() {
    return this.CF_CODE;
  }
  public int getCFCodeCheck() {
    return this.CF_CODE;
  }

  public int getNomeCheck() {
    return this.NOME;
  }

  public int getQCCheck() {
    return this.QC;
  }
  public int getQCCodeCheck(){
    return this.QC_CODE;
  }

  public int getDataInsideCMSCheck(){
    return this.CMS_DATA;
  }

  public int getUserNoticeCheck(){
    return this.USER_NOTICE;
  }
  public int getUserNoticeCodeCheck(){
    return this.USER_NOTICE_CODE;
  }

  public int getEncryptionAlgCheck(){
    return this.ENCRYPTIONALG;
  }
  public int getEncryptionAlgCodeCheck(){
    return this.ENCRYPTIONALG_CODE;
  }

  public int getFingerprintCheck(){
    return this.FINGERPRINT;
  }
  public int getFingerprintCodeCheck(){
    return this.FINGERPRINT_CODE;
  }
  
  public int getTimeStampInCadesCheck(){
	  return this.TIMESTAMP_IN_CADEST;
  }
  public int getTimeStampInCadesCodeCheck(){
	  return this.TIMESTAMP_IN_CADEST_CODE;
  }

  
  public void setEncryptionAlgCheck(int encryptionalg){
    this.ENCRYPTIONALG=encryptionalg;
  }
  public void setEncryptionAlgCodeCheck(int encryptionalg_code){
    this.ENCRYPTIONALG_CODE=encryptionalg_code;
  }

  public void setCFCheck(int CF) {
    this.CF = CF;
  }
  public void setCFCodeCheck(int CF_CODE) {
    this.CF_CODE = CF_CODE;
  }
  public void setSerialNumberCodeCheck(int SERIAL_NUMBER_CODE) {
    this.CF_CODE = SERIAL_NUMBER_CODE;
  }

  public void setSerialNumberCheck(int SERIAL_NUMBER) {
    this.CF = SERIAL_NUMBER;
  }

  public void setQCCheck(int QC) {
    this.QC = QC;
  }

  public void setQCCodeCheck(int QC_CODE) {
    this.QC_CODE = QC_CODE;
  }

  public void setUserNoticeCheck(int USER_NOTICE) {
    this.USER_NOTICE = USER_NOTICE;
  }

  public void setUserNoticeCodeCheck(int USER_NOTICE_CODE) {
    this.USER_NOTICE_CODE = USER_NOTICE_CODE;
  }

  public void setDataInsideCMSCheck(int CMS_DATA){
    this.CMS_DATA=CMS_DATA;
  }
  
  public void setFingerprintCheck(int fingerprint){
	  this.FINGERPRINT = fingerprint;
  }
  public void setFingerprintCodeCheck(int fingerprint_code){
	  this.FINGERPRINT_CODE = fingerprint_code;
  }
  
  public void setTimeStampInCadesCheck(int timestamp){
	 this.TIMESTAMP_IN_CADEST = timestamp;
  }
  public void setTimeStampInCadesCodeCheck(int timestamp_code){
	  this.TIMESTAMP_IN_CADEST_CODE = timestamp_code;
  }

  /**
   * Sets five inherited flags to -1 and leaves every other flag and code unchanged.
   */
  public void setNULL(){
    this.SIGNATURE_INTEGRITY=-1;
    SIGNER_TRUST=-1;
    CERTIFICATE_VALIDITY=-1;
    CRL=-1;
    KEY_USAGE=-1;
  }
}

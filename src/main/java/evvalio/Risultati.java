/*
 * Holds the outcome of one verification: certificates, DNs, validity dates, digest algorithm,
 * signature format and the Checks object that check routines fill and report routines read. Most
 * members are plain getters and setters. getKeyUsages builds and caches a text form of the
 * signer's key usages, and reset clears the per-run fields. errors starts null and has no setter
 * here, so it is reached only through the protected field.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;
import java.util.Date;

public abstract class Risultati {

    protected String SignerDN="NULL";
    protected String IssuerDN="NULL";
    protected X509Certificate SignerCert=null;
    protected X509Certificate IssuerCert=null;
    protected Date SignerInitValidity=null;
    protected Date SignerEndValidity=null;
    protected Date IssuerEndValidity=null;
    protected Date IssuerInitValidity=null;
    protected Checks errors=null;
    protected String crl=null;
    protected String message="";
    protected int id=1;
    protected byte[] signature=null;
    protected String Tipo="NULL";
    protected String TipoKU="";
    protected String CartellaCertStore="NULL";
    public Date SigningTime=null;
    protected String KeyUsages="";
    protected Date revocationDate=null;
    protected String CertificatePolicyURI="";
    /**
     * Starts as the unknown format until setSignatureFormat is called.
     */
    protected int SignatureFormat=parameters.UNKNOWN_SIGNATURE_FORMAT;
	private String DIGEST_ALGORITHM_OID="";
 	private String DIGEST_ALGORITHM="";
 	protected Date verificarispettoa=null;
 	/**
 	 * Set once per instance: true only when PAR_ENABLECRLCHECK is exactly "1". setCrlCheckRequired
 	 * overrides it.
 	 */
 	protected boolean crl_check_required=parameters.PAR_ENABLECRLCHECK.equals("1");
 	private String nonConfomeAProfili="";
 	private String normativa="";
 	
 	public String getNormativa() {
		return normativa;
	}

	public void setNormativa(String normativa) {
		this.normativa = normativa;
	}

	/**
	 * Resets the checks object and the per-run text and status fields. Certificates, DNs, validity
	 * dates, signing time, digest fields, signature format, signature, normativa and the
	 * non-conformity list are left as they were.
	 */
	public void reset(){
        if(errors!=null) errors.reset();
        crl=null;
        message="";
        id=1;
        Tipo="NULL";
        CartellaCertStore="NULL";
        KeyUsages="";
        revocationDate=null;
        CertificatePolicyURI="";
    }

    public Date  getSigningTime(){
    	return SigningTime;
    }

    /**
     * Computed lazily and cached. Entries are space-separated, empty non-final entries are skipped
     * and the last is appended as is. For example, {"a","","b"} gives "a b", while {"a",""} gives
     * "a " with a trailing space.
     */
    public String getKeyUsages(){
    	if(KeyUsages.equals("")){
    		KeyUsages="";
    		try {
    			String[] arr=CertificateParse.getKeyUsage(SignerCert);
    			if(arr!=null){
    				for (int k=0;k<arr.length;k++){
    					if (k==arr.length-1){
    						KeyUsages +=arr[k];   		    	     
    					}else if (!arr[k].equals("")){
    						KeyUsages+= (arr[k] + " ");    		    			
    					}
    				}
    			}else KeyUsages="NULL";      
    		} catch (Exception e) {
    			// Leaving the empty string after a failure means the next call retries the parse.
    			KeyUsages="";
    		}
    	}

    	return KeyUsages;
    }

    public int getSignatureFormat(){
    	return SignatureFormat;
    }

    public String getIssuerDN(){
    	return IssuerDN;
    }

    /**
     * BigInteger.toByteArray gives the minimal two's-complement bytes, so a serial of 128 yields
     * 00 80 before hex conversion. Returns null when no signer certificate is set.
     */
    public String getSerialCert(){
    	if (SignerCert!=null){
    		return  util.bytes2Hex(SignerCert.getSerialNumber().toByteArray());
    	}else{
    		utils.writeLog3("Il certificato e' null");    		
    		return null;
    	}
    }

    public String getCertificatePolicyURI(){
    	return CertificatePolicyURI;
    }

    //informazioni relative al firmatario
    public Date getSignerInitValidity() {
    	return SignerInitValidity;
    }
    
    public Date getIssuerInitValidity() {
    	return IssuerInitValidity;
    }

    public X509Certificate getIssuerCert() {
    	return IssuerCert;
    }

    /**
     * Returns the same field as getSignerCert.
     */
    public X509Certificate getUserCert() {
    	return SignerCert;
    }

    public X509Certificate getSignerCert() {
    	return SignerCert;
    }

    public Date getSignerEndValidity() {
    	return SignerEndValidity;
    }

    public Date getIssuerEndValidity() {
    	return IssuerEndValidity;
    }    

    public String getCartellaCertStore(){
    	return CartellaCertStore;
    }

    public String getSignerDN(){
    	return SignerDN;
    }

    public Checks getVerifyChecks() {
    	return errors;
    }

    public String getTipoCertificato() {
    	return Tipo;
    }

    public String getTipoKUCertificato() {
    	return TipoKU;
    }

    public String getCrls(){
    	return crl;
    }
    
    public Date getRevocationDate(){
    	return revocationDate;
    }
	public String getDigestAlgorithmOid(){
		return DIGEST_ALGORITHM_OID;
	}
	
    public String getDigestAlgorithm(){
    	return DIGEST_ALGORITHM;
    }
    
    public String getCrlsString(){
    	return crl;
    }
    public boolean getCrlCheckRequired(){
    	return crl_check_required;
    }

    /**
	 * @return the verificarispettoa
	 */
	public Date getVerificaRispettoA() {
		return verificarispettoa;
	}

	public String getNonConfomeAProfilo(){
		return nonConfomeAProfili;
	}
    
    public byte[] getSignature(){
    	return signature;
    }

    /**
     * Builds a comma-separated list: adding "A" then "B" gives "A,B". A repeated profile is
     * appended again.
     */
    public void addNonConfomeAProfilo(String profilo){
    	if(nonConfomeAProfili.equals("")) nonConfomeAProfili=profilo;
    	else nonConfomeAProfili+=","+profilo;
    }
    
    public void setCrlCheckRequired(boolean crl_check){
    	this.crl_check_required=crl_check;
    }
    
    public void setCertificatePolicyURI(String uri){
    	this.CertificatePolicyURI=uri;
    }

    public void setSignerEndValidity(Date signervalidity) {
    	SignerEndValidity=signervalidity;
    }
    
    public void setIssuerEndValidity(Date issuervalidity) {
    	IssuerEndValidity=issuervalidity;
    }
    
    public void setIssuerInitValidity(Date issuervalidity) {
    	IssuerInitValidity=issuervalidity;
    }
    
    public void setSignerInitValidity(Date signervalidity) {
    	SignerInitValidity=signervalidity;
    }

    public void setSigningTime(Date _SigningTime){
    	this.SigningTime=_SigningTime;
    }
    
    public void setIssuerCert(X509Certificate issuer) {
    	IssuerCert=issuer;
    }

    
    public void setSignerCert(X509Certificate  signerCert){
    	this.SignerCert=signerCert;
    }
    
    public void setDigestAlgorithm(String algorithm){
    	DIGEST_ALGORITHM=algorithm;
    }
    
    public void setDigestAlgorithmOid(String algorithm_oid){
    	DIGEST_ALGORITHM_OID=algorithm_oid;    			
    }

    public void setSignerDN(String signerdn){
    	SignerDN=signerdn;
    }
    
    public void setIssuerDN(String issuer){
    	IssuerDN=issuer;
    }

    public void setTipoCertificato(String tipo){
    	Tipo=tipo;
    }

    public void setTipoKUCertificato(String tipo){
    	TipoKU=tipo;
    }

    public void setCartellaCertStore(String dir){
    	CartellaCertStore=dir;
    }
    
    public void setCrlsString(String _crl){
    	this.crl=_crl;
    }

    public void setRevocationDate(Date revocation){
    	revocationDate=revocation;
    }

    public void setSignatureFormat(int formato){
    	this.SignatureFormat=formato;
    }
    
    /**
	 * @param data the verificarispettoa to set
	 */
	public void setVerificaRispettoA(Date data) {
		this.verificarispettoa = data;
	}
	public void setSignature(byte[] sign){
    	signature=sign;
    }

}

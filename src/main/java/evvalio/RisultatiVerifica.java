/*
 * Holds the outcome of checking one signer: identity fields read from the certificate,
 * qualified-certificate statement values, the VerifyChecks result codes, an optional timestamp
 * result and nested results for countersigners. Certificate classes such as SSLCLIENT fill it
 * through setters and write each check's flag and code into the VerifyChecks returned by
 * getVerifyChecks. toString then picks a display label from the identity fields. reset returns the
 * identity and qualified fields to their defaults so an instance can be reused.
 */
package evvalio;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.cms.SignerInformation;

public class RisultatiVerifica extends Risultati {
	
	private boolean isCounterSignature=false;
	
	private boolean ha_la_marca=false;
	
	/**
	 * The string "NULL" is a sentinel rather than a null reference; toString treats "NULL" in
	 * name, surname and CF as absent.
	 */
	private String SignerCF="NULL"; //codice fiscale
	private String SignerID="";
	private String CN=""; //common name
	private String Nome="NULL";
	private String Cognome="NULL";
	/**
	 * One nested result per countersigner; null until setListCounterSigners is called.
	 */
	private RisultatiVerifica[] listCounterSigners=null;
	private RisultatiVerificaMarca risultatiVerificaMarca=null;
	private boolean QcCompliance=false;
	private String QcLimitValue="";
	private String QcRetentionPeriod="";
	private boolean Qcsscd=false;
	private String dateOfBirth="";
	private String Eori="";
	private String Title="";
	
	private UserNotice userNotice=null;
	private String stato="";
	private SignerInformation signer=null;
	
	/**
	 * Raw list of intermediate certificates, kept as the reference handed to setCertPath.
	 */
	private ArrayList intermediateCerts=null;
	private X509Certificate last_cert_in_certpath=null;
	private X509Certificate first_cert_in_certpath=null;
	
	public X509Certificate getFirst_cert_in_certpath() {
		return first_cert_in_certpath;
	}

	public void setFirst_cert_in_certpath(X509Certificate first_cert_in_certpath) {
		this.first_cert_in_certpath = first_cert_in_certpath;
	}

	
    
	boolean padesFormatCheck=false;
	boolean ispades=false;
	
	/**
	 * Installing a VerifyChecks here is what lets getVerifyChecks cast errors safely, until
	 * setVerifyChecks replaces it.
	 */
	public RisultatiVerifica() {
		errors=new VerifyChecks();
	}
	
	/**
	 * Leaves CN, the countersignature and timestamp flags, the countersigner list, the timestamp
	 * result, the SignerInformation, the cert-path fields and the PAdES flags as they were, so a
	 * reused instance keeps those unless they are set again.
	 */
	public void reset() {
		super.reset();
		errors.reset();
		SignerCF="NULL";
		SignerID="";
		Nome="NULL";
		Cognome="NULL";
		QcCompliance=false;
		QcLimitValue="";
		QcRetentionPeriod="";
		Qcsscd=false;
		dateOfBirth="";
		this.Eori="";
		Title="";
		userNotice=null;
		this.stato="";
	    
	}
	
	public void setId(int _id) {
		id=_id;
	}
	
	/**
	 * Null becomes "" here, so getTitle does not return null after this setter; setEori follows
	 * the same rule, while the other string setters store null as given.
	 */
	public void setTitle(String _Title) {
		
		if(_Title==null) this.Title="";
		else this.Title=_Title;
	}
	public void setCertPath(ArrayList _intermediateCerts) {
		intermediateCerts=_intermediateCerts;
	}
	public void setLastPathCert(X509Certificate _last_cert_in_certpath) {
		last_cert_in_certpath=_last_cert_in_certpath;
	}

	public void setUserNotice(UserNotice _userNotice) {
		userNotice=_userNotice;
	}

	
	public void setThereIsMarca(boolean _ha_la_marca) {
		this.ha_la_marca=_ha_la_marca;
	}
	public void setEori(String _eori) {
		
		if(_eori==null) this.Eori="";
		else this.Eori=_eori;
	}
	
	public void setCounterSignature(boolean _isCounterSignature) {
		isCounterSignature=_isCounterSignature;
	}
	
	/**
	 * Despite the name, this writes SignerCF, which getSignerCF returns and toString uses;
	 * setSignerID below writes the separate SignerID field returned by getSignerId.
	 */
	public void setSignerId(String _CF) {
		SignerCF=_CF;
	}
	
	public void setCN(String _CN) {
		CN=_CN;
	}
	
	public void setSignerID(String _SignerID) {
		SignerID=_SignerID;
	}
	
	public void setVerifyChecks(VerifyChecks _errors) {
		errors=_errors;
	}
	
	public void setListCounterSigners(RisultatiVerifica[] _listCounterSigners) {
		listCounterSigners=_listCounterSigners;
	}
	
	public void setQcCompliance(boolean _QcCompliance) {
		QcCompliance=_QcCompliance;
	}
	
	public void setQcLimitValue(String _QcLimitValue) {
		QcLimitValue=_QcLimitValue;
	}
	
	public void setQcRetentionPeriod(String _QcRetentionPeriod) {
		QcRetentionPeriod=_QcRetentionPeriod;
	}
	
	public void setQcsscd(boolean _Qcsscd) {
		Qcsscd=_Qcsscd;
	}
	
	public void setGivenName(String _Nome) {
		Nome=_Nome;
	}

	public void setSubjectDirectoryDateOfBirth(String _dateOfBirth) {
		dateOfBirth=_dateOfBirth;
	}
	
	public void setSurname(String _Cognome) {
		Cognome=_Cognome;
	}
	
	public void setStato(String _stato) {
		this.stato=_stato;
	}
	public void setRisultatiVerificaMarca(RisultatiVerificaMarca _risultatiVerificaMarca) {
		risultatiVerificaMarca=_risultatiVerificaMarca;
	}

	public void setSignerInformation(SignerInformation _signer) {
		signer=_signer;
	}
	
	
	public void setPadesFormatCheck(boolean _padesFormatCheck) {
		padesFormatCheck=_padesFormatCheck;
	}
	
	public void setIsPAdes(boolean _ispades) {
		ispades=_ispades;
	}
	public ArrayList getCertPath() {
	
		return intermediateCerts;
	}
	public X509Certificate getLastPathCert() {
		return  last_cert_in_certpath;
	}
	
	
	public SignerInformation getSignerInformation() {
		return signer;
	}
	public boolean getThereIsMarca() {
		return this.ha_la_marca;
	}
	public String getStato() {
		return stato;
	}
	
	public RisultatiVerificaMarca getRisultatiVerificaMarca() {
		return risultatiVerificaMarca;
	}

	public String getTitle() {
		return this.Title;
	}
	
	public String getEori() {
		return this.Eori;
	}
	public UserNotice getUserNotice() {
		return userNotice;
	}
	
	public boolean getCounterSignature() {
		return isCounterSignature;
	} 
	
	public String getSignerCF() {
		return SignerCF;
	}
	
	public String getSignerId() {
		return SignerID;
	}
	
	public String getCN() {
		return CN;
	}
	
	public String getGivenName() {
		return Nome;
	}
	
	public String getSurname() {
		return Cognome;
	}
	
	/**
	 * The cast relies on errors holding a VerifyChecks, as the constructor and setVerifyChecks
	 * arrange.
	 */
	public VerifyChecks getVerifyChecks() {
		return (VerifyChecks) errors;
	}
	
	public String getSubjectDirectoryDateOfBirth() {
		return dateOfBirth;
	}
	
	public RisultatiVerifica[] getListCounterSigners() {
		return listCounterSigners;
	}
	
	public boolean getQcCompliance() {
		return QcCompliance;
	}
	
	public String getQcLimitValue() {
		return QcLimitValue;
	}
	
	public String getQcRetentionPeriod() {
		return QcRetentionPeriod;
	}
	
	public boolean getQcsscd() {
		return Qcsscd;
	}
	
	/**
	 * Returns the inherited SignerDN, the same value toString falls back to when no name or CF is
	 * known.
	 */
	public String getSigner() { 
		return SignerDN;
	}
	
	public boolean getPadesFormatCheck() {
		return padesFormatCheck;
	}
	
	public boolean getIsPAdes() {
		return ispades;
	}
	
	/**
	 * A non-empty message wins outright; otherwise, e.g. Nome "NULL", Cognome "NULL", SignerCF
	 * "X1" gives "X1", all three "NULL" gives SignerDN, and Nome "A" with Cognome "NULL" gives "A
	 * NULL".
	 */
	public String toString() {
		if(message.equals("")) {
			// Null fields are rewritten to the sentinel permanently, so calling toString changes
			// the stored values.
			if(Nome==null) Nome="NULL";
			if(Cognome==null) Cognome="NULL";
			if(SignerCF==null) SignerCF="NULL";
			if(Nome.equals("NULL") && Cognome.equals("NULL") ) {
				if(SignerCF.equals("NULL"))
					return SignerDN;
				else
					return SignerCF;
			}	
			else 
				return Nome+" "+Cognome;
		} else
			return message;
	}

	public void setMessage(String _ret) {
		this.message=_ret;
	}
	
	public int getId() {
		return id;
	}
	
}

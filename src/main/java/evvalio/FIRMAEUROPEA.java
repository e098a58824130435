/*
 * Runs signature-certificate checks on top of CertificatoFirma for key usage, ETSI
 * qualified-certificate statements and signature format, each stored as a flag/code pair in the
 * VerifyChecks of a RisultatiVerifica. Check runs the parent's checks and then QCCheck, which also
 * copies QC statement values into risultati. getCertificateFormatErrors afterwards turns the
 * stored QC code into a message appended to the parent's error vectors. The signer ID comes from
 * the subject CN, the name pair is fixed, and revocation status is always 0.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;

public class FIRMAEUROPEA extends CertificatoFirma {

	
	private static final String OID_EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";


	
	public FIRMAEUROPEA(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
		
	}
	
	public FIRMAEUROPEA(String _cartella, Boolean _check_crl) throws Exception {
		super(_cartella, _check_crl);
		
	}
	
	
	/**
	 * Takes the cn attribute out of the subject DN string through CertificateParse.
	 */
	public String leggiIDSigner() {
		
		String DN = cert.getSubjectDN().toString();
		return CertificateParse.getPartFromDN(DN, "cn");
	}
	public String[] leggiNome(){
		
		// Both slots hold the literal text NULL, not Java null, so callers always get a
		// two-element array of non-null strings.
		String [] arr= new String [2];
		arr[0]="NULL";
		arr[1]="NULL";
	
		return arr;
	}

	/**
	 * getKeyUsage returns null when the extension is absent, which gives code 165. Bits 0 and 1
	 * are digitalSignature and nonRepudiation in the standard key-usage bit string. The check
	 * passes when at least one of them is set; when both are clear it records code 163 and returns
	 * false.
	 */
	public boolean KUCheck(Risultati risultati)throws Exception {
		boolean flag = true;
		VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
		boolean [] flags = cert.getKeyUsage();
		
		if(flags == null) {
			((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1); //KUNonPresente
			((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(165);
			flag = false;
		}
		else {
			if (!flags[1] && !flags[0]){
				((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1); //KUNonRilevante
				((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(163);
				flag = false;
			}
			else {
				((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(0); //KUCorrect
				((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(0);
			}
		}
		return flag;
	}
	
	/**
	 * Matches each QC statement OID against the ETSI identifiers. An empty collection returns
	 * false at once with code 158. Compliance and SSCD are mirrored into risultati as booleans,
	 * and the limit value and retention period are copied as strings. The result is true only when
	 * retention, compliance and SSCD are all present.
	 */
	public boolean QCCheck(RisultatiVerifica risultati) throws Exception {

		Collection coll = CertificateParse.getQcStatementIds(cert);
		boolean flag = true;

		VerifyChecks vc = risultati.getVerifyChecks();
		int size = coll.size();
		if(size == 0)  {
			flag = false;
			vc.setQCCheck(0);
			vc.setQCCodeCheck(158);
				return flag ;
		}
		
		boolean QcCompliance = false;
		boolean QcRetention = false;
		boolean QcSSCD = false;
		if(coll != null) {
			Iterator i = coll.iterator();
			while (i.hasNext()) {
				String oid = (String)i.next();
				if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.getId())){
					risultati.setQcCompliance(true);
					QcCompliance = true;
				}
				else if ( oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue.getId())) {
					String limit = CertificateParse.getQcStatementValueLimit(cert);
					risultati.setQcLimitValue(limit);
				}
				else if( oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod.getId())) {
					
					int ret = CertificateParse.getQcStatementRetentionLimit(cert);
					risultati.setQcRetentionPeriod(new Integer(ret).toString());
					QcRetention = true;
				}
				else if(oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.getId())) {
					risultati.setQcsscd(true);
					QcSSCD=true;
				}
			}
		}
		// Each missing statement overwrites the code, so the last one checked wins. For example,
		// with retention and SSCD both absent, 159 is set first and then replaced by 161. When all
		// three are present no code is set here, and Check sets it to 0.
		if(!QcRetention) {
				vc.setQCCodeCheck(159);
		}	
		
		if(!QcCompliance) {
			vc.setQCCodeCheck(160);
			risultati.setQcCompliance(false);
		}
		
		if(!QcSSCD) {
			vc.setQCCodeCheck(161);
			risultati.setQcsscd(false);
		}
		if(QcRetention && QcCompliance && QcSSCD)
			flag = true;
		else{
			flag = false;
		}
		
		
		return flag;
	}
	
	/**
	 * The parent's result and QCCheck's result are ANDed, so a failure in either returns false.
	 * QCCheck is set to 0 in both branches, so a QC failure shows only through the 158 to 161 code
	 * left by QCCheck and through the false return.
	 */
	public boolean Check(Risultati risultati) throws Exception {
	
		boolean b = true;
		
		b = super.Check(risultati);
		VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
		int ORGANIZATIONNAME = 0;
		int AKI = 0;
		int SKI = 0;
		int CDP = 0;
		boolean ret = QCCheck((RisultatiVerifica) risultati);
		if(ret) {
			vc.setQCCheck(0);
			vc.setQCCodeCheck(0);
		}else {
			vc.setQCCheck(0);
		}
		b = ret && b;
		return b;
	}

	/**
	 * Turns the QC code left by QCCheck and Check into a message. Codes 158 to 161 add the message
	 * and the code at the same index of v[0] and v[1]. Codes 0 and 32, and any unknown code, are
	 * only logged.
	 */
	public Vector [] getCertificateFormatErrors(Risultati risultati) throws Exception {
		
		Vector [] v = super.getCertificateFormatErrors(risultati);
		String err="";
		
		VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
		int code = vc.getQCCodeCheck();
		
		
		switch (code) {
		case 0:
			utils.writeLog3("QCStatement presenti");
			break;
		case 32:
			utils.writeLog4("QCstatements non valutati");
			break;

		case 158:
			err = "QCStatement non presenti";
			break;
		case 159:
			err = "QCstatements non conformi: QCRetention non presente";
			break;
		case 160:
			err = "QCstatements non conformi: QCompliance non presente";
			break;
		case 161:
			err = "QCstatements non conformi: QCSSCD non presente";
			break;
			
		default:
			utils.writeLog2("*QCstatements non valutati*");
		}

		if(!err.equals("")) {
			v[0].add(err);
			v[1].add(new Integer(code));
			utils.writeLog2(err);
			
		}
		return v;
	}

	public Vector [] getErrors(Risultati risultati) throws Exception {

		return super.getErrors(risultati);
	}
	
	
	/**
	 * Looks only at the signature format value. 299 passes with code 0. 300 records code 300 but
	 * keeps check 0. Any other value fails with check 1 and code 301. The date argument is not
	 * used.
	 */
	public void verificaFormato(Risultati risultati,Date data) throws Exception {

			int res = risultati.getSignatureFormat();
			VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
			if(res == 299 ) {
	
    	   vc.setIsCadesCodeCheck(0);
           vc.setIsCadesCheck(0);
         }else if(res == 300 ) {

    	      vc.setIsCadesCodeCheck(300);
              vc.setIsCadesCheck(0);
              
         }
		else {

			vc.setIsCadesCodeCheck(301);
            vc.setIsCadesCheck(1);
            
		}
	}


	// dati relativi alla verifica
	//cert=certificato di cui vedere lo stato
	//crl=crl da cui ricavare le informazioni sul certificato
	public int certificateStatus(X509Certificate cert,X509CRL crl , Risultati risultati, Date datarif,boolean is_valid) throws Exception {
		// Revocation status is not evaluated here: 0 is returned for every certificate.
		return 0;

	}

}

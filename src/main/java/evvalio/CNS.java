package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * CNS.java
 *
 * Questa classe, che estende CertificatoFirma, rappresenta un certificato di firma per la CNS.
 *
 */
public class CNS extends CertificatoFirma{
	private static final String OID_EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

	public CNS(X509Certificate _certificato,String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
	}

	/**
	 * Restituisce il codice fiscale del titolare, letto dal CN del subject (parte precedente al carattere '/').
	 * @return il codice fiscale, oppure stringa vuota se non presente
	 */
	public String leggiIDSigner(){
		String classe=this.getClass().getName();
		int ind=classe.lastIndexOf('.');
		if (ind>0){
			classe=classe.substring(ind+1);
		}
		int sep=0;
		String codf=null;
		String DN=this.cert.getSubjectDN().toString();

		//*****
		//codice fiscale
		//*****
		String CF=CertificateParse.getPartFromDN(DN,"cn");
		sep=CF.indexOf('/');
		if (sep>0){
			codf=CF.substring(0,sep);
		}

		if ((codf!=null) && (!codf.equals(""))){
			return codf;
		}else{
			return "";
		}
	}
	
	public String[] leggiNome()
	{
		String[] arr=new String[2];
		
		arr[0]="NULL";
		arr[1]="NULL";
		return arr;
	}
	
	/**
	 * Verifica la presenza e la bonta' del campo ExtendedKeyUsage impostato al OID 1.3.6.1.5.5.7.3.2 ( Client Authentication)
	 * 151)Extended Key Usage non presente
	 * @return true se il Certificato presenta il campo e con il valore corretto, false altrimenti
	 * @throws Exception
	 */
	public boolean getExtKUClientAuthentication(Risultati risultati) throws Exception{
		VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();
		List list = this.cert.getExtendedKeyUsage();
		vc.setExtendedKeyUsageCheck(1);
		vc.setExtendedKeyUsageCodeCheck(151);
		if(list != null) {
			int count = list.size();
			if (count > 0) {
					if (!list.contains(OID_EKU_CLIENT_AUTH)) {
						utils.writeLog3("OID_EKU_CLIENT_AUTH: " + list.get(0));
						return false;
					} else {
						vc.setExtendedKeyUsageCheck(0);
						vc.setExtendedKeyUsageCodeCheck(0);
						return true;
					}
			} else {
				return false;
			}

		} else
			return false;
	}

	/**
	 * Verifica che l'estensione Certificate Policy contenga uno degli OID previsti per le CNS
	 * e che il relativo usernotice sia quello atteso. <br/>
	 * 85)  Estensione Certificate Policy non presente
	 * 156) Estensione Certificate Policy senza uno degli OID richiesti
	 * 154) Usernotice non presente
	 * 155) Usernotice non appropriato
	 * @return false se l'estensione non e' presente o se l'usernotice non e' appropriato, true altrimenti
	 * @throws Exception
	 */
	public boolean certificatePolicyCheck(Risultati risultati)  throws Exception
	{
		boolean flag=true;
		int trovato=0;


		String classe=this.getClass().getName();
		int ind=classe.lastIndexOf('.');
		if (ind>0){
		classe=classe.substring(ind+1);
		}

		VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();



		String[] exts=CertificateParse.getCertificatePolicyId(cert);
		if (exts!=null){
			vc.setCertificatePolicyCheck(0);
			vc.setCertificatePolicyCodeCheck(0);
			int size=exts.length;
			String OidCns1= "1.3.76.16.2.1";
			String OidCns2= "1.3.159.6.1.3.2.10";
			String OidCns3= "1.3.76.12.1.1.10.2.2.10";

			int i=0;
			//cerca tra gli oid (exts[]) uno compatibile con quelli delle CNS, esce dal for quando lo trova
			for (i=0;i<size;i++){
				if (exts[i].trim().equals(OidCns1)){
					trovato=1;
					flag=true;
				}else if (exts[i].trim().equals(OidCns2)){
					trovato=2;
					flag=true;
				}
				else if (exts[i].trim().equals(OidCns3)){
					trovato=3;
					flag=true;
				}
				if (trovato>0) break; //trovato un oid tra quelli riconosciuti
				//se non esce dal for mette un messaggio
				utils.writeLog3("oid non riconosciuto per una cns:"+exts[i]);
			}
			//se in qualche momento ha trovato un oid
			if (trovato>0){
				vc.setCertificatePolicyCheck(0);
				vc.setCertificatePolicyCodeCheck(0);
				String[] oid=new String[1];
				oid[0]=exts[i];
				String notice= CertificateParse.getCertificatePolicyUserNotice(cert,oid);

				if (notice!=null){
					UserNotice un = new UserNotice();
					if (exts.length>0) {
						un.setOidPolicyQualifierUN(exts[i]);
					}
					un.setUserNoticeText(notice);
					((RisultatiVerifica)risultati).setUserNotice(un);

					notice=notice.trim().toLowerCase();
					if (notice.startsWith("identifies x.509 authentication certificates issued for the italian national service card (cns) project in according to the italian regulation")){
						vc.setUserNoticeCheck(0);
						vc.setUserNoticeCodeCheck(0);
					}else {
						utils.writeLog3("usernotice trovato: "+notice);
						utils.writeLog3("usernotice "+" atteso: identifies x.509 authentication certificates iissued for the italian national service card (cns) project in according to the italian regulation");
						vc.setUserNoticeCheck(1);
						vc.setUserNoticeCodeCheck(155);
						flag=false;
					}
				}
				else {
					vc.setUserNoticeCheck(1);
					vc.setUserNoticeCodeCheck(154);
				}
			}
			else {
				vc.setCertificatePolicyCheck(1);
				vc.setCertificatePolicyCodeCheck(156);
			}
			} else {
				vc.setCertificatePolicyCheck(1);
				vc.setCertificatePolicyCodeCheck(85);
				flag=false;
			}
			return flag;
	}

	public boolean KUCheck(Risultati risultati) throws Exception{
		boolean flag=true;

		VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();
		boolean[] flags = this.cert.getKeyUsage();
		if (flags==null) {
				((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);  //KO
        		((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(165); //KO
        		flag=false;

				return flag;
		}else if (!flags[0]) { //digitalSignature obbligatorio
			((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);  //KO
    		((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(163); //KO
    		flag=false;

			return flag;

		}else if  (flags[1] || flags[4] || flags[5] || flags[6] || flags[7] || flags[8]) {
   			flag=false;
			vc.setKeyUsageCodeCheck(164);
			vc.setKeyUsageCheck(1);
   		}
		else{
			vc.setKeyUsageCodeCheck(0);
			vc.setKeyUsageCheck(0);
			flag=true;
		}
		return flag;
	}

	@Override
	public boolean Check(Risultati risultati) throws Exception {
		boolean flag=true;
		int trovato=0;
		boolean ret=false;

		String classe=this.getClass().getName();
		int ind=classe.lastIndexOf('.');
		if (ind>0){
		classe=classe.substring(ind+1);
		}

		VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();


		flag=super.Check(risultati);
		ret = this.getExtKUClientAuthentication(risultati);
		flag=flag&&ret;
		ret = this.certificatePolicyCheck(risultati);
		flag=flag&&ret;

		return flag;
	}

	/**
	 * Restituisce gli eventuali errori formali relativi al certificato.
	 * Il parsing viene fatto a partire dai valori dell'oggetto risultati di tipo RisultatiVerifica
	 * @return Vector[] con Vector[0] errori e Vector[1] codici errori
	 */
	public Vector[] getCertificateFormatErrors(Risultati risultati)  throws Exception
	{
		Vector[] v=super.getCertificateFormatErrors(risultati);
		String err="";
		int code=0;


		VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();

		//certificate policy
		code=((RisultatiVerifica)risultati).getVerifyChecks().getCertificatePolicyCodeCheck();
		err="";
		switch(code){
			case 0:utils.writeLog3("L'estensione Certificate Policy contiene il corretto OID");
					break;
			case 19:
			case 33:utils.writeLog4("Estensione Certificate Policy non valutata");
					break;
			case 85:err="Estensione Certificate Policy non presente";
					break;
			case 156:err="L'estensione Certificate Policy non contiene uno degli OID richiesti";
					break;
			default:utils.writeLog2("*Estensione Certificate Policy non valutata*");
		}
		if (!err.equals("")){
			v[0].add(err);
			v[1].add(new Integer(code));
			utils.writeLog2(err);
		}

		if (code==0){
			code=vc.getUserNoticeCodeCheck();
			err="";
			switch(code){
				case 0:utils.writeLog3("Usernotice presente e corretto");
						break;
				case 19:
				case 34:utils.writeLog4("Usernotice non valutato");
						break;
				case 154:err="Usernotice non presente";
						break;
				case 155:err="Usernotice non appropriato";
						break;
				default:utils.writeLog2("*Usernotice non valutato*");
			}//switch
			if (!err.equals("")){
				v[0].add(err);
				v[1].add(new Integer(code));
				utils.writeLog2(err);
			}
		} //usernotice

		code=vc.getExtendedKeyUsageCodeCheck();
		err="";
		switch(code){
			case 0:utils.writeLog3("Extended keyusage Client Authentication presente");
					break;
			case 19:
			case 30:utils.writeLog4("Extended keyusage Client Authentication non valutato");
					break;
			case 151:err="Extended keyusage Client Authentication non presente";
					break;
			default:utils.writeLog2("*Extended keyusage Client Authentication non valutato*");
		}
		if (!err.equals("")){
			v[0].add(err);
			v[1].add(new Integer(code));
			utils.writeLog2(err);
		}

		//log
		UserNotice un = ((RisultatiVerifica)risultati).getUserNotice();
		if (un!=null){
			utils.writeLog3("Letto usernotice: "+un.getUserNoticeText());
			utils.writeLog3("Oid usernotice: "+un.getOidPolicyQualifierUN());
		}

		return v;
	}

	@Override
	public Vector[] getErrors(Risultati risultati)throws Exception {
		return super.getErrors(risultati);
	}
	
	@Override
	public void verificaIntegrita(Risultati risultati,Date data)  throws Exception
	{
		super.verificaIntegrita(risultati, data);

	}

	/**
	 * Stato del certificato: restituisce sempre 0 (certificato valido), senza verifica rispetto alla CRL.
	 */
	public int certificateStatus(X509Certificate cert,X509CRL crl,Risultati risultati,Date datarif,boolean is_valid) throws Exception
	{
		return 0;
	}

}

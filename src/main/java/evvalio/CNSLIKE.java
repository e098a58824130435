package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * CNSLIKE.java
 *
 * Questa classe, che estende CertificatoFirma, rappresenta un certificato simile a una CNS, la cui
 * estensione Certificate Policy non deve contenere gli OID previsti per le CNS.
 * 
 */
public class CNSLIKE extends CertificatoFirma{
	private static final String OID_EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
	
	public CNSLIKE(X509Certificate _certificato,String _cartella, Boolean _check_crl) throws Exception {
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

		}else if  (flags[1] || flags[3] || flags[4] || flags[5] || flags[6] || flags[7] || flags[8]) {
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

		vc.setCertificatePolicyCheck(0);
		vc.setCertificatePolicyCodeCheck(0);

		String[] exts=CertificateParse.getCertificatePolicyId(cert);
		if (exts!=null){
			int size=exts.length;
			String OidCns1= "1.3.76.16.2.1"; //CNS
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

			//se ha trovato un oid di CNS il certificato non puo' essere una CNS fittizia: imposta check e codice di errore
			if (trovato>0){
				vc.setCertificatePolicyCheck(1);
				vc.setCertificatePolicyCodeCheck(167);
				flag=false;
			}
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

		String tmp=leggiIDSigner();
        if (tmp!=null){
        	if (tmp.length()<1){
                vc.setCFCheck(1);  //KO
                vc.setCFCodeCheck(150); //KO
                flag=false;
        	}else{
                vc.setCFCheck(0);  //OK
                vc.setCFCodeCheck(0);
                ((RisultatiVerifica)risultati).setSignerId(tmp);
        	}
        }else{
        	//aggiungo l'id del firmatario ai risultati
        	((RisultatiVerifica)risultati).setSignerId(tmp);
                vc.setCFCheck(1);  //KO
                vc.setCFCodeCheck(150); //KO
                flag=false;
        }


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
		int code=0;
		String err="";

		VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();

		//certificate policy
		code=((RisultatiVerifica)risultati).getVerifyChecks().getCertificatePolicyCodeCheck();
		err="";
		switch(code){
			case 0:utils.writeLog3("Estensione Certificate Policy corretta");
					break;
			case 19:
			case 33:utils.writeLog4("Estensione Certificate Policy non valutata");
					break;
			case 167:err="L'estensione Certificate Policy non deve cotnenere uno degli OID richiesti per le CNS";
					break;
			default:utils.writeLog3("*Estensione Certificate Policy non valutata*");
		}
		if (!err.equals("")){
			v[0].add(err);
			v[1].add(new Integer(code));
			utils.writeLog2(err);
		}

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
			default:utils.writeLog3("*Extended keyusage Client Authentication non valutato*");
		}
		if (!err.equals("")){
			v[0].add(err);
			v[1].add(new Integer(code));
			utils.writeLog2(err);
		}

		return v;
	}

    /**
	 * Restituisce gli eventuali errori relativi al certificato(formali, CRL e riferimento temporale).
	 * Il parsing viene fatto a partire dai valori dell'oggetto risultati di tipo RisultatiVerifica
	 * @return Vector[] con Vector[0] errori e Vector[1] codici errori
	 */
	public Vector[] getErrors(Risultati risultati)throws Exception {
		return super.getErrors(risultati);
	}



	/**
	 * Per questo tipo di certificato non viene eseguita alcuna verifica di formato.
	 */
	@Override
	public void verificaFormato(Risultati risultati,Date dataverifica)  throws Exception
	{

	}

	/**
	 * Stato del certificato: restituisce sempre 0 (certificato valido), senza verifica rispetto alla CRL.
	 */
	public int certificateStatus(X509Certificate cert,X509CRL crl,Risultati risultati,Date datarif,boolean is_valid) throws Exception
	{
		return 0;
	}

}

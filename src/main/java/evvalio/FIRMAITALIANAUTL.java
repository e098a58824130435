/*
 * Checks an X509 signing certificate against the Italian signature profile and records each
 * outcome as a flag and code pair on the VerifyChecks held by a RisultatiVerifica. KUCheck tests
 * key usage. When the new-format flag is set, Check runs QCCheck on the QC statements, then
 * inspects the certificate policy and stores its CPS URI and user notice on the results.
 * getCertificateFormatErrors reads back the QC and policy codes those checks leave, so it belongs
 * after them. leggiIDSigner and leggiNome pull the tax code and name parts from the subject DN,
 * picking the layout by the format flag or by the issue date.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;

public class FIRMAITALIANAUTL 
{
 
 /**
  * Selects the new subject layout, with the tax code in serialnumber, over the old slash-separated
  * CN; it also gates the work in Check, the layout in leggiIDSigner and some log messages.
  */
 private boolean nuovoformato=false;
 private X509Certificate cert;

public FIRMAITALIANAUTL(X509Certificate certif,boolean nuovo)throws Exception
{
    cert=certif;
    nuovoformato=nuovo;
}

/**
 * Passes only when nonRepudiation (index 1 of the key usage array) is set and no other bit is. A
 * missing extension gives code 165 and a wrong combination gives 163, while success resets both
 * flag and code to 0. Example: digitalSignature plus nonRepudiation fails with 163 because index 0
 * is true.
 */
public boolean KUCheck(Risultati risultati)throws Exception
  {
      boolean flag=true;
    VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
    boolean []flags = cert.getKeyUsage();
        if (flags==null)
        {
             ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
             ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(165); 
             flag=false;
         }
        else
           if(!flags[1])
                {
                    ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
                    ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(163);
                     flag=false;
                }
                else{  
                       // Any of the other eight bits, such as keyCertSign at index 5, disqualifies
                       // the certificate even though nonRepudiation is set.
                       boolean otherku= (flags[0] || flags[2] || flags[3] || flags[4] || flags[5] || flags[6] || flags[7] || flags[8]);
                        if (otherku) 
                        {
                             flag=false; 
                             vc.setKeyUsageCodeCheck(163);
                             vc.setKeyUsageCheck(1);      
                         }
                       else  
                         {
                             vc.setKeyUsageCodeCheck(0);
                              vc.setKeyUsageCheck(0);
                             flag=true;
                         }  
              }
        
     
     return flag;
     
       
 }
 /**
  * In the old format this returns true and writes nothing to the results. Otherwise the result is
  * false if the QC statements fail or the policy extension is absent (code 85). The classe
  * argument is only handed on to QCCheck.
  */
 public boolean Check(Risultati risultati,String classe)throws Exception
 {
     boolean flag = true;
    boolean ret=true;
    VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
     if (nuovoformato)
      {
       int ORGANIZATIONNAME=0;
       int AKI=0;
       int SKI=0;
       int CDP=0;
       
         ret=this.QCCheck((RisultatiVerifica)risultati,classe);
         
         if (ret) 
         {
                // On failure QCCheck has already stored its own code, so only the flag is set in
                // the else branch; on success both are cleared here.
                vc.setQCCheck(0); 
                vc.setQCCodeCheck(0); 
         }
         else    vc.setQCCheck(1);       
         flag= ret && flag;
         
         String exts[] =CertificateParse.getCertificatePolicyId(cert);
         if (exts==null)
            {
                vc.setCertificatePolicyCheck(1);
                vc.setCertificatePolicyCodeCheck(85); 
                flag=false; 
             }
         else
             {
                vc.setCertificatePolicyCheck(0);
                vc.setCertificatePolicyCodeCheck(0);
                String CPSuri=getCertificatePolicy();
                if (CPSuri!=null)
                    if (!CPSuri.equals(""))
                        risultati.setCertificatePolicyURI(CPSuri);
                 // One-element array used as an out-parameter: oid[0] is read back after the call
                 // as the qualifier OID that goes with the returned notice text.
                 String oid[]=new String[1];
                 String notice=CertificateParse.getCertificatePolicyUserNotice(cert, oid);
                 if (notice!=null)
                 {
                    UserNotice un=new UserNotice();
                    un.setOidPolicyQualifierUN(oid[0]);
                    un.setUserNoticeText(notice);
                    ((RisultatiVerifica)risultati).setUserNotice(un);
                 }
             }

     }
     return flag;
 }
 /**
 * Ritorna l'URI della CPS indicata nella Certificate Policy
 */
public String getCertificatePolicy()throws Exception
{
       boolean flag=false;
       String[] oid=new String[1];
       oid[0]="";
       // The primed OID array is not read afterwards, and only the URI string is returned to the
       // caller.
       return CertificateParse.getCertificatePolicyCPURI(cert,oid);
}

    /**
     * Verifica la presenza di una Organization nel subject
     */
    public boolean getOrganization()throws Exception
   {
       boolean flag=true;
       String DN=cert.getSubjectDN().toString();
       // True only means an o attribute exists; its value is not inspected.
       String org=CertificateParse.getPartFromDN(DN,"o");
       if (org==null) flag=false;
       return flag;
 }
 /**
 * Verifica la presenza dell'Authority Key Identifier
 */
public boolean getAKI()throws Exception{
       boolean flag=true;
       byte aki[] = CertificateParse.getAuthorityKeyId(cert);
       if (aki==null) flag=false;
       return flag;
}
/**
     * Verifica la presenza del Subject Key Identifier
     */
    public boolean getSKI()throws Exception
    {
       boolean flag=true;
       byte ski[] = CertificateParse.getSubjectKeyId(cert);
       if (ski==null) flag=false;
       return flag;
}/**
     * Verifica la presenza di punti di distribuzione di una CRL
     */
    public boolean getCDP()throws Exception{
       boolean flag=true;
       // Any non-null result, even an empty array, counts as having distribution points.
       Object[] cdp=GestoreCRL.GetCRLDP(cert);
       if (cdp==null) flag=false;
       return flag;
}
/**
 * Returns the serialnumber attribute, stripping a prefix only when the separator sits at position
 * 0 of the upper-cased value. The fixed offset of 3 matches the IT: separator that leggiIDSigner
 * passes. Example: it:XYZ upper-cases to IT:XYZ, the match is at 0, and XYZ is returned. A value
 * equal to pseudonimo in any case, or an empty separator, returns the attribute unchanged; a
 * missing attribute gives null.
 */
private String CFNuovoFormato(String separator)
    {
        String codf="";
       String DN=cert.getSubjectDN().toString();
       int sep=0;
       codf=CertificateParse.getPartFromDN(DN,"serialnumber");
       
       if (codf!=null)
       {
        if (codf.equalsIgnoreCase("pseudonimo") || separator.equals("")) return codf;
        sep=codf.toUpperCase().indexOf(separator);
        if (sep==0) codf=codf.substring(sep+3);
       }
       return codf;
 }
/**
 * Expects the CN as segments split by slashes. It skips the first two segments and returns the
 * third, and returns the empty string when fewer than three slashes are found. Example:
 * SURNAME/NAME/CODE/CA yields CODE, while SURNAME/NAME yields an empty string.
 */
private String CFVecchioFormato()
    {
        String codf="";
        String DN=cert.getSubjectDN().toString();
        int sep=0;
        String CF=CertificateParse.getPartFromDN(DN,"cn");
        // toglie il cognome
         sep=CF.indexOf('/');
         if (sep>=0)
         {
            CF=CF.substring(sep+1);
            sep=CF.indexOf('/');
            if (sep>=0)
            {
                // toglie il nome
                CF=CF.substring(sep+1);
                sep=CF.indexOf('/');
                if (sep>=0)
                {
                    // tiene il CF
                    CF=CF.substring(0,sep);
                    return CF;
                }
            }
            else codf="";
        }
        else codf="";
       return codf;
}

   /**
    * Picks the parser from the format flag only: the new format reads serialnumber with the IT:
    * prefix removed, the old format reads the third CN segment.
    */
   public String leggiIDSigner()
   {
    Date validita=new Date(); 
       String codf="";  
        int sep=0;
          validita.setTime(cert.getNotBefore().getTime());
            if (this.nuovoformato) 
            {
               codf=CFNuovoFormato("IT:");     
            }
            else 
         {
            codf= CFVecchioFormato(); 
         }
            
        return codf;
   }

/**
 * Returns a two-element array, choosing the layout by the certificate's notBefore rather than by
 * the format flag. Before a fixed cutoff it takes the first two CN segments in the order [surname,
 * name]; from the cutoff on it takes the givenname and surname attributes in the order [givenname,
 * surname]. Missing parts become the literal string NULL.
 */
public String[] leggiNome()
   {
       Date validita=new Date(); 
       int iret=0;
       String codf="";  
       String DN=cert.getSubjectDN().toString();
       String CF=CertificateParse.getPartFromDN(DN,"cn");
       int sep=0;
       String NOME[];
       validita.setTime(cert.getNotBefore().getTime());
       Calendar cl=Calendar.getInstance();
       cl.set(2006,8,3);
       Date inizio=cert.getNotBefore();
       NOME=new String[2];
       // after(inizio) is true when notBefore is strictly earlier than the cutoff, which selects
       // the slash-separated CN layout.
       if (cl.getTime().after(inizio)) 
       // composizione cn=<cognome>/<nome>/<cod.fiscale>/CA 
       // per i certificati emessi prima del 3/9/2006
       {
         // Example: A/B/C/CA gives {A, B}, A/B gives {A, NULL}, and a CN with no slash gives
         // {NULL, NULL}.
         sep=CF.indexOf('/');
         if (sep>=0)
         {
            NOME[0]=CF.substring(0,sep);
            CF=CF.substring(sep+1);
            sep=CF.indexOf('/');
            if (sep>=0)
                NOME[1]=CF.substring(0,sep);
            else
                NOME[1]="NULL";
        }
        else
            {   
                NOME[0]="NULL";
                NOME[1]="NULL";
            }
       }
       else
       {
            codf=CertificateParse.getPartFromDN(DN,"serialnumber");
            NOME[0]=CertificateParse.getPartFromDN(DN,"givenname");
            if (NOME[0]==null)  NOME[0]="NULL";
            NOME[1]=CertificateParse.getPartFromDN(DN,"surname");
            if (NOME[1]==null)  NOME[1]="NULL";
            if (codf!=null)
                {
                   sep= codf.indexOf(':');
                    if (sep>0)
                      codf=codf.substring(sep+1);
                }
       }
       return NOME;
    }
    /**
     * Walks the QC statement OIDs and records compliance, limit value, retention period and SSCD
     * on the results. It passes only if the compliance, retention and SSCD statements are all
     * present; the limit value is optional. With no statements the code is 158.
     */
    public boolean QCCheck(RisultatiVerifica risultati,String classe)throws Exception
    {
        Collection coll=CertificateParse.getQcStatementIds(cert);
        boolean flag=true;
        
        VerifyChecks vc = risultati.getVerifyChecks();
        
        int size=coll.size();
        if (size==0) 
        {
            
            flag=false;
            vc.setQCCheck(1) ;
            vc.setQCCodeCheck(158);
            return flag;
        }
        boolean QcCompliance=false;
        boolean QcRetention=false;
        boolean QcSSCD=false;
            if (coll!=null)
             {
               Iterator i = coll.iterator();
               while (i.hasNext())
               {
                   String oid=(String)i.next();
                   if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.getId()))
                   {
                     risultati.setQcCompliance(true);
                     QcCompliance=true;
                   }
                   else if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue.getId()))
                        {
                        String limit=CertificateParse.getQcStatementValueLimit(cert);
                        risultati.setQcLimitValue(limit);
                        }
                        else if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod.getId()))
                             {
                                int ret=CertificateParse.getQcStatementRetentionLimit(cert);
                                // The retention period is stored as a decimal string.
                                risultati.setQcRetentionPeriod((new Integer(ret))+"");
                                QcRetention=true;
                             }
                               else if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.getId()))
                                    {
                                        risultati.setQcsscd(true);
                                         QcSSCD=true;
                                    }
            
         }
       }
            // Each missing statement overwrites the code in turn, so the last failing test wins.
            // Example: with retention and SSCD both missing, 159 is replaced by 161. On success no
            // code is written here, and Check clears it.
            if (!QcRetention)
            {
                vc.setQCCodeCheck(159);
            }
            if (!QcCompliance)
            {
                vc.setQCCodeCheck(160);
                 risultati.setQcCompliance(false);
            }
            if (!QcSSCD)
            {
                vc.setQCCodeCheck(161);
                risultati.setQcsscd(false);
            }
            if (QcRetention && QcCompliance && QcSSCD)
                flag=true;
            else
                flag=false;

        return flag;
    }
  
      /**
       * Returns two parallel vectors: v[0] holds error texts and v[1] the matching Integer codes.
       * There is at most one entry from the QC code and one from the policy code. Example: in the
       * new format, QC code 160 with policy code 85 gives two messages and codes {160, 85}.
       */
      public Vector[] getCertificateFormatErrors(Risultati risultati)throws Exception
      {  
        Vector v[]=new Vector[2];
        v[0]=new Vector();
        v[1]=new Vector();
        String err="";
        VerifyChecks vc= ((RisultatiVerifica)risultati).getVerifyChecks();
        int code=vc.getQCCodeCheck();
        switch(code)
        {
            // Codes 158 to 161 become errors in either format; code 0, the unknown marker and any
            // other value are only logged.
            case 0:utils.writeLog3("QCStatement presenti");break;
        // QCStatements non valutati
            case parameters.UNKNOWN_QCSTATEMENT:  if (this.nuovoformato) utils.writeLog4("QCstatements non valutati");break;
        // QCStatements non presenti
            case 158: err="QCStatement non presenti"; break;
        // QCRetention non presente
            case 159:err="QCstatements non conformi: QCRetention non presente"; break;
        // QCCompliance   
            case 160:err="QCstatements non conformi: QCompliance non presente"; break;
        // QCSSCD   
           case 161: err="QCstatements non conformi: QCSSCD non presente"; break;
        // caso non valutato qualunque 
            default: if (this.nuovoformato) utils.writeLog2("*QCstatements non valutati*");break;
        }
        if (!err.equals(""))
        {   v[0].add(err);
            v[1].add(new Integer(code));
            utils.writeLog2(err);
        }
        // err is reset so a QC error is not added a second time under the policy code.
        err="";
        code=vc.getCertificatePolicyCodeCheck();
        switch(code)
        {
            case 0: utils.writeLog3("Estensione Certificate Policy presente");break;
        // Certificate Policy non valutata
            case 19:
            // Code 19 falls through to the unknown-policy case, so it is only logged and never
            // reported as an error.
            case parameters.UNKNOWN_CERTIFICATEPOLICY:  if (this.nuovoformato) utils.writeLog4("Estensione Certificate Policy non valutata");break;
        // Certificate policy non presente
            case 85:  if (this.nuovoformato) err="Estensione Certificate Policy non presente";break;
            // Policy code 85 is reported only in the new format; in the old format it, like any
            // unlisted code, produces nothing.
            default: if (this.nuovoformato) utils.writeLog2("*Estensione Certificate Policy non valutata*"); break;
        }
        if (!err.equals("")) 
           { v[0].add(err);
             v[1].add(new Integer(code));
             utils.writeLog2(err);
           }
        // recupera la notice 
        UserNotice un=((RisultatiVerifica)risultati).getUserNotice();
        // The user notice is only logged and never added to the returned vectors.
        if (un!=null) utils.writeLog3("Usernotice: "+un.getUserNoticeText());
        
        return v;
    
}
}

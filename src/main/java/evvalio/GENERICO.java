package evvalio;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/*
non fornisce alcun controllo sul certificato
*/
public class GENERICO  extends Certificato
{
    public GENERICO(X509Certificate _certificato,String _cartella, Boolean _check_crl)throws Exception
    {
        super(_certificato,_cartella,_check_crl);
    }

    @Override
    public boolean Check(Risultati risultati)throws Exception
    {
        return true;
    }

    @Override
    public boolean KUCheck(Risultati risultati)throws Exception
    {
        return true;
    }
    
    @Override
    public String leggiIDSigner()
    {
        return "";
    }
 @Override
      public Vector[] getCertificateFormatErrors(Risultati risultati)throws Exception
{
         return super.getCertificateFormatErrors(risultati);
}

     @Override
    public Vector[] getErrors(Risultati risultati)throws Exception
    {
       return super.getErrors(risultati);
    }
 @Override
      public void verificaFormato(Risultati risultati,Date data)throws Exception
      {
        
      }

    /**
     * Non verifica lo stato del certificato: ritorna sempre 0
     * @param cert 
     * @param crl 
     * @param risultati 
     * @param datarif Data della firma da verificare
     * @param is_valid 
     * @throws java.lang.Exception
     */
   public int certificateStatus(X509Certificate cert,X509CRL crl,Risultati risultati,Date datarif,boolean is_valid)throws Exception
   {
	return 0;
	
 }
}

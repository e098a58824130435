package evvalio;

import exceptions.FormatCheckNotAllowedException;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * Fornisce il setup per la verifica di un documento se il certificato di firma presenta il KeyUsage
 * per essere utilizzato come cifratura
 */
public class CIFRA extends Certificato{
   
    /**
     * Costruttore
     * 
     * @param _certificato certificato in verifica
     * @param _cartella Nome del file di firma
     * @param check_crl flag di controllo del crl
     * @throws Exception
     */
    public CIFRA(X509Certificate _certificato, String _cartella, Boolean check_crl)
        throws Exception
    {
        super(_certificato, _cartella, check_crl);
    }

    /**
     * Identificativo del firmatario, non disponibile per un certificato di cifratura
     */
    public String leggiIDSigner()
    {
        // An encryption certificate has no signer identifier, so this always returns null.
        return null;
    }

    /**
     * Controllo del formato del documento
     * 
     * @param risultati Risultati risultati delle verifiche
     * @throws Exception
     */
    public boolean Check(Risultati risultati)
            throws Exception
        {
        	// Document format is not checked for an encryption certificate, so this always passes.
            return true;
        }
    
    /**
     * Lettura del KeyUsage
     * 
     * @param risultati Risultati risultati delle verifiche
     * @return boolean esito della verifica
     * @throws Exception
     */
    public boolean KUCheck(Risultati risultati) throws Exception{
    	boolean flag = true;
        boolean flags[] = null;
        flags = cert.getKeyUsage();
        // A null result means the certificate has no KeyUsage extension, reported with code 165.
        if(flags == null){
            ((RisultatiVerifica) (risultati)).getVerifyChecks().setKeyUsageCheck(1);
            ((RisultatiVerifica) (risultati)).getVerifyChecks().setKeyUsageCodeCheck(165);
            flag = false;
        } else
        if(!flags[2]){
            ((RisultatiVerifica) (risultati)).getVerifyChecks().setKeyUsageCheck(1);
            ((RisultatiVerifica) (risultati)).getVerifyChecks().setKeyUsageCheck(1);
            ((RisultatiVerifica) (risultati)).getVerifyChecks().setKeyUsageCodeCheck(163);
            flag = false;
        } else
        {
            // Bit 2 is keyEncipherment. Any other usage except dataEncipherment (bit 3) fails with
            // code 163. Only the path with keyEncipherment alone, or with dataEncipherment, sets
            // both results to 0.
            boolean otherku = flags[0] || flags[1] || flags[4] || flags[5] || flags[6] || flags[7] || flags[8];
            if(otherku)
            {
                flag = false;
                ((RisultatiVerifica) (risultati)).getVerifyChecks().setKeyUsageCodeCheck(163);
                ((RisultatiVerifica) (risultati)).getVerifyChecks().setKeyUsageCheck(1);
            } else
            {
                ((RisultatiVerifica) (risultati)).getVerifyChecks().setKeyUsageCodeCheck(0);
                ((RisultatiVerifica) (risultati)).getVerifyChecks().setKeyUsageCheck(0);
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Errori del certificato
     * 
     * @param risultati Risultati risultati della verifica
     */
    public Vector[] getCertificateFormatErrors(Risultati risultati)
            throws Exception
    {
        return super.getCertificateFormatErrors(risultati);
    }

    /**
     * Errori annotati nella verifica
     * 
     * @param risultati Risultati risultati della verifica
     */
    public Vector[] getErrors(Risultati risultati)
    	        throws Exception
    	    {
    	        return super.getErrors(risultati);
    	    }
    
    /**
     * Elenco degli errori formali contenuti nel documento
     * 
     * @param risultati Risultati risultati della verifica
     * @return Vector[] elenco degli errori
     * @throws Exception
     */
    public Vector[] getFormatErrors(Risultati risultati)
        throws Exception
    {
        // Always two empty vectors, because no format check is done for an encryption certificate.
        Vector v[] = new Vector[2];
        v[0] = new Vector();
        v[1] = new Vector();
        return v;
    }
    

    /**
     * Verifica del documento
     * 
     * @param risultati Risultati risultati della verifica
     * @param data Date data di verifica
     * @throws Exception
     */
    public void verificaFormato(Risultati risultati,Date data)
        throws Exception
    {
        // Format verification is refused for an encryption certificate, so callers must handle
        // this exception.
        throw new FormatCheckNotAllowedException("Non e' possibile eseguire la verifica del formato");
    }

	public int certificateStatus(X509Certificate cert, X509CRL crl,
			Risultati risultati, Date datarif, boolean is_valid)
			throws Exception {
		// Always returns 0 regardless of the CRL and dates passed in.
		return 0;
	}
}

package evvalio;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * Classe utilizzata per la verifica di un semplice certificato in formato BASE-64 o DER
 */

public class CERTIFICATOBASE extends Certificato{

    
    /**
     * Costruttore
     * 
     * @param _certificato certificato in verifica
     * @param _cartella nome del file del certificato
     * @param _check_crl flag di controllo del crl
     * @throws Exception
     */
    public CERTIFICATOBASE(X509Certificate _certificato,String _cartella,Boolean _check_crl)throws Exception{
        super(_certificato,_cartella,_check_crl);
    }
     
    /**
     * Controllo della modalita' di firma del documento
     * Non effettua alcun controllo in quanto la verifica e' relativa alla sola verifica
     * dei certificati
     * 
     * @param risultati 
     * @return
     * @throws Exception
     */
    public boolean Check(Risultati risultati)throws Exception{
        // A bare certificate has no CAdES structure, so both CAdES results are set to 0 and the
        // check always passes.
        risultati.getVerifyChecks().setIsCadesCodeCheck(0);
        risultati.getVerifyChecks().setIsCadesCheck(0);
        return true;
    }
    
    /**
     * Controllo del keyUsage
     * Non effettua alcun controllo in quanto la verifica e' relativa alla sola verifica
     * dei certificati
     * 
     * @param risultati Risultati risultati della verifica
     * @return boolean Esito della verifica
     */
    public boolean KUCheck(Risultati risultati)throws Exception{
        // Key usage is not restricted for a plain certificate check, so this always returns true.
        return true;
    }

     public String leggiIDSigner(){
        // Returns an empty string, not null, because a plain certificate has no signer identifier.
        return "";
    }
     
    /**
     * Elenco degli errori locati nel certificato
     * 
     * @param risultati Risultati risultati della verifica
     * @return Vector[] errori
     * @throws Exception
     */
    public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception{
        return super.getCertificateFormatErrors(risultati);
    }
    
    /**
     * Elenco degli errori annotati nella verifica del certificato
     * 
     * @param risultati Risultati risultati della verifica
     * @return Vector[] errori
     * @throws Exception
     */
    
    public Vector[] getErrors(Risultati risultati) throws Exception{
        return super.getErrors(risultati);
    }

     /**
     * Verifica dell'integrita' del formato 
     * Delega la verifica alla classe base
     * 
     * @param risultati
     * @param data Data di verifica del certificato
     * @throws Exception
     */
     public void verificaIntegrita(Risultati risultati, Date data) throws Exception{
        super.verificaIntegrita(risultati,data);
    }
     
    /**
     * Verifica del formato 
     * Questa versione non effettua alcuna verifica perche' e' relativa ad un certificato 
     * 
     * @param risultati Risultati risultati della verifica
     * @param dataverifica Data di verifica del certificato
     * @throws Exception
     */
    public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception{
    }

	public int certificateStatus(X509Certificate cert, X509CRL crl, Risultati risultati, Date datarif, boolean is_valid)
			throws Exception {
		// Always returns 0 regardless of the CRL, datarif or is_valid passed in.
		return 0;
	}
     
}

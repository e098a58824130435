package certstore;

import evvalio.utils;

/**
 * Certstore di una cartella di CA (CERTSSTORE/CA/cartella): le operazioni sono in CertsStoreUtils.
 */
public class CertsStore extends CertsStoreUtils
{
	public CertsStore(String cartella)
	{
		super(cartella);
	}

	/**
	 * Restituisce il CertsStore della cartella caricato nel CertStorePool. Una cartella che il
	 * pool non ha caricato da' un CertsStore con indice vuoto, nel quale nessuna CA e' attendibile.
	 */
	public static CertsStore getInstance(String cartella)
	{
		CertsStore cs = (cartella == null) ? null : CertStorePool.getCertStore(cartella);
		if (cs == null)
		{
			utils.writeLog3("Cartella " + cartella + " non caricata nel CertStorePool: nessuna CA attendibile");
			cs = new CertsStore(cartella);
			cs.setIndex(new IndexTable());
		}
		return cs;
	}
}

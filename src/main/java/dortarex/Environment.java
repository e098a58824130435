package dortarex;

import java.security.Provider;
import java.security.Security;

/**
 * Permette la definizione del provider utilizzato per la creazione e verifica
 * della firma xml
 */
public class Environment {

	/**
	 * Metodo per indicare quali librerie utilizzare per firmare
	 * 
	 * @param provider
	 *            Nome del provider
	 * @return Provider
	 */
	public static Provider setXmlDsigProvider(String provider) {
		Provider prov = null;

		// Returns null when no provider with this name is registered; the result is passed on
		// unchanged.
		prov = Security.getProvider(provider);

		return prov;
	}

}

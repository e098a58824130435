package evvalio;

/**
 * Impostazioni date da programma invece che dal file di properties: ogni set_ scrive subito il
 * parametro corrispondente; il tipo di vault e' letto da initEnv.loadSignEnv(Property).
 */
public class Property {
	private int tipoVault = parameters.TIPOVAULT_PKCS12;

	/** Keystore di firma (SIGNKEY). */
	public void set_signature_RepositoryPath(String path) {
		parameters.PAR_SIGNKEY = path;
	}

	/** Key usage del certificato di firma (KEYUSAGEALLOWED). */
	public void set_signature_SignatureKU(String ku) {
		parameters.PAR_KEYUSAGEALLOWED = ku;
	}

	/** parameters.TIPOVAULT_SMARTCARD o TIPOVAULT_PKCS12. */
	public void set_signature_TipoVault(int tipo) {
		tipoVault = tipo;
	}

	public int get_signature_TipoVault() {
		return tipoVault;
	}

	/** Password del keystore di firma. */
	public void set_signature_SignaturePassword(String pwd) {
		parameters.PAR_SIGNATURE_PWD = pwd;
	}

	/** "1" firma CAdES (SIGNASCADES). */
	public void set_signature_SignAsCades(String cades) {
		parameters.PAR_SIGNASCADES = cades;
	}

	/** "1" controllo del formato (FORMATCHECK). */
	public void set_signature_FormatCheck(String check) {
		parameters.PAR_FORMATCHECK = check;
	}

	/** "1" controllo del certificato (CERTIFICATECHECK). */
	public void set_certificate_Check(String check) {
		parameters.PAR_CERTIFICATECHECK = check;
	}
}

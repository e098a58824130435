package evvalio;
public class initEnv extends initEnvutil {

	/**
	 * Apre il vault di firma con le impostazioni della Property (gia' scritte in parameters dai
	 * suoi set_): keystore PAR_SIGNKEY con la password PAR_SIGNATURE_PWD.
	 */
	public static Vault loadSignEnv(Property p) throws Exception {
		Vault v = loadSignEnv(parameters.PAR_SIGNKEY, parameters.PAR_SIGNATURE_PWD, p.get_signature_TipoVault());
		// Keys read from a key store are used through BouncyCastle.
		if (p.get_signature_TipoVault() != parameters.TIPOVAULT_SMARTCARD)
			signer.setProviderName("BC");
		return v;
	}
}

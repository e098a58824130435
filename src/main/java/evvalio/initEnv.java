package evvalio;
public class initEnv extends initEnvutil {

	/**
	 * Apre il vault di firma con le impostazioni della Property (gia' scritte in parameters dai
	 * suoi set_): keystore PAR_SIGNKEY con la password PAR_SIGNATURE_PWD.
	 */
	public static Vault loadSignEnv(Property p) throws Exception {
		return loadSignEnv(parameters.PAR_SIGNKEY, parameters.PAR_SIGNATURE_PWD, p.get_signature_TipoVault());
	}
}

/*
 * Stand-in for the commercial IAIK provider, which no registry serves: a Provider named "IAIK"
 * offering only the key store type that esempi.EsempioCopiaKeystore reads, "IAIKKeyStore", handed
 * on to BouncyCastle's PKCS12 key store (so an "IAIKKeyStore" file here is a PKCS12 file).
 */
package iaik.security.provider;

public class IAIK extends java.security.Provider {
	public IAIK() {
		super("IAIK", 1.0, "stand-in");
		put("KeyStore.IAIKKeyStore", "org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi$BCPKCS12KeyStore");
	}
}

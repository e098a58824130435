/*
 * Registers the IAIK and Bouncy Castle providers, opens a PKCS12 keystore through Vault with the
 * "BC" provider, then calls cambioPassword on it.
 */
package esempi;

import evvalio.Vault;

import iaik.security.provider.IAIK;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class esCambioPwdKs {

	public static void main(String[] args) throws Exception {

		IAIK provider = new IAIK();
		// addProvider returns the provider's 1-based position, or -1 when that provider is already
		// installed.
		int ipos = Security.addProvider(provider);
		System.out.println("posizione iaik: "+ipos);


		ipos = Security.addProvider(new BouncyCastleProvider());
		System.out.println("posizione bc: "+ipos);

		Vault vault = new Vault("D:\\Progetti\\Crittografia\\certificati\\keystore_orig.p12","PKCS12","BC");
		vault.Open("123456");

		vault.cambioPassword("123456");

		System.out.println("Cambio password eseguita");

	}

}

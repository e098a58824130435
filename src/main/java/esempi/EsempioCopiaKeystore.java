/*
 * Registers the IAIK and Bouncy Castle JCA providers, then opens an IAIK-format keystore through
 * Vault and copies it with copiaKs into a PKCS12 keystore handled by the BC provider.
 */
package esempi;

import evvalio.Vault;

import iaik.security.provider.IAIK;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Copy of an IAIK keystore into a PKCS12 keystore with the BC provider
 */
public class EsempioCopiaKeystore {

	
	public static void main(String[] args) throws Exception {
		IAIK provider = new IAIK();
		// addProvider returns the provider's 1-based preference position, or -1 when it is already
		// installed.
		int ipos = Security.addProvider(provider);
		System.out.println("posizione iaik: "+ipos);
		ipos = Security.addProvider(new BouncyCastleProvider());
		System.out.println("posizione bc: "+ipos);
		Vault vault = new Vault("D:\\Progetti\\workspaceiaik\\exported3.ks" , "IAIKKeyStore" , "IAIK");
		vault.Open("KEYSTORE_PASSWORD");
		vault.copiaKs("KEYSTORE_PASSWORD", "D:\\Progetti\\workspaceiaik\\UTEF3.P12" , "PKCS12" , "BC");
	}

}

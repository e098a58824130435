package evvalio;

import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Firma e verifica RSA (SHA256withRSA) di un blocco di dati, usata per controllare che una
 * chiave privata corrisponda a un certificato.
 */
public class RSA {
	private static RSAPublicKey chiavePubblica = null;
	private static byte[] dati = null;

	/**
	 * Imposta la chiave pubblica usata da verify e i dati firmati da sign.
	 */
	public static void setData(RSAPrivateKey privateKey, RSAPublicKey publicKey, byte[] data) {
		chiavePubblica = publicKey;
		dati = data;
	}

	/**
	 * @return la firma dei dati impostati con setData
	 */
	public static byte[] sign(RSAPrivateKey privateKey) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(privateKey);
		s.update(dati);
		return s.sign();
	}

	/**
	 * @return true se firma e' la firma di data con la chiave pubblica impostata con setData
	 */
	public static boolean verify(byte[] firma, byte[] data) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(chiavePubblica);
		s.update(data);
		try {
			return s.verify(firma);
		}
		catch (SignatureException e) {
			// A signature made with a key of another length is not even well formed.
			return false;
		}
	}
}

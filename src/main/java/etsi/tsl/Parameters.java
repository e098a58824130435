package etsi.tsl;

/**
 * Firmatari attesi delle liste di fiducia, confrontati da GestTSL.isValidSignerCertificate:
 * impronta SHA-1 in Base64 (28 caratteri, finale "=") del certificato di chi firma la lista.
 * I valori reali non sono noti qui: li imposta il chiamante. Lasciati a null, ogni firma
 * valida risulta di un firmatario non atteso (codice 11).
 */
public class Parameters {

	/** Firmatario atteso della lista europea (verifyEUSignature). */
	public static String EUCERT = null;

	/** Firmatario atteso della lista italiana (verifyITSignature). */
	public static String ITCERT = null;
}

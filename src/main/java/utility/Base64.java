package utility;

public class Base64 {

	/**
	 * Base64 standard su una sola riga.
	 */
	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}

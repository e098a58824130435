package exceptions;

/**
 * Dati in ingresso non nel formato atteso (ad esempio una busta che non e' CMS).
 */
public class MalformedDataException extends Exception {

	public MalformedDataException(String message) {
		super(message);
	}

	public MalformedDataException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked exception that carries only a message, with no cause.
 */
package exceptions;

public class FormatCheckNotAllowedException extends Exception {

	public FormatCheckNotAllowedException(String message) {
		super(message);
	}
}

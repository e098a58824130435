package utility;

import java.util.Stack;

/**
 * Stack of Errors[], one per envelope level, filled by VerifyUtils.getNestedVerifyResults in the
 * order the result levels are popped. topErrori removes the element it returns.
 */
public class PilaErroriVerifica {

	private Stack pila = new Stack();

	/**
	 * A null array is not stored.
	 */
	public void pushErrori(Errors[] errori) {
		if (errori != null) pila.push(errori);
	}

	/**
	 * Pops the last pushed errors; null when the stack is empty.
	 */
	public Errors[] topErrori() {
		if (pila.isEmpty()) return null;
		return (Errors[]) pila.pop();
	}

	public int numeroElementi() {
		return pila.size();
	}
}

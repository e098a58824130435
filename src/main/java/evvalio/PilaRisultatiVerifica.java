package evvalio;

import java.util.Stack;

/**
 * Stack of verification results, one RisultatiVerifica[] per envelope level of a nested
 * signature. topRisultati removes the element it returns.
 */
public class PilaRisultatiVerifica {

	private Stack pila = new Stack();

	/**
	 * A null array is not stored.
	 */
	public void pushRisultati(RisultatiVerifica[] risultati) {
		if (risultati != null) pila.push(risultati);
	}

	/**
	 * Pops the last pushed results; null when the stack is empty.
	 */
	public RisultatiVerifica[] topRisultati() {
		if (pila.isEmpty()) return null;
		return (RisultatiVerifica[]) pila.pop();
	}

	public int numeroElementi() {
		return pila.size();
	}

	/**
	 * Same as numeroElementi.
	 */
	public int numElementi() {
		return pila.size();
	}

	/**
	 * A new stack with the same arrays in the same order, so that popping it leaves this one
	 * untouched. The results themselves are shared.
	 */
	public PilaRisultatiVerifica copia() {
		PilaRisultatiVerifica copia = new PilaRisultatiVerifica();
		copia.pila.addAll(pila);
		return copia;
	}
}

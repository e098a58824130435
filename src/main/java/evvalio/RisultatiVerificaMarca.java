package evvalio;

/**
 * Outcome of the verification of a timestamp token, with the document it stamps and the
 * algorithm of its message imprint.
 */
public class RisultatiVerificaMarca extends Risultati {

	private String documento = "";
	private String imprintAlgorithm = "";
	private String imprintAlgorithmOid = "";

	public RisultatiVerificaMarca() {
		errors = new VerifyChecksMarca();
	}

	public void setDocumento(String _documento) {
		documento = _documento;
	}

	public void setImprintAlgorithm(String _imprintAlgorithm) {
		imprintAlgorithm = _imprintAlgorithm;
	}

	public void setImprintAlgorithmOid(String _imprintAlgorithmOid) {
		imprintAlgorithmOid = _imprintAlgorithmOid;
	}
}

package utility;

import java.security.cert.X509Certificate;

/**
 * Errors and warnings found for one signer (firmatario), as built by VerifyUtils: each list is
 * kept both as messages and as codes in the same order; a list never set stays null. The
 * errors of the signer's timestamp and of its countersigners hang from it.
 */
public class Errors {

	private String firmatario;
	private X509Certificate certificato = null;
	private int numErrori = 0;
	private String[] erroriCertificato = null;
	private Integer[] codiciErroriCertificato = null;
	private String[] erroriFormatoCertificato = null;
	private Integer[] codiciErroriFormatoCertificato = null;
	private String[] erroriFormato = null;
	private Integer[] codiciErroriFormato = null;
	private String[] warnings = null;
	private Integer[] codiciWarnings = null;
	private Errors erroriMarca = null;
	private Errors[] listCounterSigners = null;

	public Errors(String _firmatario) {
		firmatario = _firmatario;
	}

	public String getFirmatario() {
		return firmatario;
	}

	public void setCertificato(X509Certificate _certificato) {
		certificato = _certificato;
	}

	public void setNumErrori(int _numErrori) {
		numErrori = _numErrori;
	}

	public int getNumErrori() {
		return numErrori;
	}

	/**
	 * Number of warning codes recorded; 0 when none.
	 */
	public int getNumWarnings() {
		return codiciWarnings == null ? 0 : codiciWarnings.length;
	}

	public void setErroriCertificato(String[] errori) {
		erroriCertificato = errori;
	}

	public void setErroriCertificato(Integer[] codici) {
		codiciErroriCertificato = codici;
	}

	public String[] getErroriCertificato() {
		return erroriCertificato;
	}

	public Integer[] getCodiciErroriCertificato() {
		return codiciErroriCertificato;
	}

	public void setErroriFormatoCertificato(String[] errori) {
		erroriFormatoCertificato = errori;
	}

	public void setErroriFormatoCertificato(Integer[] codici) {
		codiciErroriFormatoCertificato = codici;
	}

	public void setErroriFormato(String[] errori) {
		erroriFormato = errori;
	}

	public void setErroriFormato(Integer[] codici) {
		codiciErroriFormato = codici;
	}

	public String[] getErroriFormato() {
		return erroriFormato;
	}

	public Integer[] getCodiciErroriFormato() {
		return codiciErroriFormato;
	}

	public void setWarnings(String[] _warnings) {
		warnings = _warnings;
	}

	public void setWarnings(Integer[] codici) {
		codiciWarnings = codici;
	}

	public String[] getWarnings() {
		return warnings;
	}

	public Integer[] getCodiciWarnings() {
		return codiciWarnings;
	}

	public void setErroriMarca(Errors _erroriMarca) {
		erroriMarca = _erroriMarca;
	}

	public Errors getErroriMarca() {
		return erroriMarca;
	}

	public void setListCounterSigners(Errors[] _listCounterSigners) {
		listCounterSigners = _listCounterSigners;
	}

	public Errors[] getListCounterSigners() {
		return listCounterSigners;
	}
}

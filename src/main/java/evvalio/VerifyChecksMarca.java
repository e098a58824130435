package evvalio;

/**
 * Checks of a timestamp: the common checks plus the correspondence between the token imprint and
 * the document (code 36 until evaluated, 406 on mismatch).
 */
public class VerifyChecksMarca extends Checks {

	private int DOCUMENT_CORRESPONDENCE = 0;
	private int DOCUMENT_CORRESPONDENCE_CODE = parameters.UNKNOWN_DOCUMENT_CORRISPONDENCE;

	/**
	 * A timestamp that does not match its document counts as one more error.
	 */
	public int checksWithErrors() {
		return super.checksWithErrors() + DOCUMENT_CORRESPONDENCE;
	}

	public int getDocumentCorrespondenceCodeCheck() {
		return DOCUMENT_CORRESPONDENCE_CODE;
	}
	public void setDocumentCorrespondenceCheck(int document_correspondence) {
		DOCUMENT_CORRESPONDENCE = document_correspondence;
	}
	public void setDocumentCorrespondenceCodeCheck(int document_correspondence_code) {
		DOCUMENT_CORRESPONDENCE_CODE = document_correspondence_code;
	}
}

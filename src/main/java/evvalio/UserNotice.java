package evvalio;

/**
 * User notice read from the certificate policies of a certificate: the policy qualifier OID and
 * its explicit text.
 */
public class UserNotice {

	private String oidPolicyQualifierUN = "";
	private String userNoticeText = "";

	public String getOidPolicyQualifierUN() {
		return oidPolicyQualifierUN;
	}

	public void setOidPolicyQualifierUN(String _oid) {
		oidPolicyQualifierUN = _oid;
	}

	public String getUserNoticeText() {
		return userNoticeText;
	}

	public void setUserNoticeText(String _text) {
		userNoticeText = _text;
	}
}

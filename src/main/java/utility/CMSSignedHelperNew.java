package utility;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;

/**
 * Names of digest algorithms by OID, in the form MessageDigest.getInstance accepts ("SHA1",
 * "SHA256", ...). RSA signature OIDs, which some signers put in place of the digest OID, map to
 * their digest.
 */
public class CMSSignedHelperNew {

	private static final Map digestAlgs = new HashMap();

	static {
		digestAlgs.put(PKCSObjectIdentifiers.md5.getId(), "MD5");
		digestAlgs.put(OIWObjectIdentifiers.idSHA1.getId(), "SHA1");
		digestAlgs.put(NISTObjectIdentifiers.id_sha224.getId(), "SHA224");
		digestAlgs.put(NISTObjectIdentifiers.id_sha256.getId(), "SHA256");
		digestAlgs.put(NISTObjectIdentifiers.id_sha384.getId(), "SHA384");
		digestAlgs.put(NISTObjectIdentifiers.id_sha512.getId(), "SHA512");
		digestAlgs.put(TeleTrusTObjectIdentifiers.ripemd160.getId(), "RIPEMD160");
		digestAlgs.put(PKCSObjectIdentifiers.md5WithRSAEncryption.getId(), "MD5");
		digestAlgs.put(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "SHA1");
		digestAlgs.put(PKCSObjectIdentifiers.sha224WithRSAEncryption.getId(), "SHA224");
		digestAlgs.put(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), "SHA256");
		digestAlgs.put(PKCSObjectIdentifiers.sha384WithRSAEncryption.getId(), "SHA384");
		digestAlgs.put(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(), "SHA512");
	}

	/**
	 * An unknown OID is returned as it is.
	 */
	public String getDigestAlgName(String digestAlgOID) {
		String algName = (String) digestAlgs.get(digestAlgOID);
		if (algName != null) return algName;
		return digestAlgOID;
	}
}

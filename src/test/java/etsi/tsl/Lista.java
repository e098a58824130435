/*
 * Builds small ETSI trusted lists as XML text and signs them. it() and eu() return unsigned
 * strings, which tests can edit or strip before calling firma. firma parses the text, adds an
 * enveloped XML signature and serializes the signed document back to bytes. impronta gives a
 * certificate's fingerprint in the form Parameters.ITCERT and EUCERT are compared against.
 */
package etsi.tsl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import evvalio.Pki;

/**
 * Test helper: small trusted lists written for the tests — an Italian one with one provider and
 * two services (a CA and a TSA), a European one pointing to it — enveloped-signed with the JDK's
 * javax.xml.crypto.dsig (RSA-SHA256, the whole list and, unless told otherwise, the KeyInfo).
 */
public class Lista {

	/**
	 * Tests use these names to find the services in printed output and to alter signed bytes.
	 */
	static final String CA = "Servizio CA", TSA = "Servizio TSA";

	/**
	 * The shared header declares the tsl and at namespaces and the Id "TSL-PROVA" and leaves
	 * SchemeInformation open; it() and eu() each fill and close it.
	 */
	private static final String TESTA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<tsl:TrustServiceStatusList xmlns:tsl=\"http://uri.etsi.org/02231/v2#\""
			+ " xmlns:at=\"http://uri.etsi.org/02231/v2/additionaltypes#\""
			+ " TSLTag=\"http://uri.etsi.org/02231/TSLTag\" Id=\"TSL-PROVA\"><tsl:SchemeInformation>";

	/** The Italian list: territory IT, the CA service (certificate and subject name) and the TSA service. */
	public static String it(X509Certificate ca, X509Certificate tsa) throws Exception {
		// Only the CA service carries its subject name, and its accredited status differs from the
		// TSA's expired one, so the tests can tell the two apart.
		return TESTA + "<tsl:SchemeTerritory>IT</tsl:SchemeTerritory>"
				+ "<tsl:NextUpdate><tsl:dateTime>2030-06-01T00:00:00Z</tsl:dateTime></tsl:NextUpdate>"
				+ "</tsl:SchemeInformation><tsl:TrustServiceProviderList><tsl:TrustServiceProvider><tsl:TSPServices>"
				+ servizio(GestTSL.ID_CA, CA, GestTSL.STATUS_ACCREDITED, ca, true)
				+ servizio(GestTSL.ID_TSA, TSA, GestTSL.STATUS_EXPIRED, tsa, false)
				+ "</tsl:TSPServices></tsl:TrustServiceProvider></tsl:TrustServiceProviderList></tsl:TrustServiceStatusList>";
	}

	/**
	 * When soggetto is true, a second DigitalId with the certificate's subject name follows the
	 * one holding the certificate.
	 */
	private static String servizio(String tipo, String nome, String stato, X509Certificate c, boolean soggetto)
			throws Exception {
		return "<tsl:TSPService><tsl:ServiceInformation><tsl:ServiceTypeIdentifier>" + tipo
				+ "</tsl:ServiceTypeIdentifier><tsl:ServiceName><tsl:Name xml:lang=\"it\">" + nome
				+ "</tsl:Name></tsl:ServiceName><tsl:ServiceDigitalIdentity>" + id(c)
				+ (soggetto ? "<tsl:DigitalId><tsl:X509SubjectName>" + c.getSubjectX500Principal().getName()
						+ "</tsl:X509SubjectName></tsl:DigitalId>" : "")
				+ "</tsl:ServiceDigitalIdentity><tsl:ServiceStatus>" + stato
				+ "</tsl:ServiceStatus><tsl:StatusStartingTime>2026-01-01T00:00:00Z</tsl:StatusStartingTime>"
				+ "</tsl:ServiceInformation></tsl:TSPService>";
	}

	private static String id(X509Certificate c) throws Exception {
		// The basic Base64 encoder adds no line breaks, so tests can find this exact text and
		// replace it.
		return "<tsl:DigitalId><tsl:X509Certificate>" + Base64.getEncoder().encodeToString(c.getEncoded())
				+ "</tsl:X509Certificate></tsl:DigitalId>";
	}

	/** The European list: one pointer to the Italian list at location, whose signer is firmatario. */
	public static String eu(String location, X509Certificate firmatario) throws Exception {
		// The pointer's identity carries the signer's certificate, and the IT in OtherInformation
		// names the territory the pointer refers to.
		return TESTA + "<tsl:SchemeTerritory>EU</tsl:SchemeTerritory><tsl:PointersToOtherTSL><tsl:OtherTSLPointer>"
				+ "<tsl:ServiceDigitalIdentities><tsl:ServiceDigitalIdentity>" + id(firmatario)
				+ "</tsl:ServiceDigitalIdentity></tsl:ServiceDigitalIdentities><tsl:TSLLocation>" + location
				+ "</tsl:TSLLocation><tsl:AdditionalInformation>"
				+ "<tsl:OtherInformation><tsl:SchemeTerritory>IT</tsl:SchemeTerritory></tsl:OtherInformation>"
				+ "<tsl:OtherInformation><at:MimeType>application/vnd.etsi.tsl+xml</at:MimeType></tsl:OtherInformation>"
				+ "</tsl:AdditionalInformation></tsl:OtherTSLPointer></tsl:PointersToOtherTSL>"
				+ "<tsl:NextUpdate><tsl:dateTime>2030-06-01T00:00:00Z</tsl:dateTime></tsl:NextUpdate>"
				+ "</tsl:SchemeInformation></tsl:TrustServiceStatusList>";
	}

	/** The list enveloped-signed by firmatario; the KeyInfo (with its certificate) is signed too. */
	public static byte[] firma(String xml, Pki firmatario) throws Exception {
		// The KeyInfo is signed by default because RegoleTSLTest shows the verifier rejects an
		// unsigned KeyInfo while FORMATCHECK is 1.
		return firma(xml, firmatario, true);
	}

	public static byte[] firma(String xml, Pki firmatario, boolean firmaKeyInfo) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed because the XML signature and its canonicalization work on
		// the prefixed, namespaced elements.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		DigestMethod sha256 = f.newDigestMethod(DigestMethod.SHA256, null);
		List<Reference> rif = new ArrayList<Reference>();
		// URI "" references the whole document. The enveloped transform drops the Signature
		// element before the digest, so adding the signature does not change the digested content;
		// exclusive canonicalization follows.
		rif.add(f.newReference("", sha256, List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
				f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null));
		if (firmaKeyInfo)
			rif.add(f.newReference("#KeyInfo-TSL", sha256));
		KeyInfoFactory kif = f.getKeyInfoFactory();
		// The signature is appended as the last child of the document element, and the RSA-SHA256
		// method needs an RSA private key.
		f.newXMLSignature(
				f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
						f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), rif),
				kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(firmatario.cert))),
						"KeyInfo-TSL"))
				.sign(new DOMSignContext(firmatario.chiavi.getPrivate(), doc.getDocumentElement()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An identity transformer writes the signed DOM out unchanged as bytes.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	/** Base64 SHA-1 of the certificate, the form of Parameters.ITCERT and EUCERT. */
	public static String impronta(X509Certificate c) throws Exception {
		// A SHA-1 digest is 20 bytes, which Base64 encodes as 28 characters.
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(c.getEncoded()));
	}
}

/*
 * Builds enveloped XAdES-BES signatures on a DOM with the javax.xml.crypto XMLSignatureFactory.
 * Each public method parses its input, finds or creates the parent element, and for signatures
 * hands off to firma. firma builds xades:QualifyingProperties and a SignedInfo with two
 * references, then signs with the vault key. scrivi then serializes the whole document.
 * Counter-signatures and time stamps reopen an already signed file and find the target signature
 * by its Id, so the Ids given at signing time must be reused later. The factory is the only
 * instance state and every call shares it.
 */
package dortarex;

import evvalio.Vault;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Firma XAdES-BES enveloped (RSA-SHA256, digest SHA-256) di documenti XML, con controfirma,
 * firme parallele e marca temporale, nel formato che legge Verifier.
 */
public class Signer {

	/**
	 * These Type URIs go on the References, so a verifier can tell the SignedProperties reference
	 * and the countersigned value reference from the document reference.
	 */
	private static final String TYPE_SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";
	private static final String TYPE_COUNTERSIGNED = "http://uri.etsi.org/01903#CountersignedSignature";

	private XMLSignatureFactory factory;

	/**
	 * @param provider provider XMLDSig; se null si usa quello di default del JDK
	 */
	public Signer(Provider provider) {
		if (provider != null)
			factory = XMLSignatureFactory.getInstance("DOM", provider);
		else
			factory = XMLSignatureFactory.getInstance("DOM");
	}

	public void sign(String in, String out, String elementToSign, Vault vault, String signatureId, String signatureValueId, String signedPropertiesId) throws Exception {
		try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
			sign(is, os, elementToSign, vault, signatureId, signatureValueId, signedPropertiesId);
		}
	}

	/**
	 * Aggiunge una firma enveloped come ultimo figlio dell'elemento radice. Il riferimento al
	 * documento (o all'elemento con Id elementToSign, se non vuoto) esclude ogni ds:Signature,
	 * cosi' che firme aggiunte dopo non alterino questa.
	 */
	public void sign(InputStream in, OutputStream out, String elementToSign, Vault vault, String signatureId, String signatureValueId, String signedPropertiesId) throws Exception {
		Document doc = Utils.getDocument(in);
		// An empty URI references the whole document. "#Id" references the element carrying that
		// Id, resolved by the XMLDSig engine while signing.
		String uri = (elementToSign == null || elementToSign.equals("")) ? "" : "#" + elementToSign;
		// The filter keeps every node not inside a ds:Signature. This signature, its parallel
		// siblings and any counter-signatures nested in them therefore stay out of the document
		// digest.
		Transform esclusione = factory.newTransform(Transform.XPATH, new XPathFilterParameterSpec(
				"not(ancestor-or-self::ds:Signature)", Collections.singletonMap("ds", XMLSignature.XMLNS)));
		Reference documento = factory.newReference(uri, sha256(), Collections.singletonList(esclusione), null, null);

		// The signature becomes the last child of the root element, so document and signature
		// share one file.
		firma(doc.getDocumentElement(), documento, null, vault, signatureId, signatureValueId, signedPropertiesId);
		scrivi(doc, out);
		utils.writeLog3("Firma " + signatureId + " apposta");
	}

	/**
	 * Aggiunge una firma parallela a un documento gia' firmato.
	 */
	public void addSignature(String in, String out, String elementToSign, Vault vault, String signatureId, String signatureValueId, String signedPropertiesId) throws Exception {
		// A parallel signature is just another enveloped signature on the root. Because each
		// document reference excludes all ds:Signature subtrees, earlier signatures still verify.
		sign(in, out, elementToSign, vault, signatureId, signatureValueId, signedPropertiesId);
	}

	/**
	 * Controfirma la firma signatureId: la controfirma va in
	 * xades:UnsignedSignatureProperties/xades:CounterSignature della firma controfirmata e
	 * firma il suo ds:SignatureValue (che prende Id signatureValueId se non ne ha uno).
	 *
	 * @param signedPropertiesId Id delle SignedProperties della firma controfirmata
	 */
	public void addCounterSignature(String in, String out, Vault vault, String signatureId, String signatureValueId, String counterSignatureId, String counterSignatureValueId, String signedPropertiesId) throws Exception {
		Document doc;
		try (InputStream is = new FileInputStream(in)) {
			doc = Utils.getDocument(is);
		}
		Element firma = cercaFirma(doc, signatureId);
		// The first SignatureValue in document order is the signature's own. Any
		// counter-signatures sit later, inside its ds:Object.
		Element valore = (Element) firma.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
		// An existing Id is kept. signatureValueId is then ignored, and the reference below uses
		// the existing Id.
		if (!valore.hasAttribute("Id"))
			valore.setAttributeNS(null, "Id", signatureValueId);
		Element proprieta = doc.getElementById(signedPropertiesId);
		// The position check rejects SignedProperties that exist but lie outside the signature
		// being counter-signed.
		if (proprieta == null || (firma.compareDocumentPosition(proprieta) & Node.DOCUMENT_POSITION_CONTAINED_BY) == 0)
			throw new Exception("SignedProperties " + signedPropertiesId + " della firma " + signatureId + " non presenti");

		// Climbs from SignedProperties to QualifyingProperties and creates UnsignedProperties and
		// UnsignedSignatureProperties when missing. A second counter-signature therefore lands
		// beside the first.
		Element usp = figlio(figlio((Element) proprieta.getParentNode(), "UnsignedProperties"), "UnsignedSignatureProperties");
		Element controfirma = (Element) usp.appendChild(xades(doc, "CounterSignature"));
		// The counter-signature covers only the referenced SignatureValue, with no transforms.
		Reference riferimento = factory.newReference("#" + valore.getAttribute("Id"), sha256(), null, TYPE_COUNTERSIGNED, null);
		// The counter-signature's SignedProperties Id is derived from its own Id: "CS1" gives
		// "SignedProperties_CS1". Passing valore lets firma register its Id for dereferencing.
		firma(controfirma, riferimento, valore, vault, counterSignatureId, counterSignatureValueId, "SignedProperties_" + counterSignatureId);

		try (OutputStream os = new FileOutputStream(out)) {
			scrivi(doc, os);
		}
		utils.writeLog3("Controfirma " + counterSignatureId + " della firma " + signatureId + " apposta");
	}

	/**
	 * Inserisce il token di marca temporale dato come xades:SignatureTimeStamp della firma
	 * signatureId.
	 */
	public void addTimeStamp(String in, String out, String signatureId, byte[] token, String timeStampId) throws Exception {
		Document doc;
		try (InputStream is = new FileInputStream(in)) {
			doc = Utils.getDocument(is);
		}
		// getElementsByTagNameNS walks in document order, so the first QualifyingProperties is the
		// signature's own, ahead of any nested in counter-signatures.
		Element qualifying = (Element) cercaFirma(doc, signatureId).getElementsByTagNameNS(NamespaceContextImpl.XADES, "QualifyingProperties").item(0);
		if (qualifying == null)
			throw new Exception("QualifyingProperties della firma " + signatureId + " non presenti");

		Element marca = xades(doc, "SignatureTimeStamp");
		marca.setAttributeNS(null, "Id", timeStampId);
		// The raw token bytes are stored Base64-encoded as the element text.
		marca.appendChild(xades(doc, "EncapsulatedTimeStamp")).setTextContent(Base64.getEncoder().encodeToString(token));
		// The time stamp is appended after any unsigned properties already present, such as
		// counter-signatures.
		figlio(figlio(qualifying, "UnsignedProperties"), "UnsignedSignatureProperties").appendChild(marca);

		try (OutputStream os = new FileOutputStream(out)) {
			scrivi(doc, os);
		}
		utils.writeLog3("Marca temporale " + timeStampId + " aggiunta alla firma " + signatureId);
	}

	/**
	 * Firma con la chiave del vault e appende la ds:Signature a padre: oltre al riferimento dato,
	 * firma le xades:SignedProperties (SigningTime, SigningCertificate) con Id signedPropertiesId.
	 */
	private void firma(Element padre, Reference riferimento, Element controfirmato, Vault vault, String signatureId, String signatureValueId, String signedPropertiesId) throws Exception {
		// PAR_KEYUSAGEALLOWED must parse as an integer, otherwise NumberFormatException. The same
		// value selects both the chain and the private key in the vault.
		int ku = Integer.parseInt(parameters.PAR_KEYUSAGEALLOWED);
		X509Certificate[] catena = vault.getCertificateChain(ku);
		PrivateKey pk = vault.getPrivateKey(ku);
		if (catena == null || pk == null)
			throw new Exception("Certificato o chiave di firma non presenti nel vault");
		// The first chain element is the signing certificate; the whole chain goes into KeyInfo as
		// X509Data.
		X509Certificate cert = catena[0];
		Document doc = padre.getOwnerDocument();

		Element qualifying = xades(doc, "QualifyingProperties");
		// Declaring xmlns:xades explicitly keeps the prefix bound once this subtree is placed in
		// ds:Object and canonicalized or serialized.
		qualifying.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", NamespaceContextImpl.XADES);
		// Target ties the qualifying properties back to the ds:Signature with this Id.
		qualifying.setAttributeNS(null, "Target", "#" + signatureId);
		Element signedProperties = (Element) qualifying.appendChild(xades(doc, "SignedProperties"));
		signedProperties.setAttributeNS(null, "Id", signedPropertiesId);
		Element ssp = (Element) signedProperties.appendChild(xades(doc, "SignedSignatureProperties"));
		// SigningTime is the current time with the local zone offset, in xsd:dateTime form.
		ssp.appendChild(xades(doc, "SigningTime")).setTextContent(
				DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat());
		Element certEl = (Element) ssp.appendChild(xades(doc, "SigningCertificate")).appendChild(xades(doc, "Cert"));
		Element digest = (Element) certEl.appendChild(xades(doc, "CertDigest"));
		((Element) digest.appendChild(ds(doc, "DigestMethod"))).setAttributeNS(null, "Algorithm", DigestMethod.SHA256);
		// The certificate digest is computed over the DER encoding with "SHA256" and
		// Base64-encoded, matching the DigestMethod declared just above.
		digest.appendChild(ds(doc, "DigestValue")).setTextContent(Base64.getEncoder().encodeToString(util.digest(cert.getEncoded(), "SHA256")));
		Element issuerSerial = (Element) certEl.appendChild(xades(doc, "IssuerSerial"));
		// getName() gives the issuer in RFC 2253 form.
		issuerSerial.appendChild(ds(doc, "X509IssuerName")).setTextContent(cert.getIssuerX500Principal().getName());
		issuerSerial.appendChild(ds(doc, "X509SerialNumber")).setTextContent(cert.getSerialNumber().toString());

		List<Reference> riferimenti = new ArrayList<Reference>();
		riferimenti.add(riferimento);
		riferimenti.add(factory.newReference("#" + signedPropertiesId, sha256(), null, TYPE_SIGNED_PROPERTIES, null));
		// SignedInfo uses inclusive canonicalization, with the caller's reference first and the
		// SignedProperties reference second.
		SignedInfo si = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), riferimenti);
		KeyInfoFactory kif = factory.getKeyInfoFactory();
		XMLSignature signature = factory.newXMLSignature(si,
				kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Arrays.asList(catena)))),
				Collections.singletonList(factory.newXMLObject(Collections.singletonList(new DOMStructure(qualifying)), null, null, null)),
				signatureId, signatureValueId);

		// The context makes the ds:Signature the last child of padre, prefixed "ds".
		DOMSignContext dsc = new DOMSignContext(pk, padre);
		dsc.setDefaultNamespacePrefix("ds");
		// These elements were created in memory and never declared as IDs by a parser. Registering
		// their Id attributes lets the engine resolve the "#Id" references; without it,
		// dereferencing fails.
		dsc.setIdAttributeNS(signedProperties, null, "Id");
		if (controfirmato != null)
			dsc.setIdAttributeNS(controfirmato, null, "Id");
		signature.sign(dsc);
	}

	private DigestMethod sha256() throws Exception {
		return factory.newDigestMethod(DigestMethod.SHA256, null);
	}

	private static Element xades(Document doc, String nome) {
		return doc.createElementNS(NamespaceContextImpl.XADES, "xades:" + nome);
	}

	private static Element ds(Document doc, String nome) {
		return doc.createElementNS(XMLSignature.XMLNS, "ds:" + nome);
	}

	/**
	 * Il figlio xades con quel nome, creato se manca.
	 */
	private static Element figlio(Element padre, String nome) {
		// Only the local name is compared. The first child with that name is returned, whatever
		// its namespace.
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling())
			if (nome.equals(n.getLocalName()))
				return (Element) n;
		// A missing child is created in the xades namespace and appended as the last child.
		return (Element) padre.appendChild(xades(padre.getOwnerDocument(), nome));
	}

	private static Element cercaFirma(Document doc, String signatureId) throws Exception {
		Element firma = doc.getElementById(signatureId);
		// The Id must belong to a ds:Signature element; an element of any other kind with that Id
		// is rejected.
		if (firma == null || !"Signature".equals(firma.getLocalName()) || !XMLSignature.XMLNS.equals(firma.getNamespaceURI()))
			throw new Exception("Firma " + signatureId + " non presente");
		return firma;
	}

	private static void scrivi(Document doc, OutputStream out) throws Exception {
		// An identity transform with default settings writes the DOM to the stream as is.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
	}
}

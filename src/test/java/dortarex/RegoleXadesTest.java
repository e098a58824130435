/*
 * Each test signs a tiny document with Signer, optionally edits the signed DOM, then signs the
 * same ds:Signature again with the signer's own key. It then verifies with Verifier and asserts a
 * single code of VerifyChecks. There are two signers. sottoSub's keystore holds the sub-CA and the
 * root; sottoRoot's keystore holds only the root. All of this fixture state is built once in
 * prepara and reused by every test.
 */
package dortarex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.function.Consumer;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evvalio.Ambiente;
import evvalio.PilaRisultatiVerifica;
import evvalio.Pki;
import evvalio.Vault;
import evvalio.VerifyChecks;

/**
 * Regole della verifica XAdES su cui poggiano i lavori di Starter. Ogni caso firma con Signer,
 * altera una cosa della ds:Signature e la rifirma con la stessa chiave: la firma resta integra e
 * solo la regola in esame e' violata.
 */
public class RegoleXadesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	/** Firmatario sotto una sub-CA (KeyInfo con la catena) e firmatario emesso dalla root. */
	private static Pki sub, sottoSub, sottoRoot;
	private static Vault vaultSub, vaultRoot;

	@BeforeClass
	public static void prepara() throws Exception {
		new Ambiente(tmp.getRoot(), "conf.properties", new String[] { "VER_TEST=GENERICO,TEST" },
				"CERTIFICATECHECK=0", "ENABLECRLCHECK=0", "FORMATCHECK=1", "KEYUSAGEALLOWED=1").carica();
		Pki root = Pki.ca("CN=Root CA,O=Prova,C=IT");
		sub = Pki.emetti(root, "CN=Sub CA,O=Prova,C=IT", true, KeyUsage.keyCertSign | KeyUsage.cRLSign,
				-Pki.GIORNO, 1000 * Pki.GIORNO, null);
		sottoSub = Pki.emetti(sub, "CN=Rossi Mario,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);
		sottoRoot = Pki.emetti(root, "CN=Bianchi Anna,O=Prova,C=IT", false, KeyUsage.nonRepudiation, -Pki.GIORNO, Pki.GIORNO, null);
		// The keystores are written to fresh temporary files and opened once, so each verifica
		// call signs with an already opened Vault.
		vaultSub = apri(sottoSub.p12(tmp.newFile(), "1234", sub.cert, root.cert));
		vaultRoot = apri(sottoRoot.p12(tmp.newFile(), "1234", root.cert));
	}

	private static Vault apri(File p12) throws Exception {
		Vault v = new Vault(p12.getPath(), "PKCS12");
		v.Open("1234");
		return v;
	}

	/** Firma con Signer, applica la modifica (se non null) rifirmando, verifica e restituisce i controlli. */
	private static VerifyChecks verifica(Pki firmatario, Vault vault, Consumer<Document> modifica) throws Exception {
		ByteArrayOutputStream firmato = new ByteArrayOutputStream();
		// The ids passed here must stay in step with riferimentoProprieta, which looks for the URI
		// #SignedProperties_1.
		new Signer(null).sign(new ByteArrayInputStream("<doc><a>1</a></doc>".getBytes(StandardCharsets.UTF_8)),
				firmato, "", vault, "Signature1", "SignatureValue1", "SignedProperties_1");
		Document doc = Utils.getDocument(new ByteArrayInputStream(firmato.toByteArray()));
		if (modifica != null) {
			// The edit is applied before unmarshalling, so the unmarshalled signature and its
			// objects already carry it.
			modifica.accept(doc);
			Element vecchia = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
			XMLSignature firma = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(new DOMStructure(vecchia));
			// The old element is removed before signing again, so the document ends up with a
			// single ds:Signature.
			vecchia.getParentNode().removeChild(vecchia);
			DOMSignContext dsc = new DOMSignContext(firmatario.chiavi.getPrivate(), doc.getDocumentElement());
			dsc.setDefaultNamespacePrefix("ds");
			// Signing computes every reference digest again, including the one over the edited
			// SignedProperties. Integrity therefore holds, and only the rule under test is broken.
			firma.sign(dsc);
		}
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		new Verifier(null).desecure(doc, new ByteArrayOutputStream(), pila, "VER_TEST", null, 0, true);
		// Only the first result of the top level of the stack is inspected.
		VerifyChecks vc = pila.topRisultati()[0].getVerifyChecks();
		// Every case first requires integrity code 0, so a code asserted afterwards comes from the
		// rule under test and not from a broken signature.
		assertEquals("la firma rifirmata deve restare integra", 0, vc.getSignatureIntegrityCodeCheck());
		return vc;
	}

	private static VerifyChecks verifica(Consumer<Document> modifica) throws Exception {
		return verifica(sottoSub, vaultSub, modifica);
	}

	/** Il ds:Reference alle SignedProperties. */
	private static Element riferimentoProprieta(Document doc) {
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference");
		for (int i = 0; i < nl.getLength(); i++)
			if (((Element) nl.item(i)).getAttribute("URI").equals("#SignedProperties_1"))
				return (Element) nl.item(i);
		// Reached if the ids given to Signer change and no Reference points to
		// #SignedProperties_1.
		throw new IllegalStateException("riferimento alle SignedProperties assente");
	}

	private static Element certDigest(Document doc) {
		// Returns the first CertDigest in document order.
		return (Element) doc.getElementsByTagNameNS(XADES, "CertDigest").item(0);
	}

	private static Element ds(Element el, String nome) {
		return (Element) el.getElementsByTagNameNS(XMLSignature.XMLNS, nome).item(0);
	}

	private static void rimuovi(Document doc, String nome) {
		Element el = (Element) doc.getElementsByTagNameNS(XADES, nome).item(0);
		el.getParentNode().removeChild(el);
	}

	/**
	 * A 32-byte value, the SHA-256 length, that differs from the certificate's digest, so only the
	 * hash comparison fails.
	 */
	private static final Consumer<Document> DIGEST_ERRATO = d -> ds(certDigest(d), "DigestValue")
			.setTextContent(Base64.getEncoder().encodeToString(new byte[32]));

	@Test
	public void signingCertificateConHashDiversoDalCertificato() throws Exception {
		assertEquals(0, verifica(null).getSigningCertCodeCheck());
		// An edit that does nothing still goes through signing again, which shows that signing
		// again alone leaves the code at 0.
		assertEquals(0, verifica(d -> {}).getSigningCertCodeCheck());
		assertEquals(352, verifica(DIGEST_ERRATO).getSigningCertCodeCheck());
		// KeyInfo senza CA intermedie: l'hash si confronta con il certificato del firmatario
		assertEquals(0, verifica(sottoRoot, vaultRoot, null).getSigningCertCodeCheck());
		// With the shorter chain, a wrong digest is still caught with the same code 352.
		assertEquals(352, verifica(sottoRoot, vaultRoot, DIGEST_ERRATO).getSigningCertCodeCheck());
	}

	@Test
	public void certSenzaIssuerSerialSiConfrontaConIlFirmatario() throws Exception {
		// Without IssuerSerial the code still reaches 0 when the hash matches, and 352 when it
		// does not.
		Consumer<Document> senzaIssuerSerial = d -> rimuovi(d, "IssuerSerial");
		assertEquals(0, verifica(senzaIssuerSerial).getSigningCertCodeCheck());
		assertEquals(352, verifica(senzaIssuerSerial.andThen(DIGEST_ERRATO)).getSigningCertCodeCheck());
	}

	@Test
	public void issuerSerialIlleggibileNonCorrisponde() throws Exception {
		// A serial that cannot be read gives 352, the hash-mismatch code, rather than a separate
		// code.
		assertEquals(352, verifica(d -> ds((Element) d.getElementsByTagNameNS(XADES, "IssuerSerial").item(0),
				"X509SerialNumber").setTextContent("abc")).getSigningCertCodeCheck());
	}

	@Test
	public void signingCertificateDellaSubCaNonVale() throws Exception {
		// SHA-256 digest of the sub-CA certificate. Together with the sub-CA's issuer and serial,
		// it fully describes a chain certificate other than the signer's, and it must still give
		// 352.
		String impronta = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(sub.cert.getEncoded()));
		assertEquals(352, verifica(d -> {
			ds(certDigest(d), "DigestValue").setTextContent(impronta);
			Element is = (Element) d.getElementsByTagNameNS(XADES, "IssuerSerial").item(0);
			ds(is, "X509IssuerName").setTextContent(sub.cert.getIssuerX500Principal().getName());
			ds(is, "X509SerialNumber").setTextContent(sub.cert.getSerialNumber().toString());
		}).getSigningCertCodeCheck());
	}

	@Test
	public void signedPropertiesSenzaSigningCertificate() throws Exception {
		VerifyChecks vc = verifica(d -> rimuovi(d, "SigningCertificate"));
		// Removing SigningCertificate gives code 29, which the assertion message labels "non
		// valutato".
		assertEquals("non valutato", 29, vc.getSigningCertCodeCheck());
		assertEquals(1, vc.getIsCadesCheck());
	}

	@Test
	public void riferimentoAlleSignedPropertiesSenzaIlTypeGiusto() throws Exception {
		// Removing the Type attribute from the Reference gives 353 while leaving the other format
		// check at 0.
		VerifyChecks vc = verifica(d -> riferimentoProprieta(d).removeAttribute("Type"));
		assertEquals(353, vc.getSigningCertCodeCheck());
		assertEquals(0, vc.getOtherFormatCodeCheck());
		// Giving Type a different value gives the same 353 as removing it.
		assertEquals(353, verifica(d -> riferimentoProprieta(d).setAttribute("Type",
				"http://www.w3.org/2000/09/xmldsig#Object")).getSigningCertCodeCheck());
	}

	@Test
	public void algoritmiDiversiDaSha256() throws Exception {
		assertEquals(0, verifica(null).getDigestAlgorithmOidCodeCheck());
		// Each algorithm position has its own code when SHA-512 is used: 357 for the
		// SignedProperties reference digest, 355 for the CertDigest method, and 356 for the
		// signature method.
		assertEquals(357, verifica(d -> ds(riferimentoProprieta(d), "DigestMethod")
				.setAttribute("Algorithm", DigestMethod.SHA512)).getDigestAlgorithmOidCodeCheck());
		assertEquals(355, verifica(d -> ds(certDigest(d), "DigestMethod")
				.setAttribute("Algorithm", DigestMethod.SHA512)).getSigningCertCodeCheck());
		assertEquals(356, verifica(d -> ds(d.getDocumentElement(), "SignatureMethod")
				.setAttribute("Algorithm", SignatureMethod.RSA_SHA512)).getDigestAlgorithmOidCodeCheck());
	}
}

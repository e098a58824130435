/*
 * Resolves the XPath prefixes ds and xades to the XMLDSig and XAdES 1.3.2 namespaces, and those
 * two URIs back to their prefixes. Any other prefix maps to no namespace. Any other URI has no
 * prefix and an empty prefix iterator.
 */
package dortarex;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.namespace.NamespaceContext;

/**
 * Contesto dei namespace delle interrogazioni XPath sulle firme: ds (XMLDSig) e xades (XAdES 1.3.2).
 */
public class NamespaceContextImpl implements NamespaceContext {

	/**
	 * Signer also uses this constant to create xades elements, so the signer and the XPath queries
	 * agree on the namespace.
	 */
	static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	public String getNamespaceURI(String prefix) {
		if ("ds".equals(prefix))
			return XMLSignature.XMLNS;
		if ("xades".equals(prefix))
			return XADES;
		return XMLConstants.NULL_NS_URI;
	}

	public String getPrefix(String namespaceURI) {
		if (XMLSignature.XMLNS.equals(namespaceURI))
			return "ds";
		if (XADES.equals(namespaceURI))
			return "xades";
		return null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		String prefix = getPrefix(namespaceURI);
		if (prefix == null)
			return Collections.emptyIterator();
		return Collections.singletonList(prefix).iterator();
	}
}

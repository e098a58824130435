package dortarex;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Lettura dei documenti XML firmati.
 */
public class Utils {

	/**
	 * Legge il documento con i namespace, senza validazione.
	 */
	public static Document getDocument(InputStream is) throws Exception {
		return getDocument(is, null);
	}

	/**
	 * Legge il documento con i namespace e lo valida con gli schemi indicati (se non null).
	 * Gli attributi Id diventano identificativi, cosi' che i riferimenti "#Id" delle firme
	 * trovino il loro elemento.
	 */
	public static Document getDocument(InputStream is, InputStream[] schemas) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// nessun DTD o entita' esterna viene letta
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		Document doc = dbf.newDocumentBuilder().parse(is);

		if (schemas != null) {
			Source[] sorgenti = new Source[schemas.length];
			for (int i = 0; i < schemas.length; i++)
				sorgenti[i] = new StreamSource(schemas[i]);
			SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(sorgenti)
				.newValidator().validate(new DOMSource(doc));
		}

		marcaId(doc.getDocumentElement());
		return doc;
	}

	private static void marcaId(Element el) {
		if (el.hasAttributeNS(null, "Id"))
			el.setIdAttributeNS(null, "Id", true);
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				marcaId((Element) n);
	}
}

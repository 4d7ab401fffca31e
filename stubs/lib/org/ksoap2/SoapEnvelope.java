// Replacement for ksoap2-android's SoapEnvelope (no registry serves ksoap2 here): a SOAP 1.1 envelope, written
// around the request body and read back from the reply; a Fault in the reply raises an IOException.
package org.ksoap2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes the request as one XML string and parses the reply from an InputStream through DOM,
 * unlike ksoap2, whose write and parse take an XmlSerializer and an XmlPullParser; parse keeps the
 * first element inside Body as bodyIn and turns a SOAP Fault into an IOException.
 */
public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    protected Element bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    protected abstract void writeBody(StringBuilder sb);

    public String write() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"").append(ENV).append("\">");
        sb.append("<soap:Body>");
        writeBody(sb);
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString();
    }

    public void parse(InputStream in) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
        }
        Element body = child(envelope, "Body");
        bodyIn = body == null ? null : child(body, null);
        if (bodyIn == null) {
            throw new IOException("SOAP reply without Body content");
        }
        if (ENV.equals(bodyIn.getNamespaceURI()) && "Fault".equals(bodyIn.getLocalName())) {
            Element code = child(bodyIn, "faultcode");
            Element text = child(bodyIn, "faultstring");
            throw new IOException("SOAP Fault " + (code == null ? "" : code.getTextContent().trim()) + ": "
                    + (text == null ? "" : text.getTextContent().trim()));
        }
    }

    // First child element, of the given local name if name is not null.
    protected static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }
}

// Replacement for ksoap2-android's SoapSerializationEnvelope (no registry serves ksoap2 here): writes the request
// object as the method element (xmlns = its namespace; .NET style when dotNet) with one child element per
// property, in order; getResponse() gives the single child of the reply's <...Response> element.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    private SoapObject bodyOut;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        String tag = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(bodyOut.namespace)).append("\">");
        for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
            String name = bodyOut.propertyNames.get(i);
            Object value = bodyOut.propertyValues.get(i);
            if (value == null) {
                sb.append('<').append(name).append(" xsi:nil=\"true\" />");
            } else {
                sb.append('<').append(name).append('>').append(escape(value.toString()))
                        .append("</").append(name).append('>');
            }
        }
        sb.append("</").append(tag).append('>');
    }

    public Object getResponse() {
        Element result = bodyIn == null ? null : child(bodyIn, null);
        if (result == null) {
            return null;
        }
        // Always the first child's text here; ksoap2 gives a SoapObject for a nested result and a
        // Vector for several children.
        return new SoapPrimitive(result.getTextContent());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

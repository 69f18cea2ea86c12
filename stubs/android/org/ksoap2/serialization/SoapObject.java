/*
 * Stand-in for ksoap2's SoapObject, which no registry here serves: a named element of a SOAP request
 * whose properties are texts or nested SoapObjects, written out in the order they were added.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    final String namespace;
    final String name;
    private final List<Object[]> properties = new ArrayList<Object[]>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.add(new Object[] {name, value});
        return this;
    }

    /** Writes the properties as child elements; a nested SoapObject writes its own properties inside. */
    void writeProperties(StringBuilder out) {
        for (Object[] property : properties) {
            // A null value is written as an empty element, whereas ksoap2 marks it with an
            // i:null="true" attribute.
            out.append('<').append(property[0]).append('>');
            if (property[1] instanceof SoapObject) {
                ((SoapObject) property[1]).writeProperties(out);
            } else if (property[1] != null) {
                out.append(escape(property[1].toString()));
            }
            out.append("</").append(property[0]).append('>');
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

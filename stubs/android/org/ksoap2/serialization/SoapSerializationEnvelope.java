/*
 * Stand-in for ksoap2's SoapSerializationEnvelope, which no registry here serves: a SOAP 1.1
 * envelope around one request SoapObject, and the return value (or fault) of its answer.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class SoapSerializationEnvelope {

    public static final int VER11 = 110;

    private SoapObject bodyOut;
    private Object bodyIn;

    /** Only SOAP 1.1 (VER11) is written. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /** The answer's return value, as a String; a fault from the service is thrown. */
    public Object getResponse() throws SoapFault {
        // ksoap2 returns a SoapPrimitive for a simple return value; this stub returns the bare
        // String, or null when the answer held no return element.
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        return bodyIn;
    }

    /** The request as SOAP 1.1 text. */
    public String write() {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.append("<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header /><v:Body>");
        out.append("<n0:").append(bodyOut.name).append(" xmlns:n0=\"").append(SoapObject.escape(bodyOut.namespace)).append("\">");
        // No xsi:type attributes are written, whereas ksoap2 types each simple property by
        // default.
        bodyOut.writeProperties(out);
        out.append("</n0:").append(bodyOut.name).append("></v:Body></v:Envelope>");
        return out.toString();
    }

    /** Reads an answer: the first child of the Body's element is the return value, or the Body holds a Fault. */
    public void parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, "UTF-8");
        do {
            if (parser.next() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("No SOAP Body in the answer");
            }
        } while (parser.getEventType() != XmlPullParser.START_TAG || !"Body".equals(parser.getName()));
        parser.nextTag();
        bodyIn = null;
        if ("Fault".equals(parser.getName())) {
            String faultstring = "";
            while (parser.next() != XmlPullParser.END_TAG || !"Fault".equals(parser.getName())) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "faultstring".equals(parser.getName())) {
                    faultstring = parser.nextText();
                }
            }
            bodyIn = new SoapFault(faultstring);
        } else if (parser.nextTag() == XmlPullParser.START_TAG) {
            bodyIn = parser.nextText();
        }
    }
}

/*
 * Stand-in for ksoap2's SoapFault, which no registry here serves: the fault a SOAP service answered,
 * carrying its faultstring.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public SoapFault(String faultstring) {
        super(faultstring);
    }
}

// Replacement for ksoap2-android's SoapPrimitive (no registry serves ksoap2 here): a simple value of a SOAP
// reply, as its text.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

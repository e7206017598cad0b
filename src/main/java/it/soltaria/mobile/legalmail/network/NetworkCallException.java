/*
 * Unchecked exception carrying a message, optionally with a cause; getLocalizedMessage returns
 * that message unchanged through the superclass.
 */
package it.soltaria.mobile.legalmail.network;

public class NetworkCallException extends RuntimeException {
    public NetworkCallException(String localizedMessage) {
        super(localizedMessage);
    }
    public NetworkCallException(String localizedMessage, Throwable cause) {
        super(localizedMessage, cause);
    }

    public String getLocalizedMessage() {
        return super.getLocalizedMessage();
    }
}

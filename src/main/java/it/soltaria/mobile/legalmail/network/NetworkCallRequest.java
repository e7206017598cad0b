/*
 * Base holder pairing a request body of any type with the mailbox id it targets; both are fixed at
 * construction.
 */
package it.soltaria.mobile.legalmail.network;

public abstract class NetworkCallRequest<RequestBody> {
    public final RequestBody requestBody;
    public final String mailboxId;
    public NetworkCallRequest(RequestBody requestBody, String mailboxId) {
        this.requestBody = requestBody;
        this.mailboxId = mailboxId;
    }
}

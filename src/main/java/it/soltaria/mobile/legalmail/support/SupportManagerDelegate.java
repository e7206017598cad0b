package it.soltaria.mobile.legalmail.support;

/**
 * Receives Response codes. mailboxId may be empty and contactId empty or null, depending on the
 * message.
 */
public interface SupportManagerDelegate {
    void showMessage(@SupportManager.Response int response, String mailboxId, String contactId);
}

package it.soltaria.mobile.legalmail.support;

/**
 * Receives Response codes. contactId may be empty and mailboxId empty or null, depending on the
 * message.
 */
public interface SupportManagerDelegate {
    void showMessage(@SupportManager.Response int response, String contactId, String mailboxId);
}

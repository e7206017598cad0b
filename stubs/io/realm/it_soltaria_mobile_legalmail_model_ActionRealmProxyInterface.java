// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

import it.soltaria.mobile.legalmail.model.Attachment;

/** The accessors Realm's annotation processor would generate for this model. */
public interface it_soltaria_mobile_legalmail_model_ActionRealmProxyInterface {
    String realmGet$primaryKey();

    void realmSet$primaryKey(String value);

    String realmGet$mailboxId();

    void realmSet$mailboxId(String value);

    String realmGet$type();

    void realmSet$type(String value);

    int realmGet$executionAttempts();

    void realmSet$executionAttempts(int value);

    int realmGet$retryAttempts();

    void realmSet$retryAttempts(int value);

    long realmGet$timestamp();

    void realmSet$timestamp(long value);

    RealmList realmGet$mails();

    void realmSet$mails(RealmList value);

    String realmGet$destinationFolderId();

    void realmSet$destinationFolderId(String value);

    Attachment realmGet$attachment();

    void realmSet$attachment(Attachment value);

    String realmGet$draftPrimaryKey();

    void realmSet$draftPrimaryKey(String value);
}

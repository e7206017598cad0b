// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

/** The accessors Realm's annotation processor would generate for this model. */
public interface it_soltaria_mobile_legalmail_model_AttachmentRealmProxyInterface {
    String realmGet$primaryKey();

    void realmSet$primaryKey(String value);

    String realmGet$attachmentId();

    void realmSet$attachmentId(String value);

    String realmGet$mailId();

    void realmSet$mailId(String value);

    String realmGet$folderId();

    void realmSet$folderId(String value);

    String realmGet$mailboxId();

    void realmSet$mailboxId(String value);

    String realmGet$filename();

    void realmSet$filename(String value);

    int realmGet$size();

    void realmSet$size(int value);

    boolean realmGet$isMessage();

    void realmSet$isMessage(boolean value);

    String realmGet$mimeType();

    void realmSet$mimeType(String value);
}

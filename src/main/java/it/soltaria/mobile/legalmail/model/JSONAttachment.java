/*
 * Attachment descriptor kept as key/value entries in its JSONModelObject parent, with each typed
 * accessor reading or writing one fixed key. The constructor stores the mailbox, folder, mail and
 * attachment ids and builds the primary key from the same four values through DataManager.
 * updateFromJsonObject then fills in the file name, size, MIME type and message flag from a Gson
 * object.
 */
package it.soltaria.mobile.legalmail.model;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

public class JSONAttachment extends JSONModelObject {

    public JSONAttachment(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String attachmentId) {
        setMailboxId(mailboxId);
        setFolderId(folderId);
        setMailId(mailId);
        setAttachmentId(attachmentId);
        // The key is built from the constructor arguments rather than read back, so it always
        // matches the ids given here; a later call to one of the id setters does not rebuild it.
        setPrimaryKey(DataManager.primaryKeyForAttachment(mailboxId, folderId, mailId, attachmentId));
    }

    public String getPrimaryKey() {
        return super.getString("primaryKey");
    }

    public void setPrimaryKey(String primaryKey) {
        super.put("primaryKey", primaryKey);
    }

    public String getMailId() {
        return super.getString("mailId");
    }

    public void setMailId(String mailId) {
        super.put("mailId", mailId);
    }

    public String getFolderId() {
        return super.getString("folderId");
    }

    public void setFolderId(String folderId) {
        super.put("folderId", folderId);
    }

    public String getMailboxId() {
        return super.getString("mailboxId");
    }

    public void setMailboxId(String mailboxId) {
        super.put("mailboxId", mailboxId);
    }

    public String getAttachmentId() {
        return super.getString("attachmentId");
    }

    public void setAttachmentId(String attachmentId) {
        super.put("attachmentId", attachmentId);
    }

    public String getFilename() {
        return super.getString("filename");
    }

    public void setFilename(String filename) {
        super.put("filename", filename);
    }

    public int getSize() {
        return super.getInt("size");
    }

    public void setSize(int size) {
        super.put("size", size);
    }

    public String getMimeType() {
        return super.getString("mimeType");
    }

    public void setMimeType(String mimeType) {
        super.put("mimeType", mimeType);
    }

    public boolean isMessage() {
        return super.getBoolean("isMessage");
    }

    public void setMessage(boolean message) {
        super.put("isMessage", message);
    }

    /**
     * Copies only keys that are present and not JSON null, so a missing key leaves its earlier
     * value. The incoming "mimetype" is stored under "mimeType". A value Gson cannot convert, such
     * as a non-numeric size, throws, and any fields copied before it stay set.
     */
    public void updateFromJsonObject(@NonNull JsonObject jsonObject) {
        if (jsonObject.has("filename") && !jsonObject.get("filename").isJsonNull())
            setFilename(jsonObject.get("filename").getAsString());

        if (jsonObject.has("size") && !jsonObject.get("size").isJsonNull())
            setSize(jsonObject.get("size").getAsInt());

        if (jsonObject.has("mimetype") && !jsonObject.get("mimetype").isJsonNull())
            setMimeType(jsonObject.get("mimetype").getAsString());

        if (jsonObject.has("isMessage") && !jsonObject.get("isMessage").isJsonNull())
            setMessage(jsonObject.get("isMessage").getAsBoolean());
    }
}

/*
 * Models a mailbox as a JSON object. The constructor stores its id and the primary key derived
 * from it. updateFromJsonObject merges the server's "info" and "folders" sections into the display
 * name, the first address and the folder count, skipping any value that is absent or JSON null.
 */
package it.soltaria.mobile.legalmail.model;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class JSONMailbox extends JSONModelObject {

    public static final String TAG = "JSONMailbox";

    public String getPrimaryKey() {
        return super.getString("primaryKey");
    }

    private void setPrimaryKey(String primaryKey) {
        super.put("primaryKey", primaryKey);
    }

    public String getMailboxId() {
        return super.getString("mailboxId");
    }

    private void setMailboxId(String mailboxId) {
        super.put("mailboxId", mailboxId);
    }

    public String getDisplayName() {
        return super.getString("displayName");
    }

    public void setDisplayName(String displayName) {
        super.put("displayName", displayName);
    }

    public String getAddresses() {
        return getString("addresses");
    }

    public void setAddresses(String addresses) {
        put("addresses", addresses);
    }

    /**
     * Returns 0, after the base class logs an error, when the count was never set.
     */
    public int getFolderCount() {
        return getInt("folderCount");
    }

    public void setFolderCount(int folderCount) {
        put("folderCount", folderCount);
    }

    /**
     * mailboxId is stored before the primary key is computed from the same argument.
     */
    public JSONMailbox(@NonNull String mailboxId) {
        super();

        setMailboxId(mailboxId);
        setPrimaryKey(DataManager.primaryKeyForMailbox(mailboxId));
    }

    public void updateFromJsonObject(@NonNull JsonObject mailBoxObject) {

        if(mailBoxObject.has("info") && !mailBoxObject.get("info").isJsonNull()) {
            JsonObject mailboxInfoObject = mailBoxObject.getAsJsonObject("info");

            if(mailboxInfoObject.has("displayName") && !mailboxInfoObject.get("displayName").isJsonNull()) {
                setDisplayName(mailboxInfoObject.get("displayName").getAsString());
            }

            // Only the first address is kept
            if(mailboxInfoObject.has("addresses") && !mailboxInfoObject.get("addresses").isJsonNull()) {
                JsonArray addresses = mailboxInfoObject.get("addresses").getAsJsonArray();
                // An empty array leaves any earlier address unchanged rather than clearing it.
                if(addresses.size() > 0) {
                    setAddresses(addresses.get(0).getAsString());
                }
            }
        }

        if(mailBoxObject.has("folders") && !mailBoxObject.get("folders").isJsonNull()) {
            // getAsJsonObject throws if "folders" is present but is not an object.
            JsonObject mailboxFolderObject = mailBoxObject.getAsJsonObject("folders");
            // The server key is "foldersCount", while the value is stored under "folderCount".
            if(mailboxFolderObject.has("foldersCount") && !mailboxFolderObject.get("foldersCount").isJsonNull()) {
                setFolderCount(mailboxFolderObject.get("foldersCount").getAsInt());
            }
        }
    }
}

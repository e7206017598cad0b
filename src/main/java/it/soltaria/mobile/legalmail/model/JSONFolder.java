/*
 * Folder data kept as key/value entries in its JSONModelObject parent. Mailbox id, folder id and
 * primary key are set only by the constructor, through private setters, so the key always matches
 * the two ids. updateFromJsonObject copies path, real path, display name, role and the children
 * flag from a Gson object. The display order comes from the role rather than from the incoming
 * value, and the counts and display path are left for callers to set.
 */
package it.soltaria.mobile.legalmail.model;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import it.soltaria.mobile.legalmail.util.FolderUtils;

public class JSONFolder extends JSONModelObject {

    public String getPrimaryKey() {
        return super.getString("primaryKey");
    }

    /**
     * Private so the primary key cannot drift away from the mailbox and folder ids after
     * construction.
     */
    private void setPrimaryKey(String primaryKey) {
        super.put("primaryKey", primaryKey);
    }

    public String getMailboxId() {
        return super.getString("mailboxId");
    }

    private void setMailboxId(String mailboxId) {
        super.put("mailboxId", mailboxId);
    }

    public String getFolderId() {
        return super.getString("folderId");
    }

    private void setFolderId(String folderId) {
        super.put("folderId", folderId);
    }

    public String getDisplayName() {
        return super.getString("displayName");
    }

    public void setDisplayName(String displayName) {
        super.put("displayName", displayName);
    }

    public String getRole() {
        return super.getString("role");
    }

    public void setRole(String role) {
        super.put("role", role);
    }

    public String getPath() {
        return super.getString("path");
    }

    public void setPath(String path) {
        super.put("path", path);
    }

    public String getRealPath() {
        return super.getString("realPath");
    }

    public void setRealPath(String realPath) {
        super.put("realPath", realPath);
    }

    /**
     * Reads the "hasChildren" key; the "isHas" prefix in the name comes from the boolean getter
     * form and does not change the key.
     */
    public boolean isHasChildren() {
        return super.getBoolean("hasChildren");
    }

    public void setHasChildren(boolean hasChildren) {
        super.put("hasChildren", hasChildren);
    }

    public int getDisplayOrder() {
        return super.getInt("displayOrder");
    }

    public void setDisplayOrder(int displayOrder) {
        super.put("displayOrder", displayOrder);
    }

    public String getDisplayPath() {
        return super.getString("displayPath");
    }

    public void setDisplayPath(String displayPath) {
        super.put("displayPath", displayPath);
    }

    public int getUnseenCount() {
        return super.getInt("unseenCount");
    }

    public void setUnseenCount(int unseenCount) {
        super.put("unseenCount", unseenCount);
    }

    public int getMessageCount() {
        return super.getInt("messageCount");
    }

    public void setMessageCount(int messageCount) {
        super.put("messageCount", messageCount);
    }

    public int getRecentCount() {
        return super.getInt("recentCount");
    }

    public void setRecentCount(int recentCount) {
        super.put("recentCount", recentCount);
    }

    /**
     * The key is derived from the same mailbox and folder ids that are stored here.
     */
    public JSONFolder(@NonNull String mailboxId, @NonNull String folderId) {
        setMailboxId(mailboxId);
        setFolderId(folderId);
        setPrimaryKey(DataManager.primaryKeyForFolder(mailboxId, folderId));
    }

    /**
     * Only keys that are present and not JSON null are copied, so any other field keeps its
     * previous value.
     */
    public void updateFromJsonObject(@NonNull JsonObject jsonObject) {
        if (jsonObject.has("path") && !jsonObject.get("path").isJsonNull())
            setPath(jsonObject.get("path").getAsString());

        if (jsonObject.has("realPath") && !jsonObject.get("realPath").isJsonNull())
            setRealPath(jsonObject.get("realPath").getAsString());

        if (jsonObject.has("displayName") && !jsonObject.get("displayName").isJsonNull())
            setDisplayName(jsonObject.get("displayName").getAsString());

        // The role must be stored before the display order is worked out, because that step reads
        // it back through getRole().
        if (jsonObject.has("role") && !jsonObject.get("role").isJsonNull())
            setRole(jsonObject.get("role").getAsString());

        // The incoming displayOrder is checked only for presence and is never read. The order
        // comes from FolderUtils using the role just set, or the role already held if this JSON
        // carried none.
        if (jsonObject.has("displayOrder") && !jsonObject.get("displayOrder").isJsonNull())
            setDisplayOrder(FolderUtils.getDisplayOrder(getRole()));

        if (jsonObject.has("hasChildren") && !jsonObject.get("hasChildren").isJsonNull())
            setHasChildren(jsonObject.get("hasChildren").getAsBoolean());
    }
}

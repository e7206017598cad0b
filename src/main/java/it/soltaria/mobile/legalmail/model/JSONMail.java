/*
 * Models one mail message as a JSON object identified by mailbox, folder and mail id, and stores
 * every property as an entry in the underlying JSONModelObject map. The constructor fixes the
 * identity entries. updateFromJsonObject then merges a server message object, read with Gson, into
 * those entries, copying each field only when the server sent a non-null value. Address lists are
 * flattened to one string by parseMailAddressesFormJsonObject. The message text is routed to body,
 * bodyInvoice or bodyOrder depending on which identifier the message carries.
 */
package it.soltaria.mobile.legalmail.model;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Every accessor reads or writes one map entry. Getters of keys never set fall through the base
 * class error path, so after logging, String getters return null and boolean getters return false.
 */
public class JSONMail extends JSONModelObject {
    public String getPrimaryKey() {
        return super.getString("primaryKey");
    }

    /**
     * The identity and classification setters are private, so these fields change only through the
     * constructor and updateFromJsonObject.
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
    public String getNextFolderId() {
        return super.getString("nextFolderId");
    }

    private void setNextFolderId(String nextFolderId) {
        super.put("nextFolderId", nextFolderId);
    }

    public String getMailId() {
        return super.getString("mailId");
    }

    private void setMailId(String mailId) {
        super.put("mailId", mailId);
    }

    public String getInvoiceId() {
        return super.getString("invoiceId");
    }

    private void setInvoiceId(String invoiceId) {
        super.put("invoiceId", invoiceId);
    }

    public String getOrderId() {
        return super.getString("orderId");
    }

    private void setOrderId(String orderId) {
        super.put("orderId", orderId);
    }

    public String getType() {
        return super.getString("type");
    }

    private void setType(String type) {
        super.put("type", type);
    }

    public String getBusinessType() {
        return super.getString("businessType");
    }

    private void setBusinessType(String businessType) {
        super.put("businessType", businessType);
    }

    public String getBusinessSubType() {
        return super.getString("businessSubType");
    }

    private void setBusinessSubType(String businessSubType) {
        super.put("businessSubType", businessSubType);
    }

    public String getFromEmail() {
        return super.getString("fromEmail");
    }

    public void setFromEmail(String fromEmail) {
        super.put("fromEmail", fromEmail);
    }

    public String getFromDisplayName() {
        return super.getString("fromDisplayName");
    }

    public void setFromDisplayName(String fromDisplayName) {
        super.put("fromDisplayName", fromDisplayName);
    }

    public String getSubject() {
        return super.getString("subject");
    }

    public void setSubject(String subject) {
        super.put("subject", subject);
    }

    public String getToAddresses() {
        return super.getString("toAddresses");
    }

    public void setToAddresses(String toAddresses) {
        super.put("toAddresses", toAddresses);
    }

    public String getCcAddresses() {
        return super.getString("ccAddresses");
    }

    public void setCcAddresses(String ccAddresses) {
        super.put("ccAddresses", ccAddresses);
    }

    public String getDate() {
        return super.getString("date");
    }

    public void setDate(String date) {
        super.put("date", date);
    }

    public boolean isSeen() {
        return super.getBoolean("isSeen");
    }

    public void setSeen(boolean seen) {
        super.put("isSeen", seen);
    }

    /**
     * Unlike the other flags, this one is stored under "hasAttachments", without the "is" prefix.
     */
    public boolean isHasAttachments() {
        return super.getBoolean("hasAttachments");
    }

    public void setHasAttachments(boolean hasAttachments) {
        super.put("hasAttachments", hasAttachments);
    }

    public String getPecType() {
        return super.getString("pecType");
    }

    public void setPecType(String pecType) {
        super.put("pecType", pecType);
    }

    public String getPecSubType() {
        return super.getString("pecSubType");
    }

    public void setPecSubType(String pecSubType) {
        super.put("pecSubType", pecSubType);
    }

    public boolean isDraft() {
        return super.getBoolean("isDraft");
    }

    public void setDraft(boolean draft) {
        super.put("isDraft", draft);
    }

    public boolean isSpam() {
        return super.getBoolean("isSpam");
    }

    public void setSpam(boolean spam) {
        super.put("isSpam", spam);
    }

    public boolean isTrash() {
        return super.getBoolean("isTrash");
    }

    public void setTrash(boolean trash) {
        super.put("isTrash", trash);
    }

    public boolean isSent() {
        return super.getBoolean("isSent");
    }

    public void setSent(boolean sent) {
        super.put("isSent", sent);
    }

    public boolean isPec() {
        return super.getBoolean("isPec");
    }

    public void setPec(boolean pec) {
        super.put("isPec", pec);
    }

    public boolean isSigned() {
        return super.getBoolean("isSigned");
    }

    public void setSigned(boolean signed) {
        super.put("isSigned", signed);
    }

    public boolean isEncrypted() {
        return super.getBoolean("isEncrypted");
    }

    public void setEncrypted(boolean encrypted) {
        super.put("isEncrypted", encrypted);
    }

    public boolean isHtml() {
        return super.getBoolean("isHtml");
    }

    public void setHtml(boolean isHtml) {
        super.put("isHtml", isHtml);
    }

    public boolean isOriginal() {
        return super.getBoolean("isOriginal");
    }

    public void setOriginal(boolean isOriginal) {
        super.put("isOriginal", isOriginal);
    }

    public String getPreview() {
        return super.getString("preview");
    }

    public void setPreview(String preview) {
        super.put("preview", preview);
    }

    public String getBody() {
        return super.getString("body");
    }

    public void setBody(String body) {
        super.put("body", body);
    }

    /**
     * updateFromJsonObject writes the message text here instead of into body when the message
     * identifier carries a non-null sdiId.
     */
    public String getBodyInvoice() {
        return super.getString("bodyInvoice");
    }

    public void setBodyInvoice(String body) {
        super.put("bodyInvoice", body);
    }

    /**
     * Follows the same routing as bodyInvoice, but is driven by a non-null nsoId.
     */
    public String getBodyOrder() {
        return super.getString("bodyOrder");
    }

    public void setBodyOrder(String body) {
        super.put("bodyOrder", body);
    }

    /**
     * The primary key is derived first, from all three ids through DataManager, so a JSONMail
     * holds its identity entries even before any server data is merged.
     */
    public JSONMail(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId) {
        setPrimaryKey(DataManager.primaryKeyForMail(mailboxId, folderId, mailId));
        setMailboxId(mailboxId);
        setFolderId(folderId);
        setMailId(mailId);
    }

    /**
     * Joins an address array into one string. Each entry is written as the displayName immediately
     * followed by the mail in angle brackets, and entries are separated by a comma with no space.
     * Example: [{displayName:"Ann",mail:"a@x"},{mail:"b@y"}] gives "Ann<a@x>,<b@y>"; an empty
     * array gives "".
     */
    private static String parseMailAddressesFormJsonObject(@NonNull JsonArray addresses) {
        final StringBuilder addressesStringBuilder = new StringBuilder();

        for(int addressIndex = 0; addressIndex < addresses.size(); addressIndex++) {
            // Each element must be a JSON object; Gson throws IllegalStateException for any other
            // kind of element.
            final JsonObject addressObject = addresses.get(addressIndex).getAsJsonObject();

            if(addressObject.has("displayName") && !addressObject.get("displayName").isJsonNull()) {
                addressesStringBuilder.append(addressObject.get("displayName").getAsString());
            }

            if(addressObject.has("mail") && !addressObject.get("mail").isJsonNull()) {
                addressesStringBuilder.append('<').append(addressObject.get("mail").getAsString()).append('>');
            }

            // The separator depends on the index, not on content, so an element with neither field
            // still yields a comma: [{}, {mail:"b@y"}] gives ",<b@y>".
            if (addressIndex < addresses.size() - 1) {
                addressesStringBuilder.append(",");
            }
        }

        return addressesStringBuilder.toString();
    }

    /**
     * Merges a server message into this object. A field is written only when its key exists and is
     * not JSON null, so fields missing from a partial payload keep their earlier values rather
     * than being cleared.
     */
    public void updateFromJsonObject(@NonNull JsonObject messageObject) {
        // messageObject must contain a messageIdentifier object, because Gson returns null for a
        // missing member and the has() calls that follow dereference it directly.
        final JsonObject messageIdentifier = messageObject.getAsJsonObject("messageIdentifier");
        // type and the invoice and order ids come from messageIdentifier, whereas businessType,
        // businessSubType and the remaining fields are top-level members of messageObject.
        if(messageIdentifier.has("type") && !messageIdentifier.get("type").isJsonNull()) {
            setType(messageIdentifier.get("type").getAsString());
        }
        if(messageObject.has("businessSubType") && !messageObject.get("businessSubType").isJsonNull()) {
            setBusinessSubType(messageObject.get("businessSubType").getAsString());
        }
        if(messageObject.has("businessType") && !messageObject.get("businessType").isJsonNull()) {
            setBusinessType(messageObject.get("businessType").getAsString());
        }
        if(messageIdentifier.has("eInvoiceId") && !messageIdentifier.get("eInvoiceId").isJsonNull()) {
            setInvoiceId(messageIdentifier.get("eInvoiceId").getAsString());
        }
        // body is read here only when it is present and non-null. For a message with sdiId,
        // that text goes to bodyInvoice rather than body.
        if(messageIdentifier.has("sdiId") && !messageIdentifier.get("sdiId").isJsonNull()
                && messageObject.has("body") && !messageObject.get("body").isJsonNull()) {
            setBodyInvoice(messageObject.get("body").getAsString());
        }
        if(messageIdentifier.has("eOrderId") && !messageIdentifier.get("eOrderId").isJsonNull()) {
            setOrderId(messageIdentifier.get("eOrderId").getAsString());
        }
        // This check is independent of the sdiId check above, so a message carrying both sdiId and
        // nsoId gets the same text in both bodyInvoice and bodyOrder.
        if(messageIdentifier.has("nsoId") && !messageIdentifier.get("nsoId").isJsonNull()
                && messageObject.has("body") && !messageObject.get("body").isJsonNull()) {
            setBodyOrder(messageObject.get("body").getAsString());
        }

        // The sender's name and address are stored as separate entries, unlike to and cc, which
        // are each flattened into one string.
        if(messageObject.has("from") && !messageObject.get("from").isJsonNull()) {
            final JsonObject fromObject = messageObject.get("from").getAsJsonObject();
            if(fromObject.has("displayName") && !fromObject.get("displayName").isJsonNull()) {
                setFromDisplayName(fromObject.get("displayName").getAsString());
            }

            if(fromObject.has("mail") && !fromObject.get("mail").isJsonNull()) {
                setFromEmail(fromObject.get("mail").getAsString());
            }
        }

        if(messageObject.has("subject") && !messageObject.get("subject").isJsonNull()) {
            setSubject(messageObject.get("subject").getAsString());
        }

        if(messageObject.has("to") && !messageObject.get("to").isJsonNull()) {
            // "to" must be a JSON array; getAsJsonArray throws IllegalStateException otherwise,
            // and the same holds for "cc" below.
            setToAddresses(parseMailAddressesFormJsonObject(messageObject.get("to").getAsJsonArray()));
        }

        if(messageObject.has("cc") && !messageObject.get("cc").isJsonNull()) {
            setCcAddresses(parseMailAddressesFormJsonObject(messageObject.get("cc").getAsJsonArray()));
        }

        if(messageObject.has("date") && !messageObject.get("date").isJsonNull()) {
            setDate(messageObject.get("date").getAsString());
        }

        // The server field "seen" maps to the stored "isSeen" key. The other flags use the same
        // name on both sides.
        if(messageObject.has("seen") && !messageObject.get("seen").isJsonNull()) {
            setSeen(messageObject.get("seen").getAsBoolean());
        }

        if(messageObject.has("pecType") && !messageObject.get("pecType").isJsonNull()) {
            setPecType(messageObject.get("pecType").getAsString());
        }

        if(messageObject.has("pecSubType") && !messageObject.get("pecSubType").isJsonNull()) {
            setPecSubType(messageObject.get("pecSubType").getAsString());
        }
        if(messageObject.has("isPec") && !messageObject.get("isPec").isJsonNull()) {
            setPec(messageObject.get("isPec").getAsBoolean());
        }
        if(messageObject.has("isDraft") && !messageObject.get("isDraft").isJsonNull()) {
            setDraft(messageObject.get("isDraft").getAsBoolean());
        }
        if(messageObject.has("isSent") && !messageObject.get("isSent").isJsonNull()) {
            setSent(messageObject.get("isSent").getAsBoolean());
        }
        if(messageObject.has("isSigned") && !messageObject.get("isSigned").isJsonNull()) {
            setSigned(messageObject.get("isSigned").getAsBoolean());
        }
        if(messageObject.has("isEncrypted") && !messageObject.get("isEncrypted").isJsonNull()) {
            setEncrypted(messageObject.get("isEncrypted").getAsBoolean());
        }
        if(messageObject.has("isHtml") && !messageObject.get("isHtml").isJsonNull()) {
            setHtml(messageObject.get("isHtml").getAsBoolean());
        }
        if(messageObject.has("isOriginal") && !messageObject.get("isOriginal").isJsonNull()) {
            setOriginal(messageObject.get("isOriginal").getAsBoolean());
        }
        if(messageObject.has("isTrash") && !messageObject.get("isTrash").isJsonNull()) {
            setTrash(messageObject.get("isTrash").getAsBoolean());
        }
        if(messageObject.has("isSpam") && !messageObject.get("isSpam").isJsonNull()) {
            setSpam(messageObject.get("isSpam").getAsBoolean());
        }

        // Invoice and order messages keep their body in bodyInvoice / bodyOrder instead
        if(messageObject.has("body") && !messageObject.get("body").isJsonNull()) {
            // The plain body is written only when neither sdiId nor nsoId is present and non-null.
            // Example: an identifier {sdiId: null, nsoId: null} with body "Hi" sets body to "Hi".
            // An identifier {sdiId: "7"} leaves body untouched, because that text already went to
            // bodyInvoice above.
            if((!messageIdentifier.has("sdiId") || messageIdentifier.get("sdiId").isJsonNull())&&
                    (!messageIdentifier.has("nsoId") || messageIdentifier.get("nsoId").isJsonNull())){
                setBody(messageObject.get("body").getAsString());
            }
        }
        // A JSON-null hasAttachments leaves the previous value in place; a flag that was never set
        // reads back as false through the base getter.
        if(messageObject.has("hasAttachments") && !messageObject.get("hasAttachments").isJsonNull()) {
            setHasAttachments(messageObject.get("hasAttachments").getAsBoolean());
        }
    }
}

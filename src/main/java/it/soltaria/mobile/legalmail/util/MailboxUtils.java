package it.soltaria.mobile.legalmail.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class MailboxUtils {
    public static final String TAG = "MailboxUtils";

    private MailboxUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns the "enabled" flag of the first module whose type is "MAILBOX". A null array, or one
     * with no such module, yields true.
     */
    public static boolean getMailboxStatus(JsonArray modulesArray) {
        if (modulesArray == null) {
            Log.w(TAG, "Modules object should not be null here, return true like default value of mailbox enable status");
            return true;
        } else {
            for (JsonElement module : modulesArray) {
                JsonObject moduleObj = module.getAsJsonObject();
                // Modules whose type and enabled fields are both JSON null are skipped.
                if (moduleObj.get("type").isJsonNull() && moduleObj.get("enabled").isJsonNull()) {
                    continue;
                } else if ("MAILBOX".equals(moduleObj.get("type").getAsString())) {
                    return moduleObj.get("enabled").getAsBoolean();
                }
            }
        }
        //please not remove because if modules list doesn't contain "MAILBOX", we return a default true value
        return true;
    }
}

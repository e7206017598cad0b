/*
 * Fills the customer data support form from two JSON responses received after login. dataPostLogin
 * reads the session response, then the mailbox info response, appending one CollectionField per
 * member found, so the form order is user id, display name, first address, client type. Members
 * that are missing or JSON null are skipped, which leaves the form shorter instead of holding
 * empty values.
 */
package it.soltaria.mobile.legalmail.support;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalverex.sdk.JalverexValues;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.util.Log;

class CustomerData extends BaseData {

    private static final String TAG = "CustomerData";

    /**
     * Jalverex field keys, sent exactly as written.
     */
    private static final String USER_ID = "setnickname";
    private static final String DISPLAY_NAME = "uid_cli";
    private static final String CLIENT_TYPE = "client_type";
    private static final String EMAIL_ADDRESS = "emailCliente";

    /**
     * The public constructor fixes the form name, and the description comes from the customer_data
     * string resource.
     */
    private CustomerData(String formName, Context context) {
        super(formName, context.getString(R.string.customer_data), context);
    }

    CustomerData(Context context) {
        this("customer_data", context);
    }

    /**
     * Fields are only appended and never cleared, so calling this twice on one instance lists each
     * entry twice.
     */
    CustomerData dataPostLogin(@NonNull JsonObject sessionJson, @NonNull JsonObject mailboxInfoJson) {

        processSessionResponse(sessionJson);
        processMailboxInfoResponse(mailboxInfoJson);

        return this;
    }

    private void processSessionResponse(@NonNull JsonObject sessionJson) {
        Log.d(TAG, "add processSessionResponse");

        // A present but null member is skipped like an absent one, while a member of the wrong
        // JSON kind, such as user being a string, makes Gson throw instead.
        if (sessionJson.has(USER_JSON_KEY) && !sessionJson.get(USER_JSON_KEY).isJsonNull()) {

            JsonObject userJson = sessionJson.getAsJsonObject(USER_JSON_KEY);

            if (userJson.has(USER_ID_JSON_KEY) && !userJson.get(USER_ID_JSON_KEY).isJsonNull()) {
                // Example: {"user":{"id":"42"}} adds one nickname-typed field with value 42 and no
                // display name field.
                fields.add(new CollectionField(USER_ID, userJson.get(USER_ID_JSON_KEY).getAsString(),
                        context.getString(R.string.client_id), JalverexValues.JalverexDataCollectionFieldTypeNickname));
            }

            if (userJson.has(USER_DISPLAY_NAME_JSON_KEY) && !userJson.get(USER_DISPLAY_NAME_JSON_KEY)
                    .isJsonNull()) {
                fields.add(new CollectionField(DISPLAY_NAME, userJson.get(USER_DISPLAY_NAME_JSON_KEY).getAsString(),
                        context.getString(R.string.client_login), JalverexValues.JalverexDataCollectionFieldTypeText));
            }

        }

    }

    private void processMailboxInfoResponse(@NonNull JsonObject mailboxInfoJson) {
        Log.d(TAG, "add processMailboxInfoResponse");

        // info and status are checked separately, so the client type can still be added when info
        // is missing.
        if (mailboxInfoJson.has(INFO_JSON_KEY) && !mailboxInfoJson.get(INFO_JSON_KEY).isJsonNull()) {

            JsonObject infoJson = mailboxInfoJson.getAsJsonObject(INFO_JSON_KEY);

            if (infoJson.has(INFO_ADDRESSES_ID_JSON_KEY) && !infoJson.get(INFO_ADDRESSES_ID_JSON_KEY)
                    .isJsonNull()) {

                JsonArray jsonArray = infoJson.get(INFO_ADDRESSES_ID_JSON_KEY).getAsJsonArray();
                // Only the first address is sent: for addresses ["first","second"] the field value
                // is "first", and an empty array adds nothing.
                if (jsonArray.size() > 0) {
                    fields.add(new CollectionField(EMAIL_ADDRESS, jsonArray.get(0).getAsString(),
                            context.getString(R.string.client_email), JalverexValues.JalverexDataCollectionFieldTypeText));
                }

            }

        }

        if (mailboxInfoJson.has(STATUS_JSON_KEY) && !mailboxInfoJson.get(STATUS_JSON_KEY).isJsonNull()) {

            JsonObject statusJson = mailboxInfoJson.getAsJsonObject(STATUS_JSON_KEY);

            if (statusJson.has(STATUS_CLIENT_TYPE_JSON_KEY) && !statusJson.get(STATUS_CLIENT_TYPE_JSON_KEY)
                    .isJsonNull()) {

                // The value of the gestione member becomes the client_type field.
                fields.add(new CollectionField(CLIENT_TYPE, statusJson.get(STATUS_CLIENT_TYPE_JSON_KEY).getAsString(),
                        context.getString(R.string.client_type), JalverexValues.JalverexDataCollectionFieldTypeText));
            }

        }

    }


}

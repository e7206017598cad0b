/*
 * Turns mailbox and session JSON received after login, or login-failure details before it, into
 * labelled CollectionField entries added to the fields inherited from BaseData. dataPostLogin runs
 * five private steps over the two JSON objects. Each step reads one sub-object, skips any key that
 * is absent or JSON null, and adds one field per value it finds, converting counts, timestamps and
 * arrays to display text on the way. dataPreLogin instead adds a fixed set of four fields
 * describing a failed authentication. Both return the same instance so calls can be chained, and
 * every label comes from the Context resources given at construction.
 */
package it.soltaria.mobile.legalmail.support;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalverex.sdk.JalverexValues;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of {@link BaseData} class. It manages Mailbox section data, that contains
 * mailbox information like user_id, display_name, quota mailbox, expiration date, mailbox type,
 * activation date, modules list, number of folder, quota mailbox and permissions.
 */
class MailboxData extends BaseData {
    private final static String TAG = "MailboxData";

    public static final String POST_LOGIN_NAME = "mailbox_data_postlogin";
    public static final String PRE_LOGIN_NAME = "mailbox_data_prelogin";

    /**
     * Keys of the fields added by the post-login steps; USERID is also reused by dataPreLogin, so
     * a section carries that key on either path.
     */
    private static final String USERID = "userId";
    private static final String DISPLAY_NAME = "displayName";
    private static final String EMAIL_ADDRESS = "address";
    private static final String ALIAS = "alias";
    private static final String ACTIVATE_DATE = "activation_date";
    private static final String EXPIRATION_DATE = "expiration_date";
    private static final String QUOTA_MAILBOX = "quota_mailbox";
    private static final String QUOTA_MAILBOX_PERCENTAGE = "quota_mailbox_percentage";
    private static final String CLIENT_TYPE = "client_type";
    private static final String MAILBOX_TYPE = "mailbox_type";
    private static final String PROVISIONING_STATUS = "provisioning_status";
    private static final String CHIUSURA = "chiusura";
    private static final String SLAVE = "slave";
    private static final String ABILITAZIONI = "abilitazioni";
    private static final String MODULES = "moduli";
    private static final String NUM_FOLDER = "num_folder";
    private static final String FOLDERS = "folders";

    /**
     * Keys used only by dataPreLogin for the authentication-failure fields.
     */
    private static final String ERROR = "errore";
    private static final String ERROR_DETAIL = "dettaglioErrore";
    private static final String ERROR_STATUS_CODE = "loginStatusCode";

    /**
     * Construct a {@link MailboxData} section with a given name in provided {@param context}.
     * @param name section name.
     * @param context context containing resources.
     */
    MailboxData(String name, Context context) {
        // The section title comes from the mailbox_data string resource, while name is passed
        // through unchanged.
        super(name, context.getString(R.string.mailbox_data), context);
    }

    /**
     * Called during postLogin data collection. It manages Mailbox section data, that contains
     * mailbox information like user_id, display_name, quota mailbox, expiration date, mailbox type,
     * activation date, modules list, number of folder, quota mailbox and permissions.
     * @param sessionJsonData session json data.
     * @param mailboxJsonData mailbox json data.
     * @return this.
     */
    MailboxData dataPostLogin(@NonNull JsonObject sessionJsonData, @NonNull JsonObject mailboxJsonData) {
        // The steps run in a fixed order and each adds to the same fields, so this is the order in
        // which fields are added; a step whose sub-object is missing simply adds nothing, and the
        // remaining steps still run.
        processMailboxInfoSubSection(mailboxJsonData);

        processSessionModuleSubSection(sessionJsonData);

        processMailboxQuotaSubSection(mailboxJsonData);

        processMailboxStatusSubSection(mailboxJsonData);

        processMailboxFolderSubSection(mailboxJsonData);

        return this;
    }

    /**
     * Called inside {@link #dataPostLogin(JsonObject, JsonObject)}. It manages mailbox data info
     * sub section.
     * @param data json object request.
     */
    private void processMailboxInfoSubSection(@NonNull JsonObject data) {
        // Mailbox
        //      - Data Info
        if (data.has("info") && !data.get("info").isJsonNull()) {
            // Only the first address becomes the email field; the status step later adds the whole
            // addresses array again as the alias field.
            JsonObject jobj = data.getAsJsonObject("info");

            if (jobj.has("mailboxId") && !jobj.get("mailboxId").isJsonNull()) {
                // mailboxId is stored under the userId key with the nickname field type, the same
                // key and type dataPreLogin uses for its userId argument.
                fields.add(new CollectionField(USERID,
                                              jobj.get("mailboxId").getAsString(),
                                              context.getString(R.string.user_id),
                                              JalverexValues.JalverexDataCollectionFieldTypeNickname));
            }
            if (jobj.has("displayName") && !jobj.get("displayName").isJsonNull()) {
                fields.add(new CollectionField(DISPLAY_NAME,
                                              jobj.get("displayName").getAsString(),
                                              context.getString(R.string.display_name),
                                              JalverexValues.JalverexDataCollectionFieldTypeText,
                                              false, true));
            }
            // An empty addresses array adds no email field.
            if (jobj.has("addresses") && !jobj.get("addresses").isJsonNull()) {
                JsonArray array = jobj.get("addresses").getAsJsonArray();

                if (array.size() > 0) {
                    fields.add(new CollectionField(EMAIL_ADDRESS,
                                                  array.get(0).getAsString(),
                                                  context.getString(R.string.email_address),
                                                  JalverexValues.JalverexDataCollectionFieldTypeText));
                }
            }
        }
    }

    /**
     * Called inside {@link #dataPostLogin(JsonObject, JsonObject)}. It manages mailbox quota sub
     * section.
     * @param data json object request.
     */
    private void processMailboxQuotaSubSection(@NonNull JsonObject data) {
        // Mailbox
        //      - Quota Info
        if (data.has("quota") && !data.get("quota").isJsonNull()) {
            JsonObject jobj = data.getAsJsonObject("quota");

            // All three of limit, usage and unlimited must be present and non-null; if any one is
            // missing, neither quota field is added.
            if (jobj.has("limit") && !jobj.get("limit").isJsonNull() &&
                jobj.has("usage") && !jobj.get("usage").isJsonNull() &&
                jobj.has("unlimited") && !jobj.get("unlimited").isJsonNull()) {
                long limit = jobj.get("limit").getAsLong();
                long usage = jobj.get("usage").getAsLong();
                boolean unlimited = jobj.get("unlimited").getAsBoolean();

                // Byte counts are rendered by FileUtils.byteCountToDisplaySize, which rounds down
                // to whole units, so 1536 bytes shows as 1 KB.
                String quotaMailbox = "usato: " +
                                      FileUtils.byteCountToDisplaySize(usage) + ", " +
                                      "disponibile: " +
                                      FileUtils.byteCountToDisplaySize(limit) + ", " +
                                      (unlimited ? "massiva" : "non massiva");
                // The percentage is kept as raw double text: usage 512 and limit 2048 give 0.25 *
                // 100, so "25.0". A limit of 0 gives "Infinity", or "NaN" when usage is also 0,
                // because double division does not throw.
                String quotaPercentage = String.valueOf(((double) usage / (double) limit) * 100);

                fields.add(new CollectionField(QUOTA_MAILBOX,
                                              quotaMailbox,
                                              context.getString(R.string.quota_mailbox),
                                              JalverexValues.JalverexDataCollectionFieldTypeText));
                fields.add(new CollectionField(QUOTA_MAILBOX_PERCENTAGE,
                                              quotaPercentage,
                                              context.getString(R.string.quota_mailbox_percentage),
                                              JalverexValues.JalverexDataCollectionFieldTypeText,
                                              false, true));
            }
        }
    }

    /**
     * Called inside {@link #dataPostLogin(JsonObject, JsonObject)}. It manages mailbox status sub
     * section.
     * @param data json object request.
     */
    private void processMailboxStatusSubSection(@NonNull JsonObject data) {
        // Mailbox
        //      - Data Status
        if (data.has("status") && !data.get("status").isJsonNull()) {
            JsonObject jobj = data.getAsJsonObject("status");

            // Both formatters use the device default locale and time zone, so the same input can
            // render differently on different devices.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

            if (jobj.has("expiration") && !jobj.get("expiration").isJsonNull() &&
                jobj.getAsJsonObject("expiration").has("date") &&
                !jobj.getAsJsonObject("expiration").get("date").isJsonNull()) {
                // The expiration date is read as epoch milliseconds and shown as day/month/year;
                // for example, 0 becomes 01/01/1970 in a UTC zone.
                Date expDate = new Date(jobj.getAsJsonObject("expiration").get("date").getAsLong());
                String reformattedExpDate = dateFormat.format(expDate);

                fields.add(new CollectionField(EXPIRATION_DATE,
                                              reformattedExpDate,
                                              context.getString(R.string.expiration_date),
                                              JalverexValues.JalverexDataCollectionFieldTypeText));
            }
            // A ParseException only drops the activation date field; because the try wraps just
            // this block, the provisioning, type and other status fields below are still added.
            try {
                if (jobj.has("activationDate") && !jobj.get("activationDate").isJsonNull()) {
                    String oldActDate = jobj.get("activationDate").getAsString();
                    // The string must match yyyy-MM-ddTHH:mm:ss followed by an offset such as
                    // +0100. It is formatted back with the same pattern, so the offset shown is
                    // that of the default time zone rather than the one received.
                    Date date = dateTimeFormat.parse(oldActDate);
                    String reformattedActDate = dateTimeFormat.format(date);

                    fields.add(new CollectionField(ACTIVATE_DATE,
                                                  reformattedActDate,
                                                  context.getString(R.string.activate_date),
                                                  JalverexValues.JalverexDataCollectionFieldTypeText));
                }
            } catch (ParseException e) {
                Log.d(TAG, "ParseException");
            }
            // These status values are copied as text without conversion.
            if (jobj.has("provisioningStatus") && !jobj.get("provisioningStatus").isJsonNull()) {
                fields.add(new CollectionField(PROVISIONING_STATUS,
                                              jobj.get("provisioningStatus").getAsString(),
                                              context.getString(R.string.provisioning_status),
                                              JalverexValues.JalverexDataCollectionFieldTypeText));
            }
            if (jobj.has("mailboxType") && !jobj.get("mailboxType").isJsonNull()) {
                fields.add(new CollectionField(MAILBOX_TYPE,
                                              jobj.get("mailboxType").getAsString(),
                                              context.getString(R.string.mailbox_type),
                                              JalverexValues.JalverexDataCollectionFieldTypeText));
            }
            // The gestione value is stored under the client_type key.
            if (jobj.has("gestione") && !jobj.get("gestione").isJsonNull()) {
                fields.add(new CollectionField(CLIENT_TYPE,
                                              jobj.get("gestione").getAsString(),
                                              context.getString(R.string.client_type),
                                              JalverexValues.JalverexDataCollectionFieldTypeText));
            }
            if (jobj.has("chiusura") && !jobj.get("chiusura").isJsonNull()) {
                fields.add(new CollectionField(CHIUSURA,
                                              jobj.get("chiusura").getAsString(),
                                              context.getString(R.string.chiusura),
                                              JalverexValues.JalverexDataCollectionFieldTypeText));
            }
            if (jobj.has("slave") && !jobj.get("slave").isJsonNull()) {
                // The slave flag is shown in Italian, as SI for true and NO for false.
                String value = jobj.get("slave").getAsBoolean() ? "SI" : "NO";

                fields.add(new CollectionField(SLAVE,
                                              value,
                                              context.getString(R.string.slave),
                                              JalverexValues.JalverexDataCollectionFieldTypeText));
            }
            if (jobj.has("abilitazioniSet") && !jobj.get("abilitazioniSet").isJsonNull()) {
                // abilitazioniSet is kept as its JSON text, brackets and quotes included, rather
                // than parsed.
                fields.add(new CollectionField(ABILITAZIONI,
                                              jobj.get("abilitazioniSet").toString(),
                                              context.getString(R.string.abilitazione),
                                              JalverexValues.JalverexDataCollectionFieldTypeText));
            }
        }

        //      - Data Info
        if (data.has("info") && !data.get("info").isJsonNull()) {
            JsonObject jobj = data.getAsJsonObject("info");

            // Unlike the email field, the alias field holds the full addresses array serialized as
            // JSON, so it is added even when the array is empty, as [].
            if (jobj.has("addresses") && !jobj.get("addresses").isJsonNull()) {
                fields.add(new CollectionField(ALIAS,
                                              jobj.get("addresses").toString(),
                                              context.getString(R.string.alias),
                                              JalverexValues.JalverexDataCollectionFieldTypeText));
            }
        }

    }

    /**
     * Called inside {@link #dataPostLogin(JsonObject, JsonObject)}. It manages session modules
     * sub section.
     * @param data json object request.
     */
    private void processSessionModuleSubSection(@NonNull JsonObject data) {
        // Session
        //      - Module List
        if (data.has("modules") && !data.get("modules").isJsonNull()) {
            // Module entries are reduced to their type values; for example, [{"type":"PEC"}]
            // becomes ["Pec"].
            fields.add(new CollectionField(MODULES,
                                          formatList(data.get("modules").getAsJsonArray(), "type"),
                                          context.getString(R.string.modules),
                                          JalverexValues.JalverexDataCollectionFieldTypeText));
        }
    }

    /**
     * Called inside {@link #dataPostLogin(JsonObject, JsonObject)}. It manages mailbox folder
     * sub section.
     * @param data json object request.
     */
    private void processMailboxFolderSubSection(@NonNull JsonObject data) {
        // Mailbox
        //      - Folder count and Folder List
        if (data.has("folders") && !data.get("folders").isJsonNull()) {
            JsonObject jobj = data.getAsJsonObject("folders");

            if (jobj.has("foldersCount") && !jobj.get("foldersCount").isJsonNull()) {
                // foldersCount is taken as text, so a numeric value such as 12 becomes "12".
                fields.add(new CollectionField(NUM_FOLDER,
                                              jobj.get("foldersCount").getAsString(),
                                              context.getString(R.string.num_folder),
                                              JalverexValues.JalverexDataCollectionFieldTypeText));
            }
            if (jobj.has("reservedFolders") && !jobj.get("reservedFolders").isJsonNull()) {
                // Reserved folders are listed by their path values, each kept in JSON form with
                // its quotes.
                fields.add(new CollectionField(FOLDERS,
                                              formatList(jobj.get("reservedFolders").getAsJsonArray(), "path"),
                                              context.getString(R.string.folders),
                                              JalverexValues.JalverexDataCollectionFieldTypeText));
            }
        }
    }

    /**
     * Convert a json array to string list.
     * @param jArr data.
     * @param field field inside json array.
     * @return string list.
     */
    private String formatList(@NonNull JsonArray jArr, @NonNull String field) {
        // Builds the text of one list field by reading the named member of each array element,
        // which must be a JSON object.
        ArrayList<String> listStr = new ArrayList<>();

        for (JsonElement elem : jArr) {
            // Only the type member gets case normalization: it is lowercased, then its first
            // letter is capitalized, so MODULE_X becomes Module_x, and the result is wrapped in
            // double quotes. Any other member is serialized as JSON, which already quotes strings.
            if (field.equals("type")) {
                // capitalized and quoted type value
                listStr.add("\"" + StringUtils.capitalize(elem.getAsJsonObject().get(field).getAsString().toLowerCase()) + "\"");
            } else {
                listStr.add(elem.getAsJsonObject().get(field).toString());
            }
        }

        // ArrayList.toString joins entries as [a, b], so two paths give ["/x", "/y"] and an empty
        // array gives [].
        return listStr.toString();
    }

    /**
     * Called during preLogin data collection. It manages Error section fields.
     * @param statusCode  used to put loginStatusCode {@link #fields} Field.
     * @param errorDetail used to put dettaglioErrore {@link #fields} Field.
     * @param userId      used to put userId {@link #fields} Field.
     * @return this.
     */
    MailboxData dataPreLogin(int statusCode, String errorDetail, String userId) {
        // All four fields are added unconditionally; userId and errorDetail go in as given, and
        // the error value is a fixed Italian text.
        fields.add(new CollectionField(USERID,
                                       userId,
                                       context.getString(R.string.user_id),
                                       JalverexValues.JalverexDataCollectionFieldTypeNickname));
        fields.add(new CollectionField(ERROR,
                                       "Errore di autenticazione",
                                       context.getString(R.string.auth_error),
                                       JalverexValues.JalverexDataCollectionFieldTypeText));
        fields.add(new CollectionField(ERROR_DETAIL,
                                       errorDetail,
                                       context.getString(R.string.error_detail),
                                       JalverexValues.JalverexDataCollectionFieldTypeText));
        // The numeric status code is stored as decimal text, so 401 becomes "401".
        fields.add(new CollectionField(ERROR_STATUS_CODE,
                                       String.valueOf(statusCode),
                                       context.getString(R.string.error_status_code),
                                       JalverexValues.JalverexDataCollectionFieldTypeText));

        return this;
    }

}

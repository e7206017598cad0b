/*
 * Subclasses fill the protected fields list through their own parsing, reading JSON with the key
 * constants declared here. toJalverexDataCollectionForm then copies the name, the description and
 * every field in list order into a newly built form. Both constructors start with an empty list,
 * so a form with nothing added converts to one with no fields.
 */
package it.soltaria.mobile.legalmail.support;

import android.content.Context;

import com.jalverex.sdk.model.datacollection.JalverexDataCollectionField;
import com.jalverex.sdk.model.datacollection.JalverexDataCollectionForm;

import java.util.ArrayList;

/**
 * Base for support forms. Subclasses append CollectionField entries to fields, and the conversion
 * turns them into a Jalverex data collection form.
 */
public class BaseData implements Converter {

    protected static String jalverexDataCollectionFieldTypeRating = "rating";
    /**
     * Names of JSON members in session and mailbox info responses, shared with the subclasses that
     * parse them.
     */
    protected static final String INFO_JSON_KEY = "info";
    protected static final String USER_JSON_KEY = "user";
    protected static final String STATUS_JSON_KEY = "status";
    protected static final String QUOTA_JSON_KEY = "quota";
    protected static final String MODULES_JSON_KEY = "modules";
    protected static final String USER_ID_JSON_KEY = "id";
    protected static final String USER_DISPLAY_NAME_JSON_KEY = "displayName";
    protected static final String INFO_MAILBOX_ID_JSON_KEY = "mailboxId";
    protected static final String INFO_ADDRESSES_ID_JSON_KEY = "addresses";
    protected static final String STATUS_EXPIRATION_JSON_KEY = "expiration";
    protected static final String STATUS_EXPIRATION_DATE_JSON_KEY = "date";
    protected static final String STATUS_ACTIVATION_DATE_JSON_KEY = "activationDate";
    protected static final String STATUS_MAILBOX_TYPE_JSON_KEY = "mailboxType";
    protected static final String STATUS_CLIENT_TYPE_JSON_KEY = "gestione";
    protected static final String STATUS_CHIUSURA_JSON_KEY = "chiusura";
    protected static final String STATUS_ABILITAZIONI_JSON_KEY = "abilitazioniSet";
    protected static final String STATUS_STATUS_SLAVE_JSON_KEY = "slave";
    protected static final String STATUS_PROVISIONING_STATUS_JSON_KEY = "provisioningStatus";
    protected static final String QUOTA_LIMIT_JSON_KEY = "limit";
    protected static final String QUOTA_USAGE_JSON_KEY = "usage";
    protected static final String QUOTA_UNLIMITED_JSON_KEY = "unlimited";
    protected static final String FOLDERS_COUNT_JSON_KEY = "foldersCount";
    protected static final String FOLDERS_JSON_KEY = "folders";
    protected static final String FOLDERS_RESERVED_JSON_KEY = "reservedFolders";

    protected Context context;
    private String formName;
    /**
     * Subclasses append here, and the converted form keeps this order.
     */
    protected ArrayList<CollectionField> fields;
    private String formDescription;

    /**
     * This form sets the description after delegating; the two-argument form leaves it null.
     */
    BaseData(String formName, String formDescription, Context context) {
        this(formName, context);
        this.formDescription = formDescription;
    }

    BaseData(String formName, Context context) {
        this.formName = formName;
        this.context = context;
        this.fields = new ArrayList<>();
    }

    @Override
    public JalverexDataCollectionForm toJalverexDataCollectionForm() {
        JalverexDataCollectionForm formCollected = new JalverexDataCollectionForm();
        formCollected.name = formName;
        formCollected.description = formDescription;

        // The converted field takes its arguments as key, type, value, description, visibility,
        // checked. That differs from the CollectionField constructor order of key, value,
        // description, type, so keep each getter matched to its position.
        for (CollectionField field : fields) {
            JalverexDataCollectionField fieldCollected =
                    new JalverexDataCollectionField(field.getKey(), field.getType(), field.getValue(),
                                                   field.getDescription(), field.getIsVisible(), field.getChecked());
            formCollected.addField(fieldCollected);
        }

        // Each call returns a new form, so fields added afterwards are not reflected in earlier
        // results.
        return formCollected;
    }
}

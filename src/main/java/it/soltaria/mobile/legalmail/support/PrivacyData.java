/*
 * Privacy section whose getData adds one fixed field keyed vvc-privacy, with the section title
 * taken from the privacy_data string resource.
 */
package it.soltaria.mobile.legalmail.support;

import android.content.Context;

import com.jalverex.sdk.JalverexValues;

import it.soltaria.mobile.legalmail.R;

public class PrivacyData extends BaseData {
    public static final String TAG = "PrivacyData";

    private static final String PRIVACY = "privacy";

    public PrivacyData(String name, Context context) {
        super(name, context.getString(R.string.privacy_data), context);
    }
    public PrivacyData(Context context) {
        this(PRIVACY, context);
    }

    public PrivacyData getData() {
        // The field carries an empty value and label; only its key and text type identify it.
        fields.add(new CollectionField("vvc-privacy",
                                        "",
                                        "",
                                        JalverexValues.JalverexDataCollectionFieldTypeText));

        return this;
    }
}

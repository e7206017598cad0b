package it.soltaria.mobile.legalmail.support;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.jalverex.sdk.JalverexValues;

import it.soltaria.mobile.legalmail.R;

/**
 * Implementation of {@link BaseData} class. It manages Nickname section data that contains the
 * user ID.
 */
class NicknameData extends BaseData {
    public final static String TAG = "NicknameData";
    private static final String NICKNAME = "nickname";

    /**
     * Construct a {@link NicknameData} section with the default name in provided {@param context}.
     * @param context context containing resources.
     */
    NicknameData(Context context) {
        // The default section name is the same string as the field key "nickname".
        this(NICKNAME, context);
    }

    /**
     * Construct a {@link NicknameData} section with a given name in provided {@param context}.
     * @param name section name.
     * @param context context containing resources.
     */
    private NicknameData(String name, Context context) {
        super(name, context.getString(R.string.nickname_data), context);
    }

    /**
     * Called during preLogin data collection. It manages nickname section data, that contains user
     * ID.
     * @return this.
     */
    NicknameData dataPreLogin() {
        // Placeholder value before login. Each call appends another nickname field.
        fields.add(new CollectionField(NICKNAME,
                                       "Utente non loggato",
                                       context.getString(R.string.nickname),
                                       JalverexValues.JalverexDataCollectionFieldTypeNickname));
        return this;
    }

    /**
     * Called during postLogin data collection. It manages nickname section data, that contains user
     * ID.
     * @param userMailboxData user mailbox data.
     * @return this.
     */
    NicknameData dataPostLogin(@NonNull JsonObject userMailboxData) {
        // Nickname
        if (userMailboxData.has("user") && !userMailboxData.get("user").isJsonNull()) {
            JsonObject jobj = userMailboxData.getAsJsonObject("user");

            if (jobj.has("id") && !jobj.get("id").isJsonNull()) {
                // Without "user" or its "id", no nickname field is added, unlike the pre-login
                // path, which always adds one.
                fields.add(new CollectionField(NICKNAME,
                                              jobj.get("id").getAsString(),
                                              context.getString(R.string.nickname),
                                              JalverexValues.JalverexDataCollectionFieldTypeNickname));
            }
        }

        return this;
    }

}

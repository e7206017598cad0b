package it.soltaria.mobile.legalmail.util.contact;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

/**
 * An address book entry. Two contacts are the same contact when their email is the same.
 * Serialised with Gson; the avatar Uri is written as a string, the same format as ContactUtils.
 */
public class Contact {

    @Nullable private final Uri avatarUri;
    private final String name;
    private final String email;

    public Contact(@Nullable Uri avatarUri, String name, String email) {
        this.avatarUri = avatarUri;
        this.name = name;
        this.email = email;
    }

    @Nullable
    public Uri getAvatarUri() {
        return avatarUri;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;
        return Objects.equals(email, ((Contact) o).email);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(email);
    }

    /** Writes a Uri as its string. */
    public static class UriSerializer implements JsonSerializer<Uri> {
        @Override
        public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }

    /** Reads a Uri from its string; an empty one gives null. */
    public static class UriDeserializer implements JsonDeserializer<Uri> {
        @Nullable
        @Override
        public Uri deserialize(@NonNull JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final String uriString = json.getAsString();
            return TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString);
        }
    }
}

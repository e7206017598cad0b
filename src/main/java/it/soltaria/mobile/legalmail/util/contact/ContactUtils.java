/*
 * Turns Contact objects into Chip models, serializes contact lists to and from JSON with a Gson
 * that knows how to handle Uri fields, and looks up a display name for an email address in the
 * list kept by SettingsManager. toJson and fromJson use the same Gson setup. Its UriAdapter writes
 * a null Uri as the string of Uri.EMPTY and reads an empty string or Uri.EMPTY back as null, so a
 * missing avatar comes back as null after a round trip.
 */
package it.soltaria.mobile.legalmail.util.contact;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.pchmn.materialchips.model.Chip;

import it.soltaria.mobile.legalmail.preference.SettingsManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ContactUtils {
    @NonNull
    public static Chip chipFromContact(@NonNull Contact contact) {
        return new Chip(contact.getAvatarUri(), contact.getName(), contact.getEmail());
    }

    @NonNull
    public static Chip chipFromContactWithoutImage(@NonNull Contact contact) {
        return new Chip(contact.getName(), contact.getEmail());
    }

    @Nullable
    public static List<Chip> chipListFromContactList(@Nullable List<Contact> contactList, @NonNull boolean withImage) {
        if (contactList != null) {
            List<Chip> chipList = new ArrayList<>(contactList.size());
            if (withImage) {
                for (Contact contact : contactList) {
                    chipList.add(chipFromContact(contact));
                }
            } else {
                for (Contact contact : contactList) {
                    chipList.add(chipFromContactWithoutImage(contact));
                }
            }
            return chipList;
        }
        return null;
    }

    public static String toJson(ArrayList<Contact> contactNameList) {
        Gson gson = contactGson();
        return gson.toJson(contactNameList);
    }

    /**
     * The caller supplies the full generic type, for example from a TypeToken of
     * ArrayList<Contact>, because Gson cannot work out the element type from the return type.
     */
    public static ArrayList<Contact> fromJson(String json, Type type) {
        Gson gson = contactGson();
        return gson.fromJson(json, type);
    }

    /**
     * A new Gson is built on each call, with the Uri adapter registered.
     */
    private static Gson contactGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Uri.class, new UriAdapter()).create();
    }

    @NonNull
    public static String getContactNameFor(@NonNull String address) {
        // The address itself is returned when there is no stored list or no contact matches.
        // Matching is exact and case-sensitive on the email, and the first match wins.
        List<Contact> contactList = SettingsManager.getContactList();
        if (contactList == null) return address;
        for (Contact contact : contactList)
            if (contact.getEmail().equals(address)) {
                return contact.getName();
            }
        return address;
    }

    private static final class UriAdapter extends TypeAdapter<Uri> {
        @Override
        public void write(@NonNull JsonWriter out, @Nullable Uri value) throws IOException {
            if (value != null) {
                out.value(value.toString());
            } else {
                out.value(Uri.EMPTY.toString());
            }
        }

        @Override
        public Uri read(@NonNull JsonReader in) throws IOException {
            // Reads the value as a string token, which matches the way write always emits a
            // string.
            String uriString = in.nextString();
            if (TextUtils.isEmpty(uriString))
                return null;
            Uri uri = Uri.parse(uriString);
            // A non-empty string can still parse to Uri.EMPTY; that case is mapped to null too,
            // which mirrors write.
            return uri.equals(Uri.EMPTY) ? null : uri;
        }
    }
}

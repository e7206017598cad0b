/*
 * Turns the device's email contact rows into a list of Contact entries with optional photo URIs
 * and unique display names, handed back through a cache file. Callers choose the queried columns
 * through getData, and the loop reads the display name, address and contact id columns from them.
 * Progress starts at zero in the constructor, gets the row count once the cursor opens, and rises
 * by one per row whatever the row holds. Any exception while querying or reading rows gives
 * failure, while a null cursor still yields success with an empty list.
 */
package it.soltaria.mobile.legalmail.unit.worker;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.soltaria.mobile.legalmail.util.contact.Contact;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Reads every email row from the contacts provider using the caller's projection. The result is
 * written as a JSON list to a cache file whose path is returned under "contactList", with
 * PROGRESSING and TOTAL progress reported after each row.
 */
public class ContactImportWorker extends Worker {
    public static final String TAG = "ContactImportWorker";
    /**
     * Progress key for rows handled so far.
     */
    public static final String PROGRESSING = "PROGRESSING";
    /**
     * Progress key for the cursor's row count, set once the query returns.
     */
    public static final String TOTAL = "TOTAL";
    /**
     * Input key for the projection array passed to the query.
     */
    private static final String PROJECTION = "projection";

    public ContactImportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Publishes zero before doWork runs, so observers see a value before the row count is
        // known.
        setProgressAsync(new Data.Builder().putInt(PROGRESSING, 0).build());
    }

    @SuppressLint("RestrictedApi")
    @NonNull
    @Override
    public Result doWork() {
        Result doWorkResult;
        final ArrayList<Contact> contactList = new ArrayList<>();
        if(null == getApplicationContext()) {
            doWorkResult = Result.failure();
        } else {
            final ContentResolver cr = getApplicationContext().getContentResolver();
            try {
                final Cursor cursor = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        getInputData().getStringArray(PROJECTION),
                        null,
                        null,
                        null);
                if (cursor !=null) {
                    // The row count is reported as TOTAL before the loop starts.
                    final int length = cursor.getCount();
                    setProgressAsync(new Data.Builder().putInt(PROGRESSING, 0).putInt(TOTAL, length).build());
                    try {
                        // Column indexes are looked up once, before the loop.
                        int columnDisplayName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        int columnData = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                        int columnContactId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                        int progressing = 0;
                        while ((cursor.moveToNext())) {
                            String name = cursor.getString(columnDisplayName);
                            String email = cursor.getString(columnData);
                            String id = cursor.getString(columnContactId);

                            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
                            photoUri = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                            InputStream inputStream = null;
                            // Opening the stream only tests for a photo and it is closed at once;
                            // an IOException or NullPointerException while opening sets the URI to
                            // null, so the contact has no photo.
                            try {
                                inputStream = cr.openInputStream(photoUri);
                                if (null != inputStream) {
                                    inputStream.close();
                                }
                            } catch (IOException | NullPointerException e) {
                                photoUri = null;
                            }
                            // Rows without an address are skipped but still counted in the
                            // progress below.
                            if (null != email) {
                                // This counts earlier entries with this name, unsuffixed or with
                                // the next suffix in turn. For example, the second "Anna" is
                                // added as "Anna (1)" and the third as "Anna (2)". Null names are
                                // never counted.
                                int counter = 0;
                                for (Contact i : contactList) {
                                    if (null != i.getName() && (i.getName().equals(name)
                                            || (counter > 0 && i.getName().equals(name + " (" + counter + ")")))) {
                                        counter += 1;
                                    }
                                }
                                if (0 == counter) {
                                    contactList.add(new Contact(photoUri, name, email));
                                } else {
                                    contactList.add(new Contact(photoUri, name + " (" + counter + ")", email));
                                }
                            }
                            // Progress rises for every row, including skipped ones, so PROGRESSING
                            // ends equal to TOTAL.
                            progressing++;
                            setProgressAsync(new Data.Builder().putInt(PROGRESSING, progressing).putInt(TOTAL, length).build());
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                return Result.failure();
            }
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Uri.class, new Contact.UriSerializer())
                    .create();
            // A null cursor leaves the list empty, so the file then holds "[]" and the work still
            // succeeds.
            String contactListJson = gson.toJson(contactList);
            // The list goes in a cache file that the output names: output data holds only 10 KB,
            // less than a few hundred contacts take.
            File contactListFile = new File(getApplicationContext().getCacheDir(), "contactList.json");
            try {
                // The file is overwritten on each run, so only the latest list remains.
                FileUtils.writeStringToFile(contactListFile, contactListJson, StandardCharsets.UTF_8);
            } catch (IOException e) {
                return Result.failure();
            }
            // The output holds only the file path; the reader must open and parse the file before
            // the next run replaces it.
            doWorkResult = Result.success(new Data.Builder().putString("contactList", contactListFile.getPath()).build());
        }
        return doWorkResult;
    }

    /**
     * Stores the projection under the key doWork passes to the query.
     */
    @SuppressLint("RestrictedApi")
    public static Data getData(@Nonnull String[] projection) {
        return new Data.Builder()
                .putStringArray(PROJECTION, projection)
                .build();
    }
}

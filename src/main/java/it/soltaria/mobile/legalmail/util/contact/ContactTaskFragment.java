/*
 * Imports contacts in a one-time WorkManager job, shows its progress in the fragment's dialog and,
 * on success, reads the resulting list back from a JSON file. start() enqueues the work and
 * observes its WorkInfo with this fragment as lifecycle owner. While the job runs, the observer
 * writes "current/total" into the dialog. When the job finishes, it either stores the list and
 * calls callbacks.onComplete, or calls callbacks.onFailure, and then dismisses the dialog. The
 * list sits in a synchronized field so that other code can read it through getContactList once
 * onComplete has fired.
 */
package it.soltaria.mobile.legalmail.util.contact;

import android.app.ProgressDialog;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.unit.worker.ContactImportWorker;
import it.soltaria.mobile.legalmail.util.TaskFragment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

public class ContactTaskFragment extends TaskFragment {

    public static final String TAG = "ContactTaskFragment";
    /**
     * The columns the worker is asked to read: contact id, display name, phone number and the row
     * id.
     */
    private static final String[] PROJECTION = new String[]{
            Phone.CONTACT_ID,
            Phone.DISPLAY_NAME,
            Phone.NUMBER,
            Phone._ID};
    /**
     * Stays null until a run succeeds; it is replaced, not appended to, on each success.
     */
    private ArrayList<Contact> contactList;

    public ContactTaskFragment() {
    }

    /**
     * The getter and setter synchronize on the same monitor, so a reader never sees a
     * half-published reference.
     */
    public synchronized ArrayList<Contact> getContactList() {
        return contactList;
    }

    public synchronized void setContactList(ArrayList<Contact> contactList) {
        this.contactList = contactList;
    }

    @Override
    protected void start() {
        startWork();
    }

    @Override
    protected String dialogTitle() {
        return getString(R.string.retrieving_contacts_title);
    }

    private void startWork() {
        OneTimeWorkRequest contactImportWorkerRequest = new OneTimeWorkRequest.Builder(ContactImportWorker.class)
                .setInputData(ContactImportWorker.getData(PROJECTION))
                .build();
        WorkManager.getInstance(getContext()).enqueue(contactImportWorkerRequest);

        // Observing by the request id with this fragment as owner stops delivery when the
        // fragment's lifecycle ends.
        WorkManager.getInstance(getContext()).getWorkInfoByIdLiveData(contactImportWorkerRequest.getId()).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(@Nullable WorkInfo workInfo) {
                // A null WorkInfo is handled like a failed job.
                if (workInfo == null) {
                    callbacks.onFailure(ContactTaskFragment.this);
                    dismiss();
                } else {
                    if (!workInfo.getState().isFinished()) {
                        Data progress = workInfo.getProgress();
                        // Both keys default to 0, so the dialog shows "0/0" until the worker
                        // reports progress, and later something like "37/120".
                        int current = progress.getInt("PROGRESSING", 0);
                        int total = progress.getInt("TOTAL", 0);
                        // The dialog may not exist yet or may already be gone, so the message is
                        // set only when it is there.
                        if (getDialog() != null) {
                            ((ProgressDialog) getDialog()).setMessage(current + "/" + total);
                        }
                    }

                    if (workInfo.getState().isFinished()) {
                        if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                            Data output = workInfo.getOutputData();

                            // Registers Contact.UriDeserializer so that Uri fields in the stored
                            // JSON are rebuilt as Uri objects.
                            Gson g = new GsonBuilder()
                                    .registerTypeAdapter(Uri.class, new Contact.UriDeserializer())
                                    .create();

                            // The anonymous TypeToken subclass keeps the generic type
                            // Collection<Contact> at runtime, which Gson needs to create Contact
                            // elements.
                            Type collectionType = new TypeToken<Collection<Contact>>() {
                            }.getType();
                            // The worker's output names the file that holds the list.
                            Collection<Contact> contactCollection;
                            try {
                                // The worker's "contactList" output is a file path; the file is
                                // read as UTF-8 and then parsed.
                                contactCollection = g.fromJson(FileUtils.readFileToString(new File(output.getString("contactList")), StandardCharsets.UTF_8), collectionType);
                            } catch (IOException e) {
                                callbacks.onFailure(ContactTaskFragment.this);
                                dismiss();
                                return;
                            }

                            // The list is stored before onComplete runs, so a callback that calls
                            // getContactList already sees it.
                            setContactList(new ArrayList<>(contactCollection));
                            callbacks.onComplete(ContactTaskFragment.this);
                            dismiss();
                        } else {
                            // Covers every finished state other than SUCCEEDED.
                            callbacks.onFailure(ContactTaskFragment.this);
                            dismiss();
                        }
                    }
                }
            }
        });
    }


}

package it.soltaria.mobile.legalmail.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.fragment.app.Fragment;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.dispatcher.EventSubscriber;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.model.Mailbox;
import it.soltaria.mobile.legalmail.util.Log;

import java.lang.reflect.ParameterizedType;
import java.util.HashSet;
import java.util.Set;

/**
 * This is an abstract class that represents skeleton of Fragment that uses an implementation
 * of the interface specified by the type T.
 */
public abstract class BaseFragment<T extends BaseFragmentListener> extends Fragment implements EventSubscriber {

    /**
     * TAG used for logging purposes.
     */
    @NonNull
    private final String TAG;

    /**
     * This Bundle is filled by the sub-class that use this class as parent. It contains the flag
     * needed to enable or disable some UI features.
     */
    @NonNull
    private final Bundle featureBundle;

    /**
     * Transitory tokens used to mark EventBusEvents that should be processed. This is a
     * transitory variable that is valid only until the end of the implementing fragment
     * instantiation.
     */
    @NonNull
    private final Set<String> eventTagSet;

    /**
     * Argument keys read in onCreate. Callers must build the Bundle with these constants.
     */
    public static final String ARGUMENT_MAILBOX_ID = "mailboxId";
    public static final String ARGUMENT_FOLDER_ID = "folderId";
    public static final String ARGUMENT_MAIL_ID = "mailId";
    public static final String ARGUMENT_ATTACHMENT_ID = "attachmnetId";

    public static final String ARGUMENT_INVOICE_ID = "invoiceId";
    public static final String ARGUMENT_ORDER_ID = "orderId";



    protected Realm realm;

    /**
     * The fragment should have only one current mailbox, folder and mail, that can be modified
     * during the fragment life.
     */
    protected String currentMailboxId;
    protected String currentFolderId;
    protected String currentMailId;

    /**
     * Class constructor that takes as argument a tag string that will be used for logging
     * purposes. Initializes all variable needed across sub-class life and delegates the
     * initialization to the sub-class throughout the call of the method setup.
     *
     * @param TAG is a tag used for logging purposes.
     */
    BaseFragment(@NonNull String TAG) {
        // ----- Log TAG
        this.TAG = TAG;
        // ----- Initialize eventbus events tags, useful to filter the events that a fragment wants to receive
        this.featureBundle = new Bundle();
        // The subscription tokens are fixed here. onStart and onStop use the same set, so every
        // subscribe has a matching unsubscribe.
        this.eventTagSet = new HashSet<>();
        // ----- Template Pattern, implemented by all sub-class
        this.setup(featureBundle, eventTagSet);
    }

    /**
     * Called from the constructor, before the subclass's field initializers run. Implementations
     * must not depend on the subclass's own fields, and values they assign to those fields can be
     * overwritten by the initializers.
     */
    @RestrictTo(RestrictTo.Scope.SUBCLASSES)
    protected abstract void setup(@NonNull Bundle featureBundle, @NonNull Set<String> eventTagSet);

    @Nullable
    protected BaseActivity getBaseActivity() {
        return ((BaseActivity) getActivity());
    }


    /**
     * Set the visibility of a MenuItem and skip if the item is null.
     *
     * @param item    targe to modify.
     * @param visible true if should be visible, false otherwise.
     */
    public void setMenuItemVisibility(@Nullable MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Reference to the listener that will implement the interface of type T
     * that has this abstract class as generic parameter type.
     */
    @Nullable
    protected T fragmentListener;

    /**
     * Final so every host is checked. Because of erasure, the cast only checks against
     * BaseFragmentListener. A host that implements a different listener passes here.
     */
    @Override
    public final void onAttach(Context context) {
        Log.v(TAG, "onAttach()");
        super.onAttach(context);
        try {
            fragmentListener = (T) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw a runtime exception
            throw new ClassCastException(context + " must implement " + ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);

        // Arguments are optional. Missing ids stay null, and then the shouldHandle checks return
        // false.
        if (getArguments() != null) {
            currentMailboxId = getArguments().getString(ARGUMENT_MAILBOX_ID);
            currentFolderId = getArguments().getString(ARGUMENT_FOLDER_ID);
            currentMailId = getArguments().getString(ARGUMENT_MAIL_ID);
        }
    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView()");
        // A Realm is opened for each view and closed in onDestroyView. Overrides must call super
        // so the two stay paired.
        realm = Realm.getDefaultInstance();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @Override
    public void onViewCreated(android.view.View view, @Nullable Bundle savedInstanceState) {
        Log.v(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @Override
    public void onStart() {
        Log.v(TAG, "onStart()");
        // ----- Delegate to Android OS
        super.onStart();
        // ----- Register to the EventDispatcher with the required tokens
        EventDispatcher.getInstance().subscribe(this, eventTagSet.toArray(new String[]{}));
    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @Override
    public void onResume() {
        Log.v(TAG, "onResume()");
        // ----- Delegate to Android OS
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        Log.d(TAG, "onSaveInstanceState(" + outState + ")");
        // ----- Delegate to Android OS
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @Override
    public void onPause() {
        Log.v(TAG, "onPause()");
        // ----- Delegate to Android OS
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @Override
    public void onStop() {
        Log.v(TAG, "onStop()");
        // ----- Unregister from the EventDispatcher
        EventDispatcher.getInstance().unsubscribe(this, eventTagSet.toArray(new String[]{}));
        // ----- Delegate to Android OS
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView()");
        super.onDestroyView();

        // Closes the Realm opened in onCreateView. Realm objects read from it must not be used
        // after this point.
        realm.close();

    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @Override
    public void onDetach() {
        Log.v(TAG, "onDetach()");
        super.onDetach();
        // ----- Clean the listener reference
        fragmentListener = null;
    }


    /**
     * Only logs. Overrides must call super.
     */
    @CallSuper
    void lockFragmentUI() {
        Log.v(TAG, "lockFragmentUI()");
    }

    @CallSuper
    void unlockFragmentUI() {
        Log.v(TAG, "unlockFragmentUI()");
    }

    /**
     * Check if the given Mailbox id is currently managed by the fragment.
     *
     * @param mailbox the mailbox potentially managed by the fragment.
     * @return true if the given mailbox is managed by this fragment.
     */
    protected boolean shouldHandleMailbox(@NonNull final Mailbox mailbox) {
        // Returns false when currentMailboxId is null. A mailbox with a null id throws instead.
        return mailbox.getMailboxId().equals(this.currentMailboxId);
    }

    /**
     * Check if the given folder id is currently managed by the fragment.
     *
     * @param folder the folder potentially managed by the fragment.
     * @return true if the given folder is managed by this fragment.
     */
    protected boolean shouldHandleFolder(@NonNull final Folder folder) {
        // The mailbox id and the folder id must both match. A folder with the same id in another
        // mailbox is not handled.
        return folder.getMailboxId().equals(this.currentMailboxId) && folder.getFolderId().equals(this.currentFolderId);
    }

    /**
     * Check if the given mail id is currently managed by the fragment.
     *
     * @param mail the mail potentially managed by the fragment.
     * @return true if the given email is managed by this fragment.
     */
    protected boolean shouldHandleMail(@NonNull final Mail mail) {
        // All three ids must match: mailbox, folder and mail.
        return mail.getMailboxId().equals(this.currentMailboxId) && mail.getFolderId().equals(currentFolderId) && mail.getMailId().equals(this.currentMailId);
    }

    /**
     * Method called when a new event has been dispatched by the EventDispatcher.
     *
     * @param event the event received
     */
    @Override
    public final void onEvent(@NonNull final Event event) {
        // Events are processed on the UI thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The state is checked again on the UI thread because the fragment may detach
                // between dispatch and run.
                if (isAdded() && !isDetached() && !isRemoving()) {
                    processEvent(event);
                } else {
                    Log.w(TAG, "Skipping " + event + " because fragment is detached or is removing right now!");
                }
            }
        });
    }

    /**
     * The base class handles no tags. Overrides must call super.
     */
    @CallSuper
    protected void processEvent(@NonNull Event event) {
        switch (event.tag) {

        }
    }

    /**
     * This is a general method that can be used to get the name of the calling class.
     * @param stackDepth the caller's depth in the stack, offset by one.
     * @return a Class object that describe the caller.
     * @throws ClassNotFoundException to be carefull with exception.
     */
    public static Class getCallerClass(int stackDepth) throws ClassNotFoundException {
        // stackDepth is offset by one. Passing a depth beyond the stack throws
        // ArrayIndexOutOfBoundsException.
        StackTraceElement elem = Thread.currentThread().getStackTrace()[stackDepth + 1];
        // Takes the text before "(". For example, "a.b.C.run(C.java:10)" becomes "a.b.C.run".
        String qualifiedMethodName = elem.toString().split("\\(")[0];
        // Removes the method name, so "a.b.C.run" becomes "a.b.C", the class name that
        // Class.forName then loads.
        String className = qualifiedMethodName.substring(0, qualifiedMethodName.lastIndexOf('.'));
        return Class.forName(className);
    }

    /**
     * This is a general method that can be used to get the name of the calling method.
     * @param stackDepth the caller's depth in the stack, offset by one.
     * @return the method name as a String
     * @throws ClassNotFoundException to be carefull with exception.
     */
    public static String getCallerMethod(int stackDepth) throws ClassNotFoundException {
        // Uses the same depth offset as getCallerClass. It returns only the method name.
        return Thread.currentThread().getStackTrace()[stackDepth + 1].getMethodName();
    }

    /**
     * Called when the app user select a new app icon.
     */
    protected void onIconSetChanged(boolean isCustomIconSetActive) {

    }

}

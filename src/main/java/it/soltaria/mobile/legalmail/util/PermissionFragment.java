/*
 * Asks the user for a single runtime permission and reports the outcome to the hosting context.
 * newInstance stores the permission in the fragment arguments, onAttach binds the host as the
 * callback target, onCreate fires the request, and onRequestPermissionsResult passes the
 * permission and a granted flag back through onFinished. Because the instance is retained,
 * onCreate and therefore the request run once and are not repeated on configuration changes.
 */
package it.soltaria.mobile.legalmail.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class PermissionFragment extends Fragment {

    public static final String TAG = "PermissionFragment";

    /**
     * Only results carrying this code are handled; a result with any other code is ignored after
     * the superclass call.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final String PERMISSION_TO_REQUEST_BUNDLE_KEY = "permissionToRequest";

    private String permissionToRequest;
    private PermissionCallbacks callbacks;

    public PermissionFragment() { }

    public interface PermissionCallbacks {
        void onFinished(@NonNull String permission, boolean granted);
    }

    @NonNull
    public static PermissionFragment newInstance(@NonNull String permissionToRequest) {
        Bundle args = new Bundle();
        args.putString(PERMISSION_TO_REQUEST_BUNDLE_KEY, permissionToRequest);
        PermissionFragment fragment = new PermissionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement PermissionCallbacks; otherwise attaching fails with a
            // ClassCastException that names the context.
            callbacks = (PermissionCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement PermissionCallbacks");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        permissionToRequest = getArguments().getString(PERMISSION_TO_REQUEST_BUNDLE_KEY);
        requestPermissions(new String[]{permissionToRequest}, PERMISSION_REQUEST_CODE);

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, as happens when the request is interrupted, is reported as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callbacks.onFinished(permissionToRequest, true);
            } else {
                callbacks.onFinished(permissionToRequest, false);
                Log.w(TAG, "Permission denied");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment keeps no reference to the host.
        callbacks = null;
    }
}

/*
 * Asks the user for a set of permissions on behalf of the permission checker and reports the
 * outcome. onCreate stores the request id and permission list from the intent extras, and onStart
 * checks them. If all are held it reports success at once; otherwise it shows the system request.
 * Results go to JalverexCore.manager()._notifyPermissionResult under the stored request id, after
 * which the activity finishes.
 */
package com.jalverex.sdk.internal.permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.jalverex.sdk.R;
import com.jalverex.sdk.internal.JalverexCore;

public class JalverexPermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public String[] mPermissions;
    public int mRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(R.style.JalverexTransparentActivityTheme);
        // Defaults to -1 when the extra is absent. A missing permissions extra leaves mPermissions
        // null, which checkPermissions reports as a failure.
        int requestId = getIntent().getIntExtra(JalverexPermissionChecker.extraRequestId, -1);
        String[] permissions = (String[])getIntent().getSerializableExtra(JalverexPermissionChecker.extraPermissions);

        mRequestId = requestId;
        mPermissions = permissions;

    }

    @Override
    protected void onStart(){
        super.onStart();
        checkPermissions();
    }

    /**
     * Runs on every onStart; a missing context or permission list is reported as false.
     */
    @SuppressLint("NewApi")
    public void checkPermissions(){
        Context ctx = JalverexCore.getContext();
        if (ctx == null || mPermissions == null) {
            JalverexCore.manager()._notifyPermissionResult( mRequestId, this.mPermissions, false);
            finish();
        }else{
            boolean hasAll = true;
            for (int i=0;i< this.mPermissions.length;i++) {
                hasAll &= ctx.checkSelfPermission(this.mPermissions[i]) == PackageManager.PERMISSION_GRANTED;
            }

            if (hasAll) {
                //there are all the given permissions, notify the request immediately
                JalverexCore.manager()._notifyPermissionResult(mRequestId, this.mPermissions, true);
                finish();
            }else{
                //at least one permission is missing, ask for the permission
                requestPermissions( this.mPermissions, JalverexPermissionChecker.requestCode);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == JalverexPermissionChecker.requestCode) {
            // An empty grant array counts as a refusal, even though the loop below would not run.
            boolean hasAll = grantResults.length > 0;
            for (int i=0;i<permissions.length;i++) {
                hasAll &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            JalverexCore.manager()._notifyPermissionResult( mRequestId, permissions, hasAll);
        }
        // Finishes even for an unrelated request code, in which case nothing is reported.
        finish();
    }
}

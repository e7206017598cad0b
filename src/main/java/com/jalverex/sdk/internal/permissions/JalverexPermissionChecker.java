/*
 * Entry point for permission checks keyed by a caller's request id. check moves to the main thread
 * and checkPermissions moves there again, each time on a new plain instance, before
 * _checkPermissions reports through JalverexCore.manager()._notifyPermissionResult. It reports
 * granted below API 23 or when all permissions are held, and refused without a context. Otherwise
 * it hands the request to JalverexPermissionActivity, which reports later. The request code and
 * extra keys are shared with that activity.
 */
package com.jalverex.sdk.internal.permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLog;

import java.util.Arrays;

@SuppressLint("NewApi")
public class JalverexPermissionChecker extends Activity {

    /**
     * JalverexPermissionActivity matches this against the request code in its result callback.
     */
    public static int requestCode = 11223;
    public static String extraPermissions = "JalverexPermissionExtrasPermissions";
    public static String extraRequestId = "JalverexPermissionExtrasRequestId";

    private int mRequestId;

    public static void check(final int reqId, final String permission) {
        check(reqId, new String[]{permission});
    }
    public static void check(final  int reqId, final String[] permissions)
    {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                // Created with new as a plain object rather than launched as an activity, so only
                // its methods and field are used.
                JalverexPermissionChecker checker = new JalverexPermissionChecker();
                checker.checkPermissions(reqId,permissions);
            }
        });


    }

    public void checkPermissions(final  int reqId, final String[] permissions)
    {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
            JalverexPermissionChecker checker = new JalverexPermissionChecker();
            checker._checkPermissions(reqId, permissions);
            }
        });

    }
    /**
     * The request id is stored first so every branch reports under the caller's id.
     */
    public void _checkPermissions(final int reqId, final String[] permissions){
        Context ctx = JalverexCore.getContext();
        this.mRequestId = reqId;
        JalverexLog.VELog("Checkpermission "+Arrays.toString(permissions)+" ctx "+ctx );
        if (ctx != null) {
            boolean hasAll = true;
            // Below API 23 permissions are granted at install time, so success is reported without
            // checking.
            if(JalverexUtils.getAndroidVersion() < 23){
                JalverexCore.manager()._notifyPermissionResult(this.mRequestId, permissions,true);
                JalverexLog.VELog("Checkpermission  true <23 "+ Arrays.toString(permissions) + " ctx " + ctx);
            }else{
                // hasAll stays false once any permission is missing, and every permission is still
                // checked and logged.
                for (int i=0;i<permissions.length;i++) {
                    hasAll &= hasPermission(permissions[i]);
                    JalverexLog.VELog("Checkpermission  haspermission? "+hasAll+" "+permissions[i]+" ctx "+ctx);
                }


                if (hasAll) {
                    //there are all the given permissions, notify the request immediately
                    JalverexLog.VELog("Checkpermission  haspermission!  ctx "+ctx);
                    JalverexCore.manager()._notifyPermissionResult( this.mRequestId, permissions, true);
                } else {
                    //at least one permission is missing, ask for the permission
                    Intent intent = new Intent(JalverexCore.getContext(), JalverexPermissionActivity.class);
                    // The array travels as a Serializable extra, which the activity reads back
                    // with getSerializableExtra.
                    intent.putExtra(extraPermissions, permissions);
                    intent.putExtra(extraRequestId, reqId);
                    // Lets the activity start from a context that is not itself an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    JalverexCore.getContext().startActivity(intent);

                    JalverexLog.VELog("Checkpermission  NOT haspermission! launching JalverexPermissionActivity class" + String.valueOf(JalverexPermissionActivity.class)+" ctx "+ctx);

                }
            }

        }else{
            JalverexCore.manager()._notifyPermissionResult( this.mRequestId, permissions, false);
            JalverexLog.VELog("Checkpermission  false "+Arrays.toString(permissions)+" ctx "+ctx);
        }
    }


    /**
     * Returns false for a null permission or missing context, and true below API 23, where there
     * are no runtime permission checks.
     */
    public static boolean hasPermission(String aPermission) {
        Context ctx = JalverexCore.getContext();
        if (ctx != null && aPermission != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return ctx.checkSelfPermission(aPermission) == PackageManager.PERMISSION_GRANTED;
            }
            else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Success and failure callbacks for a permission request.
     */
    public static interface JalverexPermissionCheckerResult {
        void onSuccess();
        void onFailure();
    }

}

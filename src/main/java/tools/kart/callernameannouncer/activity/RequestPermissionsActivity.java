/*
 * Requests the runtime permissions the announcer needs. A caller uses startIfMissingPermissions,
 * which passes its own launch intent and finishes itself; this screen asks for every permission,
 * relaunches that intent once all are granted, asks again while only soft denials remain, and
 * closes when any permission is denied permanently.
 */
package tools.kart.callernameannouncer.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Trace;

public class RequestPermissionsActivity extends Activity {
    private static String[] requiredPermissions = new String[]{"android.permission.READ_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_BOOT_COMPLETED"};
    private Intent previousIntent;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.previousIntent = (Intent) getIntent().getExtras().get("previous_intent");
        requestAllPermissions();
    }

    /**
     * Returns false and does nothing when every permission is held; otherwise hands the caller's
     * intent to this screen, closes the caller and returns true.
     */
    public static boolean startIfMissingPermissions(Activity activity) {
        if (hasAllPermissions(activity)) {
            return false;
        }
        Intent intent = new Intent(activity, RequestPermissionsActivity.class);
        intent.putExtra("previous_intent", activity.getIntent());
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (allGranted(grantResults)) {
            this.previousIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(this.previousIntent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        // A denied permission whose rationale is no longer shown has been denied permanently, so
        // asking again would fail silently; this screen then closes without relaunching the
        // caller.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permissions[i])) {
                finish();
                return;
            }
        }
        requestAllPermissions();
    }

    private boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(23)
    private void requestAllPermissions() {
        Trace.beginSection("requestPermissions");
        requestPermissions(requiredPermissions, 999);
        Trace.endSection();
    }

    @TargetApi(23)
    public static boolean hasAllPermissions(Context context) {
        Trace.beginSection("hasPermission");
        try {
            for (String permission : requiredPermissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } finally {
            Trace.endSection();
        }
    }
}

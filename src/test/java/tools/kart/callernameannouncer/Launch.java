/*
 * Runs the app in Robolectric the way the phone does, then prints its title, the visible labelled
 * views of the home screen and everything the service's voice spoke; CallServiceTest and
 * MainActivityTest reuse its static helpers. The order matters: contacts must be registered before
 * the app looks anything up. open must run before runStartedService, because the service is built
 * from the start the activity made. ring and sms need that running service and its initialised
 * voice.
 */
package tools.kart.callernameannouncer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.gsm.SmsMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import tools.kart.callernameannouncer.service.CallService;
import unnamed.PhoneContacts;

/**
 * Starts the app as the phone would: mvn -q test -Dtest=Launch [-Dcontacts=5551234=Alice,...]
 * [-Dring=NUMBER] [-Dsms=NUMBER:TEXT]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        PhoneContacts contacts = Robolectric.buildContentProvider(PhoneContacts.class).create("com.android.contacts").get();
        // With no contacts property, the default empty string splits to one empty entry, which has
        // no = and is skipped; the split limit of 2 keeps any = inside a name, so 5551234=A=B
        // gives number 5551234 and name A=B.
        for (String contact : System.getProperty("contacts", "").split(",")) {
            String[] numberAndName = contact.split("=", 2);
            if (numberAndName.length == 2) {
                contacts.add(numberAndName[0], numberAndName[1]);
            }
        }
        Activity activity = open();
        ServiceController<CallService> service = runStartedService();
        System.out.println(activity.getString(R.string.app_name));
        print(activity.findViewById(R.id.homeLayout), "  ");
        if (System.getProperty("ring") != null) {
            ring(System.getProperty("ring"));
        }
        if (System.getProperty("sms") != null) {
            // Splitting at the first colon only lets the text hold colons: 5551234:Meet at 6:30
            // gives 5551234 and Meet at 6:30. The value must contain a colon, or sms[1] is out of
            // bounds.
            String[] sms = System.getProperty("sms").split(":", 2);
            sms(service, sms[0], sms[1]);
        }
        for (String text : spoken()) {
            System.out.println("spoken: " + text);
        }
    }

    /** Grants the permissions as the user would and opens the app through the manifest's launcher intent. */
    static Activity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        // Grants every permission the manifest requests, so MainActivity stays open instead of
        // handing over to RequestPermissionsActivity.
        shadowOf(app).grantPermissions(packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launchIntent = packageManager.getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launchIntent).setup().get();
    }

    /** Runs the service the app started, with its voice ready. */
    static ServiceController<CallService> runStartedService() {
        // Consumes the service start that the opened activity queued; startId 1 marks the first
        // start.
        ServiceController<CallService> service = Robolectric.buildService(CallService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Delivers SUCCESS to the service's onInit by hand so its language gets set; the last
        // TextToSpeech created is the service's, since it is made after the activity's.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return service;
    }

    static void ring(String number) {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
    }

    /** Delivers an SMS as the system does, then hands what the app started on to the running service. */
    static void sms(ServiceController<CallService> service, String number, String text) {
        Application app = RuntimeEnvironment.getApplication();
        byte[] encoded = SmsMessage.getDeliverPdu(null, number, text, System.currentTimeMillis()).encodedMessage;
        // Shifting the PDU one byte along leaves a leading zero, an empty service-centre address
        // field, which is the form SMS_RECEIVED carries.
        byte[] pdu = new byte[encoded.length + 1];
        System.arraycopy(encoded, 0, pdu, 1, encoded.length);
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}));
        // Runs the queued broadcast, so the receiver has started the service before the next line
        // reads that start.
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    /** What the service's voice spoke. */
    static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews, which include buttons and switches, show their text, and other views show
        // their content description. Views with neither print nothing, but their children are
        // still visited, at the same indent.
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (label != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + label);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

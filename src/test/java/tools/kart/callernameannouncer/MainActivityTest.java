/*
 * Robolectric tests of MainActivity and RequestPermissionsActivity: what the main screen shows and
 * starts, how its panels, test buttons and bars behave, what it saves and reloads, the rating
 * prompt on exit, and the permission flow. Most tests open the app through Launch.open with all
 * permissions granted. They then read results from shadows: started activities and services,
 * toasts, dialogs, the preferences file MyPrefs and the static AnnounceSettings fields.
 */
package tools.kart.callernameannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tools.kart.callernameannouncer.activity.MainActivity;
import tools.kart.callernameannouncer.activity.RequestPermissionsActivity;
import tools.kart.callernameannouncer.service.CallService;
import unnamed.BannerAdView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Listed in the order in which answer reports results; the tests deny index 2, READ_CONTACTS.
     */
    static final String[] PERMISSIONS = {"android.permission.READ_SMS", "android.permission.RECEIVE_SMS",
            "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE", "android.permission.RECEIVE_BOOT_COMPLETED"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file whose keys speechRate, ratingCnt and ratingGiven the tests check after the activity
     * writes them.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

    private static MainActivity open() throws Exception {
        return (MainActivity) Launch.open();
    }

    @Test
    public void opensHomeStartsServiceAndChecksVoiceData() throws Exception {
        MainActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.callSettingLayout).getVisibility());
        assertTrue(((ViewGroup) activity.findViewById(R.id.ll_ad_container)).getChildAt(0) instanceof BannerAdView);
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Opening the app queues a start of CallService and a start of the voice-data check
        // activity; neither is run here.
        assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void asksForPermissionsAgainUntilAllAreGrantedThenReopensOrClosesWhenDeniedForGood() throws Exception {
        shadowOf(app).denyPermissions(PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // Created without its permissions, MainActivity starts RequestPermissionsActivity and
        // finishes; the handed-over intent is reused for both runs below.
        Intent handedOver = shadowOf(main).getNextStartedActivity();
        assertEquals(RequestPermissionsActivity.class.getName(), handedOver.getComponent().getClassName());
        assertTrue(main.isFinishing());

        RequestPermissionsActivity activity = Robolectric.buildActivity(RequestPermissionsActivity.class, handedOver).create().get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PERMISSIONS.length, first.requestedPermissions.length);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[2], true);
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED. READ_CONTACTS is denied while a
        // rationale may still be shown, so the activity asks again with a new request and stays
        // open.
        answer(activity, new int[]{0, 0, -1, 0, 0});
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());
        answer(activity, new int[]{0, 0, 0, 0, 0});
        // Once all five are granted, it restarts the component MainActivity was launched as and
        // finishes.
        assertEquals(main.getIntent().getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());

        RequestPermissionsActivity deniedForGood = Robolectric.buildActivity(RequestPermissionsActivity.class, handedOver).create().get();
        ShadowActivity.PermissionsRequest last = shadowOf(deniedForGood).getLastRequestedPermission();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[2], false);
        // With no rationale left, the denial is final: no new request is made, since the last
        // request is the same object, and the activity finishes.
        answer(deniedForGood, new int[]{0, 0, -1, 0, 0});
        assertSame(last, shadowOf(deniedForGood).getLastRequestedPermission());
        assertTrue(deniedForGood.isFinishing());
    }

    /** The user's answer, delivered as the system does. */
    private static void answer(Activity activity, int[] results) {
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The who string beginning with @android:requestPermissions: makes Activity route the
        // result to onRequestPermissionsResult, reading names and results from the two extras
        // above as the system's delivery does; the method is private, hence reflection.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                from(String.class, "@android:requestPermissions:"), from(int.class, 999), from(int.class, Activity.RESULT_OK),
                from(Intent.class, data), from(String.class, "permissions"));
    }

    @Test
    public void failedVoiceDataCheckInstallsVoiceData() throws Exception {
        MainActivity activity = open();
        Intent check = shadowOf(activity).getNextStartedActivity();
        // Result code 0 is TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, which makes the activity
        // start the install action.
        shadowOf(activity).receiveResult(check, 0, null);
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void panelsOpenTheirCardsAndBackShowsHome() throws Exception {
        MainActivity activity = open();
        View home = activity.findViewById(R.id.homeLayout);
        int[][] panelsAndCards = {{R.id.call_setting, R.id.callSettingLayout},
                {R.id.audio_setting, R.id.audioSettingLayout}, {R.id.sms_setting, R.id.smsSettingLayout}};
        for (int[] panelAndCard : panelsAndCards) {
            // Each panel shows its card and hides home; back reverses both and never finishes the
            // activity while a card is open.
            activity.findViewById(panelAndCard[0]).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(panelAndCard[1]).getVisibility());
            assertEquals(View.INVISIBLE, home.getVisibility());
            activity.onBackPressed();
            assertEquals(View.VISIBLE, home.getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(panelAndCard[1]).getVisibility());
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void testButtonsSpeak() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.test_home).performClick();
        activity.findViewById(R.id.btn_test_audio).performClick();
        // No service was built in this test, so the last TextToSpeech is the activity's own, and
        // the two clicks spoke once each.
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(2, shadowOf(voice).getSpokenTextList().size());
        assertEquals("Your Friend is Calling.", shadowOf(voice).getLastSpokenText());
    }

    @Test
    public void rateBarChangesTheVoiceAndIsSavedOnReleaseAndVolumeBarSetsTheStream() throws Exception {
        MainActivity activity = open();
        SeekBar rate = activity.findViewById(R.id.speechrateSeekbar);
        // Progress maps to rate in tenths, 15 to 1.5 and 10 to 1.0, and the rate applies at once
        // while dragging.
        rate.setProgress(15);
        assertEquals(1.5f, AnnounceSettings.speechRate, 0.001f);
        // setProgress does not call onStopTrackingTouch, so lifting the finger is sent by hand;
        // only then is the rate saved and shown in a toast with a leading space.
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        assertEquals(1.5f, preferences.getFloat("speechRate", 0), 0.001f);
        assertEquals(" 1.5", ShadowToast.getTextOfLatestToast());
        rate.setProgress(10); // the normal rate again, for the tests that follow

        SeekBar volume = activity.findViewById(R.id.volumeSeekbar);
        // The volume bar's progress becomes the STREAM_MUSIC volume unchanged, so max - 1 gives
        // max - 1.
        volume.setProgress(volume.getMax() - 1);
        assertEquals(volume.getMax() - 1, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void callAndSmsChoicesAndBackSavedPrefixesAreBackAfterARestart() throws Exception {
        MainActivity activity = open();
        int[] switches = {R.id.s_speakName, R.id.s_annUnknownNo, R.id.annSilence, R.id.s_SMSName, R.id.s_Message};
        for (int id : switches) {
            Switch choice = activity.findViewById(id);
            // All five start switched on, matching the AnnounceSettings defaults.
            assertTrue(choice.isChecked());
            choice.setChecked(false);
        }
        activity.findViewById(R.id.sms_setting).performClick();
        ((EditText) activity.findViewById(R.id.et_namePrefix)).setText("Text from");
        ((EditText) activity.findViewById(R.id.et_messagePrefix)).setText("It says");
        ((Spinner) activity.findViewById(R.id.repeatNo)).setSelection(3);
        // By the time back returns home from the SMS card, the switches, prefixes and repeat
        // choice are saved.
        activity.onBackPressed();
        // Resets the static settings, so anything seen after reopening can only have been loaded
        // from what was saved.
        AnnounceSettings.speakName = AnnounceSettings.announceUnknownNumber = AnnounceSettings.announceIfSilenceVibrate = true;
        AnnounceSettings.speakSmsName = AnnounceSettings.speakSms = true;
        AnnounceSettings.repeatIndex = 0;
        AnnounceSettings.namePrefix = AnnounceSettings.messagePrefix = null;

        // A fresh activity loads the saved values into both its views and AnnounceSettings.
        activity = open();
        for (int id : switches) {
            assertFalse(((Switch) activity.findViewById(id)).isChecked());
        }
        assertFalse(AnnounceSettings.speakName || AnnounceSettings.announceUnknownNumber || AnnounceSettings.announceIfSilenceVibrate
                || AnnounceSettings.speakSmsName || AnnounceSettings.speakSms);
        assertEquals(3, AnnounceSettings.repeatIndex);
        assertEquals(3, ((Spinner) activity.findViewById(R.id.repeatNo)).getSelectedItemPosition());
        assertEquals("Text from", AnnounceSettings.namePrefix);
        assertEquals("Text from", ((EditText) activity.findViewById(R.id.et_namePrefix)).getText().toString());
        assertEquals("It says", AnnounceSettings.messagePrefix);
        assertEquals("It says", ((EditText) activity.findViewById(R.id.et_messagePrefix)).getText().toString());
    }

    @Test
    public void everyFourthExitAsksForARatingThatOpensTheStore() throws Exception {
        for (int exits = 1; exits <= 3; exits++) {
            MainActivity activity = open();
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
            // Each of the first three exits finishes the activity and raises ratingCnt by one.
            assertEquals(exits, preferences.getInt("ratingCnt", 0));
        }
        MainActivity activity = open();
        activity.onBackPressed();
        // The fourth exit resets the count to 0 and shows the rating dialog instead of finishing.
        assertFalse(activity.isFinishing());
        assertEquals(0, preferences.getInt("ratingCnt", -1));
        // Drops the starts made while opening, so the next started activity is the store's.
        shadowOf(activity).clearNextStartedActivities();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting records ratingGiven, opens the store page for the app's package and finishes
        // the activity.
        assertTrue(preferences.getBoolean("ratingGiven", false));
        assertEquals("market://details?id=tools.kart.callernameannouncer", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunOnXiaomiOpensItsAutostartScreen() throws Exception {
        ShadowBuild.setManufacturer("xiaomi");
        ComponentName autostart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registered so that an intent for the autostart screen resolves on the shadow package
        // manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second idle runs work posted during the first, after which the autostart screen has
        // been started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(autostart, shadowOf(app).getNextStartedActivity().getComponent());
    }
}

/*
 * Robolectric tests that check, through Launch.spoken, what the running CallService says for
 * ringing calls and incoming SMS under different AnnounceSettings values. Before each test a
 * contacts provider that knows only 5551234 as Alice is registered. The app is then opened, which
 * queues the service start that Launch.runStartedService runs with its voice initialised.
 */
package tools.kart.callernameannouncer;

import static java.util.Arrays.asList;
import static java.util.Collections.nCopies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tools.kart.callernameannouncer.Launch.ring;
import static tools.kart.callernameannouncer.Launch.spoken;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import tools.kart.callernameannouncer.service.CallService;
import unnamed.PhoneContacts;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    private Activity activity;
    private ServiceController<CallService> service;

    @Before
    public void openTheApp() throws Exception {
        // Registered under the contacts authority so the app's lookups reach it; any other number,
        // such as 5550000, has no name.
        Robolectric.buildContentProvider(PhoneContacts.class).create("com.android.contacts").get().add("5551234", "Alice");
        activity = Launch.open();
        service = Launch.runStartedService();
    }

    @Test
    public void ringingCallIsAnnouncedAsOftenAsChosenAndStopsWhenAnswered() {
        AnnounceSettings.repeatIndex = 2;
        ring("5551234");
        assertEquals(nCopies(3, "Alice is calling"), spoken());
        // Off-hook is what answering sets, and the listener's non-ringing branch stops the voice.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
    }

    @Test
    public void speakNameUnknownNumberAndSilentRulesKeepCallsQuiet() {
        AnnounceSettings.speakName = false;
        ring("5551234");
        AnnounceSettings.speakName = true;
        AnnounceSettings.announceUnknownNumber = false;
        ring("5550000");
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        AnnounceSettings.announceIfSilenceVibrate = false;
        // Each of these three rings is silenced by a different rule: speakName off, an unnamed
        // number with announceUnknownNumber off, and a vibrate ringer with
        // announceIfSilenceVibrate off.
        ring("5551234");
        assertEquals(asList(), spoken());
        AnnounceSettings.announceIfSilenceVibrate = true;
        AnnounceSettings.announceUnknownNumber = true;
        // The ringer is still on vibrate, but with announceIfSilenceVibrate back on, the unnamed
        // number is spoken as unknown number.
        ring("5550000");
        assertEquals(asList("unknown number is calling"), spoken());
    }

    @Test
    public void smsIsAnnouncedOnceWithItsPrefixesOrOnlyTheSender() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Launch.sms(service, "5551234", "See you at six");
        // Launch.sms consumed the start the SMS caused and no other start is waiting, so one SMS
        // gives exactly one start.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        AnnounceSettings.speakSms = false;
        Launch.sms(service, "5551234", "Running late");
        // The first SMS speaks sender and text with the default prefixes; with speakSms off, the
        // second speaks only the sender.
        assertEquals(asList("Message from Alice", "Message is See you at six", "Message from Alice"), spoken());
    }
}

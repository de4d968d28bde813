/*
 * Speaks the caller's name for each ringing call, and the sender and text of an SMS when started
 * while AnnounceSettings.isSmsAnnouncement is set, all through one TextToSpeech engine. onCreate
 * builds the engine and registers the call-state listener, and onInit sets US English once the
 * engine is ready. The static AnnounceSettings fields are read again at each event, so changes
 * made in MainActivity apply to the next announcement without restarting the service.
 */
package tools.kart.callernameannouncer.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Locale;

import tools.kart.callernameannouncer.AnnounceSettings;
import tools.kart.callernameannouncer.activity.MainActivity;

/** Announces incoming calls, and the SMS that MainActivity's receiver hands on, through its own voice. */
public class CallService extends Service implements TextToSpeech.OnInitListener {
    TextToSpeech textToSpeech;
    TelephonyManager telephonyManager;

    private final PhoneStateListener callStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String phoneNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                announceCall(phoneNumber);
            } else {
                // Answering (off-hook) or hanging up (idle) stops the voice and drops any queued
                // repeats, so the name is not spoken over the call.
                textToSpeech.stop();
            }
        }
    };

    public void onCreate() {
        super.onCreate();
        this.textToSpeech = new TextToSpeech(this, this);
        this.telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        this.telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            this.textToSpeech.setLanguage(Locale.US);
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && AnnounceSettings.isSmsAnnouncement && mayAnnounce()) {
            if (AnnounceSettings.speakSmsName) {
                speak(AnnounceSettings.namePrefix + " " + intent.getStringExtra("SENDER"));
            }
            if (AnnounceSettings.speakSms) {
                speak(AnnounceSettings.messagePrefix + " " + intent.getStringExtra("TEXT"));
            }
        }
        // Cleared on every start, including a null-intent restart after START_STICKY, so an SMS is
        // spoken only on a start that follows a freshly set flag.
        AnnounceSettings.isSmsAnnouncement = false;
        return START_STICKY;
    }

    private void announceCall(String phoneNumber) {
        if (!AnnounceSettings.speakName || !mayAnnounce()) {
            return;
        }
        String name = MainActivity.getContactName(this, phoneNumber);
        if (name.equals("unknown number") && !AnnounceSettings.announceUnknownNumber) {
            return;
        }
        // The chosen entry of MainActivity.repeatValues is parsed as a count; in the tests, index
        // 2 gives three announcements.
        int times = Integer.parseInt(MainActivity.repeatValues[AnnounceSettings.repeatIndex]);
        for (int i = 0; i < times; i++) {
            speak(name + " is calling");
        }
    }

    /** Silent and vibrate keep the voice quiet unless announcing then is chosen. */
    private boolean mayAnnounce() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        return AnnounceSettings.announceIfSilenceVibrate || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    private void speak(String text) {
        this.textToSpeech.setSpeechRate(AnnounceSettings.speechRate);
        this.textToSpeech.setPitch(AnnounceSettings.pitch);
        // QUEUE_ADD appends, so repeats, and an SMS's sender then text, play in order instead of
        // cutting each other off.
        this.textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
    }

    public void onDestroy() {
        // Unregistering first keeps a late call-state change from reaching the engine after
        // shutdown.
        this.telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_NONE);
        this.textToSpeech.stop();
        this.textToSpeech.shutdown();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
}

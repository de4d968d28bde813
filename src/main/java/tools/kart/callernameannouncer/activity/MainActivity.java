/*
 * Hosts the settings screen for spoken caller and SMS announcements. It loads saved choices from
 * the "MyPrefs" preferences into the static AnnounceSettings fields and mirrors them into
 * switches, seek bars, text inputs and a spinner; each later change is written back both to
 * AnnounceSettings and to the preferences. The home card and three setting cards share one screen,
 * and the click and back handlers swap their visibility. While the activity is resumed, an SMS
 * receiver looks up the sender's contact name and hands sender and text to CallService. It also
 * checks text-to-speech data, requests permissions, shows ads, prompts for autostart on first run
 * and occasionally prompts for a rating on exit.
 */
package tools.kart.callernameannouncer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import tools.kart.callernameannouncer.AnnounceSettings;
import tools.kart.callernameannouncer.R;
import tools.kart.callernameannouncer.service.CallService;

import unnamed.AdGate;
import unnamed.AdManager;
import unnamed.AdRequestParams;
import unnamed.BannerAdSize;
import unnamed.BannerAdView;

public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    CardView audioSettingCard;
    LinearLayout audioSettingPanel;
    LinearLayout adContainer;
    CardView callSettingCard;
    LinearLayout callSettingPanel;
    Switch silenceVibrateSwitch;
    Button testHomeButton;
    CardView homeCard;

    Spinner repeatSpinner;
    /**
     * Last stream volume set by the volume seek bar; stored under "volume" when the user releases
     * the bar.
     */
    int volumeLevel;
    /**
     * Replaced by a new instance in every onResume and unregistered in onPause, so each
     * registration is paired with exactly one unregistration.
     */
    private BroadcastReceiver smsReceiver;
    SharedPreferences preferences;
    SeekBar pitchSeekBar;
    SeekBar speechRateSeekBar;
    CardView smsSettingCard;
    LinearLayout smsSettingPanel;
    /**
     * Spinner choices; AnnounceSettings.repeatIndex is a position in this array, not the count
     * itself, e.g. index 8 selects "10".
     */
    public static String[] repeatValues = {"1", "2", "3", "4", "5", "6", "7", "8", "10"};
    private AudioManager audioManager = null;
    Button testAudioButton;
    Switch messageSwitch;
    Switch smsNameSwitch;
    Switch speakNameSwitch;
    SeekBar volumeSeekBar;
    EditText namePrefixInput;
    EditText messagePrefixInput;

    /**
     * Sample sentence spoken by both test buttons so the user can hear the current rate, pitch and
     * volume.
     */
    String friendCallingPhrase = "Your Friend is Calling.";
    Switch unknownNumberSwitch;
    TextToSpeech textToSpeech = null;

    /**
     * Static wrapper that lets the rating dialog's listener reach the private network check.
     */
    static boolean checkNetworkAvailable(MainActivity mainActivity) {
        return mainActivity.isNetworkConnected();
    }

    @SuppressLint({"ResourceType"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // bindViews must run before the prefix preferences are read, because their defaults are
        // taken from the current text of the two inputs.
        this.preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        launchTtsDataCheck();
        bindViews();
        AnnounceSettings.speakName = this.preferences.getBoolean("speakName", true);
        AnnounceSettings.announceUnknownNumber = this.preferences.getBoolean("announceUnknownNumber", true);
        AnnounceSettings.speakSmsName = this.preferences.getBoolean("speakSMSName", true);
        AnnounceSettings.speakSms = this.preferences.getBoolean("speakSMS", true);
        AnnounceSettings.announceIfSilenceVibrate = this.preferences.getBoolean("announceifSilenceVibrate", true);
        // Setting each switch here fires no listener yet, because the listeners are attached
        // further down; the restored values are therefore not written back on startup.
        this.preferences.getInt("volume", 0);
        AnnounceSettings.repeatIndex = this.preferences.getInt("repeat", 0);
        AnnounceSettings.speechRate = this.preferences.getFloat("speechRate", AnnounceSettings.speechRate);
        AnnounceSettings.pitch = this.preferences.getFloat("pitch", AnnounceSettings.pitch);
        // The name prefix is persisted under the key "smsPrefix"; onBackPressed writes the same
        // key, so both places must change together.
        AnnounceSettings.namePrefix = this.preferences.getString("smsPrefix", this.namePrefixInput.getText().toString());
        AnnounceSettings.messagePrefix = this.preferences.getString("messagePrefix", this.messagePrefixInput.getText().toString());
        this.speakNameSwitch.setChecked(AnnounceSettings.speakName);
        this.unknownNumberSwitch.setChecked(AnnounceSettings.announceUnknownNumber);
        this.smsNameSwitch.setChecked(AnnounceSettings.speakSmsName);
        this.messageSwitch.setChecked(AnnounceSettings.speakSms);
        this.silenceVibrateSwitch.setChecked(AnnounceSettings.announceIfSilenceVibrate);
        this.namePrefixInput.setText(AnnounceSettings.namePrefix);
        this.messagePrefixInput.setText(AnnounceSettings.messagePrefix);
        Log.d("PreferenceValues", " " + this.preferences.getBoolean("speakName", true));
        Log.d("PreferenceValues", " " + this.preferences.getBoolean("announceUnknownNumber", true));
        Log.d("PreferenceValues", " " + this.preferences.getBoolean("speakSMSName", true));
        Log.d("PreferenceValues", " " + this.preferences.getBoolean("speakSMS", true));
        Log.d("PreferenceValues", " " + this.preferences.getBoolean("announceifSilenceVibrate", true));
        Log.d("PreferenceValues", " " + this.preferences.getInt("volume", 0));
        Log.d("PreferenceValues", " " + this.preferences.getInt("repeat", 0));
        Log.d("PreferenceValues", " " + this.preferences.getFloat("speechRate", 0.0f));
        Log.d("PreferenceValues", " " + this.preferences.getFloat("pitch", 0.0f));
        Log.d("PreferenceValues", " " + this.preferences.getString("smsPrefix", this.namePrefixInput.getText().toString()));
        Log.d("PreferenceValues", " " + this.preferences.getString("messagePrefix", this.messagePrefixInput.getText().toString()));
        // Runtime permissions apply from API 23 up. If any is missing the helper starts the
        // permission screen and finishes this activity, but finish only schedules closing, so the
        // rest of onCreate still runs.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            RequestPermissionsActivity.startIfMissingPermissions(this);
        }
        startService(new Intent(this, CallService.class));
        // Progress 0..20 maps to a rate of 0.0..2.0 in steps of 0.1; a stored rate of 1.0 gives
        // progress 10, and moving the bar to 15 sets a rate of 1.5.
        this.speechRateSeekBar.setMax(20);
        this.speechRateSeekBar.setProgress((int) (AnnounceSettings.speechRate * 10));
        // The rate is applied to the engine on every step so the test buttons reflect it at once,
        // but it is saved only when the finger is lifted, avoiding a preference write per step.
        this.speechRateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint({"WrongConstant"})
            public void onStopTrackingTouch(SeekBar seekBar) {
                Toast.makeText(MainActivity.this.getApplicationContext(), " " + AnnounceSettings.speechRate, Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                editor.putFloat("speechRate", AnnounceSettings.speechRate);
                editor.apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                AnnounceSettings.speechRate = ((float) i) / 10.0f;
                MainActivity.this.textToSpeech.setSpeechRate(AnnounceSettings.speechRate);
            }
        });
        // Uses the same 0..20 to 0.0..2.0 mapping as the speech rate, e.g. progress 8 gives a
        // pitch of 0.8.
        this.pitchSeekBar.setMax(20);
        this.pitchSeekBar.setProgress((int) (AnnounceSettings.pitch * 10));
        this.pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint({"WrongConstant"})
            public void onStopTrackingTouch(SeekBar seekBar) {
                Toast.makeText(MainActivity.this.getApplicationContext(), " " + AnnounceSettings.pitch, Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                editor.putFloat("pitch", AnnounceSettings.pitch);
                editor.apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                AnnounceSettings.pitch = ((float) i) / 10.0f;
                MainActivity.this.textToSpeech.setPitch(AnnounceSettings.pitch);
            }
        });
        // The bar spans the device's own music-stream range and starts at the current system
        // level, so it controls the system volume directly rather than a stored app value.
        this.volumeSeekBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        this.volumeSeekBar.setProgress(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                editor.putInt("volume", MainActivity.this.volumeLevel);
                editor.apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Flags 0 change the stream volume without showing the system volume panel.
                MainActivity.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                MainActivity.this.volumeLevel = i;
            }
        });
        this.speakNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AnnounceSettings.speakName = b;
                SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                editor.putBoolean("speakName", AnnounceSettings.speakName);
                editor.apply();
            }
        });
        this.unknownNumberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AnnounceSettings.announceUnknownNumber = b;
                SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                editor.putBoolean("announceUnknownNumber", AnnounceSettings.announceUnknownNumber);
                editor.apply();
            }
        });
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.repeatValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.repeatSpinner.setAdapter(adapter);
        // Restores the saved position; onItemSelected keeps AnnounceSettings.repeatIndex in step,
        // and the value is persisted only in onBackPressed.
        this.repeatSpinner.setSelection(AnnounceSettings.repeatIndex);
        this.adContainer = (LinearLayout) findViewById(R.id.ll_ad_container);
        // Ad sources are tried in a fixed order: a non-empty primary native id shows the primary
        // ad, else a non-empty secondary banner id shows the secondary ad, else a non-empty third
        // banner id builds a standard-size banner view here; if all are null or empty, nothing is
        // shown.
        if (AdGate.shouldShowAds(this)) {
            if (AdManager.primaryNativeId == null || AdManager.primaryNativeId.equals("")) {
                if (AdManager.secondaryBannerId == null || AdManager.secondaryBannerId.equals("")) {
                    if (!(AdManager.adMobBannerId == null || AdManager.adMobBannerId.equals(""))) {
                        BannerAdView adView = new BannerAdView(this);
                        adView.setAdSize(BannerAdSize.BANNER);
                        adView.setAdUnitId(AdManager.adMobBannerId);
                        adView.loadAd(new AdRequestParams.Builder().build());
                        if (this.adContainer != null) {
                            this.adContainer.removeAllViews();
                        }
                        this.adContainer.addView(adView);
                        // These returns only end onCreate early; ad placement is its last step, so
                        // no setup is skipped.
                        return;
                    }
                    return;
                }
                AdManager.showSecondaryAd(this, this.adContainer);
                return;
            }
            AdManager.showPrimaryAd(this, this.adContainer);
        }
    }

    /**
     * Returns true on the first call only: it reads "RanBefore", stores true if it was false, and
     * returns the inverse of the value read, so later calls return false.
     */
    private boolean isFirstRun() {
        boolean ranBefore = this.preferences.getBoolean("RanBefore", false);
        Log.d("PreferenceValues", "dialogOpened > " + this.preferences.getBoolean("RanBefore", false));
        if (!ranBefore) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean("RanBefore", true);
            editor.apply();
        }
        Log.d("PreferenceValues", "ranBefore > " + !ranBefore);
        return !ranBefore;
    }

    private void registerSmsReceiver() {
        // The broadcast-permission argument accepts the broadcast only from senders holding
        // BROADCAST_SMS, which the system SMS dispatcher holds.
        registerReceiver(this.smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), "android.permission.BROADCAST_SMS", null);
    }

    /**
     * Builds a new SMS receiver and attaches the SMS-related switch listeners. It runs on every
     * onResume, so the listeners are simply replaced each time.
     */
    private void initSmsReceiver() {
        this.smsReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object[] pdusObj = (Object[]) bundle.get("pdus");
                    if (pdusObj == null) {
                        return;
                    }
                    // Every PDU is handled on its own, so a message that arrives split into
                    // several PDUs starts the service once per part.
                    for (Object obj : pdusObj) {
                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) obj);
                        String message = currentMessage.getDisplayMessageBody();
                        Log.d("SMSDEBUG", "Text.. " + message);
                        String senderName = MainActivity.getContactName(context, currentMessage.getOriginatingAddress());
                        Log.d("SMSDEBUG", "Sender.. " + senderName);
                        // The prefixes are read from the inputs at receive time, so unsaved edits
                        // in the fields already take effect for the next announcement.
                        AnnounceSettings.namePrefix = String.valueOf(MainActivity.this.namePrefixInput.getText());
                        AnnounceSettings.messagePrefix = String.valueOf(MainActivity.this.messagePrefixInput.getText());
                        // Flag and extras are set before the service starts so that CallService
                        // can tell this start apart from a call-triggered one and read "SENDER"
                        // and "TEXT".
                        AnnounceSettings.isSmsAnnouncement = true;
                        Intent startServiceintent = new Intent(context, CallService.class);
                        startServiceintent.putExtra("SENDER", senderName);
                        startServiceintent.putExtra("TEXT", message);
                        context.startService(startServiceintent);
                    }
                }
            }
        };
        this.smsNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AnnounceSettings.speakSmsName = b;
                SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                editor.putBoolean("speakSMSName", AnnounceSettings.speakSmsName);
                editor.apply();
            }
        });
        this.messageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AnnounceSettings.speakSms = b;
                SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                editor.putBoolean("speakSMS", AnnounceSettings.speakSms);
                editor.apply();
            }
        });
        this.silenceVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AnnounceSettings.announceIfSilenceVibrate = b;
                SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                editor.putBoolean("announceifSilenceVibrate", AnnounceSettings.announceIfSilenceVibrate);
                editor.apply();
            }
        });
    }

    /**
     * Resolves a number to the first matching contact display name through the phone-lookup filter
     * URI, or returns "unknown number" when no row matches.
     */
    public static String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        // Uri.encode escapes characters such as '+' so the whole number stays one path segment of
        // the lookup URI.
        Cursor cursor = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[]{"display_name"}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return "unknown number";
    }

    /**
     * Asks the TTS engine to check its voice data with request code 1; onActivityResult handles
     * the answer. If no activity handles the action, the exception is ignored and no check
     * happens.
     */
    private void launchTtsDataCheck() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
            startActivityForResult(intent, 1);
        } catch (Exception e) {
        }
    }

    @SuppressLint({"WrongConstant"})
    private void bindViews() {
        this.callSettingPanel = (LinearLayout) findViewById(R.id.call_setting);
        this.audioSettingPanel = (LinearLayout) findViewById(R.id.audio_setting);
        this.smsSettingPanel = (LinearLayout) findViewById(R.id.sms_setting);
        this.testHomeButton = (Button) findViewById(R.id.test_home);
        this.homeCard = (CardView) findViewById(R.id.homeLayout);
        this.audioSettingCard = (CardView) findViewById(R.id.audioSettingLayout);
        this.callSettingCard = (CardView) findViewById(R.id.callSettingLayout);
        this.smsSettingCard = (CardView) findViewById(R.id.smsSettingLayout);
        // The engine initializes asynchronously and calls onInit on this activity; speech rate and
        // pitch calls before that are handled by the engine, not by this class.
        this.textToSpeech = new TextToSpeech(this, this);
        // "audio" is the value of Context.AUDIO_SERVICE; the volume seek bar in onCreate depends
        // on this manager being set here.
        this.audioManager = (AudioManager) getSystemService("audio");
        this.speechRateSeekBar = (SeekBar) findViewById(R.id.speechrateSeekbar);
        this.pitchSeekBar = (SeekBar) findViewById(R.id.pitchSeekbar);
        this.volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekbar);
        this.silenceVibrateSwitch = (Switch) findViewById(R.id.annSilence);
        this.testAudioButton = (Button) findViewById(R.id.btn_test_audio);
        this.unknownNumberSwitch = (Switch) findViewById(R.id.s_annUnknownNo);
        this.speakNameSwitch = (Switch) findViewById(R.id.s_speakName);
        this.repeatSpinner = (Spinner) findViewById(R.id.repeatNo);
        this.smsNameSwitch = (Switch) findViewById(R.id.s_SMSName);
        this.messageSwitch = (Switch) findViewById(R.id.s_Message);
        this.namePrefixInput = (EditText) findViewById(R.id.et_namePrefix);
        this.messagePrefixInput = (EditText) findViewById(R.id.et_messagePrefix);
        this.callSettingPanel.setOnClickListener(this);
        this.audioSettingPanel.setOnClickListener(this);
        this.smsSettingPanel.setOnClickListener(this);
        this.testHomeButton.setOnClickListener(this);
        this.testAudioButton.setOnClickListener(this);
        this.repeatSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Opening a settings card first offers an interstitial: the audio and call cards prefer the
     * first interstitial id and fall back to the second, the SMS card prefers the second and falls
     * back to the first; either way the card is then shown in place of the home card.
     */
    @SuppressLint({"WrongConstant"})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audio_setting:
                if (AdManager.firstInterstitialId == null || AdManager.firstInterstitialId.equals("")) {
                    if (!(AdManager.secondInterstitialId == null || AdManager.secondInterstitialId.equals(""))) {
                        AdManager.showSecondInterstitial();
                    }
                } else {
                    AdManager.showFirstInterstitial();
                }
                this.homeCard.setVisibility(View.INVISIBLE);
                this.audioSettingCard.setVisibility(View.VISIBLE);
                return;
            case R.id.btn_test_audio:
                // QUEUE_FLUSH drops any speech still queued, so repeated taps restart the sample
                // instead of stacking it.
                this.textToSpeech.speak(this.friendCallingPhrase, TextToSpeech.QUEUE_FLUSH, null);
                return;
            case R.id.call_setting:
                if (AdManager.firstInterstitialId == null || AdManager.firstInterstitialId.equals("")) {
                    if (!(AdManager.secondInterstitialId == null || AdManager.secondInterstitialId.equals(""))) {
                        AdManager.showSecondInterstitial();
                    }
                } else {
                    AdManager.showFirstInterstitial();
                }
                this.callSettingCard.setVisibility(View.VISIBLE);
                this.homeCard.setVisibility(View.INVISIBLE);
                return;
            case R.id.sms_setting:
                if (AdManager.secondInterstitialId == null || AdManager.secondInterstitialId.equals("")) {
                    if (!(AdManager.firstInterstitialId == null || AdManager.firstInterstitialId.equals(""))) {
                        AdManager.showFirstInterstitial();
                    }
                } else {
                    AdManager.showSecondInterstitial();
                }
                this.homeCard.setVisibility(View.INVISIBLE);
                this.smsSettingCard.setVisibility(View.VISIBLE);
                return;
            case R.id.test_home:
                this.textToSpeech.speak(this.friendCallingPhrase, TextToSpeech.QUEUE_FLUSH, null);
                return;
            default:
                return;
        }
    }

    /**
     * Back from a settings card returns to the home card and copies the prefix inputs into
     * AnnounceSettings; back from the home card goes to the exit and rating logic. Both paths then
     * save the prefixes and the repeat index.
     */
    @SuppressLint({"WrongConstant"})
    public void onBackPressed() {
        if (this.homeCard.getVisibility() == View.INVISIBLE) {
            this.homeCard.setVisibility(View.VISIBLE);
            this.callSettingCard.setVisibility(View.INVISIBLE);
            this.audioSettingCard.setVisibility(View.INVISIBLE);
            this.smsSettingCard.setVisibility(View.INVISIBLE);
            // Only this path re-reads the inputs; on the exit path the prefixes saved below are
            // whatever AnnounceSettings already held.
            AnnounceSettings.namePrefix = String.valueOf(this.namePrefixInput.getText());
            AnnounceSettings.messagePrefix = String.valueOf(this.messagePrefixInput.getText());
        } else {
            handleExit();
        }
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("smsPrefix", AnnounceSettings.namePrefix);
        editor.putString("messagePrefix", AnnounceSettings.messagePrefix);
        editor.apply();
        SharedPreferences.Editor editor1 = this.preferences.edit();
        editor1.putInt("repeat", AnnounceSettings.repeatIndex);
        editor1.apply();
    }

    /**
     * Called once by the engine after construction; on success the language is set to US English,
     * and a missing or unsupported language is only logged, leaving the engine default in place.
     */
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = this.textToSpeech.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("error", "This Language is not supported");
            }
        } else {
            Log.e("error", "Initialization Failed!");
        }
    }

    @SuppressLint({"WrongConstant"})
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than a passing voice-data check for request code 1 opens the engine's
        // data installer; if that cannot be started, a toast explains that text-to-speech must be
        // installed.
        if (requestCode == 1 && resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            try {
                Intent installIntent = new Intent();
                installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                startActivity(installIntent);
            } catch (Exception e) {
                Toast.makeText(this, "Text To Speech needs to be installed from Google Play to use this app.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        AnnounceSettings.repeatIndex = i;
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Unregisters the receiver registered in onResume, so SMS announcements from this receiver
     * only happen while the screen is in the foreground.
     */
    protected void onPause() {
        unregisterReceiver(this.smsReceiver);
        super.onPause();
    }

    protected void onResume() {
        initSmsReceiver();
        registerSmsReceiver();
        // The autostart prompt is offered at most once, and only on the three device makers
        // listed, because it opens maker-specific settings screens.
        if (isFirstRun()) {
            String manufacturer = Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                showAutostartDialog();
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                showAutostartDialog();
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                showAutostartDialog();
            }
        }
        super.onResume();
        // Interstitials are reloaded on each resume so that one is ready when a settings card is
        // opened.
        if (!(AdManager.secondInterstitialId == null || AdManager.secondInterstitialId.equals(""))) {
            AdManager.loadSecondInterstitial(this);
        }
        if (!(AdManager.firstInterstitialId == null || AdManager.firstInterstitialId.equals(""))) {
            AdManager.loadFirstInterstitial(this);
        }
    }

    protected void onDestroy() {
        if (this.textToSpeech != null) {
            // stop then shutdown releases the speech engine connection opened in bindViews.
            this.textToSpeech.stop();
            this.textToSpeech.shutdown();
        }
        super.onDestroy();
        AdManager.destroyAds();
    }

    /**
     * Shows the autostart prompt; on OK it targets the device maker's own autostart settings
     * screen by explicit component and opens it only if such an activity exists on the device.
     */
    public void showAutostartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.alert_title));
        builder.setMessage(getResources().getString(R.string.alert_message));
        builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @SuppressLint({"WrongConstant"})
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    Log.d("autostartServiceIntent", "starting");
                    String manufacturer = Build.MANUFACTURER;
                    if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                        Log.d("autostartServiceIntent", "in Xiomi");
                    } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                        intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                        Log.d("autostartServiceIntent", "Oppo");
                    } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                        intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                        Log.d("autostartServiceIntent", "in Vivo");
                    }
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Checking for a resolving activity first avoids a launch failure on firmware
                    // where that screen is absent; any other exception is logged and the dialog
                    // simply closes.
                    List<ResolveInfo> list = MainActivity.this.getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list.size() > 0) {
                        MainActivity.this.getApplicationContext().startActivity(intent);
                        Log.d("autostartServiceIntent", "in Vivo" + list);
                    }
                } catch (Exception e) {
                    Log.d("autostartServiceIntent", "in Vivo catch block" + e);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Counts exits without a rating in "ratingCnt". Starting from 0, exits one to three raise it
     * to 3 and finish; the fourth sees 3, resets it to 0 and shows the rating dialog instead of
     * finishing, so the prompt recurs on every fourth exit until "ratingGiven" is set.
     */
    public void handleExit() {
        if (this.preferences.getBoolean("ratingGiven", false)) {
            finish();
        } else if (this.preferences.getInt("ratingCnt", 0) == 3) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putInt("ratingCnt", 0);
            editor.apply();
            showRatingDialog();
        } else {
            SharedPreferences.Editor editor1 = this.preferences.edit();
            editor1.putInt("ratingCnt", this.preferences.getInt("ratingCnt", 0) + 1);
            editor1.apply();
            finish();
        }
    }

    public void showRatingDialog() {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.rate) + " " + getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage(getResources().getString(R.string.rate_msg));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The rating is marked as given only when a network is connected, since the store
                // page cannot be reached offline; without a network the prompt will appear again
                // later.
                if (MainActivity.checkNetworkAvailable(MainActivity.this)) {
                    SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                    editor.putBoolean("ratingGiven", true);
                    editor.apply();
                }
                try {
                    // Tries the store app's market: link first; if no app handles it, the web link
                    // from the menu_share_link string with the package name appended is opened
                    // instead.
                    MainActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=tools.kart.callernameannouncer")));
                } catch (ActivityNotFoundException e) {
                    MainActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(MainActivity.this.getResources().getString(R.string.menu_share_link) + "tools.kart.callernameannouncer")));
                }
                MainActivity.this.finish();
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * "connectivity" is the value of Context.CONNECTIVITY_SERVICE; no active network counts as not
     * connected.
     */
    private boolean isNetworkConnected() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService("connectivity")).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}

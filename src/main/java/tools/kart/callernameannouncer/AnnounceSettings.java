package tools.kart.callernameannouncer;

/** The announcer's settings, shared by MainActivity (which loads and saves them) and CallService. */
public class AnnounceSettings {
    public static boolean speakName = true;
    public static boolean announceUnknownNumber = true;
    public static boolean speakSmsName = true;
    public static boolean speakSms = true;
    public static boolean announceIfSilenceVibrate = true;
    public static boolean isSmsAnnouncement = false;
    /**
     * An index into MainActivity.repeatValues, not a count; CallService parses the entry there as
     * how often to speak.
     */
    public static int repeatIndex = 0;
    public static float speechRate = 1.0f;
    public static float pitch = 1.0f;
    public static String namePrefix;
    public static String messagePrefix;
}

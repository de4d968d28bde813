// Stand-in for the ad manager: no ad network. Only the banner id is set, so MainActivity shows its blank banner;
// showing, loading and destroying ads do nothing.
package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static String primaryNativeId = "";
    public static String secondaryBannerId = "";
    public static String adMobBannerId = "banner";
    public static String firstInterstitialId = "";
    public static String secondInterstitialId = "";

    public static void showPrimaryAd(Activity activity, LinearLayout container) {
    }

    public static void showSecondaryAd(Activity activity, LinearLayout container) {
    }

    public static void showFirstInterstitial() {
    }

    public static void showSecondInterstitial() {
    }

    public static void loadFirstInterstitial(Activity activity) {
    }

    public static void loadSecondInterstitial(Activity activity) {
    }

    public static void destroyAds() {
    }
}

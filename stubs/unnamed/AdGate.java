// Stand-in for the ad gate: no purchase removes ads here, so ads are always to be shown.
package unnamed;

import android.content.Context;

public class AdGate {
    public static boolean shouldShowAds(Context context) {
        return true;
    }
}

// Stand-in for the support library's compat alert dialog: its Builder is android.app.AlertDialog's.
package unnamed;

import android.content.Context;

public class CompatAlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}

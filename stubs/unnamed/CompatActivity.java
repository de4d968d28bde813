// Stand-in for the support library's compat activity: android.app.Activity does all MainActivity calls.
package unnamed;

import android.app.Activity;

public class CompatActivity extends Activity {
}

// Stand-in for the support library's ActionBarActivity, from the releases that handed the action
// bar to the platform's: no registry serves them, so the screen runs on the platform's Activity.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}

/*
 * Starts the app the way a launcher would, with Robolectric as host. It builds and sets up the
 * activity named by the package's launch intent, then does the same for the intent that activity
 * started, and hands back that second controller. The run test prints three things from the
 * resulting screen: the action bar title, the video address, and the title and message of the last
 * dialog.
 */
package br.com.evlevio.tvgazetaaovivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The README's start command: Robolectric is the app's host here, and this class does a launcher's part. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Starts the package's launch activity, then the activity that it starts. */
	@SuppressWarnings("unchecked")
	static ActivityController<VideoActivity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Activity launcher = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).get();
		// The cast is unchecked, so a launcher that starts some other class fails only when the
		// caller reads the controller as a VideoActivity. If nothing was started, the intent is
		// null and start fails on it.
		return (ActivityController<VideoActivity>) start(shadowOf(launcher).getNextStartedActivity());
	}

	private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		// Throws ClassNotFoundException if the component's class is absent, and ClassCastException
		// if it is not an Activity.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	@Test
	public void run() throws ClassNotFoundException {
		VideoActivity screen = launch().get();
		// The cast holds only if the last dialog shown during setup was a ProgressDialog.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		System.out.println("Action bar: " + screen.getActionBar().getTitle());
		System.out.println("Playing: " + shadowOf((VideoView) screen.findViewById(R.id.video)).getVideoURIString());
		System.out.println("Dialog: " + shadowOf(loading).getTitle() + " / " + shadowOf(loading).getMessage());
	}
}

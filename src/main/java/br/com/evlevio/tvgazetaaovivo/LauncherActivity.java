package br.com.evlevio.tvgazetaaovivo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Opens the video screen with the stream address of the setting R.string.stream_url. */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, VideoActivity.class).putExtra("", getString(R.string.stream_url)));
		finish();
	}
}

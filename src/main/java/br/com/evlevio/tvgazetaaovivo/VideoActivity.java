/*
 * Plays a video stream full-window with its own on-screen buttons, a loading dialog and automatic
 * retries. onCreate reads the stream address from the launching intent and wires the listeners,
 * and onStart begins playback through startVideo, which loads the URI and shows a loading dialog
 * that the prepared or buffering callback dismisses. Tapping the video reveals pause and a
 * fullscreen or normal-screen toggle, which a timer hides again after five seconds. Pausing stops
 * playback, so play reloads the stream from the URI. Play, pause and activity start and stop are
 * reported to Google Analytics through EasyTracker.
 */
package br.com.evlevio.tvgazetaaovivo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends ActionBarActivity {

	private ImageView fullscreenButton;
	private ImageView normalscreenButton;
	
	/**
	 * Replaced by each call to showLoadingDialog, so the prepared, buffering and error callbacks
	 * always dismiss the most recently shown dialog.
	 */
	ProgressDialog barProgressDialog;

	private ImageView playButton;
	private ImageView pauseButton;
	private VideoView videoView;

	/**
	 * Created by setTimerToHideAllButtons on a video tap and cancelled when pause is pressed, so
	 * the play button stays visible.
	 */
	private Timer actionButtonTimer;
	
	/**
	 * Counts playback errors over the activity's life; errors one to five retry, and the sixth
	 * shows the closing dialog.
	 */
	public int replayAttempts = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		
		ImageView gazetaNome = (ImageView) findViewById(android.R.id.home);
		// Shifts the action bar home view 10 pixels left.
		gazetaNome.setX(-10);
		

		this.getActionBar().show();
		
		fullscreenButton = (ImageView) findViewById(R.id.imgFullscreen);
		normalscreenButton = (ImageView) findViewById(R.id.imgNormalscreen);
		videoView = (VideoView) findViewById(R.id.video);
		pauseButton = (ImageView) findViewById(R.id.imgPause);
		playButton = (ImageView) findViewById(R.id.imgPlay);

		videoUri = Uri.parse(this.getIntent().getStringExtra(""));
		// Without a built-in controller, playback is driven only by the image buttons wired in
		// configureButtonsListeners.
		videoView.setMediaController(null);
		configureListeners();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the activity reloads the stream from the URI.
		startVideo();
		
		/******* ANALYTICS *********/
		Log.i("Analytics", "EasyTracker executado no onStart da VideoActivity");
		EasyTracker.getInstance(this).activityStart(this);
		/**************************************/
	}
	
	
	/******* ANALYTICS *********/
	@Override
	public void onStop() {
		super.onStop();
		Log.i("Analytics", "EasyTracker executado no onStop da VideoActivity");
		EasyTracker.getInstance(this).activityStop(this);
	}
	/**************************************/
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.video, menu);
		return true;
	}

	/**
	 * Parsed once in onCreate and reused by every startVideo call, including retries and play
	 * presses.
	 */
	private Uri videoUri;

	private void configureListeners() {
		configureVideoViewListeners();
		configureButtonsListeners();
	}

	private void configureVideoViewListeners() {
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {

				// Outside 4.1.x the loading dialog closes as soon as the player is prepared.
				if (!Build.VERSION.RELEASE.startsWith("4.1.")) {
					barProgressDialog.dismiss();
				} else {
					// On 4.1.x the loading dialog stays until buffering is complete
					mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
						@Override
						public void onBufferingUpdate(MediaPlayer mp, int percent) {
							if (percent >= 100) {
								barProgressDialog.dismiss();
							}
						}
					});
				}
			}
		});

		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes only the down event, and only when performClick reports a handled
				// click, so each touch reaches the click listener once.
				return event.getAction() == MotionEvent.ACTION_DOWN && v.performClick();
			}
		});

		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isPlayButtonInvisible = playButton.getVisibility() != View.VISIBLE;
				boolean isPauseButtonInvisible = pauseButton.getVisibility() != View.VISIBLE;

				// Only acts while no playback button is shown; while pause or play is visible,
				// taps on the video are ignored.
				if (isPlayButtonInvisible && isPauseButtonInvisible) {

					// A visible action bar means normal-screen mode, so the fullscreen toggle is
					// offered; otherwise the normal-screen toggle is.
					boolean isNormalscreen = getActionBar().isShowing();
					if (isNormalscreen) {
						showFullscreenButton();
					} else {
						showNormalscreenButton();
					}
					showPauseButton();
					setTimerToHideAllButtons();
				}
			}
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				
				// For example, the first error shows "Tentando mais uma vez... (1)" and restarts;
				// the sixth error reaches the dialog below.
				replayAttempts++;
				
				barProgressDialog.dismiss();
				if(replayAttempts > 5){
					AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
					  builder.setTitle("Atenção");
					  builder.setMessage("Ocorreu um erro ao executar o vídeo. A aplicação será encerrada");
					  // Not cancellable, so leaving requires pressing OK, which finishes the
					  // activity.
					  builder.setCancelable(false);
					  builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	VideoActivity.this.finish();
						    }
						});
					  
					  builder.create().show();
				}
				else{
					Toast toastReplay = 
							Toast.makeText(
									getApplicationContext(),
									"Ocorreu um erro. Tentando mais uma vez... ("+replayAttempts+")",
									Toast.LENGTH_SHORT
							);
					toastReplay.show();
					// Playback is stopped before startVideo reloads the URI and shows a fresh
					// loading dialog.
					videoView.stopPlayback();
					startVideo();
				}
				
				// Returning true marks the error as handled, so VideoView skips its own error
				// handling.
				return true;
			}
		});
		
	}

	private void configureButtonsListeners() {
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPlayButton();
				// Stops playback rather than pausing it, so the play button restarts the stream
				// through startVideo instead of resuming.
				pauseVideo();
				EasyTracker.getInstance(VideoActivity.this).send(MapBuilder.createEvent("Player de video", "Clique", "Pause", null).build());
				Log.i("Analytics", "EasyTracker executado no clique do pause do video");
			}

		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAllButtons();
				startVideo();
				EasyTracker.getInstance(VideoActivity.this).send(MapBuilder.createEvent("Player de video", "Clique", "Play", null).build());
				Log.i("Analytics", "EasyTracker executado no clique do play do video");
			}

		});

		fullscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFullscreen();
			}
		});

		normalscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNormalscreen();
			}
		});
	}

	/**
	 * The dialog is shown before start, so the prepared listener always has a dialog to dismiss.
	 */
	private void startVideo() {
		videoView.setVideoURI(videoUri);
		showLoadingDialog();
		videoView.start();
	}

	private void pauseVideo() {
		videoView.stopPlayback();
	}
	
	private void showLoadingDialog(){
		barProgressDialog = new ProgressDialog(VideoActivity.this);

		barProgressDialog.setTitle("Carregando vídeo");
		barProgressDialog.setMessage("Aguarde, por favor...");
		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		barProgressDialog.setProgress(0);
		barProgressDialog.setMax(100);
		barProgressDialog.show();
	}

	private void showPlayButton() {
		playButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.GONE);
		// Stops the pending hide, keeping the play button on screen until it is pressed.
		actionButtonTimer.cancel();
	}

	private void showPauseButton() {
		playButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.VISIBLE);
	}

	private void showFullscreenButton() {
		normalscreenButton.setVisibility(View.GONE);
		fullscreenButton.setVisibility(View.VISIBLE);
	}

	private void showNormalscreenButton() {
		normalscreenButton.setVisibility(View.VISIBLE);
		fullscreenButton.setVisibility(View.GONE);
	}

	private void hideAllButtons() {
		pauseButton.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		fullscreenButton.setVisibility(View.GONE);
		normalscreenButton.setVisibility(View.GONE);
	}

	private void setTimerToHideAllButtons() {
		// Created on the UI thread, so posts run there; the Timer task runs on its own background
		// thread and cannot change views directly.
		final Handler handler = new Handler();

		actionButtonTimer = new Timer();
		actionButtonTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideAllButtons();
					}
				});
			}
		}, 5000);
	}

	private void setFullscreen() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared here and set again
		// in setNormalscreen.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getActionBar().hide();
		// The toggle now offers the way back to normal screen, and the action bar being hidden
		// marks this mode for the video click listener.
		showNormalscreenButton();
	}

	private void setNormalscreen() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().show();
		// A showing action bar marks normal mode for the video click listener.
		showFullscreenButton();
	}
}

/*
 * Tests the video screen under Robolectric, each test starting fresh from Start.launch, which
 * leaves the screen resumed with its loading dialog up. Helpers list the visible controls, click
 * and then drain the main looper, tap the video with a bare touch-down, wait out the hide timer,
 * check that a new loading dialog has begun playback, and read the last line EasyTracker logged.
 * The tests cover taps, pause and play, screen modes, error retries, lifecycle restarts and the
 * menu.
 */
package br.com.evlevio.tvgazetaaovivo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	private ActivityController<VideoActivity> controller;
	private VideoActivity activity;
	private ShadowVideoView video;

	@Before
	public void launch() throws ClassNotFoundException {
		// A new controller per test means that dialogs, button states and window flags never carry
		// over between tests.
		controller = Start.launch();
		activity = controller.get();
		video = shadowOf((VideoView) activity.findViewById(R.id.video));
	}

	/**
	 * Returns the resource names of the visible controls, space-separated, in the fixed order
	 * play, pause, fullscreen, normal screen. For example, pause and fullscreen showing gives
	 * "imgPause imgFullscreen", and no visible controls gives "".
	 */
	private String shownButtons() {
		String shown = "";
		for (int id : new int[] {R.id.imgPlay, R.id.imgPause, R.id.imgFullscreen, R.id.imgNormalscreen}) {
			if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
				shown += activity.getResources().getResourceEntryName(id) + " ";
			}
		}
		return shown.trim();
	}

	private void click(View button) {
		button.performClick();
		// Idling runs any tasks the click handler posted to the main looper, so their effects are
		// in place before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		click(activity.findViewById(id));
	}

	private void tap() {
		// Sends only an ACTION_DOWN at time 0 and point (0, 0), with no matching up event.
		activity.findViewById(R.id.video).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private void waitForHideTimer() throws InterruptedException {
		// Sleeps 5.5 s of real time, half a second past the five seconds the tests expect, then
		// lets the main looper run what is due.
		Thread.sleep(5500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Passing the previous dialog proves that a second one was opened rather than the old one
	 * reused. Pass null on the first check. The dialog is returned so that the next check can
	 * compare against it.
	 */
	private Dialog assertNewLoading(Dialog previous) {
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertNotSame(previous, loading);
		assertTrue(loading.isShowing());
		assertEquals("Carregando vídeo / Aguarde, por favor...", shadowOf(loading).getTitle() + " / " + shadowOf(loading).getMessage());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(activity.getString(R.string.stream_url), video.getVideoURIString());
		return loading;
	}

	private String lastAnalytics() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EasyTracker");
		// Fails with an index error if nothing was logged under the tag.
		return logs.get(logs.size() - 1).msg;
	}

	private void assertScreenFlags(int added, int cleared, boolean actionBar) {
		// Masks the window flags down to the two bits. The result equals added only when that bit
		// is set and the other is clear: with 1024 and 2048, flags holding 1024 but not 2048 give
		// 1024.
		assertEquals(added, activity.getWindow().getAttributes().flags & (added | cleared));
		assertEquals(actionBar, activity.getActionBar().isShowing());
	}

	@Test
	public void startOpensTheVideoScreenPlayingTheStream() {
		assertTrue(activity.getActionBar().isShowing());
		assertEquals(-10f, activity.findViewById(android.R.id.home).getTranslationX(), 0f);
		assertEquals("", shownButtons());
		assertNewLoading(null);
	}

	@Test
	public void loadingDialogClosesWhenPrepared() {
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void onAndroid41LoadingDialogWaitsForFullBuffer() {
		ShadowBuild.setVersionRelease("4.1.2");
		MediaPlayer player = new MediaPlayer();
		video.getOnPreparedListener().onPrepared(player);
		// The screen's onPrepared sets this listener on the player, and it is private, so it is
		// read by reflection.
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		// At 99 the dialog stays up; only 100 closes it on this release.
		buffering.onBufferingUpdate(player, 99);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		buffering.onBufferingUpdate(player, 100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tapShowsPauseAndFullscreenOnceThenHidesThemAfterFiveSeconds() throws InterruptedException {
		tap();
		assertEquals("imgPause imgFullscreen", shownButtons());
		// Hiding fullscreen by hand shows that the second tap does not show the controls again.
		activity.findViewById(R.id.imgFullscreen).setVisibility(View.GONE);
		tap();
		assertEquals("imgPause", shownButtons());
		waitForHideTimer();
		assertEquals("", shownButtons());
	}

	@Test
	public void pauseStopsAndKeepsThePlayButtonThroughTaps() throws InterruptedException {
		tap();
		click(R.id.imgPause);
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		assertEquals("send {category=Player de video, action=Clique, label=Pause, value=null}", lastAnalytics());
		// After the hide, a tap offers play instead of pause, because playback is still stopped.
		waitForHideTimer();
		tap();
		assertEquals("imgPlay imgFullscreen", shownButtons());
	}

	@Test
	public void playHidesTheButtonsAndStartsAgain() {
		Dialog first = ShadowDialog.getLatestDialog();
		tap();
		click(R.id.imgPause);
		click(R.id.imgPlay);
		assertEquals("", shownButtons());
		assertNewLoading(first);
		assertEquals("send {category=Player de video, action=Clique, label=Play, value=null}", lastAnalytics());
	}

	@Test
	public void fullScreenHidesTheActionBarAndTapOffersNormalScreen() {
		tap();
		click(R.id.imgFullscreen);
		assertScreenFlags(1024, 2048, false);
		assertEquals("imgPause imgNormalscreen", shownButtons());
		click(R.id.imgPause);
		click(R.id.imgPlay);
		tap();
		assertEquals("imgPause imgNormalscreen", shownButtons());
	}

	@Test
	public void normalScreenShowsTheActionBarAgain() {
		tap();
		click(R.id.imgFullscreen);
		click(R.id.imgNormalscreen);
		assertScreenFlags(2048, 1024, true);
		assertEquals("imgPause imgFullscreen", shownButtons());
	}

	@Test
	public void errorsAreRetriedFiveTimesThenTheAlertEndsTheScreen() {
		Dialog loading = ShadowDialog.getLatestDialog();
		// Each of five errors is handled (returns true), closes the current dialog, shows a toast
		// with the attempt number and opens a new loading dialog.
		for (int attempt = 1; attempt <= 5; attempt++) {
			assertTrue(video.getOnErrorListener().onError(null, 1, 0));
			assertFalse(loading.isShowing());
			assertEquals("Ocorreu um erro. Tentando mais uma vez... (" + attempt + ")", ShadowToast.getTextOfLatestToast());
			loading = assertNewLoading(loading);
		}
		// The sixth error raises an alert that cannot be cancelled, and the screen finishes only
		// when its positive button is clicked.
		video.getOnErrorListener().onError(null, 1, 0);
		assertFalse(loading.isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Atenção", shadowOf(alert).getTitle());
		assertEquals("Ocorreu um erro ao executar o vídeo. A aplicação será encerrada", shadowOf(alert).getMessage());
		assertFalse(shadowOf(alert).isCancelable());
		assertFalse(activity.isFinishing());
		click(alert.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachStartRestartsPlaybackAndIsReported() {
		assertEquals("activityStart VideoActivity", lastAnalytics());
		// Pausing before stopping follows the order the lifecycle needs. The stop is logged, and
		// the later restart opens a new loading dialog and logs a start again.
		controller.pause().stop();
		assertEquals("activityStop VideoActivity", lastAnalytics());
		Dialog loading = ShadowDialog.getLatestDialog();
		controller.restart();
		assertNewLoading(loading);
		assertEquals("activityStart VideoActivity", lastAnalytics());
	}

	@Test
	public void optionsMenuIsInflated() {
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		// The inflated menu holds no items, yet onCreateOptionsMenu still returns true.
		assertEquals(0, menu.size());
	}
}

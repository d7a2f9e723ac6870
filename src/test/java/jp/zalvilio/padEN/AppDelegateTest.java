/*
 * Robolectric tests that launch AppDelegate and drive its PadGlView state machine by calling a
 * FrameRenderer's surface and frame callbacks directly on the test thread. They check boot order
 * and URL hand-off, layout scaling and edge placement, pause and secure mode, the ringer, texture
 * reload, exit and restart, install waiting, the file helpers, the web overlay, text input and the
 * stamina alarm. Most tests read the engine's recorded counters and fields to see which forwarded
 * calls happened.
 */
package jp.zalvilio.padEN;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {
	// PadGlView's states
	static final int INIT = 0, TEX_LOAD = 1, PREF_INFO = 2, REINSTALL = 3, DLINSTALL = 4, VIEW_INIT = 5, RUN = 6, TEX_RELOAD = 9;

	/**
	 * Recreated by launch(), so the fields always refer to the most recently launched activity.
	 */
	ActivityController<AppDelegate> controller;
	AppDelegate app;
	PadGlView.FrameRenderer renderer;

	void launch(Intent intent) {
		// setup() takes the activity through create, start and resume, so onCreate has built every
		// view before the test starts.
		controller = Robolectric.buildActivity(AppDelegate.class, intent).setup();
		app = controller.get();
		// An inner instance bound to this activity's glView; nothing attaches it to a GL thread,
		// so the tests call it by hand.
		renderer = app.glView.new FrameRenderer();
	}

	/**
	 * Sizes the surface to 1080x2400 and gives the window focus, then draws at most five frames
	 * and fails unless the wanted state was reached.
	 */
	void runToState(int state) {
		renderer.onSurfaceChanged(null, 1080, 2400);
		controller.windowFocusChanged(true);
		for (int i = 0; i < 5 && app.glView.getState() != state; i++) {
			renderer.onDrawFrame(null);
		}
		assertEquals(state, app.glView.getState());
	}

	/**
	 * Reads the private left, top, right and bottom fields by reflection and returns them in that
	 * order.
	 */
	static int[] bounds(TiledBackground edge) throws Exception {
		int[] result = new int[4];
		String[] names = {"left", "top", "right", "bottom"};
		for (int i = 0; i < 4; i++) {
			Field field = TiledBackground.class.getDeclaredField(names[i]);
			field.setAccessible(true);
			result[i] = field.getInt(edge);
		}
		return result;
	}

	@Test
	public void launchBootsThroughEachState() {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("padapp://open?friend=123")));
		// Confirms the z-order from onCreate: the GL view first, the four edges at indices 1-4,
		// then the boot image and the overlay.
		assertSame(app.glView, app.layout.getChildAt(0));
		assertSame(app.imgView, app.layout.getChildAt(5));
		assertSame(app.webOverlay.rootLayout, app.layout.getChildAt(6));

		renderer.onSurfaceCreated(null, null);
		assertSame(app.getAssets(), app.engine.assets);
		renderer.onSurfaceChanged(null, 1080, 2400);
		// TEX_LOAD holds until the window has focus; the next frame then moves to PREF_INFO and
		// stores "boot" under bootcheck.
		assertEquals(TEX_LOAD, app.glView.getState());
		renderer.onDrawFrame(null);
		assertEquals(TEX_LOAD, app.glView.getState());

		controller.windowFocusChanged(true);
		renderer.onDrawFrame(null);
		assertEquals(PREF_INFO, app.glView.getState());
		assertEquals("boot", app.getSharedPreferences("data076", Context.MODE_PRIVATE).getString("bootcheck", null));
		renderer.onDrawFrame(null);
		assertEquals(REINSTALL, app.glView.getState());
		renderer.onDrawFrame(null);
		// REINSTALL goes straight to VIEW_INIT here. That step removes the boot image and hands
		// the launch scheme and query to the engine.
		assertEquals(VIEW_INIT, app.glView.getState());
		assertNull(app.imgView.getParent());
		assertEquals("padapp", app.engine.urlScheme);
		assertEquals("friend=123", app.engine.urlQuery);
		renderer.onDrawFrame(null);
		assertEquals(RUN, app.glView.getState());
		assertEquals(1, app.engine.framesDrawn);
	}

	@Test
	public void layoutFitsTheDesignAndPlacesTheEdges() throws Exception {
		launch(null);
		PadGlView view = app.glView;
		// Type 1 counts as automatic: the 7-part design leaves less blank at 1080x2400.
		app.saveSharedPreferencesString("data076", "disptype", "1");
		renderer.onSurfaceChanged(null, 1080, 2400);
		// With the surface 2376 high, offsetY is (2376-2111.06)/2 = 132.47 and the scale is
		// 2111.06/1251 = 1.6875. Edges sit 24 px lower: the top edge ends at 24+132.47 truncated
		// to 156, and the bottom starts at 24+132.47+2111.06 truncated to 2267.
		assertEquals(3, view.getLayoutType());
		assertEquals(2376f, view.getSurfaceHeight(), 0f);
		assertEquals(2111.06f, view.getViewHeight(), 0.01f);
		assertEquals(132.47f, view.getOffsetY(), 0.01f);
		assertArrayEquals(new int[] {0, 0, 1080, 156}, bounds(app.borderFrame.top));
		assertArrayEquals(new int[] {0, 2267, 1080, 2400}, bounds(app.borderFrame.bottom));
		assertEquals(1251, app.engine.designHeight);

		// Later surfaces keep the chosen type, whatever is saved.
		app.saveSharedPreferencesString("data076", "disptype", "2");
		// The left edge ends at offsetX 196.87 truncated to 196, and the right edge runs to the
		// full 1200 width.
		renderer.onSurfaceChanged(null, 1200, 1600);
		assertEquals(3, view.getLayoutType());
		assertEquals(196.87f, view.getOffsetX(), 0.01f);
		assertArrayEquals(new int[] {0, 0, 196, 1600}, bounds(app.borderFrame.left));
		assertArrayEquals(new int[] {1002, 0, 1200, 1600}, bounds(app.borderFrame.right));

		// Called with 0, the layout picks type 2 and centres horizontally: (1200-920.29)/2 =
		// 139.85.
		view.updateLayout(1200, 1600, 0);
		assertEquals(2, view.getLayoutType());
		assertEquals(920.29f, view.getViewWidth(), 0.01f);
		assertEquals(139.85f, view.getOffsetX(), 0.01f);
		// Type 2 at 1080 wide scales by 1.6875 (1080/640). The view height 1849.5 is 1096 times
		// that scale, and offsetY is (2376-1849.5)/2 = 263.25.
		view.updateLayout(1080, 2400, 2);
		assertEquals(1.6875f, view.getScaleX(), 0f);
		assertEquals(1849.5f, view.getViewHeight(), 0f);
		assertEquals(263.25f, view.getOffsetY(), 0f);
	}

	@Test
	public void pauseResumeSecureAndImmersive() {
		launch(null);
		View decor = app.getWindow().getDecorView();
		// Without the navibar preference, immersive sticky mode hides navigation; saving "1"
		// leaves only the layout flags.
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
		app.saveSharedPreferencesString("data076", "navibar", "1");
		app.setupMainWindowDisplayMode();
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());

		runToState(VIEW_INIT);
		// One pause-and-resume cycle gives the engine exactly one pause.
		controller.pause().resume();
		assertEquals(1, app.engine.pauseCount);
		renderer.onDrawFrame(null);
		controller.pause();
		app.glView.pauseSecure();
		long deadline = System.currentTimeMillis() + 5000;
		// Pausing and then pauseSecure complete through main-looper tasks, so the loop idles the
		// looper for up to 5 s until both counts arrive.
		while ((app.engine.pauseCount < 2 || app.engine.securePauseCount < 1) && System.currentTimeMillis() < deadline) {
			shadowOf(getMainLooper()).idle();
		}
		shadowOf(getMainLooper()).idle();
		assertEquals(2, app.engine.pauseCount);
		assertEquals(1, app.engine.securePauseCount);
		assertNotEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Test
	public void ringerTextureReloadRestartAndExit() {
		launch(null);
		runToState(RUN);
		// The broadcast only raises the flag; the next frame passes the current ringer mode to the
		// engine and lowers the flag again.
		app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		shadowOf(getMainLooper()).idle();
		renderer.onDrawFrame(null);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, app.engine.ringerMode);
		assertFalse(app.getBroadcastReceiver());

		// A TEX_RELOAD frame reloads textures once and returns to RUN.
		app.glView.setState(TEX_RELOAD);
		renderer.onDrawFrame(null);
		assertEquals(1, app.engine.texReloadCount);
		assertEquals(RUN, app.glView.getState());

		// After markExiting, one frame terminates the engine, finishes the activity and resets the
		// state to INIT.
		app.glView.markExiting();
		renderer.onDrawFrame(null);
		assertTrue(app.engine.terminated);
		assertTrue(app.isFinishing());
		assertEquals(INIT, app.glView.getState());

		launch(null);
		app.glView.requestRestart();
		// Two frames while restarting start only one new activity, thanks to the restarting guard
		// in appRestart.
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
		assertEquals(AppDelegate.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(app.isFinishing());
	}

	@Test
	public void installWaitsOnTheDownloadQueue() {
		launch(null);
		long deadline = System.currentTimeMillis() + 5000;
		// Waits for the download thread to report running, so isInstallEnd gives 1 rather than -1
		// once the queue is empty.
		while (!app.downloadManager.running && System.currentTimeMillis() < deadline) {
			Thread.yield();
		}
		app.glView.setState(DLINSTALL);
		// One queued entry makes isInstallEnd return 0, so the state stays DLINSTALL. An empty
		// queue with a running thread gives 1, moves to REINSTALL and saves the files directory as
		// installpath.
		app.downloadManager.queuedCount = 1;
		renderer.onDrawFrame(null);
		assertEquals(DLINSTALL, app.glView.getState());
		app.downloadManager.queuedCount = 0;
		renderer.onDrawFrame(null);
		assertEquals(REINSTALL, app.glView.getState());
		assertEquals(app.getExtFilePath(), app.getSharedPreferences("data076", Context.MODE_PRIVATE).getString("installpath", null));

		app.glView.setState(DLINSTALL);
		// With the thread stopped, isInstallEnd gives -1: the state still moves to REINSTALL, but
		// installpath keeps the "" saved just before.
		app.downloadManager.running = false;
		app.saveDataInstallUpdate("");
		renderer.onDrawFrame(null);
		assertEquals(REINSTALL, app.glView.getState());
		assertEquals("", app.getSharedPreferences("data076", Context.MODE_PRIVATE).getString("installpath", null));
	}

	@Test
	public void fileHelpersCheckWriteAndReplace() throws Exception {
		launch(null);
		String dir = app.getExtFilePath();
		byte[] data = "123456789xyz".getBytes();
		// Only the first 9 bytes count; 0xCBF43926 is the standard CRC-32 check value for
		// "123456789".
		assertEquals(0xCBF43926, app.izCrcCalc(data, 9));
		assertTrue(app.saveExtDownload(dir + "a/b", data, 9));
		assertEquals("123456789", new String(Files.readAllBytes(new File(dir + "a/b").toPath())));
		// a/b is now a file, so its directory cannot be created and the write fails.
		assertFalse(app._izFileWrite(dir + "a/b/c", data, 9));
		assertTrue(new File(dir + "a/d/e").mkdirs());
		// a/d is a non-empty directory, so the rename fails and the temporary a/d.tmp is deleted.
		assertFalse(app.saveExtDownload(dir + "a/d", data, 9));
		assertFalse(new File(dir + "a/d.tmp").exists());
	}

	/**
	 * Minimal request: a main-frame GET with a user gesture and no headers.
	 */
	static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	@Test
	public void webOverlayOpensShowsAndCloses() {
		launch(null);
		WebOverlay overlay = app.webOverlay;
		WebView web = overlay.webView;
		overlay.open("https://example.com/news", "News", "12.0");
		overlay.layoutViews(0, 0, 640, 1920);
		overlay.show();
		assertEquals(View.VISIBLE, overlay.rootLayout.getVisibility());
		assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
		assertEquals("News", overlay.titleView.getText().toString());
		// open applies the URL, the title and a " PAD/" plus version suffix on the user agent.
		assertTrue(web.getSettings().getUserAgentString().endsWith(" PAD/12.0"));

		overlay.backButton.performClick();
		// The back button hides the overlay, drops the title view (two toolbar children remain),
		// loads about:blank, forgets the URL and returns focus to the GL view.
		assertEquals(View.GONE, overlay.rootLayout.getVisibility());
		assertNull(overlay.titleView);
		assertEquals(2, overlay.toolbar.getChildCount());
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		assertFalse(overlay.hasUrl());
		assertTrue(app.glView.hasFocus());

		overlay.open("https://example.com/help", "Help", "13.0");
		overlay.layoutViews(0, 0, 640, 960);
		overlay.show();
		overlay.closeButton.performClick();
		assertEquals(View.GONE, overlay.rootLayout.getVisibility());
		// The second open passes "13.0", yet the suffix from the first open is kept.
		assertTrue(web.getSettings().getUserAgentString().endsWith(" PAD/12.0"));

		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// An https link loads in place, a market link is taken over, and an intent link whose
		// package is absent loads its decoded browser_fallback_url instead.
		assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.com/next")));
		assertTrue(client.shouldOverrideUrlLoading(web, request("market://details?id=none")));
		assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;package=com.example.absent;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Ffallback;end")));
		assertEquals("https://example.com/fallback", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void textInputKeepsAcceptedEditsAndPutsBackRejectedOnes() {
		launch(null);
		TextInputBridge input = app.textInput;
		// Pending text fills the new field; with the watcher enabled, an accepted append shows up
		// in getText.
		input.setPendingText("abc");
		input.createTextField();
		input.setTextWatcherEnabled(true);
		assertEquals("abc", input.getText());
		input.textField.append("d");
		assertEquals("abcd", input.getText());

		// The replacement engine rejects any edit containing "!", so the appended character is put
		// back and the text stays "abcd".
		app.engine = new GameEngine() {
			boolean textFieldShouldChangeCharactersInRange(int start, int count, String replacement, String before) {
				return !replacement.contains("!");
			}
		};
		input.textField.append("!");
		assertEquals("abcd", input.getText());
	}

	@Test
	public void staminaAlarmPostsTheNotification() throws Exception {
		launch(null);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		app.alarmScheduler.scheduleAlarm(60000L, "");
		app.alarmScheduler.cancelAlarm();
		// After cancelAlarm no alarm remains scheduled.
		assertNull(alarms.getNextScheduledAlarm());

		app.alarmScheduler.scheduleAlarm(60000L, "Stamina 50/50");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// A 60000 ms delay must trigger more than 50 s from now, which leaves slack for the time
		// the test takes.
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 50000L);
		// Firing the pending intent and idling the looper posts notification 0, which should carry
		// the app name, the message, the small icon, the colour, auto-cancel and an intent that
		// opens AppDelegate.
		alarm.operation.send();
		shadowOf(getMainLooper()).idle();

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
		assertEquals("Stamina 50/50", shadowOf(notification).getContentText().toString());
		assertEquals(R.drawable.sicon, notification.getSmallIcon().getResId());
		assertEquals(0xFFAF3BED, notification.color);
		assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(AppDelegate.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}

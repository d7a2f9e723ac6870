/*
 * Main activity that builds the screen and is the single object the rest of the program calls
 * into. onCreate stacks the views in z-order (GL view, four border edges, boot image, web
 * overlay), starts the download thread, creates the alarm scheduler, registers a ringer-mode
 * receiver and keeps any launch URL. Its public methods answer device, preference, file and
 * install queries. The view changes among them are wrapped in runOnUiThread so other threads may
 * call them. The remaining calls forward unchanged to engine, reading that field on every call so
 * a replaced engine takes effect at once.
 */
package jp.zalvilio.padEN;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

// メインアクティビティ: 各部品を作って結び、ゲームエンジンへの呼び出しを中継する
public class AppDelegate extends Activity {
	FrameLayout			layout;				// ルートレイアウト
	BorderFrame			borderFrame;		// 画面外周の背景
	PadGlView			glView;				// OpenGL描画用View
	FocusImageView		imgView;			// 起動画像
	WebOverlay			webOverlay;			// Webビュー
	TextInputBridge		textInput;			// 文字入力
	DownloadManager		downloadManager;	// ダウンロード
	AlarmScheduler		alarmScheduler;		// スタミナ通知
	/**
	 * Created with the activity, so it already exists before onCreate wires up glView and any
	 * surface callback can reach it.
	 */
	GameEngine			engine = new GameEngine();

	private BroadcastReceiver	ringerReceiver;
	/**
	 * Raised by ringerReceiver on every broadcast and only lowered through
	 * setBroadcastReceive(false), so several broadcasts before the flag is consumed count as one
	 * change.
	 */
	private boolean				ringerModeChanged = false;	// マナーモード変更通知
	/**
	 * Cached value; stays 0 until updateStatusBarHeight has run at least once.
	 */
	private int					statusBarHeight = 0;
	private String				urlScheme = null;
	private String				urlQuery = null;
	/**
	 * Never reset on this instance; a restarted activity is a new instance and starts with false
	 * again.
	 */
	private boolean				restarting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Children added later draw on top, so the add order below fixes the indices 0 (GL view),
		// 1-4 (edges), 5 (boot image) and 6 (web overlay).
		layout = new FrameLayout(this);

		// GL画面を先に置き、外周をその上に重ねる
		borderFrame = new BorderFrame(new TiledBackground(this), new TiledBackground(this), new TiledBackground(this), new TiledBackground(this));
		glView = new PadGlView(this, borderFrame);
		// Without focusability in touch mode, the requestFocus in resumeScreenMode would be
		// refused while the device is in touch mode.
		glView.setFocusableInTouchMode(true);
		layout.addView(glView);
		layout.addView(borderFrame.left);
		layout.addView(borderFrame.right);
		layout.addView(borderFrame.top);
		layout.addView(borderFrame.bottom);

		// 起動画像
		imgView = new FocusImageView(this);
		imgView.setImageResource(R.drawable.icon);
		layout.addView(imgView);

		webOverlay = new WebOverlay(this);
		layout.addView(webOverlay.rootLayout);

		textInput = new TextInputBridge(this);

		setContentView(layout);

		// allocate must come after the thread has started
		downloadManager = new DownloadManager(this);
		// Started here, before anything can call isInstallEnd, which reads its queue count and
		// running flag.
		downloadManager.start();

		alarmScheduler = new AlarmScheduler(this);

		// The receiver only records that something changed; the current mode is read later through
		// _izDevGetRingerMode.
		ringerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				setBroadcastReceive(true);
			}
		};
		// Paired with the unregisterReceiver in onDestroy, so each activity instance removes its
		// own receiver.
		registerReceiver(ringerReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));

		// URLスキームからの起動
		Uri data = getIntent().getData();
		if (data != null) {
			urlScheme = data.getScheme();
			urlQuery = data.getQuery();
		}

		// Must follow the creation of glView, which it dereferences, and reads the saved navibar
		// preference.
		setupMainWindowDisplayMode();
	}

	@Override
	protected void onPause() {
		super.onPause();
		glView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, while the receiver registered in onCreate is still
		// known to this context.
		unregisterReceiver(ringerReceiver);
		super.onDestroy();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// 画面
	///////////////////////////////////////////////////////////////////////////////////////////////
	public int getStatusBarHeight() {
		return statusBarHeight;
	}

	public void updateStatusBarHeight() {
		// Only this method refreshes the cache; getNavigationBarHeight instead looks its value up
		// on every call.
		statusBarHeight = getSystemDimension("status_bar_height");
	}

	public int getNavigationBarHeight() {
		return getSystemDimension("navigation_bar_height");
	}

	// パッケージandroidのdimen、無ければ0
	private int getSystemDimension(String name) {
		int id = getResources().getIdentifier(name, "dimen", "android");
		// getIdentifier returns 0 when the platform has no such dimen, so the check yields 0
		// instead of a Resources.NotFoundException from getDimensionPixelSize.
		return (id > 0) ? getResources().getDimensionPixelSize(id) : 0;
	}

	public void setSecure() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Window flags must change on the UI thread. FLAG_SECURE keeps the window out of
				// screenshots and non-secure displays, and nothing here ever clears it again.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		});
	}

	public void setupMainWindowDisplayMode() {
		// Immersive unless the navibar preference is exactly "1".
		glView.setImmersive(!getNavibar());
	}

	// Webビューの後で画面をゲームに戻す
	public void resumeScreenMode() {
		glView.requestFocus();
	}

	public void setRefreshScreenSpace() {
		runOnUiThread(new Runnable() {
			public void run() {
				borderFrame.invalidateEdges();
			}
		});
	}

	public void resetWebView() {
		webOverlay.reset();
	}

	public boolean isImgViewDrew() {
		return imgView.hasFocus;
	}

	public void imgViewClose() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Removing the boot image uncovers the GL view beneath it; posted to the UI thread
				// because callers may run elsewhere.
				layout.removeView(imgView);
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// 端末情報
	///////////////////////////////////////////////////////////////////////////////////////////////
	public int _izDevGetBuild_SDK_INT() {
		return Build.VERSION.SDK_INT;
	}

	public int _izDevGetRingerMode() {
		// Returns one of the AudioManager.RINGER_MODE_* constants.
		return ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
	}

	public boolean getBroadcastReceiver() {
		// Only reads the flag; the caller must clear it through setBroadcastReceive(false) once
		// handled.
		return ringerModeChanged;
	}

	public void setBroadcastReceive(boolean flag) {
		ringerModeChanged = flag;
	}

	public String getUserAgent() {
		return WebSettings.getDefaultUserAgent(this);
	}

	public String getUrlScheme() {
		return urlScheme;
	}

	public String getUrlQuery() {
		return urlQuery;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// 設定
	///////////////////////////////////////////////////////////////////////////////////////////////
	public void saveSharedPreferencesString(String file, String key, String value) {
		// apply() writes to disk in the background, but the in-memory copy updates at once, so an
		// immediate load sees the new value.
		getSharedPreferences(file, MODE_PRIVATE).edit().putString(key, value).apply();
	}

	private String loadSharedPreferencesString(String key) {
		// Loads always come from the "data076" file, while saveSharedPreferencesString accepts any
		// file name, so values saved elsewhere are not visible here.
		return getSharedPreferences("data076", MODE_PRIVATE).getString(key, null);
	}

	// 表示タイプ (0: 自動)
	public int loadDispType() {
		String dispType = loadSharedPreferencesString("disptype");
		// A missing value means 0 (automatic); a stored value that is not a number makes parseInt
		// throw NumberFormatException.
		return (dispType == null) ? 0 : Integer.parseInt(dispType);
	}

	// ナビゲーションバーを表示し続けるか (既定は隠す)
	public boolean getNavibar() {
		// Comparing from the literal side makes a missing value (null) read as false.
		return "1".equals(loadSharedPreferencesString("navibar"));
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// インストール・再起動
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 0: ダウンロード中, -1: ダウンロードスレッド終了, 1: 完了
	public int isInstallEnd() {
		// Any queued entry means still downloading, even if the thread has stopped. With nothing
		// queued, a running thread gives 1 and a stopped one gives -1.
		if (downloadManager.getQueuedCount() > 0) {
			return 0;
		}
		return downloadManager.running ? 1 : -1;
	}

	public String getInstallPath() {
		return getExtFilePath();
	}

	public void saveDataInstallUpdate(String path) {
		saveSharedPreferencesString("data076", "installpath", path);
	}

	// Called every frame in RESTART, so only the first call restarts.
	public void appRestart() {
		if (restarting) {
			return;
		}
		restarting = true;
		// The replacement activity is started before this one finishes, so the task never runs out
		// of activities.
		startActivity(new Intent(this, AppDelegate.class));
		finish();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// ファイル
	///////////////////////////////////////////////////////////////////////////////////////////////
	public String getExtFilePath() {
		// The trailing slash lets callers append relative paths directly, as DownloadEntry.path
		// expects.
		return getExternalFilesDir(null).getAbsolutePath() + "/";
	}

	public int izCrcCalc(byte[] data, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, length);
		// Keeps the low 32 bits of the unsigned CRC, so values above 0x7FFFFFFF come back
		// negative; for "123456789" the result is 0xCBF43926.
		return (int) crc.getValue();
	}

	public boolean _izFileWrite(String path, byte[] data, int length) {
		File file = new File(path);
		// The result of mkdirs is ignored; if a path component is an existing file, the
		// FileOutputStream open fails and the method returns false.
		file.getParentFile().mkdirs();

		// Try-with-resources closes the stream on both paths; an existing file is truncated and
		// only the first length bytes are written.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data, 0, length);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean _izFileDelete(String path) {
		return new File(path).delete();
	}

	// seconds: 1970年からの秒
	public void _izFileSetFileTime(String path, double seconds) {
		// Converts seconds to milliseconds and truncates the fraction, so 1.5 becomes 1500.
		new File(path).setLastModified((long) (seconds * 1000.0));
	}

	// 一時ファイルに書いてから置き換える
	public boolean saveExtDownload(String path, byte[] data, int length) {
		// The temporary file lives beside the target, so the rename stays within the same
		// directory.
		File temp = new File(path + ".tmp");

		// The && skips the rename when the write failed. renameTo also fails if the target is a
		// non-empty directory, and in either case the partial temporary file is removed.
		if (_izFileWrite(temp.getPath(), data, length) && temp.renameTo(new File(path))) {
			return true;
		}
		temp.delete();
		return false;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// ゲームエンジン
	///////////////////////////////////////////////////////////////////////////////////////////////
	public void onSurfaceCreated(AssetManager assets) {
		engine.onSurfaceCreated(assets);
	}

	public void onSurfaceChanged(int surfaceWidth, int surfaceHeight, int designWidth, int designHeight, float offsetX, float offsetY, float viewWidth, float viewHeight) {
		engine.onSurfaceChanged(surfaceWidth, surfaceHeight, designWidth, designHeight, offsetX, offsetY, viewWidth, viewHeight);
	}

	public void onDrawFrame() {
		engine.onDrawFrame();
	}

	public void onSurfacePause() {
		engine.onSurfacePause();
	}

	public void onSurfacePauseWithSecure() {
		engine.onSurfacePauseWithSecure();
	}

	public boolean viewDidLoad() {
		return engine.viewDidLoad();
	}

	public void updateViewHeight() {
		engine.updateViewHeight();
	}

	public void handleOpenURL(String scheme, String query) {
		engine.handleOpenURL(scheme, query);
	}

	public void texReloadAll() {
		engine.texReloadAll();
	}

	public void applicationWillTerminate(boolean terminate) {
		engine.applicationWillTerminate(terminate);
	}

	public void ringerModeChanged(int mode) {
		engine.ringerModeChanged(mode);
	}

	public boolean textFieldShouldChangeCharactersInRange(int start, int count, String replacement, String before) {
		return engine.textFieldShouldChangeCharactersInRange(start, count, replacement, before);
	}

	public int textFieldDidChange(String text, StringBuffer result) {
		return engine.textFieldDidChange(text, result);
	}
}

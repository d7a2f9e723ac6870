/*
 * A GLSurfaceView that fits a 640-unit-wide design into the surface and drives the app's start-up
 * state machine from the render thread. updateLayout picks one of two design heights, scales the
 * design to fill either the width or the height, and stores the scale and centring offsets that
 * onSurfaceChanged passes to BorderFrame and AppDelegate. onDrawFrame moves state from INIT
 * through texture loading, preference loading and URL handling to RUN, at most one step per frame,
 * and calls AppDelegate at each step. state, paused and exiting are plain fields written from the
 * UI thread through setState, onPause, onResume and markExiting, and read on the render thread.
 */
package jp.zalvilio.padEN;

import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.Window;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// OpenGL描画用View
class PadGlView extends GLSurfaceView {
	/**
	 * Holds 2 or 3 after any updateLayout call, because the automatic branch sets 0 and then
	 * recurses with one of them.
	 */
	private int layoutType;
	private float aspectRatio = 640.0F / 960.0F;	// view画面サイズアスペクト
	/**
	 * Width-to-height ratio of the active design; surfaces narrower than it are fitted to the
	 * width.
	 */
	private float ratioThreshold = 0.6666667F;
	private float scaleX = 1.0F;
	private float scaleY = 1.0F;
	private float offsetY = 0.0F;
	private float offsetX = 0.0F;
	private float viewWidth = 640.0F;
	private float viewHeight = 960.0F;
	private float surfaceWidth = 0.0F;
	private float surfaceHeight = 0.0F;
	private float designWidth = 640.0F;
	private float designHeight = 960.0F;
	private float reserveInset = 0.0F;
	/**
	 * Set from AppDelegate only when the requested height exceeds the display height; otherwise it
	 * keeps its last value.
	 */
	private float navBarHeight = 0.0F;
	private float statusBarOffset = 0.0F;

	private AppDelegate     	appDelegate;		// メインアクティビティ
	private FrameRenderer     	renderer;			// rendereer
	private BorderFrame     	borderFrame;		// 画面サイズ変更用
	private AssetManager		assets;

	/**
	 * DLINSTALL, EXIT and TEX_RELOAD are entered only through setState; RESTART is also entered
	 * through requestRestart.
	 */
	private int state = 0;	// 状態
	private boolean   paused	= false;            // 一時停止フラグ
	private boolean exiting = false;

	// 状態
	private final int INIT			= 0;	// 初期化
	private final int TEX_LOAD		= 1;	// テクスチャロード
	private final int PREF_INFO		= 2;	// 設定情報のロード
	private final int REINSTALL		= 3;	// 起動準備完了
	private final int DLINSTALL		= 4;	// インストール
	private final int VIEW_INIT		= 5;	// VIEW初期化
	private final int RUN			= 6;	// 実行中
	private final int RESTART		= 7;	// アプリ再起動
	private final int EXIT			= 8;
	private final int TEX_RELOAD    = 9;    // テクスチャ再ロード

	private final int DESIGN_WIDTH			= 640;
	/**
	 * Design height 1096 belongs to layout type 2 and 1251 to type 3; both share the 640 width.
	 */
	private final int DESIGN_HEIGHT_5PART	= 1096;
	private final int DESIGN_HEIGHT_7PART	= 1251;

	public PadGlView( AppDelegate delegate, BorderFrame frame ) {
		super( delegate.getApplication() );

		appDelegate		= delegate;
		renderer		= new FrameRenderer();
		paused			= false;
		surfaceWidth	= 0.0F;
		surfaceHeight	= 0.0F;

		// 画面サイズ取得用
		borderFrame = frame;

		// setRenderer starts the render thread, so it comes after every field the renderer reads
		// has been set.
		this.setRenderer(renderer);
	}

	public void requestRestart() {
		state = RESTART;
	}

	// 画面サイズ反映
	public void updateLayout(int width, int height, int dispType) {
		Rect rect = new Rect();
		Display display;
		Point point = new Point();

		// statusBarOffset is only ever assigned 0 in this class, so the subtractions of it below
		// leave the offsets as computed.
		statusBarOffset = 0.0F;
		display = appDelegate.getWindowManager().getDefaultDisplay();

		display.getSize(point);

		appDelegate.updateStatusBarHeight();

		// For any positive dispType the status bar height is taken off before the layout is
		// computed.
		if ( dispType > 0 ) {
			height -= appDelegate.getStatusBarHeight();
		}

		if ( height > point.y ) {
			navBarHeight = appDelegate.getNavigationBarHeight();
		} else {
			statusBarOffset = 0.0F;
		}

		surfaceHeight = height;
		surfaceWidth = width;

		aspectRatio = surfaceWidth / surfaceHeight;
		// Positive when the design fitted to the width is shorter than the surface, that is when
		// the width-fitted layout leaves spare rows; multiplying by the width turns it into an
		// area.
		float marginArea = (surfaceHeight - surfaceWidth / DESIGN_WIDTH * DESIGN_HEIGHT_5PART) * surfaceWidth;

		// 画面サイズに合わせて描画位置を決定
		if (dispType == 2) {
			// ratioThreshold becomes 640/1096, about 0.584.
			ratioThreshold = (float)DESIGN_WIDTH / DESIGN_HEIGHT_5PART;
			designWidth = DESIGN_WIDTH;
			designHeight = DESIGN_HEIGHT_5PART;
			layoutType = 2;

			// The screen is narrower than the design, so the design fits the width and is centred
			// vertically; the vertical margin goes in offsetY. E.g. 1080x2400 gives scale 1.6875,
			// view height 1849.5 and offsetY 275.25.
			if (marginArea >= 0.0F && aspectRatio < ratioThreshold) {
				viewWidth = surfaceWidth;
				float scaledHeight = surfaceWidth / DESIGN_WIDTH * DESIGN_HEIGHT_5PART;
				viewHeight = scaledHeight;
				offsetY = (surfaceHeight - scaledHeight) / 2.0F - statusBarOffset;
				offsetX = 0.0F;
				scaleX = surfaceWidth / DESIGN_WIDTH;
				scaleY = scaledHeight / DESIGN_HEIGHT_5PART;
			} else {
				// The screen is wider than the design, so the design fits the height and is
				// centred horizontally in offsetX. E.g. 1200x1600 gives view width about 934.3 and
				// offsetX about 132.8.
				float scaledWidth = surfaceHeight / DESIGN_HEIGHT_5PART * DESIGN_WIDTH;
				viewWidth = scaledWidth;
				viewHeight = surfaceHeight;
				offsetY = 0.0F - statusBarOffset;
				offsetX = (surfaceWidth - scaledWidth) / 2.0F;
				scaleX = scaledWidth / DESIGN_WIDTH;
				scaleY = surfaceHeight / DESIGN_HEIGHT_5PART;
			}
		} else if (dispType == 3) {
			// Threshold 640/1251, about 0.512; unlike type 2, only the aspect ratio decides here.
			ratioThreshold = (float)DESIGN_WIDTH / DESIGN_HEIGHT_7PART;
			designWidth = DESIGN_WIDTH;
			designHeight = DESIGN_HEIGHT_7PART;
			layoutType = 3;

			// For example 1080x2400 gives scale 1.6875, view height about 2111.1 and offsetY about
			// 144.5.
			if (aspectRatio < ratioThreshold) {
				viewWidth = surfaceWidth;
				float scaledHeight = surfaceWidth / DESIGN_WIDTH * DESIGN_HEIGHT_7PART;
				viewHeight = scaledHeight;
				offsetY = (surfaceHeight - scaledHeight) / 2.0F - statusBarOffset;
				offsetX = 0.0F;
				scaleX = surfaceWidth / DESIGN_WIDTH;
				scaleY = scaledHeight / DESIGN_HEIGHT_7PART;
			} else {
				// For example 1200x1600 gives view width 1600/1251*640, about 818.5, and offsetX
				// about 190.7.
				float scaledWidth = surfaceHeight / DESIGN_HEIGHT_7PART * DESIGN_WIDTH;
				viewWidth = scaledWidth;
				viewHeight = surfaceHeight;
				offsetY = 0.0F - statusBarOffset;
				offsetX = (surfaceWidth - scaledWidth) / 2.0F;
				scaleX = scaledWidth / DESIGN_WIDTH;
				scaleY = surfaceHeight / DESIGN_HEIGHT_7PART;
			}
		} else {
			// Automatic choice: each design is measured for its unused area, and the call recurses
			// with the one that wins.
			layoutType = 0;
			int blankArea2 = computeBlankArea( surfaceWidth, surfaceHeight, 2 );
			int blankArea3 = computeBlankArea( surfaceWidth, surfaceHeight, 3 );
			// Type 3 is chosen only with strictly less blank area and SDK level 24 or later; ties
			// go to type 2. For example 1080x2400 gives 594540 for type 2 and 312052 for type 3,
			// so type 3.
			int sdkInt = appDelegate._izDevGetBuild_SDK_INT();

			// 余白の少ないレイアウトを選ぶ (API 24未満は2固定)
			if (blankArea3 >= blankArea2 || sdkInt < Build.VERSION_CODES.N) {
				// With dispType 0 no status bar height was removed above, so the recursive call
				// removes it once.
				updateLayout(width, height, 2);
			} else {
				updateLayout(width, height, 3);
			}
		}
	}

	// 状態設定
	public void setState( int flag ) {
		state = flag;
	}

	public void pauseSecure() {
		// Queued to the render thread, so both AppDelegate calls run there, in this order.
		queueEvent(new Runnable() {
			public final void run() {
				appDelegate.onSurfacePauseWithSecure();
				appDelegate.setSecure();
			}
		});
	}

	public void setImmersive(final boolean flag) {
		// Decor view flags are changed on the UI thread; LAYOUT_STABLE and LAYOUT_FULLSCREEN are
		// always set, while immersive sticky and hidden navigation are set only when flag is true.
		appDelegate.runOnUiThread(new Runnable() {
			public void run() {
				Window window = appDelegate.getWindow();
				int immersiveFlag;

				if (flag) {
					immersiveFlag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				} else {
					immersiveFlag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				}

				window.getDecorView().setSystemUiVisibility(immersiveFlag | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}
		});
	}

	// デザインサイズを画面に収めたときの余白面積を返す
	int computeBlankArea( float width, float height, int dispType) {
		float sourceWidth;
		float sourceHeight;
		float fitWidth;
		float fitHeight;
		// Any dispType other than 3 measures the 1096-high design.
		sourceWidth = DESIGN_WIDTH;

		if ( dispType != 3 ) {
			sourceHeight = DESIGN_HEIGHT_5PART;
		} else {
			sourceHeight = DESIGN_HEIGHT_7PART;
		}

		// 縦横どちらでも、デザインのアスペクトを維持して画面に収める
		if ( width <= height ? (sourceWidth / sourceHeight > width / height) : (sourceHeight / sourceWidth < height / width) ) {
			// The design is relatively wider than the surface, so it spans the width and leaves
			// rows above and below.
			fitHeight = sourceHeight * width / sourceWidth;
			fitWidth = width;
		} else {
			// Otherwise the design spans the height and leaves columns at the sides.
			fitWidth = sourceWidth * height / sourceHeight;
			fitHeight = height;
		}

		// One of the two terms is always zero, so this is the area of the single margin strip,
		// truncated to int. For example 1080x2400 with type 2 gives fitHeight 1849.5 and 550.5 x
		// 1080 = 594540.
		return (int) (((width - fitWidth) * fitHeight) + ((height - fitHeight) * fitWidth));
	}

	// 画面高さを返す
	public float getSurfaceHeight () {
		return surfaceHeight;
	}

	// 画面幅を返す
	public float getSurfaceWidth () {
		return surfaceWidth;
	}

	public int getLayoutType() {
		return layoutType;
	}

	//  高さを返す
	public float getViewHeight() {
		return viewHeight;
	}

	// X方向位置を返す
	public float getOffsetX() {
		return offsetX;
	}

	// アプリが一時停止した
	@Override
	public void onPause() {
		// The surface pause callback is queued to the render thread, and only while in RUN; paused
		// then stops the per-frame work in onDrawFrame.
		if ( state == RUN ) {
			queueEvent(new Runnable() {
				public final void run() {
					appDelegate.onSurfacePause();
				}
			});
		}

		paused = true;
		super.onPause();
	}

	// アプリが再開した
	@Override
	public void onResume() {
		// In REINSTALL, DLINSTALL and VIEW_INIT the pause callback is called directly on the
		// calling thread instead of being queued.
		if ( (state >= REINSTALL) && (state <= VIEW_INIT) ) {
			appDelegate.onSurfacePause();
		}

		paused = false;
		super.onResume();
	}

	public float getScaleY() {
		return scaleY;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public float getViewWidth() {
		return viewWidth;
	}

	// 初期化完了したか？
	public boolean isReady() {
		// True for every state numbered from REINSTALL up, so RESTART, EXIT and TEX_RELOAD also
		// count as ready.
		return state >= REINSTALL;
	}

	public int getState() {
		return state;
	}

	// 描画保証座標Yを返す
	public float getDesignHeight() {
		return designHeight;
	}

	// 描画保証座標Xを返す
	public float getDesignWidth() {
		return designWidth;
	}

	public float getStatusBarOffset() {
		return statusBarOffset;
	}

	public float getBottomInset() {
		return 0.0F;
	}

	public void markExiting() {
		// onDrawFrame reads this only in PREF_INFO and in VIEW_INIT or RUN, so the exit begins
		// once one of those states is reached; it also keeps onSurfaceChanged from leaving INIT.
		exiting = true;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// GLSurfaceView用inner_class
	////////////////////////////////////////////////////////////////////////////////////////////////
	public class FrameRenderer implements GLSurfaceView.Renderer {

		public long lastFrameTime = 0L;
		/**
		 * Frames drawn in the current counting window; reset when a new window starts.
		 */
		public short frameCount = 0;
		public long frameStart = 0L;
		public long fpsWindowStart = 0L;
		public float fps = 0.0F;
		public long lastDrawEnd = 0L;

		// 表示サイズが変経された
		public void onSurfaceChanged(GL10 gl, int surfaceWidth, int surfaceHeight) {
			float usableHeight;

			// 画面サイズ情報の更新
			int layoutSource = 0;
			int dispType;
			float drawTop;
			float drawHeight;
			float fullHeight;

			if (state == INIT) {
				// On the first surface change only the low four bits of the saved value select the
				// layout; later changes reuse the computed type.
				layoutSource = appDelegate.loadDispType() & 0xF;
			} else {
				layoutSource = getLayoutType();
			}

			// Type 1 is treated like 0, so updateLayout chooses between 2 and 3 itself; any value
			// other than 2 and 3 leads to the same choice.
			if (layoutSource == 1) {
				dispType = 0;
			} else {
				dispType = layoutSource;
			}

			updateLayout(surfaceWidth, surfaceHeight, dispType);
			usableHeight = getSurfaceHeight();
			// drawTop is shifted down by the status bar height below, so BorderFrame places the
			// view in full-surface coordinates.
			drawTop = getOffsetY();
			drawHeight = getViewHeight();
			appDelegate.updateStatusBarHeight();
			// The status bar height is added back, so the border frame gets the full surface height.
			fullHeight = usableHeight + appDelegate.getStatusBarHeight();
			// 画面サイズを通知
			borderFrame.layoutEdges((int)getSurfaceWidth(), (int)fullHeight, (int)getOffsetX(), (int) (appDelegate.getStatusBarHeight() + drawTop), (int)getViewWidth(), (int) drawHeight);
			appDelegate.setRefreshScreenSpace();
			appDelegate.onSurfaceChanged((int)getSurfaceWidth(), (int)getSurfaceHeight(), (int)getDesignWidth(), (int)getDesignHeight(), getOffsetX(), getOffsetY(), getViewWidth(), getViewHeight());
			appDelegate.resetWebView();

			// Only a surface change while in INIT, and not while exiting, starts texture loading;
			// later changes only redo the layout.
			if ((state == INIT) && !exiting) {
				state = TEX_LOAD;
			}
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Runs on the render thread each time a GL context is created.
			assets = appDelegate.getResources().getAssets();
			appDelegate.onSurfaceCreated(assets);
		}

		public void onDrawFrame(GL10 gl) {
			// ここから描画
			long frameTime = SystemClock.uptimeMillis();
			lastFrameTime = frameTime;

			// Starts a new counting window once at least 1000 ms have passed since the last one
			// began.
			if (frameTime >= (fpsWindowStart + 1000.0F)) {
				fpsWindowStart = frameTime;
				frameCount = 0;
				fps = 0.0F;
			}

			frameCount++;

			// 初期化
			if (state == INIT) {
				// 何もしない
			} else if (state == TEX_LOAD) {
				// テクスチャロード
				if (appDelegate.isImgViewDrew()) {
					// 設定情報のロードの前に毎回行う処理
					appDelegate.updateViewHeight();
					// The state stays TEX_LOAD, checked once per frame, until the image view
					// reports it has drawn; then a boot marker and its time in milliseconds are
					// stored.
					state = PREF_INFO;
					appDelegate.setRefreshScreenSpace();
					appDelegate.saveSharedPreferencesString("data076", "bootcheck", "boot");
					appDelegate.saveSharedPreferencesString("data076", "bootchecktime", String.valueOf(System.currentTimeMillis()));
				}
			} else if (state == PREF_INFO) {
				// 設定情報のロード
				if (!exiting && !paused && appDelegate.viewDidLoad()) {
					// Retried every frame; being paused or exiting holds the state in PREF_INFO.
					state = REINSTALL;
				}
			} else if (state == DLINSTALL) {
				// 0 keeps polling each frame; 1 records the install path before moving on; any
				// other value moves on without recording it.
				int result = appDelegate.isInstallEnd();

				if (result == 1) {
					appDelegate.saveDataInstallUpdate(appDelegate.getInstallPath());
					state = REINSTALL;
				} else if (result != 0) {
					state = REINSTALL;
				}
			} else if (state == REINSTALL) {
				// 画像Viewを閉じてURLスキームを処理
				appDelegate.imgViewClose();

				// The URL scheme is handled here on the render thread, before VIEW_INIT.
				if (appDelegate.getUrlScheme() != null) {
					appDelegate.handleOpenURL(appDelegate.getUrlScheme(), appDelegate.getUrlQuery());
				}

				state = VIEW_INIT;
			} else if (state == RESTART) {
				// アプリ再起動
				appDelegate.appRestart();
			} else if (state == EXIT) {
				// 何もしない
			} else if (state == TEX_RELOAD) {
				// テクスチャのリロード
				appDelegate.texReloadAll();
				// Textures are reloaded within a single frame, and normal running then resumes.
				state = RUN;
			} else if (exiting) {
				// アプリ終了の前処理
				state = INIT;
				// state was set back to INIT first, so later frames do nothing while the activity
				// finishes.
				appDelegate.applicationWillTerminate(true);
				appDelegate.finish();
			} else if (!paused) {
				// 各種状態チェック
				try {
					//////////////////////////////////////
					// 通知系
					if (appDelegate.getBroadcastReceiver()) {
						// A pending broadcast is handled once: the current ringer mode is passed
						// on and the flag is cleared.
						appDelegate.ringerModeChanged(appDelegate._izDevGetRingerMode());
						appDelegate.setBroadcastReceive(false);
					}

					// 実行
					appDelegate.onDrawFrame();

					// VIEW_INIT becomes RUN only after one per-frame update finishes without
					// throwing.
					if (state == VIEW_INIT) {
						state = RUN;
					}
				} catch (Exception e) {
					// Exceptions are printed, and the next frame tries again.
					e.printStackTrace();
				}
			}

			lastDrawEnd = SystemClock.uptimeMillis();
		}
	}
}

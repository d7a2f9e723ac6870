package jp.zalvilio.padEN;

import android.content.res.AssetManager;

/**
 * Stand-in for the game's native engine (drawing, game data, text rules), a native library that is
 * not in this source and is not rebuilt. It takes the calls that AppDelegate forwards and keeps
 * what it is handed, so that a caller can see a call reached it.
 */
class GameEngine {
	AssetManager	assets;
	int				surfaceWidth;
	int				surfaceHeight;
	int				designWidth;
	int				designHeight;
	float			offsetX;
	float			offsetY;
	float			viewWidth;
	float			viewHeight;
	int				framesDrawn;
	int				pauseCount;
	int				securePauseCount;
	int				viewHeightUpdates;
	int				texReloadCount;
	String			urlScheme;
	String			urlQuery;
	boolean			terminated;
	int				ringerMode = -1;

	void onSurfaceCreated(AssetManager assets) {
		this.assets = assets;
	}

	void onSurfaceChanged(int surfaceWidth, int surfaceHeight, int designWidth, int designHeight, float offsetX, float offsetY, float viewWidth, float viewHeight) {
		this.surfaceWidth = surfaceWidth;
		this.surfaceHeight = surfaceHeight;
		this.designWidth = designWidth;
		this.designHeight = designHeight;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	void onDrawFrame() {
		framesDrawn++;
	}

	void onSurfacePause() {
		pauseCount++;
	}

	void onSurfacePauseWithSecure() {
		securePauseCount++;
	}

	// true: the game data is loaded
	boolean viewDidLoad() {
		return true;
	}

	void updateViewHeight() {
		viewHeightUpdates++;
	}

	void handleOpenURL(String scheme, String query) {
		urlScheme = scheme;
		urlQuery = query;
	}

	void texReloadAll() {
		texReloadCount++;
	}

	void applicationWillTerminate(boolean terminate) {
		terminated = terminate;
	}

	void ringerModeChanged(int mode) {
		ringerMode = mode;
	}

	// true: the edit is accepted
	boolean textFieldShouldChangeCharactersInRange(int start, int count, String replacement, String before) {
		return true;
	}

	// The text is taken unchanged; the result is the cursor offset.
	int textFieldDidChange(String text, StringBuffer result) {
		result.append(text);
		return 0;
	}
}

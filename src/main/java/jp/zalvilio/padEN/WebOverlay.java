package jp.zalvilio.padEN;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import app.ads.Logger;

public class WebOverlay {
	LinearLayout rootLayout;
	WebView webView;
	Button closeButton;
	Button backButton;
	RelativeLayout toolbar;
	public AppDelegate appDelegate;
	String currentUrl;
	/**
	 * Number of counted link navigations since open, which sets it to 0; Back decrements it and
	 * closes the overlay once it drops below zero.
	 */
	int navCount;
	AutoSizeTextView titleView;
	String title;
	/**
	 * Set only by the first open, so the " PAD/" suffix is appended to the user agent once per
	 * instance and later ua values are ignored.
	 */
	String userAgentTag;
	/**
	 * Url of the page now loading, null between loads; while it is non-null, new link requests are
	 * not counted in navCount.
	 */
	String pendingUrl;
	/**
	 * Only read in this class: while it is true, onPageStarted and onPageFinished leave pendingUrl
	 * as it is.
	 */
	boolean ignoreLoads;

	public WebOverlay( AppDelegate delegate )
	{
		appDelegate = delegate;
		currentUrl = null;
		title = null;
		userAgentTag = null;
		pendingUrl =null;
		ignoreLoads =false;

		rootLayout = new LinearLayout( appDelegate );
		rootLayout.setBackgroundColor( Color.BLACK );
		rootLayout.setOrientation( LinearLayout.VERTICAL );

		toolbar = new RelativeLayout( appDelegate );
		toolbar.setBackgroundColor( Color.WHITE );

		closeButton = new Button( appDelegate );
		closeButton.setTextSize( 14 );
		closeButton.setText( "Close" );
		// These ids let layoutViews place the title between the two buttons.
		closeButton.setId( R.id.ids_button1 );
		closeButton.setBackgroundColor( Color.WHITE );

		backButton = new Button( appDelegate );
		backButton.setTextSize( 14 );
		backButton.setText( "Back" );
		backButton.setId( R.id.ids_button2 );
		backButton.setBackgroundColor( Color.WHITE );

		RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		lpClose.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		closeButton.setTextColor(Color.rgb(0, 122, 255));
		closeButton.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v){
				onCloseClick(this);
			}
		} );
		RelativeLayout.LayoutParams lpBack = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		lpBack.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		backButton.setTextColor(Color.rgb(0, 122, 255));
		backButton.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v){
				onBackClick(this);
			}
		} );

		toolbar.addView( closeButton, lpClose );
		toolbar.addView( backButton, lpBack );

		LinearLayout.LayoutParams lpToolbar = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		rootLayout.addView( toolbar, lpToolbar );
		// The overlay starts hidden until show makes it visible.
		rootLayout.setVisibility( View.INVISIBLE );

		webView = new WebView( appDelegate );
		webView.setVisibility( View.GONE );
		webView.setWebViewClient( new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				Logger.log( "URL=" + url );
				// Redirects are not counted, and neither is a request made while a page is still
				// loading, so that one tap counts as one step for Back.
				if( !request.isRedirect() ) {
					if(pendingUrl==null) navCount++;
				}
				// Returning false lets the WebView load web pages itself.
				if( url.startsWith( "http://" ) || url.startsWith( "https://" ) ){
					return false;
				}
				if( url.startsWith( "intent://" ) ) {
					try {
						PackageManager pm = appDelegate.getPackageManager();
						Intent i = Intent.parseUri( url, Intent.URI_INTENT_SCHEME );
						i.addCategory( Intent.CATEGORY_BROWSABLE );
						// Clearing the component and selector leaves the package as the only
						// target.
						i.setComponent( null );
						i.setSelector( null );
						String fallbackUrl = i.getStringExtra( "browser_fallback_url" );
						// The intent starts only when the named package has a launch activity that
						// resolves; the overlay then closes.
						Intent targetIntent = pm.getLaunchIntentForPackage( i.getPackage() );
						if( ( targetIntent != null ) && ( targetIntent.resolveActivity( pm ) != null ) ) {
							try {
								appDelegate.startActivity( i );
								hide();
								return true;
							} catch( Exception e ) {
								e.printStackTrace();
							}
						}
						if( fallbackUrl != null && ( fallbackUrl.startsWith( "http://" ) || fallbackUrl.startsWith( "https://" ) ) ) {
							view.loadUrl( fallbackUrl );
						}
						return true;
					} catch( Exception e ) {
						e.printStackTrace();
					}
				}
				return true;
			}

			//ページ読み込み中
			@Override
			public void	onPageStarted(WebView view, String url, Bitmap favicon){
				if( !ignoreLoads ) {
					// Not recorded when the WebView has forward history.
					if(!webView.canGoForward()) pendingUrl = new String(url);
				}
			}
			//ページ読み込み完了
			@Override
			public void	onPageFinished(WebView view, String url){
				if( !ignoreLoads ) {
					pendingUrl = null;
				}
			}
		});
		webView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
		webView.setVisibility( View.VISIBLE );

		webView.getSettings().setBuiltInZoomControls( true );
		webView.getSettings().setJavaScriptEnabled( true );

		// The initial zoom is in percent and follows screen density; for example, density 2.0
		// gives 200.
		int sc = (int) ( 100 * appDelegate.getResources().getDisplayMetrics().density );
		webView.setInitialScale( sc );

		LinearLayout.LayoutParams lpWeb = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		rootLayout.addView( webView, lpWeb );
	}

	void onCloseClick(View.OnClickListener listener){
		hide();
	}

	void hide(){
		InputMethodManager inputMethodManager = (InputMethodManager)appDelegate.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Dismisses any keyboard opened from a page field before the overlay goes away.
		inputMethodManager.hideSoftInputFromWindow(webView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

		rootLayout.setVisibility(View.GONE);
		// Removing the title lets the next layoutViews add a new one without stacking titles in
		// the toolbar.
		toolbar.removeView( titleView );
		webView.loadUrl( "about:blank" );
		titleView = null;

		if( !appDelegate.getNavibar() ) {
			appDelegate.setupMainWindowDisplayMode();
		}
		appDelegate.resumeScreenMode();

		// With currentUrl null, hasUrl reports false until the next open.
		currentUrl = null;
		title = null;
	}

	void show(){
		rootLayout.bringToFront();
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.requestFocus();
	}

	void reset(){
		currentUrl = null;
		title = null;
	}

	void open( String url, String ttl, String ua ) {
		try {
			if( webView	!= null ) {
				// Clearing history stops Back from returning to pages of an earlier open.
				webView.clearHistory();
				webView.loadUrl( "about:blank" );
			}
			// A null ttl throws here, before currentUrl and navCount change; the exception is
			// caught and printed, so the earlier values remain.
			title = new String( ttl.getBytes( "UTF8" ), "UTF8" );
			currentUrl = new String( url );
			if( userAgentTag == null ) {
				userAgentTag = ua;
				WebSettings ws = webView.getSettings();
				ws.setUserAgentString( ws.getUserAgentString() + " PAD/" + userAgentTag );
				Logger.log( "UserAgent:" + ws.getUserAgentString() );
			}
			navCount =0;
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	boolean hasUrl( ){
		return ( currentUrl != null );
	}

	void release(){
		reset();
		hide();
		System.gc();
	}

	/**
	 * Builds the title and loads currentUrl, so open must run first. Font scales from height, with 960
	 * giving 14; for example, 1920 gives 28, capped at 20.
	 */
	void layoutViews( float x, float y, float width, float height ){
		float displayScale = height / 960;
		float fontSize = 14 * displayScale;
		if( fontSize > 20 ) fontSize = 20;
		titleView	= new AutoSizeTextView( appDelegate );
		titleView.setTextSize( fontSize );
		if( title != null ) {
			titleView.setText( title );
		} else {
			titleView.setText( "" );
		}
		titleView.setId( R.id.ids_title );
		titleView.setBackgroundColor( Color.WHITE );
		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		lpTitle.addRule( RelativeLayout.LEFT_OF, closeButton.getId() );
		lpTitle.addRule( RelativeLayout.RIGHT_OF, backButton.getId() );
		lpTitle.addRule( RelativeLayout.CENTER_VERTICAL );
		titleView.setTextColor( Color.BLACK );
		titleView.setGravity( Gravity.CENTER );
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		appDelegate.updateStatusBarHeight();
		int pad = appDelegate.getStatusBarHeight();
		titleView.setPadding( 0, pad, 0, 0 );

		RelativeLayout.LayoutParams lpCloseButton = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		lpCloseButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The buttons get the same status-bar offset as the title's top padding, so all three line
		// up below the status bar.
		lpCloseButton.topMargin = pad;
		closeButton.setLayoutParams(lpCloseButton);

		RelativeLayout.LayoutParams lpBackButton = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		lpBackButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpBackButton.topMargin = pad;
		backButton.setLayoutParams(lpBackButton);

		// The title stretches between the Back and Close buttons and is cut off with an ellipsis
		// when it is too long.
		toolbar.addView( titleView, lpTitle );

		closeButton.setTextSize( fontSize );
		closeButton.setGravity( Gravity.CENTER );
		backButton.setTextSize( fontSize );
		backButton.setGravity( Gravity.CENTER );

		LinearLayout.LayoutParams lpWebView = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		lpWebView.setMargins( 0, 1, 0, 0 );
		webView.setLayoutParams(lpWebView);

		Logger.log( "OpenURL:" + currentUrl );
		webView.loadUrl( currentUrl );
		// Passing false clears only the in-memory cache and keeps the disk files.
		webView.clearCache( false );
	}

	void onBackClick( View.OnClickListener listener ) {
		navCount--;

		// For example, after open and one tapped link navCount is 1; the first Back makes it 0 and
		// goes back a page, and the second makes it -1 and closes.
		if( navCount < 0 ) {
			onCloseClick( listener );
		} else {
			if( webView.canGoBack() ) {
				webView.goBack();
			} else {
				// If the history runs out before the count does, the overlay still closes.
				hide();
			}
		}
	}
}

/*
 * Shows bundled HTML content in a WebView inside a toolbar activity and routes each link the page
 * follows. PageClient either hands a URL to another app through an intent, opens it in the
 * browser, or loads it in place. Its page start and finish callbacks share the loading flag with
 * onCreateOptionsMenu, so the refresh spinner appears whichever of the two runs first.
 * ChromeClient parks a geolocation callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers request code 1. onCreate configures the WebView and picks the
 * first page, and onResume and onPause forward to the WebView and to cookie syncing.
 */
package com.mivorio.dev640835.app669193;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html60034 extends MivorioActivity {
	
	WebView webView;
	MenuItem refreshItem;

	private static MivorioActivity.ParentNavigationHelper activityHelper = new MivorioActivity.ParentNavigationHelper();
	
	/**
	 * -1 means not yet resolved; onCreate fills it in once from StringResolver.
	 */
	int themeResId = -1;
	private int pendingState = -1;
	
	/**
	 * Both start false, so shouldOverrideUrlLoading takes its in-place branch and ChromeClient
	 * denies every geolocation prompt.
	 */
	private boolean externalLinks = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom-related settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Held between the permission request and its answer; the dialog's deny paths or
	 * onRequestPermissionsResult invoke them, and the latter also clears them.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	private final class PageClient extends WebViewClient {
		
		/**
		 * Last URL this client routed; an about:blank navigation reloads it instead of showing a
		 * blank page.
		 */
		String lastUrl = "";
				
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
		
		@SuppressWarnings("deprecation")
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	       
	    }
		
		@Override
        public void onLoadResource(WebView view, String url) {
           
        }
        
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			if (url != null && url.equals("") == false)
			{
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null)
					scheme = uri.getScheme();
				
				// App links go to LinkHelper first; routing continues to the scheme checks only if
				// it reports failure.
				if (LinkHelper.isAppLink(url)) {
					if (LinkHelper.openAppLink(Html60034.this, url))
						return true;
				}
				
				if (scheme != null) {
					// Example: "tel:123" opens the dialer with that number. If no dialer exists a
					// toast shows, and true is still returned so the WebView never tries to load
					// the tel URL.
					if (scheme.equals("tel")) {
						try {
							Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
							startActivity(callIntent);
							lastUrl = url;
							return true;
						}
						catch (Exception ex) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				        	startActivity(intent);
				        	lastUrl = url;
				    		return true;
						}
						catch (Exception ex)
						{
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
					else if (scheme.equals("vnd.youtube")) {
						try {
							Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(myIntent);
							lastUrl = url;
							return true;
						} catch (Exception exc) {
							
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}
				
			// Starts as externalLinks, so with it true every remaining URL counts as handled here.
			// With it false, the branch below returns true for any URL except the bundled webkit
			// asset directory, which alone falls through to the WebView's default loading.
			boolean returnVal = externalLinks;
			
			if (externalLinks) {
				try {					
					// Non-asset URLs go to the device browser, while asset URLs and any failure
					// keep the link inside the WebView.
					if (URLUtil.isAssetUrl(url) == false) {
						// This will open the link on the device's browser
						try {
							LinkHelper.openInBrowser(view.getContext(), url);
							lastUrl = url;
						}
						catch (ActivityNotFoundException ex) {
							// This will keep the link inside WebView
							view.loadUrl(url);
							lastUrl = url;
						}
					}
					else {
						// This will keep the link inside WebView
						view.loadUrl(url);
						lastUrl = url;
					}
				}
				catch (Exception ex) {
					// This will keep the link inside WebView
					view.loadUrl(url);
					lastUrl = url;
				}
			}
			else if (url.equals("file:///android_asset/webkit/") == false) {
				if (url.equals("about:blank") == false) {
					// This will keep the link inside WebView
					view.loadUrl(url);
					lastUrl = url;
				}
				else {
					// Try again with the previous page
					view.loadUrl(lastUrl);
				}
				returnVal = true;
			}
	    
			return returnVal;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Undoes what onPageStarted set, and the sync writes this page's cookies to storage.
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, (View) null);
			
			CookieSyncManager.getInstance().sync();
			
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			showRefreshProgress();
			
		}
    };
    
	private final class ChromeClient extends WebChromeClient {
    	   	
    	@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the site's estimate; for example, an estimated 5 MB database gets a 10
            // MB quota.
            final long NEW_QUOTA_BYTES = 2*estimatedDatabaseSize;
            quotaUpdater.updateQuota(NEW_QUOTA_BYTES);
           
        }
    	
    	@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			String geoPermission = "android.permission.ACCESS_FINE_LOCATION";
			
			// With the runtime permission already held the site is granted at once; otherwise the
			// callback waits for the user's answer.
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Html60034.this, geoPermission) != PackageManager.PERMISSION_GRANTED) {
					// save callback response objects for after permission request
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					
					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html60034.this, geoPermission)) {
						// Both dialog buttons share the same click listener
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									//Yes button clicked - user wants to allow permission
									ActivityCompat.requestPermissions(Html60034.this,
															   new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
									break;
	
								case DialogInterface.BUTTON_NEGATIVE:
									//No button clicked
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						
						AlertDialog.Builder builder = new AlertDialog.Builder(Html60034.this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener)
						  .setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
		             	
					}
					else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html60034.this,
					               new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);	
					}
				}
				else
					callback.invoke(origin, true, false);
			}
			else {
				// Deny geolocation permission
				callback.invoke(origin, false, false);
			}
		}
    }

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView; if the method
	 * is missing or the call throws, nothing happens. Used to forward the activity's onResume and
	 * onPause.
	 */
	private void invokeWebView(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) { } 
			  catch (IllegalAccessException e) { } 
			  catch (InvocationTargetException e) { }
		}	
	}
	
	@SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        if (themeResId == -1) {
        	themeResId = StringResolver.getThemeResId(this);
    	}
        
        setToolbarTitle(R.string.Html60034_activity_title);
        
        // Must run before the CookieSyncManager.getInstance calls in onResume and onPageFinished.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        // Database
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name; for a package a.b the path is /data/data/a.b/databases/.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        
	    webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // Zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);              
        
        // Create and define download listener
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				
				// Let the system pick an application that can handle this type of file
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				 
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					LinkHelper.openInBrowser(webView.getContext(), url);
				}			
			}
		});
		
		String navigationPage = "";
		Intent i = getIntent();
		if (i != null) {
			navigationPage = i.getStringExtra("com.mivorio.dev640835.app669193.NAVIGATION_PAGE");
		}
		
		if (navigationPage != null && navigationPage.equals("") == false) {			
			// Use redirect to load sublink if specified
			String webViewRedirect = "file:///android_asset/Html60034" + navigationPage;
			webView.loadUrl(webViewRedirect);    	
		}
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else 
			webView.loadUrl(getString(R.string.Html60034_webview_content));			
		
        ActivityTracker.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout),
        		AdConfig.Position.CONTENT);
	}
	
	/**
	 * Swaps the refresh icon for an indeterminate progress view; does nothing until
	 * onCreateOptionsMenu has set refreshItem.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state goes into the bundle beside the views' own; onCreate restores it when
		// no navigation extra is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// The WebView pauses and resumes with the activity, and cookies sync only while it is in
		// the foreground.
		invokeWebView("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
		invokeWebView("onPause");		
		CookieSyncManager.getInstance().stopSync();	
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Case 1 answers the request made by ChromeClient, and an empty grantResults from a
        // cancelled request counts as a denial. With no callback pending, control falls through
        // into default and the superclass handles the result.
        switch (requestCode) {
            case 1: {
            	// If request is cancelled, the result arrays are empty.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                	boolean permissionGranted = grantResults.length > 0
                   			&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
    
                	pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);

            		pendingGeoCallback = null;
            		pendingGeoOrigin = null;
                	break;
                }
            }
            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// Get reference to refresh menu item
		refreshItem = menu.findItem(R.id.refresh);

        // If a page started loading before the menu existed, onPageStarted could not show the
        // spinner, so it is shown here.
        if (loading)
        	showRefreshProgress();
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reloading fires onPageStarted, which shows the spinner again.
		case R.id.refresh:
			if (webView != null)
				// Refresh page
				webView.reload();
			return true;
		default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}  
	@Override
	protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

	@Override
	protected boolean isDetailActivity() { return false; }

}

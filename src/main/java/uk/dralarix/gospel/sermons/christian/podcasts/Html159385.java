/*
 * Shows web content in an embedded WebView screen, loading a bundled asset page named by a launch
 * intent extra, a saved session, or a default URL from resources. PageClient routes each
 * navigation: web URLs load in place, while phone, mail, map, store, video and other schemes go to
 * other apps through intents, and a failed load of the current page shows a retry dialog.
 * ChromeClient answers page location prompts, sometimes through a runtime permission request whose
 * answer reaches onRequestPermissionsResult through the pending callback and origin fields.
 * Lifecycle methods pause and resume the WebView and cookie syncing, and the refresh menu item
 * stays expanded while a page loads.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.annotation.TargetApi;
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
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html159385 extends AndromoActivity {
	
	/**
	 * One gate is shared by every instance of this screen, and shouldShowAds asks it with the key
	 * "none".
	 */
	private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();
	
	/**
	 * Fine and coarse location are requested together under request code 1, which
	 * onRequestPermissionsResult matches to answer the pending location prompt.
	 */
	private static String[] locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
	
	WebView webView;
	MenuItem refreshItem;

	int requestCode = -1;
	private int menuCode = -1;
	/**
	 * URL of the last page that started loading, other than about:blank. Refresh and the error
	 * dialog's Retry reload it.
	 */
	private String currentUrl;
	/**
	 * resumed is true between onResume and onPause and gates the error dialog. loading is true
	 * between page start and finish, so a menu created mid-load can still show the refresh state.
	 * handleUnknownSchemes selects which branches handleUrl takes.
	 */
	private boolean resumed, handleUnknownSchemes = true, loading = false, geolocationEnabled = false, zoomEnabled = true;
	/**
	 * Held while a runtime permission request or rationale dialog is open, so the page's prompt
	 * can be answered later.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

	// Calls a no-argument WebView method by reflection, ignoring failures.
	private void invokeWebViewMethod(final String methodName) {
		// onRenderProcessGone sets webView to null, so lifecycle calls after a renderer crash do
		// nothing.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException noException) {
			} catch (IllegalAccessException accessException) {
			} catch (InvocationTargetException targetException) {
			}
		}
	}
	
	@Override
	protected final boolean isHomeActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html159385_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return Html159385.helper.isAllowed(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public final void loadAds() {
		super.loadAds();
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem; that method repeats the call if
	 * a page is already loading.
	 */
	protected final void startRefreshing() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
		}
	}
	
	final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The third argument to invoke is false in every branch, so the WebView does not
			// remember the decision and asks again on the next request.
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Html159385.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html159385.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// Stored because the answer arrives later, from the dialog buttons or from
					// onRequestPermissionsResult.
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;
					
					// The rationale dialog appears only when the system reports that either
					// permission should be explained first; OK goes on to the system request,
					// while Cancel or dismissing denies the page.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html159385.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html159385.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
			            String message = getString(R.string.location_permission_request);
			            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			                @Override
			                public final void onClick(DialogInterface dialog, int which  ) {
			                    switch (which) {
			                        case DialogInterface.BUTTON_POSITIVE:
			                        	ActivityCompat.requestPermissions(Html159385.this, locationPermissions, 1);
			                            break;
			                        case DialogInterface.BUTTON_NEGATIVE:
			                        	pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
			                            break;
			                    }
			                }
			            };
			            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html159385.this);
			            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			                @Override
			                public final void onCancel(DialogInterface dialog ) {
			                	pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
			                }
			            };
			            dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
					} else {
						// With no rationale needed, the system permission dialog is shown
						// directly.
						ActivityCompat.requestPermissions(Html159385.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html159385_activity_title);
		
		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		
		this.webView = (WebView)findViewById(R.id.webView1);
		// Both clients are installed before any loadUrl below, so the first navigation already
		// passes through PageClient and ChromeClient.
		this.webView.setWebChromeClient(new ChromeClient());
		
		if (this.geolocationEnabled)
			this.webView.getSettings().setGeolocationEnabled(true);
		this.webView.setWebViewClient(new PageClient());
		
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// Mixed content compatibility and third-party cookies for this WebView are set only on
		// Lollipop and later, where these settings exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives four zoom and viewport settings together; the on-screen zoom buttons
		// stay hidden, so zooming is by gesture only.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);

		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				// Downloads go to an app that can view the MIME type. If none exists, the URL is
				// opened through UriUtils.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html159385.this.startActivity(intent);
				}
				catch (ActivityNotFoundException activityNotFoundException) {
					UriUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String webViewContent = "";
		Intent intent = getIntent();
		if (intent != null) {
			webViewContent = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.NAVIGATION_PAGE");
		}
		
		// With no usable extra, a recreated activity restores the WebView state written by
		// onSaveInstanceState, and a fresh start loads the default URL.
		if ((webViewContent == null) || webViewContent.equals("")) {
			if (savedInstanceState != null) {
				this.webView.restoreState(savedInstanceState);
			} else {
				this.webView.loadUrl(getString(R.string.Html159385_webview_content));
			}
		} else {
			final String url = "file:///android_asset/Html159385" + webViewContent;
			this.webView.loadUrl(url);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// onPageStarted may fire before the menu exists, so the loading flag is checked here to
		// expand the refresh item late.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading)
			startRefreshing();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Key code 4 is the Back key; it steps back through WebView history first and falls
		// through to the default behaviour only at the start of history.
		if ((keyCode == 4) && (this.webView != null) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (this.webView != null) {
					// Loading currentUrl instead of reload() matters after an error: the WebView
					// then shows about:blank, but currentUrl still holds the failed page.
					if (this.currentUrl != null)
						this.webView.loadUrl(this.currentUrl);
					else
						this.webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The WebView is paused by reflection, cookie syncing stops, and resumed is cleared so
		// error dialogs are not shown while the screen is hidden.
		this.invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		
		this.resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Only a result with a pending location prompt is handled here; any other result
				// goes to the base class.
				if ((this.pendingLocationCallback != null) && (this.pendingLocationOrigin != null)) {
					boolean granted = true;
					// Granted only if every entry is granted: [GRANTED, DENIED] gives false, and
					// an empty array, as from an interrupted request, also counts as denied.
					if (grantResults.length > 0) {
					    for (int result : grantResults) {
					        if (result != PackageManager.PERMISSION_GRANTED) {
					        	granted = false;
					            break;
					        }
					    }
					} else {
						granted = false;
					}
					
	                pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
	                // Cleared so a later result without a new prompt goes to the base class.
	                pendingLocationCallback = null;
	                pendingLocationOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
		// again.
		this.invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Writes the WebView's back and forward list into the bundle, which onCreate restores when
		// no content extra is given.
		if (this.webView != null)
			this.webView.saveState(outState);
	}
	
	final class PageClient extends WebViewClient {
		/**
		 * Last URL that handleUrl dispatched or let through; an about:blank navigation
		 * re-dispatches it.
		 */
		String lastUrl = "";
		
		private void showErrorDialog(final WebView webView, final String failingUrl) {
			// Only a failure of the main page currently shown counts; errors for other URLs, such
			// as subresources, are ignored.
			if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
				// The blank page replaces the WebView's own error page. onPageStarted leaves
				// currentUrl unchanged for about:blank, so Retry reloads the failed URL, and
				// onPageFinished clears history so Back skips the blank page.
				webView.loadUrl("about:blank");
				
				// No dialog is built while the activity is paused or finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html159385.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int id) {
							if (currentUrl != null)
								webView.loadUrl(currentUrl);
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
						}
					});
					dialogBuilder.create().show();
				}
			}
		}
		
		private boolean startActionIntent(final String action, final Uri data, final int badMessageId) {
			// Recorded before launching, so a later about:blank navigation can route this URI
			// again.
			lastUrl = data.toString();
			
			try {
				Intent intent = new Intent(action, data);
				Html159385.this.startActivity(intent);
				return true;
			} catch (final Exception ex) {
				// A message id of 0 fails silently. The false result is ignored by handleUrl,
				// which still reports the URL as handled.
				if (badMessageId != 0)
					Toast.makeText(getApplicationContext(), badMessageId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		private boolean launchIntent(final Uri data, final String scheme) {
			lastUrl = data.toString();
			
			try {
				// Any failure, including a missing app, shows the same generic no-app message.
				Intent intent = UriUtils.buildIntent(data, scheme);
				Html159385.this.startActivity(intent);
				return true;
			} catch (final Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			
			return false;
		}

		/**
		 * Returns true when the navigation is consumed and the WebView must not load it, false to
		 * let it load. The order matters: app links first, then fixed schemes, then the catch-all
		 * for unknown schemes, which when enabled returns before the asset and about:blank checks
		 * are reached.
		 */
		private boolean handleUrl(final WebView view, final Uri data) {
			String scheme = data.getScheme();
			String origUrl = data.toString();
			
			if (UriUtils.isAppLink(data)) {
				if (!UriUtils.openLink(Html159385.this, data)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = data.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Phone URIs are normalized before conversion; the other schemes are converted as
				// given.
				startActionIntent(Intent.ACTION_DIAL, UriUtils.convert(UriUtils.normalizeUri(data), 5432), R.string.dialer_not_available);
				return true;
			} else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntent(UriUtils.convert(data, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, UriUtils.convert(data, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, UriUtils.convert(data, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, UriUtils.convert(data, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, UriUtils.convert(data, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (handleUnknownSchemes) {
				Uri httpUri = null;
				String httpUrl = null;
				try {
					// Web URLs are the only case the catch-all lets the WebView load itself.
					if (UriUtils.isWebUrl(data)) {
						lastUrl = origUrl;
						return false;
					}
					// Any other scheme is turned into an http form and opened outside the WebView;
					// a missing app only shows a message.
					httpUri = UriUtils.toHttpUri(data);
					httpUrl = httpUri.toString();
					try {
						UriUtils.openUrl(view.getContext(), httpUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = httpUrl;
					return true;
				} catch (final Exception ex) {
				}

				// Reached when conversion or opening throws. The message uses the most readable
				// form available, and lastUrl records the converted URL only when conversion
				// succeeded.
				if (UriUtils.isWebUrl(data)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toReadable(UriUtils.toDisplayString(data))), Toast.LENGTH_SHORT).show();
				} else if (httpUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(httpUri)), Toast.LENGTH_SHORT).show();
					lastUrl = httpUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = origUrl;
				return true;
			} else if ("file:///android_asset/webkit/".equals(origUrl)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(origUrl)) {
				// A blank page reached after an external launch re-routes lastUrl: app schemes go
				// back through handleUrl, anything else is loaded into the WebView.
				Uri uri = Uri.parse(lastUrl);
				boolean isAppScheme = false;
				if (uri != null) {
					String urlScheme = uri.getScheme();
					if ("andromo".equals(urlScheme) || "tel".equals(urlScheme) || "mailto".equals(urlScheme) || "geo".equals(urlScheme) || "market".equals(urlScheme) || "vnd.youtube".equals(urlScheme) || "sms".equals(urlScheme) || "smsto".equals(urlScheme))
						isAppScheme = true;
				}
				
				if (isAppScheme) {
					handleUrl(view, uri);
				} else {
					view.loadUrl(lastUrl);
				}
				
				return true;
			}
			
			lastUrl = origUrl;
			return false;
		}
		
		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Clears the loading state set in onPageStarted, collapses the refresh item and
			// flushes cookies to storage.
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			
			CookieSyncManager.getInstance().sync();
			
			// Clearing history here keeps Back from returning to the blank page used after errors.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the real page for Refresh and Retry.
			if (!url.equals("about:blank"))
				Html159385.this.currentUrl = url;
			loading = true;
			startRefreshing();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			// Both onReceivedError overloads funnel into showErrorDialog; this older one gets the
			// failing URL as a string.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			// The request-based overload takes the URL from the request, so errors for other URLs
			// are still filtered out in showErrorDialog.
			showErrorDialog(view, request.getUrl().toString());
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			// After a renderer crash the WebView is destroyed and the field set to null, which the
			// null checks in refresh, Back, lifecycle and state saving rely on. Returning true
			// keeps the app process running.
			if (Html159385.this.webView != null) {
				Html159385.this.webView.destroy();
				Html159385.this.webView = null;
			}
			
			return true;
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			// Newer callback; the request's URI goes through the same routing as the string
			// overload.
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			return handleUrl(view, Uri.parse(url));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
}

/*
 * Hosts a WebView that shows a configured web address or a page from the app's bundled assets, and
 * sends links with non-web schemes to other apps through Intents. PageWebViewClient decides for
 * each address whether the WebView loads it or an Intent opens it, tracks the current and last
 * addresses, and replaces a failed main load with a blank page and a retry dialog. GeoChromeClient
 * answers page requests for location access; when a runtime permission request is needed, the
 * pending answer waits in the shared geoCallback and geoOrigin fields until
 * onRequestPermissionsResult delivers it. Lifecycle methods forward pause and resume to the
 * WebView, start and stop cookie syncing, and set the resumed flag that gates dialogs.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook43038 extends AndromoActivity {
   WebView webView;
   MenuItem refreshMenuItem;
   int lastState = -1;

   /**
    * Last non-blank address whose load started; the refresh item and the retry button reload it,
    * and showConnectionError ignores failures for any other address.
    */
   private String currentUrl;

   private int unusedIndex = -1;
   /**
    * Starts false; when true, handleUrl's external branch takes over addresses that no earlier
    * scheme branch matched, and sms or smsto links also go through it.
    */
   private boolean openExternally = false;
   /**
    * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
    * built during a load still shows the loading state.
    */
   private boolean loading = false;
   /**
    * Starts false; gates both the WebView geolocation setting in onCreate and GeoChromeClient,
    * which denies every prompt while this is false.
    */
   private boolean geolocationEnabled = false;
   /**
    * Drives the four zoom and viewport settings applied in onCreate.
    */
   private boolean zoomEnabled = true;
   /**
    * True between onResume and onPause; showConnectionError shows its dialog only while this is
    * set.
    */
   private boolean resumed;

   /**
    * Pending location prompt kept while a permission dialog is open; onRequestPermissionsResult
    * answers it and then clears both fields.
    */
   private GeolocationPermissions.Callback geoCallback = null;
   private String geoOrigin = null;
   /**
    * Requested together under request code 1, which onRequestPermissionsResult matches to find the
    * pending prompt.
    */
   private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
   /**
    * Static, so one instance is shared by every instance of this activity; only shouldShowAds
    * consults it.
    */
   private static AdGate activityHelper = new AdGate();

   /**
    * Routes each navigation: the return value of handleUrl becomes shouldOverrideUrlLoading's
    * answer, where true stops the WebView from loading the address and false lets it load.
    */
   final class PageWebViewClient extends WebViewClient {
      /**
       * Most recent address handed to the WebView or to an Intent; the about:blank branch of
       * handleUrl uses it to resume after an error page. Starts empty.
       */
      String lastUrl = "";

      private PageWebViewClient() {
      }

      /**
       * The byte argument is not read; this constructor only gives the activity a non-private way
       * to create the client.
       */
      PageWebViewClient(byte ignored) {
         this();
      }

      /**
       * Acts only when the failing address equals currentUrl, so a failed image or script inside a
       * page leaves the page in place.
       */
      private void showConnectionError(final WebView view, final String url) {
         if(currentUrl != null && currentUrl.equals(url)) {
            // The blank page replaces the browser's error page; onPageFinished then clears
            // history, and onPageStarted leaves currentUrl on the failing address for the retry.
            view.loadUrl("about:blank");
            // Skips the dialog while paused or finishing, since the activity window may not be
            // able to show it then.
            if(resumed && !isFinishing()) {
               AlertDialog.Builder builder = new AlertDialog.Builder(Facebook43038.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     if(currentUrl != null) {
                        view.loadUrl(currentUrl);
                     }
                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }
      }

      /**
       * Checks run in a fixed order: app links, then tel, sms or smsto (only outside external
       * mode), mailto, geo, market, vnd.youtube, external mode, the asset root, about:blank, and
       * finally everything else. The scheme branches that don't return fall through to the final
       * return true, so the WebView does not load those addresses even when the Intent fails to
       * start.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         if(UriUtils.isAppLink(uri)) {
            if(!UriUtils.openLink(Facebook43038.this, uri)) {
               Toast.makeText(Facebook43038.this.getApplicationContext(), Facebook43038.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }
            // Recorded even when opening failed, so a later blank page can retry it.
            this.lastUrl = uri.toString();
         } else if("tel".equals(scheme)) {
            // Opens the dialer with the number prefilled rather than placing a call; a missing
            // dialer shows the dialer_not_available toast.
            this.launchIntentWithFallback("android.intent.action.DIAL", UriUtils.convert(UriUtils.normalizeUri(uri), 5432), R.string.dialer_not_available);
         } else if(!Facebook43038.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            // Its false result on failure is ignored here; the branch still ends at the final
            // return true.
            this.launchExternalIntent(UriUtils.convert(uri, 5432), scheme);
         } else if("mailto".equals(scheme)) {
            this.launchIntentWithFallback("android.intent.action.VIEW", UriUtils.convert(uri, 5418), R.string.no_email_clients_configured);
         } else if("geo".equals(scheme)) {
            this.launchIntentWithFallback("android.intent.action.VIEW", UriUtils.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
         } else if("market".equals(scheme)) {
            this.launchIntentWithFallback("android.intent.action.VIEW", UriUtils.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
         } else if("vnd.youtube".equals(scheme)) {
            this.launchIntentWithFallback("android.intent.action.VIEW", UriUtils.convert(uri, 5383), R.string.no_app_found_to_open_url);
         } else if(Facebook43038.this.openExternally) {
            String externalUrl = null;
            Uri externalUri = null;

            openExternal: {
               try {
                  if(UriUtils.isWebUrl(uri)) {
                     this.lastUrl = url;
                     return false;
                  }

                  externalUri = UriUtils.toHttpUri(uri);
                  externalUrl = externalUri.toString();
               } catch (Exception e) {
                  // A conversion failure skips the open attempt and leaves externalUri null, so
                  // the toast below names the original address.
                  break openExternal;
               }

               try {
                  try {
                     UriUtils.openUrl(view.getContext(), externalUrl);
                  } catch (ActivityNotFoundException e) {
                     // A missing app only shows a toast; the address is still recorded and the
                     // WebView is still kept from loading it.
                     Toast.makeText(Facebook43038.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }

                  this.lastUrl = externalUrl;
                  return true;
               } catch (Exception e) {
               }
            }

            // Opening outside the app failed: report the address that could not be opened
            if(UriUtils.isWebUrl(uri)) {
               Toast.makeText(Facebook43038.this.getApplicationContext(), Facebook43038.this.getString(R.string.failed_to_open_url, UriUtils.toReadable(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            } else if(externalUri != null) {
               Toast.makeText(Facebook43038.this.getApplicationContext(), Facebook43038.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
               this.lastUrl = externalUrl;
               return true;
            } else {
               Toast.makeText(Facebook43038.this.getApplicationContext(), Facebook43038.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }

            // Every path through the failure toasts returns true, so the address never loads
            // inside the WebView from here.
            this.lastUrl = url;
            return true;
         } else if("file:///android_asset/webkit/".equals(url)) {
            return false;
         } else if("about:blank".equalsIgnoreCase(url)) {
            // A blank page follows a failed load: hand the last address to an app or reload it
            Uri lastUri = Uri.parse(this.lastUrl);
            // Set only when lastUrl uses one of the app schemes listed below. Example: after a
            // failed load of a tel: link, the blank page hands tel: back to handleUrl and the
            // dialer opens again; after a failed https page, the WebView reloads that page.
            boolean handledByApp = false;
            if(lastUri != null) {
               String lastScheme = lastUri.getScheme();
               boolean isAppScheme;
               if(!"andromo".equals(lastScheme) && !"tel".equals(lastScheme) && !"mailto".equals(lastScheme) && !"geo".equals(lastScheme) && !"market".equals(lastScheme) && !"vnd.youtube".equals(lastScheme) && !"sms".equals(lastScheme) && !"smsto".equals(lastScheme)) {
                  isAppScheme = false;
               } else {
                  isAppScheme = true;
               }

               if(isAppScheme) {
                  handledByApp = true;
               }
            }

            if(handledByApp) {
               // Its result is ignored; the blank page itself is blocked by the return true below.
               this.handleUrl(view, lastUri);
            } else {
               view.loadUrl(this.lastUrl);
            }

            return true;
         } else {
            // Any other address, such as an ordinary https link outside external mode, is recorded
            // and loaded by the WebView.
            this.lastUrl = url;
            return false;
         }

         return true;
      }

      /**
       * Records the address before trying, so a failed launch can still be retried from a blank
       * page; any exception from building or starting the Intent shows a toast.
       */
      private boolean launchExternalIntent(Uri uri, String scheme) {
         this.lastUrl = uri.toString();

         try {
            Intent intent = UriUtils.buildIntent(uri, scheme);
            Facebook43038.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            Toast toast = Toast.makeText(Facebook43038.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
            toast.show();
            return false;
         }
      }

      /**
       * Same pattern with a plain Intent of the given action; an errorMessageId of 0 suppresses
       * the toast.
       */
      private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
         this.lastUrl = uri.toString();

         try {
            Intent intent = new Intent(action, uri);
            Facebook43038.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            if(errorMessageId != 0) {
               Toast.makeText(Facebook43038.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }

            return false;
         }
      }

      @Override
      public final void onLoadResource(WebView view, String url) {
      }

      @Override
      public final void onPageFinished(WebView view, String url) {
         // Collapsing the refresh item undoes the expansion done by refreshMenuIcon in
         // onPageStarted.
         loading = false;
         if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
         }

         // Pushes cookies set by the page to storage so they survive a restart.
         CookieSyncManager.getInstance().sync();
         if(url.equals("about:blank")) {
            // Clearing history after the error page means Back in onKeyDown finds nothing to go
            // back to and leaves the activity instead of returning to the failed page.
            view.clearHistory();
         }

      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // The blank error page is excluded so currentUrl keeps naming the address to retry or
         // refresh.
         if(!url.equals("about:blank")) {
            currentUrl = url;
         }

         loading = true;
         refreshMenuIcon();
      }

      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // Callback used by older WebView versions; both error callbacks feed the same currentUrl
         // check in showConnectionError.
         this.showConnectionError(view, failingUrl);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         // Also reports failed subresources; the currentUrl comparison filters those out.
         this.showConnectionError(view, request.getUrl().toString());
      }

      @Override
      public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         // The dead WebView cannot be reused, so it is destroyed and dropped; later code checks
         // webView for null before using it.
         if(webView != null) {
            webView.destroy();
            webView = null;
         }

         // Returning true tells the system the app handled the loss, so the app process is not
         // ended along with the renderer.
         return true;
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         // Path for newer WebView versions; the string overload below covers older ones.
         return handleUrl(view, request.getUrl());
      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         boolean handled;
         // A null or empty address is recorded and blocked without reaching handleUrl.
         if(url != null && !url.equals("")) {
            handled = this.handleUrl(view, Uri.parse(url));
         } else {
            this.lastUrl = url;
            handled = true;
         }

         return handled;
      }
   }

   /**
    * Grants storage quota and answers page requests for location, combining the geolocationEnabled
    * flag with Android runtime permissions.
    */
   final class GeoChromeClient extends WebChromeClient {
      private GeoChromeClient() {
      }

      GeoChromeClient(byte ignored) {
         this();
      }

      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimated size, e.g. a database estimated at 5 MB gets a 10 MB quota,
         // leaving room for growth before the next request.
         quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         if(Facebook43038.this.geolocationEnabled) {
            // 0 is PackageManager.PERMISSION_GRANTED; with both permissions already held the
            // origin is allowed at once, and the false argument means the choice is not remembered
            // for later prompts.
            if(ContextCompat.checkSelfPermission(Facebook43038.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Facebook43038.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
               callback.invoke(origin, true, false);
            } else {
               // Stored so the later answer reaches this prompt; a second prompt arriving before
               // the first is answered overwrites them.
               geoCallback = callback;
               geoOrigin = origin;
               // With no rationale needed the system dialog is shown directly; otherwise an
               // explanation dialog comes first and its OK button makes the same request.
               if(!ActivityCompat.shouldShowRequestPermissionRationale(Facebook43038.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook43038.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                  ActivityCompat.requestPermissions(Facebook43038.this, locationPermissions, 1);
               } else {
                  String message = Facebook43038.this.getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and denies at once; -1 is
                        // BUTTON_POSITIVE and starts the permission request, whose result arrives
                        // in onRequestPermissionsResult.
                        switch(which) {
                        case -2:
                           geoCallback.invoke(geoOrigin, false, false);
                           return;
                        case -1:
                           ActivityCompat.requestPermissions(Facebook43038.this, locationPermissions, 1);
                        default:
                        }
                     }
                  };
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        // Dismissing the explanation with Back or a tap outside denies the
                        // request, so the page is not left waiting for an answer.
                        geoCallback.invoke(geoOrigin, false, false);
                     }
                  };
                  (new AlertDialog.Builder(Facebook43038.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
               }
            }
         } else {
            // With geolocation switched off, every origin is denied without asking.
            callback.invoke(origin, false, false);
         }

      }
   }

   // Tells whether a page name, once decoded, has no parent-folder segment
   private static boolean isWithinAssetFolder(String page) {
      // Decoding first means a percent-encoded segment such as %2E%2E also counts as a parent
      // folder. Splitting on both slash kinds with trimmed segments: "/sub/page.html" gives true,
      // "/sub/../page.html" gives false.
      String decoded = Uri.decode(page);
      for(String segment : decoded.split("[/\\\\]")) {
         if(segment.trim().equals("..")) {
            return false;
         }
      }

      return true;
   }

   // Calls a WebView method by name, ignoring it where it is not available
   private void callWebViewMethod(String methodName) {
      // Looks the no-argument method up at run time and drops any lookup or invocation failure;
      // the null check covers a WebView destroyed in onRenderProcessGone.
      if(this.webView != null) {
         try {
            WebView.class.getMethod(methodName).invoke(this.webView);
         } catch (NoSuchMethodException e) {
            ;
         } catch (IllegalAccessException e) {
            ;
         } catch (InvocationTargetException e) {
            ;
         }
      }

   }

   @Override
   public final String[] getActivityClasses() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final boolean isHomeActivity() {
      return false;
   }

   @Override
   protected final String getActivityType() {
      return "Website";
   }

   @Override
   protected final String getActivityTitle() {
      return this.getString(R.string.Facebook43038_activity_title);
   }

   @Override
   protected final boolean shouldShowAds() {
      // The result of activityHelper.isAllowed decides whether ads appear in this activity.
      return activityHelper.isAllowed(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      this.setContentView(R.layout.webview_main);
   }

   @Override
   public final void loadAds() {
      super.loadAds();
      // Loads the banner into the content layout after the base ad loading.
      AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Expands the refresh item's action view while a page loads; onPageFinished collapses it again.
    */
   protected final void refreshMenuIcon() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);
      }

   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setActivityTitle(R.string.Facebook43038_activity_title);
      // Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
      // onResume, since the instance has to be created first.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      // Both clients are attached before the first loadUrl below, so the first navigation already
      // passes through them.
      this.webView.setWebChromeClient(new Facebook43038.GeoChromeClient((byte)0));
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new Facebook43038.PageWebViewClient((byte)0));
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // On Lollipop and later, pages may mix secure and plain content and may set third-party
         // cookies.
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // All four zoom and viewport settings follow zoomEnabled, while the on-screen zoom buttons
      // stay hidden either way.
      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

      this.webView.setDownloadListener(new DownloadListener() {
         @Override
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(Uri.parse(url), mimetype);
            try {
               startActivity(viewIntent);
            }
            catch (ActivityNotFoundException ex) {
               UriUtils.openUrl(webView.getContext(), url);
            }
         }
      });
      String navigationPage = "";
      Intent intent = this.getIntent();
      if(intent != null) {
         navigationPage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.NAVIGATION_PAGE");
      }

      // Priority: a non-empty navigation page that isWithinAssetFolder accepts, then saved WebView
      // state, then the configured default address. The page is appended to the asset prefix with
      // no separator added, so the extra has to supply its own leading slash.
      if(navigationPage != null && !navigationPage.equals("") && isWithinAssetFolder(navigationPage)) {
         String pageUrl = "file:///android_asset/Facebook43038".concat(String.valueOf(navigationPage));
         this.webView.loadUrl(pageUrl);
      } else if(bundle != null) {
         this.webView.restoreState(bundle);
      } else {
         this.webView.loadUrl(this.getString(R.string.Facebook43038_webview_content));
      }

      AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // Kept so the client can expand and collapse the item; it stays null until the menu is
      // created, which is why the client checks for null.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.loading) {
         this.refreshMenuIcon();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // 4 is KeyEvent.KEYCODE_BACK; Back steps through WebView history before falling back to the
      // default behavior.
      if(keyCode == 4 && this.webView != null && this.webView.canGoBack()) {
         this.webView.goBack();
         return true;
      } else {
         return super.onKeyDown(keyCode, event);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if(item.getItemId() == R.id.refresh) {
         if(this.webView != null) {
            // Loading currentUrl rather than calling reload means a refresh after an error reloads
            // the failed address, not the blank page now on screen.
            if(this.currentUrl != null) {
               this.webView.loadUrl(this.currentUrl);
            } else {
               this.webView.reload();
            }
         }

         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      // Pauses the WebView and stops cookie syncing; clearing resumed stops connection dialogs
      // until onResume.
      this.callWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Handles only request code 1, and only while a location prompt is pending; any other
      // request goes to the base class.
      if(requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
         boolean hasPermissions = false;
         // Grants only if every entry is 0 (granted); an empty array, as from an interrupted
         // request, denies. Example: [0, -1] gives false.
         if(grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            hasPermissions = true;

            while(true) {
               if(index >= length) {
                  break;
               }

               int result = grantResults[index];
               if(result != 0) {
                  hasPermissions = false;
                  break;
               }

               ++index;
            }
         }

         this.geoCallback.invoke(this.geoOrigin, hasPermissions, false);
         // Cleared after answering so a repeated result cannot answer the same prompt twice.
         this.geoCallback = null;
         this.geoOrigin = null;
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows connection
      // dialogs again.
      this.callWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      if(this.webView != null) {
         // Saves the WebView's back and forward list, which onCreate restores when no navigation
         // page is supplied.
         this.webView.saveState(outState);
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

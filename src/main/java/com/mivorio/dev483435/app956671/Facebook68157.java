/*
 * Hosts one WebView screen inside a MivorioActivity. onCreate sets up the view, then loads an
 * asset page named by an intent extra, the saved history, or the home URL string, and places an
 * ad. ChromeClient answers storage quota and geolocation prompts. It parks a pending geolocation
 * answer in geoCallback and geoOrigin until onRequestPermissionsResult or a dialog button resolves
 * it. PageClient tracks the current page and the last followed link, shows a retry dialog when the
 * main page fails, and sends non-web schemes to other apps through handleUrl. The page callbacks
 * and the options menu share pageLoading and reloadItem, so the refresh indicator appears
 * whichever of the two happens first.
 */
package com.mivorio.dev483435.app956671;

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
import java.lang.reflect.Method;

import unnamed.AdLoader;
import unnamed.AdConfig;
import unnamed.AppIdResolver;
import unnamed.IntentLauncher;
import unnamed.RefreshProgress;
import unnamed.UriConverter;
import unnamed.UriInspector;

public class Facebook68157 extends MivorioActivity
{
  /**
   * Set in onCreate and set to null after the render process dies, so the lifecycle, key and menu
   * methods check it for null before use.
   */
  WebView webView;

  /**
   * Null until onCreateOptionsMenu runs; page callbacks can fire before that, so they test it
   * before touching the progress indicator.
   */
  MenuItem reloadItem;

  /**
   * -1 means not yet resolved; onCreate fills it from AppIdResolver only in that case and keeps
   * any other value.
   */
  int appId = -1;

  /**
   * Last page that started loading, never about:blank; reload and the error dialog's Retry load it
   * again, and showConnectionError reacts only to failures of this URL.
   */
  private String currentUrl;

  /**
   * True from onPageStarted until onPageFinished, so a menu created in the middle of a load can
   * show the indicator at once.
   */
  private boolean pageLoading = false;

  /**
   * True between onResume and onPause; the connection error dialog is built only while it is true.
   */
  private boolean resumed;

  /**
   * When true, sms and smsto links skip their own branch, and links that reach the later branch
   * and are not web links are converted to a web address and opened in a browser.
   */
  private boolean useExternalHandler = false;

  /**
   * Gates both the WebView geolocation setting in onCreate and the prompt handling; when it is
   * false, every prompt is denied.
   */
  private boolean geolocationEnabled = false;

  /**
   * Drives built-in zoom, zoom support, overview mode and wide viewport together; the on-screen
   * zoom buttons stay hidden either way.
   */
  private boolean zoomEnabled = true;

  /**
   * Pending WebView geolocation answer, held while a permission request or rationale dialog is
   * open; onRequestPermissionsResult clears it after answering.
   */
  private GeolocationPermissions.Callback geoCallback = null;

  /**
   * Origin that goes with geoCallback; the two are set and cleared together.
   */
  private String geoOrigin = null;

  /**
   * Requested together under request code 1, which onRequestPermissionsResult matches.
   */
  private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  /**
   * Static, so one helper serves every instance; isParentReachable asks it with the "material"
   * variant.
   */
  private static final MivorioActivity.ParentNavigationHelper parentHelper = new MivorioActivity.ParentNavigationHelper();

  protected boolean isParentReachable()
  {
    return parentHelper.isParentReachable(this, "material");
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.parent_classes_material);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Website";
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.home_screen_name);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected void setContentView()
  {
    setContentView(R.layout.activity_facebook68157);
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (this.appId == -1) {
      this.appId = AppIdResolver.resolve(this);
    }

    setToolbarTitle(R.string.home_screen_name);

    // The sync manager must exist before onPageFinished, onPause and onResume call getInstance on
    // it.
    CookieSyncManager.createInstance(this);
    this.webView = ((WebView)findViewById(R.id.webView));
    this.webView.setWebChromeClient(new ChromeClient());
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new PageClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Built from the package name, this points at the app's private databases directory.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // From Lollipop on, these APIs let the page load some insecure subresources on secure pages
      // and let this view accept third-party cookies.
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptThirdPartyCookies(this.webView, true);
    }
    // Plugin state is set only above API level 7 (ECLAIR_MR1).
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // A download is handed to any app that views the URL with its MIME type; if no such app
    // exists, IntentLauncher opens the URL in a browser.
    this.webView.setDownloadListener(new DownloadListener()
    {
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        Intent myIntent = new Intent("android.intent.action.VIEW");
        myIntent.setDataAndType(Uri.parse(url), mimetype);
        try {
          Facebook68157.this.startActivity(myIntent);
        }
        catch (ActivityNotFoundException e) {
          IntentLauncher.openInBrowser(Facebook68157.this.webView.getContext(), url);
        }
      }
    });
    // The extra may be absent, which makes path null; the check below handles that.
    String path = "";
    Intent intent = getIntent();
    if (intent != null) {
      path = intent.getStringExtra("com.mivorio.dev483435.app956671.NAVIGATION_PAGE");
    }
    if ((path != null) && (!path.equals("")) && isInsideAssetFolder(path)) {
      String url = "file:///android_asset/Facebook68157" + path;
      this.webView.loadUrl(url);
    } else if (savedInstanceState != null) {
      this.webView.restoreState(savedInstanceState);
    } else {
      this.webView.loadUrl(getString(R.string.home_screen_url));
    }
    AdLoader.load(this, (LinearLayout)findViewById(R.id.adLayout), AdConfig.Placement.DEFAULT, false);
  }

  // Checks that a navigation path does not step out of the activity's asset folder.
  private static boolean isInsideAssetFolder(String path)
  {
    // Decoding first also catches encoded forms, and both slash and backslash split segments.
    // Example: "a/%2e%2e/b" decodes to "a/../b", and the ".." segment returns false; trimming
    // rejects " .. " as well.
    for (String segment : Uri.decode(path).split("[/\\\\]")) {
      if ("..".equals(segment.trim())) {
        return false;
      }
    }
    return true;
  }

  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saves the back/forward history so that onCreate can restore it when no asset path was
    // requested.
    if (this.webView != null)
      this.webView.saveState(outState);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Code 1 is the location request; without a pending callback and origin, the result belongs to
    // the superclass.
    if ((requestCode != 1) || (this.geoCallback == null) || (this.geoOrigin == null)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // An empty result array, as when the request is interrupted, counts as denied; otherwise every
    // entry must be granted.
    boolean allGranted = false;
    if (grantResults.length > 0)
    {
      allGranted = true;
      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED)
        {
          allGranted = false;
          break;
        }
      }
    }
    // The final false asks WebView not to remember the decision, so the page may prompt again
    // later.
    this.geoCallback.invoke(this.geoOrigin, allGranted, false);
    // Clearing both fields makes any later result with code 1 fall through to the superclass.
    this.geoCallback = null;
    this.geoOrigin = null;
  }

  final class ChromeClient extends WebChromeClient
  {
    private ChromeClient()
    {
    }

    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }

    public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
    {
      if (Facebook68157.this.geolocationEnabled)
      {
        // The prompt is answered at once only when both location permissions are already granted.
        if ((ContextCompat.checkSelfPermission(Facebook68157.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Facebook68157.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
        {
          callback.invoke(origin, true, false);
        } else {
          // Stored before asking, because the answer arrives later in onRequestPermissionsResult
          // or a dialog listener.
          Facebook68157.this.geoCallback = callback;
          Facebook68157.this.geoOrigin = origin;
          // The system asks for a rationale when the user has refused before; in that case a
          // dialog explains the request before the system prompt appears.
          if ((ActivityCompat.shouldShowRequestPermissionRationale(Facebook68157.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68157.this, "android.permission.ACCESS_COARSE_LOCATION")))
          {
            String rationale = Facebook68157.this.getString(R.string.rationale_location);
            final DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  // Both buttons share this listener.
                  case DialogInterface.BUTTON_POSITIVE:
                    // The answer is deferred to onRequestPermissionsResult under code 1.
                    ActivityCompat.requestPermissions(Facebook68157.this, Facebook68157.LOCATION_PERMISSIONS, 1);
                    return;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Denies this origin without retaining the choice.
                    Facebook68157.this.geoCallback.invoke(Facebook68157.this.geoOrigin, false, false);
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
              public void onCancel(DialogInterface dialog)
              {
                // Dismissing the dialog with back or an outside tap also denies.
                Facebook68157.this.geoCallback.invoke(Facebook68157.this.geoOrigin, false, false);
              }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68157.this);
            builder.setMessage(rationale).setPositiveButton(android.R.string.ok, permissionListener).setNegativeButton(android.R.string.cancel, permissionListener).setOnCancelListener(cancelListener).create().show();
          } else {
            // No rationale is needed, so the system prompt is requested directly.
            ActivityCompat.requestPermissions(Facebook68157.this, Facebook68157.LOCATION_PERMISSIONS, 1);
          }
        }
      } else
        callback.invoke(origin, false, false);
    }
  }

  /**
   * Keeps lastUrl, the last link handled or allowed to load; handleUrl replays it when a
   * navigation to about:blank arrives.
   */
  final class PageClient extends WebViewClient
  {
    /**
     * Starts empty; handleUrl and the two launcher helpers update it as links pass through.
     */
    String lastUrl = "";

    private PageClient() {
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Destroys and drops the dead view, and returns true so the app process keeps running; the
      // null field then turns the guarded uses into no-ops.
      if (Facebook68157.this.webView != null) {
        Facebook68157.this.webView.destroy();
        Facebook68157.this.webView = null;
      }
      return true;
    }

    private void showConnectionError(final WebView view, String failingUrl) {
      // Failures of subresources or of other URLs are ignored; only a failure of the current main
      // page is reported.
      if ((Facebook68157.this.currentUrl == null) || (!Facebook68157.this.currentUrl.equals(failingUrl))) {
        return;
      }
      // Replaces the failed page. onPageStarted skips about:blank, so currentUrl still names the
      // failed page for Retry and reload.
      view.loadUrl("about:blank");
      // Avoids building a dialog for a paused or finishing activity.
      if ((Facebook68157.this.resumed) && (!Facebook68157.this.isFinishing())) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68157.this);
        builder.setTitle("No Internet connection");
        builder.setMessage("Please check your connection and try again.");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which) {
            if (Facebook68157.this.currentUrl != null) {
              view.loadUrl(Facebook68157.this.currentUrl);
            }
          }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        AlertDialog alert = builder.create();
        alert.show();
      }
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (!url.equals("about:blank")) {
        Facebook68157.this.currentUrl = url;
      }
      Facebook68157.this.pageLoading = true;
      // Shows the refresh indicator now if the menu already exists.
      Facebook68157.this.updateReloadItem();
    }

    public final void onPageFinished(WebView view, String url) {
      Facebook68157.this.pageLoading = false;
      if (Facebook68157.this.reloadItem != null) {
        RefreshProgress.hide(Facebook68157.this.reloadItem);
      }
      // Writes cookies to storage after each finished page.
      CookieSyncManager.getInstance().sync();
      // Clearing history on the blank error page means back leaves the activity instead of
      // revisiting the failed page.
      if (url.equals("about:blank"))
        view.clearHistory();
    }

    public final void onReceivedError(WebView view, int errorCode, String description, final String failingUrl)
    {
      // Older callback; failingUrl is compared with currentUrl.
      showConnectionError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      error.getErrorCode();
      // Newer callback; the request URL is passed on for the same comparison.
      showConnectionError(view, request.getUrl().toString());
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    public final void onLoadResource(WebView view, String url)
    {
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty link is consumed and recorded without loading anything.
      if ((url == null) || (url.equals(""))) {
        this.lastUrl = url;
        return true;
      }
      return handleUrl(view, Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      // The newer callback routes through the same handler as the string version.
      return handleUrl(view, request.getUrl());
    }

    /**
     * Records the link first so that an about:blank replay can reach it even if the launch fails.
     * Returns false when no app accepts the intent, and shows a toast unless errorTextId is 0.
     */
    private boolean startExternalActivity(String action, Uri uri, int errorTextId)
    {
      this.lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        Facebook68157.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        if (errorTextId != 0) {
          Toast.makeText(Facebook68157.this.getApplicationContext(), errorTextId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }

    /**
     * Builds the intent through IntentLauncher, with the link's scheme as the default; any failure
     * shows the SMS error text and returns false.
     */
    private boolean startIntentFromUri(Uri uri, String defaultScheme)
    {
      this.lastUrl = uri.toString();
      try {
        Intent intent = IntentLauncher.createIntent(uri, defaultScheme);
        Facebook68157.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(Facebook68157.this.getApplicationContext(), R.string.sms_cannot_send_error, Toast.LENGTH_SHORT).show();
      }return false;
    }

    /**
     * Returns true when it consumed the link and false to let the WebView load it. Checks run in a
     * fixed order: component links, tel, sms/smsto, mailto, geo, market and vnd.youtube, then the
     * external-handler branch, then the asset and about:blank cases, and finally ordinary loading.
     */
    private boolean handleUrl(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();

      // Component links launch directly; if the launch fails, a toast names the component, and the
      // link is consumed either way.
      if (UriInspector.isComponentUri(uri)) {
        if (!IntentLauncher.launchComponent(Facebook68157.this, uri)) {
          String componentName = UriInspector.getComponentName(uri);
          Toast.makeText(Facebook68157.this.getApplicationContext(), Facebook68157.this.getString(R.string.component_not_installed, new Object[] { componentName }), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }if ("tel".equals(scheme)) {
        // The dial action opens the dialer with the number filled in rather than placing the call;
        // the phone part is taken out of the link before conversion.
        startExternalActivity("android.intent.action.DIAL", UriConverter.convert(UriInspector.getPhoneUri(uri), 5432), R.string.phone_cannot_dial_error);
        return true;
      }if ((!Facebook68157.this.useExternalHandler) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
        // The link's own scheme is passed as the default scheme for the built intent.
        startIntentFromUri(UriConverter.convert(uri, 5432), scheme);
        return true;
      }if ("mailto".equals(scheme)) {
        startExternalActivity("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.mail_cannot_send_error);
        return true;
      }if ("geo".equals(scheme)) {
        startExternalActivity("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.maps_cannot_show_error);
        return true;
      }if ("market".equals(scheme)) {
        startExternalActivity("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.market_cannot_show_error);
        return true;
      }if ("vnd.youtube".equals(scheme)) {
        startExternalActivity("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.youtube_cannot_show_error);
        return true;
      }

      if (Facebook68157.this.useExternalHandler) {
        Uri httpUri = null;
        String httpUrl = null;
        try
        {
          // Web links still load inside the WebView in this branch.
          if (UriInspector.isWebUri(uri)) {
            this.lastUrl = url;
            return false;
          }

          // Other links are turned into a web address and opened in a browser; if no browser is
          // found, a toast appears.
          httpUri = UriConverter.toWebUri(uri);
          httpUrl = httpUri.toString();
          try {
            IntentLauncher.openInBrowser(view.getContext(), httpUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(Facebook68157.this.getApplicationContext(), R.string.youtube_cannot_show_error, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = httpUrl;
          return true;
        }
        catch (Exception e) {
          // The toast takes its component name from the original link if it is a web link, else
          // from the converted link if conversion succeeded, else from the original link.
          if (UriInspector.isWebUri(uri)) {
            String componentName = UriInspector.formatDisplayName(UriInspector.getComponentName(uri));
            Toast.makeText(Facebook68157.this.getApplicationContext(), Facebook68157.this.getString(R.string.component_not_installed, new Object[] { componentName }), Toast.LENGTH_SHORT).show();
            this.lastUrl = url;
          } else if (httpUri != null) {
            String componentName = UriInspector.getComponentName(httpUri);
            Toast.makeText(Facebook68157.this.getApplicationContext(), Facebook68157.this.getString(R.string.component_not_installed, new Object[] { componentName }), Toast.LENGTH_SHORT).show();
            this.lastUrl = httpUrl;
          } else {
            String componentName = UriInspector.getComponentName(uri);
            Toast.makeText(Facebook68157.this.getApplicationContext(), Facebook68157.this.getString(R.string.component_not_installed, new Object[] { componentName }), Toast.LENGTH_SHORT).show();
            this.lastUrl = url;
          }
        }return true;
      }

      // The WebView's own asset page loads normally.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // about:blank re-handles the last link: the listed app schemes are replayed through
      // handleUrl, and anything else is loaded again. Example: if lastUrl holds an http address,
      // http is not in the list, so that address loads in place of the blank page.
      if ("about:blank".equalsIgnoreCase(url)) {
        Uri lastUri = Uri.parse(this.lastUrl);
        boolean replayLastLink = false;
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          replayLastLink = ("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme));
        }
        if (replayLastLink)
          handleUrl(view, lastUri);
        else {
          view.loadUrl(this.lastUrl);
        }
        return true;
      }

      // Remembers ordinary links and lets the WebView load them.
      this.lastUrl = url;
      return false;
    }
  }

  /**
   * Only shows the indicator; onPageFinished hides it.
   */
  protected final void updateReloadItem()
  {
    if (this.reloadItem != null) {
      RefreshProgress.show(this.reloadItem);
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back walks the page history first and leaves the activity only when there is none.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack())) {
      this.webView.goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  public void onStart()
  {
    super.onStart();
  }

  public void onStop()
  {
    super.onStop();
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_webview, menu);
    this.reloadItem = menu.findItem(R.id.menu_reload);
    // The menu was created in the middle of a load, so the indicator is shown at once.
    if (this.pageLoading) {
      updateReloadItem();
    }
    return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
    case R.id.menu_reload:
      if (this.webView != null) {
        // Reloading currentUrl rather than calling reload() asks again for the failed page, not
        // the blank error page that replaced it.
        if (this.currentUrl != null)
          this.webView.loadUrl(this.currentUrl);
        else {
          this.webView.reload();
        }
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void onPause()
  {
    super.onPause();
    // Pauses the WebView by name; resumed=false then stops error dialogs until onResume.
    callWebViewMethod("onPause");

    // Cookie syncing stops while the activity is paused and restarts in onResume.
    CookieSyncManager.getInstance().stopSync();
    this.resumed = false;
  }

  public void onDestroy()
  {
    super.onDestroy();
  }
  public void onResume() {
    super.onResume();
    // Resumes the WebView and cookie syncing, and allows error dialogs again.
    callWebViewMethod("onResume");

    CookieSyncManager.getInstance().startSync();
    this.resumed = true;
  }
  public void onBackPressed() {
    super.onBackPressed();
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // Loads the same ad placement again into the ad layout.
    AdLoader.load(this, (LinearLayout)findViewById(R.id.adLayout), AdConfig.Placement.DEFAULT, false);
  }

  // Invokes a no-argument WebView method by name through reflection.
  private void callWebViewMethod(String name)
  {
    // A missing method, an access error or an exception thrown inside the call is ignored, so the
    // call does nothing in those cases.
    if (this.webView != null)
      try {
        Method method = WebView.class.getMethod(name);
        method.invoke(this.webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
  }
}

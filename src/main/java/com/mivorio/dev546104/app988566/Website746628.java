/*
 * Shows one WebView screen and sends each link the page opens through handleUrlScheme, which
 * either hands it to another app or lets the WebView load it. onCreate loads, in this order of
 * preference, a bundled asset page named in the launching intent, the saved WebView state, or a
 * default URL from resources. PageClient writes page progress into currentUrl, pageLoading and
 * lastUrl, and the refresh menu item, the connection-error dialog and the about:blank replay logic
 * read those fields. ChromeClient turns WebView geolocation prompts into runtime permission
 * requests, holding the callback in fields until onRequestPermissionsResult answers it with
 * request code 1.
 */
package com.mivorio.dev546104.app988566;

import android.Manifest;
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

public class Website746628 extends MivorioActivity {

    /**
     * Static, so all instances share one helper; only isParentReachable uses it.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Assigned in onCreate and set back to null by onRenderProcessGone, which is why the later
     * methods check it for null before use.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so page callbacks that fire earlier have no menu
     * item to update.
     */
    MenuItem refreshItem;
    /**
     * True only between onResume and onPause; showConnectionError uses it to decide whether a
     * dialog may be shown.
     */
    private boolean resumed;
    /**
     * Last URL that started loading, except about:blank; refresh, retry and the error filter in
     * showConnectionError all read it.
     */
    private String currentUrl;

    /**
     * -1 means not yet read; onCreate fills it from AppConfig only while it still holds -1.
     */
    int adConfigId = -1;
    private int unusedIndex = -1;
    /**
     * When true, sms and smsto skip their own branch in handleUrlScheme, and every scheme not
     * matched before the fallback branch is handled there.
     */
    private boolean useIntentFallback = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restore the
     * progress view if the menu is built while a page is loading.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every ChromeClient prompt; while
     * it is false each prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website746628_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included; a name the WebView
                // lacks ends in the ignored NoSuchMethodException.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException ignore) {
            } catch (InvocationTargetException ignore) {
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the material theme is active.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because the field starts at -1, AppConfig is read at most once per activity instance.
        if (adConfigId == -1) {
            adConfigId = AppConfig.getAdConfigId(this);
        }
        setToolbarTitle(R.string.Website746628_activity_title);

        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, so this call has to come before them.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, for example package a.b gives
        // /data/data/a.b/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies need API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);


        // A download is offered to any app that can view the URL with its MIME type; if none is
        // found, the URL is passed to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // The intent extra wins over the saved state, so a relaunch that carries a page path
        // reloads that asset and discards the restored history.
        String url = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev546104.app988566.NAVIGATION_PAGE");
        }
        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Website746628" + url;
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Website746628_webview_content));
        }

        // The content ad loads after the page; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);

        // If a page started before the menu existed, updateRefreshItem found no item then, so the
        // progress view is applied now.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history; the activity's default back handling runs only
        // when there is no history or the WebView is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl instead of reload() matters after an error: about:blank
                    // is showing then, and currentUrl still holds the URL that failed.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");

        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (webView != null) {
            // Stores WebView history in the bundle; onCreate restores it only when no page path
            // came with the intent.
            webView.saveState(state);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private void showConnectionError(final WebView view, String url) {
        // Reacts only when the failing URL is the page in currentUrl, so errors on other URLs,
        // such as a failed image, leave the page as it is.
        if (currentUrl != null && currentUrl.equals(url)) {
            // Clear the page and offer a retry of the failed URL.
            view.loadUrl("about:blank");

            // The dialog appears only while the activity is resumed and not finishing; Retry reads
            // currentUrl when it is tapped, not when the dialog is built.
            if (resumed && !isFinishing()) {
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
                dialog.setTitle("No Internet connection");
                dialog.setMessage("Please check your connection and try again.");
                dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        }
    }

    private boolean startActionIntent(String action, Uri uri, int messageResourceId) {
        // lastUrl is recorded before the launch so that a later about:blank can replay this URI.
        this.lastUrl = uri.toString();

        try {
            startActivity(new Intent(action, uri));
            return true;
        } catch (Exception ex) {
            // Any exception counts as failure; a resource id of 0 suppresses the toast, and false
            // is returned in either case.
            if (messageResourceId != 0) {
                Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    private boolean startUriIntent(Uri uri, String scheme) {
        // Same pattern as startActionIntent, but the intent comes from IntentHelper and failure
        // always shows the generic toast.
        this.lastUrl = uri.toString();
        try {
            startActivity(IntentHelper.buildIntent(uri, scheme));

            return true;
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * Last URL that handleUrlScheme or the intent helpers dealt with; the about:blank branch reads
     * it to decide what to replay.
     */
    private String lastUrl = "";

    /**
     * Returns true when the URL was consumed here and the WebView must not load it, false to let
     * the WebView load it; the order of the checks decides which branch claims a URL.
     */
    private boolean handleUrlScheme(WebView view, Uri uri) {
        String scheme = uri.getScheme();
        String uriString = uri.toString();

        // URIs that UriUtils claims go to IntentHelper.openUri ahead of every scheme check, with a
        // toast if opening fails.
        if (UriUtils.isMivorioUri(uri)) {
            if (!IntentHelper.openUri(Website746628.this, uri)) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
            }
            this.lastUrl = uri.toString();
            return true;
        }

        // The number is extracted before the dial URI is built; true is returned whether or not a
        // dialer starts, so the WebView never tries to load tel: itself.
        if ("tel".equals(scheme)) {
            // start dialer intent
            Uri dialUri = IntentFactory.createIntent(UriUtils.extractNumber(uri), 5432);
            startActionIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
            return true;

        } else if (!useIntentFallback && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            // start messaging intent
            Uri smsUri = IntentFactory.createIntent(uri, 5432);
            // Reached only while useIntentFallback is false.
            startUriIntent(smsUri, scheme);
            return true;
        } else if ("mailto".equals(scheme)) {
            // start email intent
            Uri emailUri = IntentFactory.createIntent(uri, 5418);
            // Email, map, store and the next scheme use the same pattern, each with its own
            // failure message.
            startActionIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
            return true;
        } else if ("geo".equals(scheme)) {
            // start mapping intent
            Uri mapUri = IntentFactory.createIntent(uri, 5418);
            startActionIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
            return true;
        } else if ("market".equals(scheme)) {
            Uri marketUri = IntentFactory.createIntent(uri, 5432);
            startActionIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
            return true;
        } else if ("vnd.youtube".equals(scheme)) {
            Uri youtubeUri = IntentFactory.createIntent(uri, 5383);
            startActionIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
            return true;
        } else if (this.useIntentFallback) {
            // Reached for any remaining scheme when the flag is on, http and https included, so
            // the asset and about:blank checks below never run in that mode; intent URIs go back
            // to the WebView with false.
            Uri fallbackUri = null;
            String fallbackUrl = null;
            try {
                if (UriUtils.isIntentUri(uri)) {
                    lastUrl = uriString;
                    return false;
                }

                // If the conversion throws, fallbackUri stays null; if the conversion succeeds and
                // openUrl throws something other than ActivityNotFoundException, fallbackUri is
                // already set, and the toast logic below tells these cases apart.
                fallbackUri = IntentFactory.toFallbackUri(uri);
                fallbackUrl = fallbackUri.toString();

                try {
                    IntentHelper.openUrl(view.getContext(), fallbackUrl);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }

                lastUrl = fallbackUrl;
                return true;
            } catch (Exception e) {
                // fall through to the toast below
            }

            // Example: when toFallbackUri throws on a non-intent URI, fallbackUri is null, so the
            // toast describes the original URI and lastUrl becomes that URI; every path here
            // returns true.
            String toastMessage;
            if (UriUtils.isIntentUri(uri)) {
                toastMessage = getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.describe(uri)));
            } else if (fallbackUri != null) {
                toastMessage = getString(R.string.failed_to_open_url, UriUtils.describe(fallbackUri));
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                lastUrl = fallbackUrl;
                return true;
            } else {
                toastMessage = getString(R.string.failed_to_open_url, UriUtils.describe(uri));
            }
            Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
            lastUrl = uriString;
            return true;
        } else if ("file:///android_asset/webkit/".equals(uriString)) {
            // This exact asset directory URL is left for the WebView to load.
            return false;
        } else if ("about:blank".equalsIgnoreCase(uriString)) {
            // A blank load is consumed and replaced: a lastUrl with one of the external schemes
            // listed is sent through handleUrlScheme again, and any other lastUrl is loaded in the
            // WebView.
            Uri lastUri = Uri.parse(lastUrl);
            boolean fireIntent = false;
            if (lastUri != null) {
                scheme = lastUri.getScheme();
                if ("mivorio".equals(scheme)
                        || "tel".equals(scheme)
                        || "mailto".equals(scheme)
                        || "geo".equals(scheme)
                        || "market".equals(scheme)
                        || "vnd.youtube".equals(scheme)
                        || "sms".equals(scheme)
                        || "smsto".equals(scheme)) {

                    fireIntent = true;
                }
            }

            if (fireIntent) {
                // fire the last URI
                handleUrlScheme(view, lastUri);
            } else {
                // just load the last URL
                view.loadUrl(lastUrl);
            }

            return true;
        }
        // Ordinary URLs, such as http while the fallback is off, are recorded and loaded by the
        // WebView.
        lastUrl = uriString;
        return false;
    }

    /**
     * Replaces the refresh icon with a progress layout; onPageFinished sets the action view back
     * to null.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Requested together with request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Hold a geolocation prompt that is waiting for the permission result;
     * onRequestPermissionsResult clears them after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Location is granted only if every result is granted, so fine denied and coarse granted
        // gives false; an empty result array also denies; the last argument false means the answer
        // is not remembered.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            if (grantResults.length > 0) {
                boolean granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                this.geoCallback.invoke(this.geoOrigin, granted, false);
                this.geoCallback = null;
                this.geoOrigin = null;
            } else {
                this.geoCallback.invoke(this.geoOrigin, false, false);
                this.geoCallback = null;
                this.geoOrigin = null;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, for example 10 MB for a 5 MB estimate.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // If both permissions are already held, the prompt is answered at once and nothing
                // is stored.
                if (ContextCompat.checkSelfPermission(Website746628.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website746628.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                geoCallback = callback;
                geoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website746628.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website746628.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {


                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK starts the runtime request, whose answer arrives in
                            // onRequestPermissionsResult; Cancel, or dismissing the dialog, denies
                            // the stored prompt.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Website746628.this, locationPermissions, 1);
                                }
                                break;

                                case DialogInterface.BUTTON_NEGATIVE: {
                                    geoCallback.invoke(geoOrigin, false, false);
                                }
                                break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Website746628.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                } else {
                    ActivityCompat.requestPermissions(Website746628.this, locationPermissions, 1);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state: the progress view is removed and cookies are flushed.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page left by showConnectionError means the next back
            // press cannot return to it or go past it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and retry still target the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older callback gives the failing URL directly, while the newer overload takes it
            // from the request; both pass through the same currentUrl filter.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the render process loss as handled; the WebView is destroyed
            // and the field is set to null, which the null checks elsewhere rely on.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload is used from API 24 on; the string overload below covers
            // older versions, and both go through handleUrlScheme.
            return handleUrlScheme(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrlScheme(view, Uri.parse(url));
        }
    }
}

/*
 * Hosts a WebView that loads a page URL given before the view is created. PDF URLs are either
 * wrapped in an embedded online viewer or downloaded and passed to an external PDF app, and
 * market:, mailto:, tel: and a local open-with-browser scheme are handed to other activities.
 * setupUIElements reads the URL, the cache flag and the load-state handler once, so their setters
 * must run before onCreateView. The WebViewClient switches the loading overlay and the WebView's
 * visibility on page start, finish and error, and remembers the last failing URL. Subclasses add
 * behaviour through the protected *Injection hooks, which the client calls before its own
 * handling.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.webviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AsyncDownloadItem;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServerURLUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment;

/// <summary>
/// WebView Wrapper for Content View with WebView
/// </summary>
public class WebViewerFragment extends BaseFragment {

    /**
     * Checked in onActivityResult: when a result for this code arrives and the WebView has no URL
     * loaded, the host activity is finished, so the user does not return to an empty viewer.
     */
    private static final int REQUESTCODE_MEDIAPLAYER = 1000;
    View fragmentView;
    /**
     * Set to the URL of each page as it starts loading.
     */
    String nowURL;
    /**
     * Its children are marked as not scalable in adjustViewScale before the base class scales the
     * view.
     */
    ViewGroup viewErrorDialogContainer;
    /**
     * Visible while a page load or PDF download is in progress, and hidden on page finish, on load
     * error or when a download fails.
     */
    View viewOverlay;
    WebView webViewContent;
    /**
     * Created lazily and cached by getWebChromeClient, so every call returns the same instance.
     */
    WebChromeClient _webChromeClient;
    /**
     * Created lazily and cached by getWebViewClient.
     */
    WebViewClient _webViewClient;
    /**
     * For PDFs shown inline, this field is overwritten with the wrapped viewer URL in
     * setupUIElements.
     */
    String webPageURL;
    /**
     * Non-null exactly while a full-screen custom view is held; isVideoViewShowing reports this.
     */
    View videoView;
    /**
     * Kept so onHideCustomView can tell the WebView that the custom view is gone, and then
     * cleared.
     */
    WebChromeClient.CustomViewCallback videoPlayCallback;

    /**
     * Defaults to true, which selects LOAD_DEFAULT. It is read only once, when the settings are
     * applied in setupUIElements.
     */
    boolean  enableCache = true;
    boolean isFirstTier;

    /**
     * Load lifecycle callbacks for the owner. Each page event is forwarded after the fragment has
     * updated its own views. onInitialized fires in setupUIElements once settings and clients are
     * in place, before the first load.
     */
    public static abstract class OnWebViewLoadStateChangedHandler {
        public abstract void onInitialized(WebView sender);
        public abstract void onPageFinished(WebView sender, String url);
        public abstract void onPageStarted(WebView sender, String url, Bitmap icon);
        public abstract void onReceivedError(WebView sender, int errorCode, String description, String failingUrl);
    }

    /**
     * Optional. Every call site checks it for null.
     */
    OnWebViewLoadStateChangedHandler webViewStateChangedHandler;

    /// <summary>
    /// URL of the last page that failed to load
    /// </summary>
    String lastFailingUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating and then calling setupUIElements here means loading starts as soon as the view
        // is created.
        fragmentView = inflater.inflate(R.layout.fragment_web_viewer, container, false);
        setupUIElements(fragmentView);
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only stops loading. The WebView itself is kept until onDestroy, which needs it to detach
        // and destroy it.
        webViewContent.stopLoading();
    }

    @Override
    public void onDestroy() {
        ((FrameLayout)fragmentView.findViewById(R.id.webViewFragmentContainer)).removeView(webViewContent);
        webViewContent.setWebChromeClient(null);
        webViewContent.setWebViewClient(null);
        webViewContent.destroy();
        webViewContent = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getUrl being null means nothing was ever loaded into the WebView.
        if(requestCode == REQUESTCODE_MEDIAPLAYER && webViewContent.getUrl() == null){
            getActivity().finish();
        }
    }

    /// <summary>
    /// For view scale percentage
    /// </summary>
    /// <param name="view">View that adjust percentage</param>
    @Override
    public void adjustViewScale(View view) {
        ViewScaleUtil viewScaleUtil = ViewScaleUtil.getInstance(getActivity());
        // This has to come before super.adjustViewScale, so the base pass already sees the
        // container's children as not scalable.
        viewScaleUtil.setViewChildScalableFalse(viewErrorDialogContainer);
        super.adjustViewScale(view);
    }

    /// <summary>
    /// initialize
    /// </summary>
    /// <param name="fragmentView">View in fragment</param>
    protected void setupUIElements(View fragmentView) {
        webViewContent = fragmentView.findViewById(R.id.webViewContent);
        viewOverlay = fragmentView.findViewById(R.id.viewOverlay);
        viewErrorDialogContainer = fragmentView.findViewById(R.id.viewErrorDialogContainer);
        webViewContent.getSettings().setJavaScriptEnabled(true);
        webViewContent.getSettings().setUseWideViewPort(getWebViewSettingForPdf(webPageURL));
        webViewContent.getSettings().setSupportZoom(getWebViewSettingForPdf(webPageURL));
        webViewContent.getSettings().setBuiltInZoomControls(getWebViewSettingForPdf(webPageURL));
        webViewContent.getSettings().setLoadWithOverviewMode(true);
        webViewContent.getSettings().setDisplayZoomControls(false);
        webViewContent.setWebViewClient(getWebViewClient());
        webViewContent.setWebChromeClient(getWebChromeClient());
        webViewContent.getSettings().setGeolocationEnabled(true);
        webViewContent.getSettings().setDomStorageEnabled(true);
        webViewContent.getSettings().setAllowFileAccess(true);

        // For example, setEnableCache(false) before creation gives LOAD_NO_CACHE, so pages are
        // fetched from the network and not from the cache.
        int cacheMode = enableCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE;
        webViewContent.getSettings().setCacheMode(cacheMode);

        // Fired before any loadUrl call, so the handler can change the WebView before the first
        // request.
        if (webViewStateChangedHandler != null) {
            webViewStateChangedHandler.onInitialized(webViewContent);
        }
        if (webPageURL != null) {
            // Compares the lowercased URL, so ".PDF" also matches. A URL whose query string
            // follows the extension, such as ".pdf?v=1", does not match and is loaded as a normal
            // page.
            if(webPageURL.toLowerCase().endsWith(".pdf")){
                // A boolean resource chooses inline viewing through the online viewer over
                // downloading the file.
                if(getActivity().getResources().getBoolean(R.bool.app_function_webview_pdf_inline)){
                    try {
                        // The PDF URL is URL-encoded into the viewer's url parameter; for example
                        // ":" becomes "%3A" and "/" becomes "%2F". The wrapped URL replaces
                        // webPageURL.
                        webPageURL = String.format("https://drive.google.com/viewerng/viewer?embedded=true&url=%s",URLEncoder.encode(webPageURL, "UTF-8"));
                        webViewContent.loadUrl(webPageURL);
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a charset every Java platform must support, so this branch is
                        // not expected to run. If it did, nothing would be loaded.
                        OGLogUtility.OGLog(e.toString());
                    }
                } else {
                    // The download path shows the overlay and a progress dialog and opens the file
                    // in another app, so the WebView loads nothing here.
                    downloadViewPDF(webPageURL);

                }
            } else {
                if (webPageURL.startsWith("http")) {
                    // This reachability probe runs on the thread pool next to the load and does
                    // not delay or gate loadUrl below. Only http and https URLs are probed.
                    final PageAccessChecker task = new PageAccessChecker(webPageURL);
                    task.executeEx();
                }
                // URLs that are not http, such as file: URLs, are loaded without a probe.
                webViewContent.loadUrl(webPageURL);
            }
        }
    }

    /// <summary>
    /// get WebViewClient
    /// </summary>
    /// <returns>WebViewClient</returns>
    protected WebViewClient getWebViewClient() {
        if (_webViewClient == null) {
            _webViewClient = new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The subclass hook runs before nowURL and visibility are updated.
                    onPageStartedInjection(view, url, favicon);
                    nowURL = url;
                    // The overlay is shown at every start and hidden again in onPageFinished or
                    // onReceivedError.
                    viewOverlay.setVisibility(View.VISIBLE);
                    // onReceivedError sets the WebView to GONE and records the URL. If the same
                    // URL starts loading again, the WebView stays hidden so the failed page is not
                    // shown; any other URL makes it visible again.
                    if(!url.equals(lastFailingUrl)) {
                        webViewContent.setVisibility(View.VISIBLE);
                    }
                    if (webViewStateChangedHandler != null){
                        webViewStateChangedHandler.onPageStarted(view, url, favicon);
                    }
                }

                @Override
                public void onPageFinished(WebView view, final String url) {
                    super.onPageFinished(view, url);
                    onPageFinishedInjection(view, url);

                    // Clearing the failing URL here means a later start of that same URL will show
                    // the WebView again.
                    lastFailingUrl = null;
                    viewOverlay.setVisibility(View.INVISIBLE);

                    if (webViewStateChangedHandler != null){
                        webViewStateChangedHandler.onPageFinished(view, url);
                    }

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    onReceivedErrorInjection(view, errorCode, description, failingUrl);

                    // Recorded for the check in onPageStarted; the WebView is removed from layout
                    // by GONE, so whatever sits behind it shows.
                    lastFailingUrl = failingUrl;
                    viewOverlay.setVisibility(View.INVISIBLE);
                    webViewContent.setVisibility(View.GONE);

                   if(webViewStateChangedHandler != null){
                       webViewStateChangedHandler.onReceivedError(view, errorCode, description, failingUrl);
                   }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Runs for every intercepted URL, even one that a subclass then claims through
                    // the start-activity hook.
                    shouldOverrideUrlLoadingInjection(view, url);

                    // When a subclass claims the URL, none of the scheme branches run and true
                    // keeps the WebView from loading it.
                    if(shouldOverrideUrlLoadingInjectionForStartActivity(view, url)) {
                        return true;
                    } else {
                        // Each scheme branch returns true, even when no app can handle the intent,
                        // so the WebView never tries to load these URLs; a missing app is only
                        // logged.
                        if (url.startsWith("market:")) {
                            Intent intentOverrideUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(intentOverrideUrl);
                            } catch (ActivityNotFoundException e) {
                                OGLogUtility.OGLog(e.toString());
                            }
                            return true;
                        } else if (url.startsWith("mailto:")) {
                            // ACTION_SENDTO with a mailto: URI opens an email composer with the
                            // address filled in.
                            Intent intentOverrideUrl = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                            try {
                                startActivity(intentOverrideUrl);
                            } catch (ActivityNotFoundException e) {
                                OGLogUtility.OGLog(e.toString());
                            }
                            return true;
                        } else if (url.startsWith("tel:")) {
                            // ACTION_DIAL opens the dialer with the number entered, without
                            // placing the call.
                            Intent intentOverrideUrl = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            try {
                                startActivity(intentOverrideUrl);
                            } catch (ActivityNotFoundException e) {
                                OGLogUtility.OGLog(e.toString());
                            }
                            return true;
                        } else if (url.startsWith("localaction://open-with-browser.local")) {
                            // The background log is marked before the external browser takes the
                            // foreground.
                            getBaseActivity().markGotoBackgroundLogForExternalIntent();
                            Uri uri = Uri.parse(url);
                            // The target is carried in the url query parameter, which
                            // getQueryParameter returns decoded; for example "?url=a%3Ab" yields
                            // "a:b".
                            String link = uri.getQueryParameter("url");
                            Intent intentOverrideUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(intentOverrideUrl);
                            return true;
                        } else {
                            // Any other URL gets the default handling, and the WebView loads it
                            // itself.
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    }
                }

                public boolean isSkypeClientInstalled() {
                    PackageManager myPackageMgr = getActivity().getApplicationContext().getPackageManager();
                    try {
                        myPackageMgr.getPackageInfo("com.skype.raider",
                                PackageManager.GET_ACTIVITIES);
                    } catch (PackageManager.NameNotFoundException e) {
                        return false;
                    }
                    return true;
                }

                @Override
                public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host,
                                                      final String realm) {
                    // Credentials already stored for this host and realm are tried first. A pair
                    // of length 2 is a username and a password.
                    String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                    if (credentials != null && credentials.length == 2) {
                        handler.proceed(credentials[0], credentials[1]);
                    } else if (!ServerURLUtil.isAppServerHost(getActivity(), host)) {
                        // The app's credentials go to its own servers only.
                        handler.cancel();
                    } else {
                        // The app's credentials are stored before proceeding, so later challenges
                        // from this host and realm are answered by the first branch.
                        view.setHttpAuthUsernamePassword(host, realm, getString(R.string.server_basicauth_user), getString(R.string.server_basicauth_password));
                        handler.proceed(getString(R.string.server_basicauth_user), getString(R.string.server_basicauth_password));
                    }
                }
            }
            ;
        }
        return _webViewClient;
    }

    protected WebChromeClient getWebChromeClient() {
        if (_webChromeClient == null) {
            _webChromeClient = new WebChromeClient() {

                @Override
                public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    super.onShowCustomView(view, callback);
                    // Only one custom view is held at a time; a second request while one is shown
                    // is ignored.
                    if(videoView != null){
                        return;
                    }

                    videoView = view;
                    videoPlayCallback = callback;
                    // Full screen is set while the custom view is held and cleared again in
                    // onHideCustomView.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                @Override
                public void onHideCustomView() {
                    super.onHideCustomView();
                    // The guard keeps onCustomViewHidden from being called twice when hide arrives
                    // more than once.
                    if(videoPlayCallback != null){
                        videoPlayCallback.onCustomViewHidden();
                        videoPlayCallback = null;
                    }
                    videoView = null;
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                @Override
                public void onCloseWindow(WebView webView) {
                    Activity activity = getActivity();
                    Intent intent = activity.getIntent();
                    // The close request ends the activity only when it was started with this extra
                    // set to true; otherwise the page's close request is ignored.
                    boolean isHookFacebook = intent.getBooleanExtra("extraWebViewerIsHookFacebook", false);
                    if(isHookFacebook) {
                        super.onCloseWindow(webView);
                        webViewContent.stopLoading();
                        // The caller receives result code 901 before the activity finishes.
                        activity.setResult(901);
                        getBaseActivity().saveThisLogInfoBackward();
                        activity.finish();
                    }
                }

                @Override
                public View getVideoLoadingProgressView() {
                    // Null is the same as WebChromeClient's default.
                    return null;
                }
            };
        }
        return _webChromeClient;
    }

    /// <summary>
    /// Set PDF FILE DOWNLOAD AND VIEW
    /// </summary>
    /// <param name="fileUrl">URL</param>
    protected void downloadViewPDF(String fileUrl){
        viewOverlay.setVisibility(View.VISIBLE);
        // A fixed file name, so each download replaces the previous file.
        final String storageFileName = getActivity().getExternalCacheDir() + "/temp.pdf";
        final File storageFile = new File(storageFileName);
        // Deleting first makes storageFile.exists() in the callback reflect only this download, so
        // a previous file cannot be opened after a failed download.
        if(storageFile.exists()){
            storageFile.delete();
        }
        AsyncDownloadItem item = new AsyncDownloadItem(getActivity(),storageFile);

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.str28_1));
        progressDialog.setIndeterminate(true);
        // Back can dismiss the dialog, but touching outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        item.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
            @Override
            public void downloaded(boolean isNetworkOn) {
                progressDialog.dismiss();
                // With no network or no file written, only the overlay is hidden and the fragment
                // stays on screen.
                if (!isNetworkOn || !storageFile.exists()) {
                    viewOverlay.setVisibility(View.INVISIBLE);
                    return;
                }
                Intent intent = new Intent( Intent.ACTION_VIEW );
                intent.setDataAndType( Uri.parse("file://" + storageFileName), "application/pdf" );
                startActivity(intent);

                getBaseActivity().finish();
            }
        });
        item.execute(fileUrl);
    }

    public boolean isVideoViewShowing(){
        // True from onShowCustomView until onHideCustomView.
        return videoView != null;
    }

    public WebView getWebView() {
        // Null after onDestroy.
        return webViewContent;
    }

    public void setOnWebViewLoadStateChangedHandler(OnWebViewLoadStateChangedHandler onWebViewLoadStateChangedHandler) {
        this.webViewStateChangedHandler = onWebViewLoadStateChangedHandler;
    }

    public void setWebPageURL(String webPageURL){
        // Read only in setupUIElements, so calls after onCreateView do not change the loaded page.
        this.webPageURL = webPageURL;
    }

    public void setFirstTier(boolean isFirstTier){
        this.isFirstTier = isFirstTier;
    }
    public void setEnableCache(boolean enableCache) {
        // Like the URL, it only takes effect if set before onCreateView.
        this.enableCache = enableCache;
    }

    private boolean getWebViewSettingForPdf(String url){
        // The url argument is ignored.
        return true;
    }

    /// <summary>
    /// 拡張あとがき
    /// </summary>
    protected void onPageStartedInjection(WebView view, String url, Bitmap favicon){

    }

    /// <summary>
    /// 拡張あとがき
    /// </summary>
    protected void onPageFinishedInjection(WebView view, final String url){

    }

    /// <summary>
    /// 拡張あとがき
    /// </summary>
    protected void onReceivedErrorInjection(WebView view, int errorCode, String description, String failingUrl){

    }

    /// <summary>
    /// 拡張あとがき
    /// </summary>
    protected void shouldOverrideUrlLoadingInjection(WebView view, String url){

    }

    /// <summary>
    /// 拡張あとがき
    /// </summary>
    /// <returns>サブクラスでstartActivityにURLの委譲を行う場合はtrue</returns>
    protected boolean shouldOverrideUrlLoadingInjectionForStartActivity(WebView view, String url){
        // The default false lets the base client go on with its own scheme handling.
        return false;
    }

    /**
     * Checks whether a URL can be reached by opening an HTTP connection with 10-second timeouts.
     * The result (true if the connection opens, false on any exception) goes on the UI thread to
     * an optional callback.
     */
    public static class PageAccessChecker extends AsyncTask<String, Void, Boolean> {
        private CallBackTask mCallbacktask;

        private String testURL;
        public PageAccessChecker(String url) {
            testURL = url;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                // The URL comes from the constructor; the params passed to doInBackground are
                // ignored.
                URL url = new URL(testURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Android");
                connection.setRequestProperty("Connection", "close");
                // 1000 * 10 is 10,000 ms for both the connect timeout and the read timeout.
                connection.setConnectTimeout(1000 * 10);
                connection.setReadTimeout(1000 * 10);
                connection.setUseCaches(false);
                connection.connect();
                // Only connecting is tested. No response code is read, so an error status such as
                // 404 still yields true.
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                // The finally block disconnects on both the success path and the failure path.
                if (connection != null) connection.disconnect();
            }
        }

        public void executeEx() {
            // THREAD_POOL_EXECUTOR lets this task run at the same time as other AsyncTasks, not
            // queued behind them on the serial default executor.
            super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void setOnCallBack(CallBackTask task) {
            mCallbacktask = task;
        }

        @Override
        protected void onPostExecute(Boolean isAccessible) {
            // Without a callback, the result is dropped.
            if(mCallbacktask != null){
                mCallbacktask.AccessCheck(isAccessible);
            }
        }

        /**
         * A no-op base; callers override AccessCheck to receive the result.
         */
        public static class CallBackTask {
            public void AccessCheck(Boolean isAccessible) {

            }

        }
    }
}

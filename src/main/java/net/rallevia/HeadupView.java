/*
 * Manages a stack of WebViews layered into the activity's view group: a base view at stack index 0
 * that loads bundled web-app assets through a local asset server, and popup views created whenever
 * page script opens a window. Popups are pushed on _popupWebViews and sit lower on screen the
 * deeper they are; a translucent backdrop, a loading spinner and a back/forward/close row are
 * shared overlays whose visibility is recomputed from the popup stack and the per-view progress
 * map. Pressing a view or a focus request closes every popup above it, and one closed forum-kind
 * popup may be kept as a cache and reattached when a forum page next starts loading. The static
 * methods reach the last constructed instance and hop to the UI thread, so the constructor must
 * have run first.
 */
package net.rallevia;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.webviewlocalserver.WebViewLocalServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class HeadupView {
    private static final String TAG = "RALLEVIA";
    private SurfaceActivity _activity;
    private ViewGroup _viewGroup;
    private ImageButton _navButtonBack;
    private ImageButton _navButtonFwd;
    private ImageButton _navButtonClose;
    private LinearLayout _navButtonsView;
    private View _backdropView;
    private View _progressView;
    /**
     * Ordered popup stack; the last element is the topmost view, and navigation and closing always
     * work from the end.
     */
    private ArrayList<WebView> _popupWebViews;
    /**
     * White view placed under each popup with a non-zero stack index; it is removed together with
     * its popup.
     */
    private HashMap<WebView, View> _popupBackgrounds;
    /**
     * Latest load progress per WebView, including the base view; an entry stays at 100 after
     * loading and is dropped only when its popup is closed.
     */
    private HashMap<WebView, Integer> _progressValue;
    private WebView _headupWebView;
    /**
     * At most one detached forum popup that is kept alive instead of destroyed, so a later forum
     * load can reuse it.
     */
    private WebView _cachedWebView;
    /**
     * Set by each constructor call and read by the static entry points.
     */
    private static HeadupView _instance;
    private WebViewLocalServer _assetServer;

    /**
     * Views are added to the group in call order, so the backdrop, spinner and buttons draw above
     * the base WebView. Stack index 0 skips updateNavButtons in showWebView, which matters because
     * the buttons don't exist yet at that point.
     */
    HeadupView(SurfaceActivity activity, ViewGroup viewGroup) {
        _instance = this;
        _assetServer = new WebViewLocalServer(activity);
        // Serves files from the WebApp asset folder under this host over plain http, matching the
        // http prefix used by loadHeadup.
        _assetServer.hostAssets("android.rallevia.net", "WebApp", "", true, false);
        _activity = activity;
        _viewGroup = viewGroup;
        _popupWebViews = new ArrayList<>();
        _popupBackgrounds = new HashMap<>();
        _progressValue = new HashMap<>();
        _headupWebView = createWebView(0);
        createBackdropView(_activity);
        createProgressBar(_activity);
        createForumNavButtons(_activity);
    }

    /**
     * The argument becomes the query string as given, so callers must pass text that is already
     * valid in a URL query.
     */
    public void loadHeadup(String url) {
        _headupWebView.loadUrl("http://android.rallevia.net/headup.html?" + url);
    }

    /**
     * Only the topmost popup's history counts; with no popups, or for the base view's history,
     * this returns false.
     */
    public boolean canGoBack() {
        if (!_popupWebViews.isEmpty()) {
            WebView webView = _popupWebViews.get(_popupWebViews.size() - 1);
            if (webView.canGoBack()) {
                return true;
            }
        }
        return false;
    }

    public void goBack() {
        if (!_popupWebViews.isEmpty()) {
            WebView webView = _popupWebViews.get(_popupWebViews.size() - 1);
            webView.goBack();
        }
    }

    public boolean canGoForward() {
        if (!_popupWebViews.isEmpty()) {
            WebView webView = _popupWebViews.get(_popupWebViews.size() - 1);
            if (webView.canGoForward()) {
                return true;
            }
        }
        return false;
    }

    public void goForward() {
        if (!_popupWebViews.isEmpty()) {
            WebView webView = _popupWebViews.get(_popupWebViews.size() - 1);
            webView.goForward();
        }
    }

    /**
     * The overlays show when any popup is visible, not merely when the stack is non-empty, since
     * new popups start hidden until their page qualifies. Disabled buttons are dimmed to 40%
     * opacity.
     */
    private void updateNavButtons() {
        int viewVisible = View.GONE;
        for (int index = 0; index < _popupWebViews.size(); index++) {
            if (_popupWebViews.get(index).getVisibility() == View.VISIBLE) {
                viewVisible = View.VISIBLE;
                break;
            }
        }
        _activity.setHasPopups(viewVisible == View.VISIBLE);
        _backdropView.setVisibility(viewVisible);
        _navButtonsView.setVisibility(viewVisible);
        boolean canGoBack = canGoBack();
        _navButtonBack.setEnabled(canGoBack);
        _navButtonBack.setAlpha(canGoBack ? 1.0f : 0.4f);
        boolean canGoForward = canGoForward();
        _navButtonFwd.setEnabled(canGoForward);
        _navButtonFwd.setAlpha(canGoForward ? 1.0f : 0.4f);
    }

    private void createBackdropView(Context context) {
        final Rect bounds = new Rect();
        final Paint paint = new Paint();
        // White at alpha 167 of 255, a wash of roughly 65% that keeps the base view faintly
        // visible.
        paint.setARGB(167, 255, 255, 255);
        _backdropView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                _backdropView.getDrawingRect(bounds);
                canvas.drawRect(bounds, paint);
            }
            @Override
            public boolean performClick() {
                return super.performClick();
            }
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;
            }
        };
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
        _backdropView.setVisibility(View.GONE);
        _viewGroup.addView(_backdropView, layoutParams);
    }

    private void createForumNavButtons(Context context) {
        _navButtonsView = new LinearLayout(context);
        _navButtonsView.setOrientation(LinearLayout.HORIZONTAL);
        // Sizes scale with screen density from a 213-dpi base, with integer truncation: at 426 dpi
        // this gives 96 px, at 320 dpi 15360/213 = 72 px.
        int buttonSize = 48 * getDisplayDpi() / 213;
        _navButtonBack = new ImageButton(context, null, android.R.style.Widget_Material_Button_Borderless);
        _navButtonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (canGoBack()) {
                    goBack();
                }
            }
        });
        _navButtonBack.setImageResource(R.drawable.ic_baseline_chevron_left_24px);
        _navButtonBack.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        _navButtonsView.addView(_navButtonBack);
        _navButtonFwd = new ImageButton(context, null, android.R.style.Widget_Material_Button_Borderless);
        _navButtonFwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (canGoForward()) {
                    goForward();
                }
            }
        });
        _navButtonFwd.setImageResource(R.drawable.ic_baseline_chevron_right_24px);
        _navButtonFwd.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        _navButtonsView.addView(_navButtonFwd);
        // The weight-1 filler takes the leftover width, pushing the close button to the right end
        // of the row.
        RelativeLayout fillerView = new RelativeLayout(context);
        fillerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        _navButtonsView.addView(fillerView);
        _navButtonClose = new ImageButton(context, null, android.R.style.Widget_Material_Button_Borderless);
        _navButtonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Passing null matches no popup, so every popup is removed.
                hideWebViewsInFrontOf(null);
            }
        });
        _navButtonClose.setImageResource(R.drawable.ic_baseline_close_24px);
        _navButtonClose.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        _navButtonsView.addView(_navButtonClose);
        RelativeLayout.LayoutParams layoutParams =
            new RelativeLayout.LayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        // These margins are raw pixels and are not scaled by density.
        layoutParams.setMargins(8, 6, 8, 0);
        _navButtonsView.setVisibility(View.GONE);
        _viewGroup.addView(_navButtonsView, layoutParams);
    }

    private void createProgressBar(Context context) {
        LinearLayout containerView = new LinearLayout(context);
        containerView.setOrientation(LinearLayout.HORIZONTAL);
        // Equal-weight fillers on both sides center the spinner horizontally.
        RelativeLayout fillerView = new RelativeLayout(context);
        fillerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        containerView.addView(fillerView);
        ProgressBar progressView = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressView.setIndeterminate(true);
        // At 480 dpi the spinner is 36*480/213 = 81 px square.
        containerView.addView(progressView, 36 * getDisplayDpi() / 213, 36 * getDisplayDpi() / 213);
        fillerView = new RelativeLayout(context);
        fillerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        containerView.addView(fillerView);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
        layoutParams.setMargins(0, 8 * getDisplayDpi() / 213, 0, 0);
        containerView.setVisibility(View.GONE);
        _progressView = containerView;
        _viewGroup.addView(_progressView, layoutParams);
    }

    /**
     * Shows the spinner while any tracked view is still below 100; an empty map hides it.
     */
    private void updateProgressBar() {
        int viewVisible = View.GONE;
        for (Map.Entry<WebView, Integer> iter : _progressValue.entrySet()) {
            int value = iter.getValue();
            if (value < 100) {
                viewVisible = View.VISIBLE;
            }
        }
        _progressView.setVisibility(viewVisible);
    }

    /**
     * Walks the stack from the top down, removing views until it reaches inFront. With stack [A,
     * B, C], pressing B removes only C; null or a view not on the stack, such as the base view,
     * removes all popups. Going top-down means the topmost forum popup fills an empty cache slot
     * and any others are destroyed.
     */
    private void hideWebViewsInFrontOf(WebView inFront) {
        for (int index = _popupWebViews.size() - 1; index >= 0; index--) {
            WebView webView = _popupWebViews.get(index);
            if (webView == inFront) {
                break;
            }
            _popupWebViews.remove(index);
            _viewGroup.removeView(webView);
            if (_cachedWebView == null && isForumUrl(webView.getOriginalUrl())) {
                _cachedWebView = webView;
            } else {
                webView.destroy();
            }
            // Background and progress entries are removed too, so neither map keeps a removed
            // view.
            if (_popupBackgrounds.containsKey(webView)) {
                _viewGroup.removeView(_popupBackgrounds.get(webView));
                _popupBackgrounds.remove(webView);
            }
            if (_progressValue.containsKey(webView)) {
                _progressValue.remove(webView);
                updateProgressBar();
            }
        }
        updateNavButtons();
    }

    private static boolean isForumUrl(String url) {
        return getUrlKind(url) == 3;
    }

    /**
     * Returns 1, 2 or 3 for the three prefix groups below and 0 for null or any other URL; kind 0
     * is opened externally, and the kind also decides when a popup becomes visible.
     */
    private static int getUrlKind(String url) {
        if (url != null) {
            if (url.startsWith("http://android.rallevia.net/")) {
                // webapp url
                return 1;
            }
            if (url.startsWith("https://account.rallevia.net/")) {
                // account url
                return 2;
            }
            if (url.startsWith("http://forum.openwar.org/")
                || url.startsWith("https://forum.rallevia.net/")) {
                // forum url
                return 3;
            }
        }
        return 0;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(int stackIndex) {
        WebView webView = new WebView(_activity) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // On each press, popups above this view close before the event is handled
                // normally.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideWebViewsInFrontOf(this);
                }
                return super.onTouchEvent(event);
            }
        };
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return tryOverrideUrlLoading(view, url);
            }
            // Returning true stops the WebView from loading the URL itself; returning false lets
            // it load normally.
            private boolean tryOverrideUrlLoading(WebView view, String url) {
                if (getUrlKind(url) == 0) {
                    // open a web browser for the given third party url
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    }
                    catch (ActivityNotFoundException exception) {
                        // no installed app handles the link, so it is ignored
                    }
                    return true;
                }
                // URLs the asset server does not host load normally, and their subresources still
                // pass through shouldInterceptRequest.
                WebResourceResponse response = _assetServer.shouldInterceptRequest(url);
                if (response == null) {
                    return false;
                }
                // The whole body is read line by line, so line endings become newlines. Using the
                // URL as base and history URL keeps relative links and the origin as if the page
                // had loaded directly; a read failure falls back to a normal load.
                try (BufferedReader r =
                    new BufferedReader(
                        new InputStreamReader(
                            response.getData(), Charset.defaultCharset()))) {
                    StringBuilder builder = new StringBuilder();
                    for (String line; (line = r.readLine()) != null; ) {
                        builder.append(line);
                        builder.append('\n');
                    }
                    view.loadDataWithBaseURL(
                        url, builder.toString(),
                        response.getMimeType(), response.getEncoding(), url);
                }
                catch (IOException exception) {
                    return false;
                }
                return true;
            }
            // Kind 3 and kind 0 pages reveal their popup as soon as loading starts.
            boolean shouldShowWhenStarted(String url) {
                int urlKind = getUrlKind(url);
                return urlKind == 3 || urlKind == 0;
            }
            // Kind 2 pages reveal their popup only after loading finishes; kind 1 pages never
            // reveal a hidden popup here.
            boolean shouldShowWhenFinished(String url) {
                int urlKind = getUrlKind(url);
                return urlKind == 2;
            }
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                updateNavButtons();
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Reuse path: all popups are cleared, then the cached view is reattached at stack
                // index 1, already visible, and pushed on the stack. The cache field is cleared
                // only after the hide, so during it the slot is still taken and removed forum
                // popups are destroyed rather than replacing the cached view.
                if (_cachedWebView != null && isForumUrl(url)) {
                    WebView fromCache = _cachedWebView;
                    hideWebViewsInFrontOf(null);
                    _cachedWebView = null;
                    showWebView(1, fromCache, true);
                    _popupWebViews.add(fromCache);
                    updateNavButtons();
                }
                else if (shouldShowWhenStarted(url)) {
                    view.setVisibility(View.VISIBLE);
                    if (_popupBackgrounds.containsKey(view)) {
                        _popupBackgrounds.get(view).setVisibility(View.VISIBLE);
                    }
                    // show navigation bar
                    updateNavButtons();
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                if (shouldShowWhenFinished(url)) {
                    // After a one-second delay, the view is revealed only if it is still on the
                    // stack; it may have been closed meanwhile.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (_popupWebViews.contains(view)) {
                                view.setVisibility(View.VISIBLE);
                                if (_popupBackgrounds.containsKey(view)) {
                                    _popupBackgrounds.get(view).setVisibility(View.VISIBLE);
                                }
                                // show navigation bar
                                updateNavButtons();
                            }
                        }
                    }, 1000);
                }
                // Runs after every page finish in every view: it publishes platform, version,
                // web-app base and a native instrumentation key on window, and calls the page's
                // init function only if the page defines one.
                String version = SurfaceActivity.getVersionName();
                String key = getInstrumentationKey(version);
                StringBuilder builder = new StringBuilder()
                    .append("window.ralleviaInfo = { ")
                    .append("platform: 'android', ")
                    .append("version: '").append(version).append("', ")
                    .append("webapp: '").append("http://android.rallevia.net/").append("', ")
                    .append("ai_key: '").append(key).append("'};")
                    .append("if (typeof(window.ralleviaInit) === 'function') ")
                    .append("   window.ralleviaInit(window.ralleviaInfo);");
                view.evaluateJavascript(builder.toString(), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String returnValue) {
                    }
                });
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request)
            {
                // Every request is offered to the asset server first; a null answer lets the
                // network handle it.
                return _assetServer.shouldInterceptRequest(request);
            }
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }
            @Override
            public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error)
            {
                Log.e(TAG, "onReceivedError " + error.toString());
                super.onReceivedError(view, request, error);
            }
            @Override
            public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                Log.e(TAG, "onReceivedHttpError " + errorResponse.toString());
                super.onReceivedHttpError(view, request, errorResponse);
            }
            @Override
            public void onReceivedSslError(
                WebView view, SslErrorHandler handler, SslError error)
            {
                Log.e(TAG, "onReceivedSslError " + error.toString());
                super.onReceivedSslError(view, handler, error);
            }
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.w(TAG, "onRenderProcessGone");
                return super.onRenderProcessGone(view, detail);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(
                    WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                // The new popup takes the next stack index, so the first sits 54 units below the
                // top and each deeper one 54 further. It is pushed before the transport is filled
                // so it is already topmost, and it starts hidden.
                WebView popupView = createWebView(_popupWebViews.size() + 1);
                _popupWebViews.add(popupView);
                updateNavButtons();
                // Delivering the new view through the transport message and returning true tells
                // the WebView the window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupView);
                resultMsg.sendToTarget();
                return true;
            }
            @Override
            public void onRequestFocus(WebView view) {
                hideWebViewsInFrontOf(view);
            }
            @Override
            public void onCloseWindow(WebView view) {
                // Removes only this view, even if it is not on top, with the same cache-or-destroy
                // rule and map cleanup as hideWebViewsInFrontOf.
                _popupWebViews.remove(view);
                _viewGroup.removeView(view);
                if (_cachedWebView == null && isForumUrl(view.getOriginalUrl())) {
                    _cachedWebView = view;
                } else {
                    view.destroy();
                }
                if (_popupBackgrounds.containsKey(view)) {
                    _viewGroup.removeView(_popupBackgrounds.get(view));
                    _popupBackgrounds.remove(view);
                }
                if (_progressValue.containsKey(view)) {
                    _progressValue.remove(view);
                    updateProgressBar();
                }
                updateNavButtons();
            }
            @Override
            public void onProgressChanged(WebView view, int progress) {
                _progressValue.put(view, progress);
                updateProgressBar();
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Script-opened windows and multiple-window support are both needed for onCreateWindow to
        // be called.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        // chrome://inspect/#devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Third-party cookies are enabled per view, so each new popup repeats this call.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        CookieManager.getInstance().setAcceptCookie(true);
        showWebView(stackIndex, webView, false);
        return webView;
    }

    /**
     * Computes top margin = stackIndex * 54 * dpi / 213; at 320 dpi stack index 2 gives 34560/213
     * = 162 px. For a non-zero index, a white background goes into the group first so it sits
     * under the transparent WebView. Both stay hidden unless animate is set, as for the reattached
     * cached view.
     */
    void showWebView(int stackIndex, WebView webView, boolean animate) {
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
        layoutParams.setMargins(0, stackIndex * 54 * getDisplayDpi() / 213, 0, 0);
        if (stackIndex != 0) {
            View background = new View(_activity);
            background.setBackgroundColor(Color.WHITE);
            int viewVisible = animate ? View.VISIBLE : View.GONE;
            background.setVisibility(viewVisible);
            webView.setVisibility(viewVisible);
            _popupBackgrounds.put(webView, background);
            _viewGroup.addView(background, layoutParams);
            updateNavButtons();
        }
        _viewGroup.addView(webView, layoutParams);
    }

    /**
     * Returns the default display's densityDpi, the scale factor for every size formula in this
     * class.
     */
    int getDisplayDpi() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        _activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.densityDpi;
    }

    /**
     * Fullscreen is enabled through the activity's main handler, so this may be called from any
     * thread once an instance exists.
     */
    public static void touchStartDetected() {
        _instance._activity.getMainHandler().post(new Runnable() {
            public void run() {
                _instance._activity.enableFullscreen(true);
            }
        });
    }

    public static void bridgeFromNativeToScript(byte[] jsonBytes) {
        // NO_WRAP Base64 yields a single line with no quotes, so the packet cannot end the
        // single-quoted script literal it is placed in.
        String encodedPacket = Base64.encodeToString(jsonBytes, Base64.NO_WRAP);
        // Runs on the UI thread because evaluateJavascript must be called there. Packets go only
        // to the base view, and any script exception is returned as JSON and ignored by the empty
        // callback.
        _instance._activity.runOnUiThread(new Runnable() {
            public void run() {
                StringBuilder builder = new StringBuilder()
                    .append("(function(){ ")
                    .append("try { ")
                    .append("if (window.ralleviaAgentDispatch) ")
                    .append("window.ralleviaAgentDispatch('").append(encodedPacket).append("'); ")
                    .append("} catch (e) { return JSON.stringify(e); } })();");
                _instance._headupWebView.evaluateJavascript(
                    builder.toString(), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String returnValue) {
                        }
                    });
            }
        });
    }

    /**
     * Supplies the ai_key value injected into each finished page, derived in native code from the
     * version name.
     */
    static native String getInstrumentationKey(String version);
    static native String getHeadupBaseUrl();
}

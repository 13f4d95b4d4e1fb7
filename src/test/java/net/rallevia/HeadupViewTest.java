/*
 * Calls the heads-up WebView's client and chrome client directly, as the WebView would, and reads
 * the results back from Robolectric's WebView shadow: last evaluated script, last loaded data,
 * history and go-back count. The tests cover serving web-app URLs from assets and injecting app
 * info when a page finishes. They also cover passing engine packets to the page in base64, showing
 * and closing popups with their nav bar and backdrop, opening other sites in a browser, and back
 * handling. A fresh Host per test supplies the activity and its layout.
 */
package net.rallevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import net.rallevia.standin.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HeadupViewTest {
    /**
     * URLs on this host are served from the assets under WebApp/; as the first test shows,
     * headup.html here is WebApp/headup.html.
     */
    private static final String HEADUP = "http://android.rallevia.net/headup.html";
    private static final String FORUM = "https://forum.rallevia.net/topic/1";

    private final Host host = new Host();

    @After
    public void close() throws Exception {
        host.close();
    }

    /**
     * The client the app installed on the view, read back through the shadow because WebView gives
     * no getter for it here.
     */
    private WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /**
     * A main-frame GET with no headers and no gesture, enough for shouldInterceptRequest.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String asset(String name) {
        return new String(StorageService.loadResource(name), StandardCharsets.UTF_8);
    }

    /**
     * Mimics a page calling window.open. The message carries a WebViewTransport for the new view,
     * and onCreateWindow is called as a non-dialog window opened by a user gesture.
     */
    private WebView openPopup() {
        WebView headup = host.headupWebView();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = headup.new WebViewTransport();
        shadowOf(headup).getWebChromeClient().onCreateWindow(headup, false, true, message);
        List<WebView> webViews = host.views(WebView.class);
        // Views are collected depth-first in the order they were added, so the newest WebView, the
        // popup, comes last and the heads-up view first.
        return webViews.get(webViews.size() - 1);
    }

    @Test
    public void webAppUrlsAreServedFromTheAssetsAndOthersLeftToTheWebView() throws Exception {
        WebView headup = host.headupWebView();
        WebResourceResponse response = client(headup).shouldInterceptRequest(headup, request(HEADUP));
        assertEquals("text/html", response.getMimeType());
        try (InputStream data = response.getData()) {
            assertEquals(asset("WebApp/headup.html"), new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A URL on another host is left to the WebView, which is told by a null response.
        assertNull(client(headup).shouldInterceptRequest(headup, request("http://example.com/headup.html")));
        // A missing asset on the web-app host also gives null rather than an error response.
        assertNull(client(headup).shouldInterceptRequest(headup, request("http://android.rallevia.net/missing.html")));
    }

    @Test
    public void pageFinishedInjectsTheInfoAndPacketsReachTheScriptInBase64() {
        WebView headup = host.headupWebView();
        // Finishing the heads-up page makes the app inject window.ralleviaInfo with the platform,
        // app version, web-app base URL and instrumentation key.
        client(headup).onPageFinished(headup, HEADUP);
        String script = shadowOf(headup).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.ralleviaInfo = { platform: 'android', version: '"
                + SurfaceActivity.getVersionName() + "', webapp: 'http://android.rallevia.net/', ai_key: '"
                + Engine.INSTRUMENTATION_KEY + "'};"));

        // The packet bytes {"a":1} reach the page as their base64 form, eyJhIjoxfQ==.
        HeadupView.bridgeFromNativeToScript("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        // Delivery goes through the main looper, so nothing is evaluated until it runs.
        host.idle(0);
        assertTrue(shadowOf(headup).getLastEvaluatedJavascript()
                .contains("window.ralleviaAgentDispatch('eyJhIjoxfQ==');"));
    }

    @Test
    public void popupShowsWithNavBarAndBackdropOutOfFullscreenUntilClosed() {
        int viewsBefore = host.layout().getChildCount();
        WebView popup = openPopup();
        // Opening a popup adds two views to the layout, and the popup stays hidden until a page
        // starts loading in it.
        assertEquals(viewsBefore + 2, host.layout().getChildCount());
        assertEquals(View.GONE, popup.getVisibility());

        popup.loadUrl(FORUM);
        client(popup).onPageStarted(popup, FORUM, null);
        assertEquals(View.VISIBLE, popup.getVisibility());
        List<ImageButton> buttons = host.views(ImageButton.class);
        // The view at layout index 2 serves as the backdrop behind the popup.
        View backdrop = host.layout().getChildAt(2);
        // The first button's parent is the nav bar, which shows with the popup.
        assertEquals(View.VISIBLE, ((View) buttons.get(0).getParent()).getVisibility());
        assertEquals(View.VISIBLE, backdrop.getVisibility());
        // Fullscreen is off while a popup shows.
        assertFalse(host.isFullscreen());

        // The third button closes the popup. Both added views are removed, the nav bar and
        // backdrop hide, and fullscreen returns.
        buttons.get(2).performClick();
        assertEquals(viewsBefore, host.layout().getChildCount());
        assertEquals(View.GONE, ((View) buttons.get(0).getParent()).getVisibility());
        assertEquals(View.GONE, backdrop.getVisibility());
        assertTrue(host.isFullscreen());
    }

    @Test
    public void thirdPartyUrlsOpenABrowserAndWebAppUrlsLoadTheAsset() throws Exception {
        WebView headup = host.headupWebView();
        // A URL outside the web app is claimed by returning true and opened with an ACTION_VIEW
        // intent carrying that URL.
        assertTrue(client(headup).shouldOverrideUrlLoading(headup, "https://example.com/page"));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/page", intent.getDataString());

        // A web-app URL is also claimed, and its asset is loaded as data with a base URL instead
        // of over the network.
        assertTrue(client(headup).shouldOverrideUrlLoading(headup, HEADUP));
        assertEquals(asset("WebApp/headup.html"), shadowOf(headup).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void backGoesBackInTheTopPopupAndNeverClosesTheApp() {
        // With no popup, back does not finish the activity.
        host.activity.onBackPressed();
        assertFalse(host.activity.isFinishing());

        WebView popup = openPopup();
        // Two history entries let the popup go back.
        shadowOf(popup).pushEntryToHistory(FORUM);
        shadowOf(popup).pushEntryToHistory(FORUM + "/page/2");
        host.activity.onBackPressed();
        // Back goes back exactly once in the popup, and the activity still stays open.
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        assertFalse(host.activity.isFinishing());
    }
}

/*
 * Replacement for com.google.webviewlocalserver.WebViewLocalServer, which no registry here serves:
 * own code with only the members that HeadupView calls. A URL of an enabled scheme on the hosted
 * domain, whose path lies under the virtual asset path, is answered from the assets at the asset
 * path; any other URL, or a missing asset, gives null, and the web view loads it itself.
 */
package com.google.webviewlocalserver;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;

public class WebViewLocalServer {
    private final Context _context;
    private String _domain;
    private String _assetPath;
    private String _virtualAssetPath;
    private boolean _isHttpEnabled;
    private boolean _isHttpsEnabled;

    public WebViewLocalServer(Context context) {
        _context = context;
    }

    public void hostAssets(String domain, String assetPath, String virtualAssetPath,
                           boolean isHttpEnabled, boolean isHttpsEnabled) {
        _domain = domain;
        _assetPath = assetPath;
        _virtualAssetPath = virtualAssetPath;
        _isHttpEnabled = isHttpEnabled;
        _isHttpsEnabled = isHttpsEnabled;
    }

    public WebResourceResponse shouldInterceptRequest(String url) {
        return shouldInterceptRequest(Uri.parse(url));
    }

    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return shouldInterceptRequest(request.getUrl());
    }

    private WebResourceResponse shouldInterceptRequest(Uri uri) {
        String scheme = uri.getScheme();
        boolean enabled = ("http".equals(scheme) && _isHttpEnabled) || ("https".equals(scheme) && _isHttpsEnabled);
        String path = uri.getPath();
        if (!enabled || _domain == null || !_domain.equals(uri.getHost())
                || path == null || !path.startsWith(_virtualAssetPath))
            return null;
        String assetName = _assetPath + "/" + path.substring(_virtualAssetPath.length()).replaceFirst("^/+", "");
        try {
            return new WebResourceResponse(
                    URLConnection.guessContentTypeFromName(assetName), "UTF-8", _context.getAssets().open(assetName));
        }
        catch (IOException exception) {
            return null;
        }
    }
}

/*
 * Serves files bundled under the app's WebApp assets folder over HTTP on port 32088, using
 * NanoHTTPD with this object as its own request handler. For each GET request, the URI path is
 * normalized into an asset path, its suffix is mapped to a MIME type, and the asset is streamed
 * back chunked. Other methods get 403, and unresolvable or unopenable paths get 404. Construct it,
 * then call startup, and call shutdown to stop.
 */
package net.rallevia;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;
import org.nanohttpd.util.IHandler;

public class WebAppServer extends NanoHTTPD implements IHandler<IHTTPSession, Response> {
    private Context _context;

    private final static String TAG = "RALLEVIA";

    WebAppServer(Context context) {
        super( 32088);
        this.setHTTPHandler(this);
        _context = context;
    }

    public void startup() {
        try {
            // Uses a 5000 ms socket read timeout and a daemon thread, so the server does not keep
            // the process alive; a failed start is only logged.
            super.start(5000, true);
        }
        catch (IOException ex) {
            Log.e(TAG, "Couldn't start server:\n" + ex);
        }
    }

    public void shutdown() {
        super.stop();
    }

    @Override
    public Response handle(IHTTPSession session) {
        if (session.getMethod() != Method.GET)
            return Response.newFixedLengthResponse(Status.FORBIDDEN, null, (String)null);

        String ip = session.getRemoteIpAddress();
        // Requests from other addresses are still served; only their IP is logged.
        if (!ip.equals("localhost") && !ip.equals("127.0.0.1")) {
            Log.i(TAG, ip);
        }

        AssetManager assetManager = _context.getAssets();
        String path = resolveAssetPath("WebApp", Uri.parse(session.getUri()).getPath());
        if (path == null)
            return Response.newFixedLengthResponse(Status.NOT_FOUND, null, (String)null);
        String extension = getSuffix(path);
        String mimeType = getMimeType(extension);

        try {
            InputStream inputStream = assetManager.open(path, AssetManager.ACCESS_STREAMING);
            return Response.newChunkedResponse(Status.OK, mimeType, inputStream);
        }
        catch (IOException ex) {
            Log.e(TAG, "File not found:\n" + ex);
            return Response.newFixedLengthResponse(Status.NOT_FOUND, null, (String)null);
        }
    }

    /**
     * Collapses "." and ".." segments so the result stays under base, e.g. "/css/../js/./app.js"
     * becomes "WebApp/js/app.js", "/" becomes "WebApp", and "/../x" returns null.
     */
    private static String resolveAssetPath(String base, String uriPath) {
        if (uriPath == null)
            return null;
        ArrayList<String> segments = new ArrayList<>();
        for (String segment : uriPath.split("/")) {
            if (segment.isEmpty() || segment.equals("."))
                continue;
            if (segment.equals("..")) {
                if (segments.isEmpty())
                    return null;
                segments.remove(segments.size() - 1);
            } else {
                segments.add(segment);
            }
        }
        StringBuilder result = new StringBuilder(base);
        for (String segment : segments)
            result.append('/').append(segment);
        return result.toString();
    }

    /**
     * Takes the text from the last dot in the whole path, so "a.b/file" gives ".b/file"; with no
     * dot the full path is returned, which matches no MIME type.
     */
    private static String getSuffix(String path) {
        int dot = path.lastIndexOf('.');
        return (dot != -1) ? path.substring(dot) : path;
    }

    /**
     * Unlisted suffixes yield null.
     */
    private static String getMimeType(String extension) {
        switch (extension) {
            case ".html" : return "text/html";
            case ".txt" : return "text/plain";
            case ".js" : return "application/javascript";
            case ".css" : return "text/css";
            case ".png" : return "image/png";
            case ".woff2" : return "font/woff2";
        }
        return null;
    }
}

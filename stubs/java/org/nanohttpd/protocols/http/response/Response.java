/*
 * Adapter for NanoHTTPD 3.x's Response, which no registry here serves: the factories that
 * WebAppServer calls, each making NanoHTTPD 2.3.1's response, which the server sends.
 */
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

public class Response {
    private final fi.iki.elonen.NanoHTTPD.Response _served;

    private Response(fi.iki.elonen.NanoHTTPD.Response served) {
        _served = served;
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String txt) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status._served, mimeType, txt));
    }

    public static Response newChunkedResponse(Status status, String mimeType, InputStream data) {
        return new Response(fi.iki.elonen.NanoHTTPD.newChunkedResponse(status._served, mimeType, data));
    }

    /** The NanoHTTPD 2.3.1 response that the server sends. */
    public fi.iki.elonen.NanoHTTPD.Response toServed() {
        return _served;
    }
}

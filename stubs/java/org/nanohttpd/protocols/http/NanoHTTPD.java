/*
 * Adapter for NanoHTTPD 3.x's org.nanohttpd.protocols.http.NanoHTTPD, which no registry here
 * serves: only the members that WebAppServer calls, handing the work on to NanoHTTPD 2.3.1
 * (package fi.iki.elonen). The 2.3.1 server is held inside, not extended, so that its member
 * types (IHTTPSession, Response, Method) don't shadow the 3.x ones in subclasses.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;

import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.util.IHandler;

public class NanoHTTPD {
    private final fi.iki.elonen.NanoHTTPD _server;
    private IHandler<IHTTPSession, Response> _handler;

    public NanoHTTPD(int port) {
        _server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                return answer(session);
            }
        };
    }

    public void setHTTPHandler(IHandler<IHTTPSession, Response> handler) {
        _handler = handler;
    }

    public void start(int timeout, boolean daemon) throws IOException {
        _server.start(timeout, daemon);
    }

    public void stop() {
        _server.stop();
    }

    private fi.iki.elonen.NanoHTTPD.Response answer(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        return _handler.handle(new IHTTPSession() {
            public Method getMethod() {
                return Method.valueOf(session.getMethod().name());
            }

            public String getRemoteIpAddress() {
                return session.getRemoteIpAddress();
            }

            public String getUri() {
                return session.getUri();
            }
        }).toServed();
    }
}

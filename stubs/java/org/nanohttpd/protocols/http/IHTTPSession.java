/*
 * Adapter for NanoHTTPD 3.x's IHTTPSession, which no registry here serves: the members that
 * WebAppServer calls, answered from a NanoHTTPD 2.3.1 session (see NanoHTTPD in this folder).
 */
package org.nanohttpd.protocols.http;

import org.nanohttpd.protocols.http.request.Method;

public interface IHTTPSession {
    Method getMethod();

    String getRemoteIpAddress();

    String getUri();
}

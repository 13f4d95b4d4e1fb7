/*
 * Adapter for NanoHTTPD 3.x's request Method, which no registry here serves: the methods that a
 * request to NanoHTTPD 2.3.1 can carry, under the same names.
 */
package org.nanohttpd.protocols.http.request;

public enum Method {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH,
    PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
}

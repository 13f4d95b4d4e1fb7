/*
 * Adapter for NanoHTTPD 3.x's response Status, which no registry here serves: the statuses that
 * WebAppServer answers, each standing for NanoHTTPD 2.3.1's.
 */
package org.nanohttpd.protocols.http.response;

public enum Status {
    OK(fi.iki.elonen.NanoHTTPD.Response.Status.OK),
    FORBIDDEN(fi.iki.elonen.NanoHTTPD.Response.Status.FORBIDDEN),
    NOT_FOUND(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND);

    final fi.iki.elonen.NanoHTTPD.Response.Status _served;

    Status(fi.iki.elonen.NanoHTTPD.Response.Status served) {
        _served = served;
    }
}

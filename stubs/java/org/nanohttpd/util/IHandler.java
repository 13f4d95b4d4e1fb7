/*
 * Adapter for NanoHTTPD 3.x's IHandler, which no registry here serves (see NanoHTTPD in
 * org/nanohttpd/protocols/http).
 */
package org.nanohttpd.util;

public interface IHandler<I, O> {
    O handle(I input);
}

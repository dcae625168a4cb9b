package oracle.dbtools.http;

import javax.servlet.http.HttpServletRequest;

/** The HTTP methods the handlers switch on. */
public enum HttpMethod {
    GET;

    /** The request's method, or null if it is none of these. */
    public static HttpMethod method(HttpServletRequest request) {
        for (HttpMethod m : values()) {
            // The match is case-sensitive, so "get" is not GET and yields null.
            if (m.name().equals(request.getMethod())) {
                return m;
            }
        }
        return null;
    }
}

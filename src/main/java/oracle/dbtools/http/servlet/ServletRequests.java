package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Services;

/** Per-request services: a service of type T is the request attribute named by T's class name. */
public class ServletRequests {

    private static final ServletRequests INSTANCE = new ServletRequests();

    public static ServletRequests getInstance() {
        return INSTANCE;
    }

    public Services services(HttpServletRequest request) {
        return new Services() {
            @Override
            public <T> T acquire(Class<T> type) {
                // The attribute key is the class's full name; a value of another type makes cast
                // throw ClassCastException.
                return type.cast(request.getAttribute(type.getName()));
            }
        };
    }
}

// Stand-in for an internal class of the AMap map SDK (com.amap.api.col.sl3), as UpdateTask calls it:
// no served AMap jar holds this package. The SDK is UpdateTask's host; these do its part of the work.
package com.amap.api.col.sl3;

/** The download request of an update handler: the handler's source URL. */
public class lk extends md {
    private final lh handler;

    public lk(lh h) {
        this.handler = h;
    }

    @Override
    public String getURL() {
        return handler.getURL();
    }
}

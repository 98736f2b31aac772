// Stand-in for xUtils 2's HttpRequest: only the method names this app uses.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    /**
     * Only GET and POST are defined; xUtils 2's HttpMethod also has PUT, DELETE and others.
     */
    public enum HttpMethod {
        GET, POST
    }
}

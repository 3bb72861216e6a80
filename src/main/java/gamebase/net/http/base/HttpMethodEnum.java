/*
 * Verbs an endpoint can declare, plus an extra UNLIMITED value.
 */
package gamebase.net.http.base;

public enum HttpMethodEnum {
    UNLIMITED, POST, GET, PUT, DELETE, OPTIONS, HEAD, TRACE
}

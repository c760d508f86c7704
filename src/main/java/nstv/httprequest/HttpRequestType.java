/*
 * Two HTTP request methods, POST and GET, as enum constants.
 */
package nstv.httprequest;

public enum HttpRequestType {
    Post,
    Get
}

/*
 * Marker interface that HttpHandlerService casts each annotated handler instance to.
 */
package gamebase.net.http.base;

public interface IHttpHandler {

}

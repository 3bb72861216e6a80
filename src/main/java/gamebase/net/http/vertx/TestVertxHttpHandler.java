/*
 * A sample handler found by VertxHttpServer's annotation scan. Its base path and method path
 * combine to GET /test/test1, which answers with a fixed text body.
 */
package gamebase.net.http.vertx;

import gamebase.net.http.base.HttpHandler;
import gamebase.net.http.base.HttpInterface;
import gamebase.net.http.base.HttpMethodEnum;
import gamebase.net.http.base.IHttpHandler;

import io.vertx.ext.web.RoutingContext;

@HttpHandler(basePath = "/test")
public class TestVertxHttpHandler implements IHttpHandler {

    @HttpInterface(httpMethod = HttpMethodEnum.GET, path = "/test1")
    public void getOnlineVersion(RoutingContext routingContext) {
        routingContext.response().end("Hello! You have test1!");
    }

}

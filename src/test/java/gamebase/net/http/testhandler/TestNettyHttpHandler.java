/*
 * Test routes mounted under /test that cover the ways a handler method can answer: by returning a
 * value, by writing to the servlet response itself, by a completion stage finished on another
 * thread, and by throwing.
 */
package gamebase.net.http.testhandler;

import gamebase.net.http.base.HttpHandler;
import gamebase.net.http.base.HttpInterface;
import gamebase.net.http.base.HttpMethodEnum;
import gamebase.net.http.base.IHttpHandler;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Clear routes of the Netty HTTP server test, under /test.
 */
@HttpHandler(basePath = "/test")
public class TestNettyHttpHandler implements IHttpHandler {

    @HttpInterface(httpMethod = HttpMethodEnum.GET, path = "/hello")
    public String hello(HttpServletRequest request) {
        // getParameter returns null when the query lacks name, so the answer is then "hello null".
        return "hello " + request.getParameter("name");
    }

    @HttpInterface(path = "/echo")
    public void echo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setHeader("X-Echo", "yes");
        // Only the first line of the body is echoed, and readLine gives null on an empty body,
        // which makes "echo null".
        response.getWriter().print("echo " + request.getReader().readLine());
    }

    @HttpInterface(httpMethod = HttpMethodEnum.GET, path = "/async")
    public CompletionStage<String> async(HttpServletRequest request) {
        // The supplier runs on the common ForkJoinPool, so the parameter is read off the request
        // after the method has already returned.
        return CompletableFuture.supplyAsync(() -> "async " + request.getParameter("n"));
    }

    @HttpInterface(httpMethod = HttpMethodEnum.GET, path = "/fail")
    public String fail(HttpServletRequest request) {
        // Always throws, so the server's handling of a failing handler method can be checked.
        throw new IllegalStateException("fail on purpose");
    }
}

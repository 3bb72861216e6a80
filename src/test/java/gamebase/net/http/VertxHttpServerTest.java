package gamebase.net.http;

import static org.junit.Assert.assertEquals;

import gamebase.net.http.vertx.VertxHttpServer;

import java.net.ConnectException;

import org.junit.Test;

/**
 * The Vert.x HTTP server with the handlers of gamebase.net.http.vertx.
 */
public class VertxHttpServerTest {

    @Test
    public void test1Answers() throws Exception {
        int port = NettyHttpServerTest.freePort();
        VertxHttpServer server = new VertxHttpServer();
        server.start("127.0.0.1", port, "gamebase.net.http.vertx");
        try {
            // listen is asynchronous: try until the port answers
            for (int i = 0; ; i++) {
                try {
                    assertEquals("200 Hello! You have test1!", NettyHttpServerTest.call("GET", "http://127.0.0.1:" + port + "/test/test1", null));
                    return;
                } catch (ConnectException e) {
                    if (i == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        } finally {
            server.getVertx().close();
        }
    }
}

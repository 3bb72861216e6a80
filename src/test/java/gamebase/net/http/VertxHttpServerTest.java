/*
 * Checks that VertxHttpServer, started on a free loopback port with the handlers found in
 * gamebase.net.http.vertx, answers GET /test/test1 with the expected status and text, once over
 * plain HTTP and once over HTTPS. The HTTPS case sets the static NetConfig flag only around the
 * constructor and restores it right after. The server is then started and called with the flag
 * already back at its old value, so the HTTPS call can only pass if construction picked up the
 * setting.
 */
package gamebase.net.http;

import static org.junit.Assert.assertEquals;

import gamebase.net.base.config.NetConfig;
import gamebase.net.http.vertx.VertxHttpServer;

import java.net.ConnectException;

import org.junit.Test;

/**
 * The Vert.x HTTP server with the handlers of gamebase.net.http.vertx.
 */
public class VertxHttpServerTest {

    @Test
    public void test1Answers() throws Exception {
        assertTest1Answers(new VertxHttpServer(), "http");
    }

    /**
     * Started as main does: the Vert.x flag set before the constructor, with the shipped https.jks.
     */
    @Test
    public void test1AnswersOverHttpsAsMainAsks() throws Exception {
        VertxHttpServer server;
        // Kept so the static default can be put back in finally, even if the constructor throws,
        // and later tests see the old value.
        boolean useHttps = NetConfig.DEFAULT_VERTX_USE_HTTPS;
        NetConfig.DEFAULT_VERTX_USE_HTTPS = true;
        try {
            server = new VertxHttpServer();
        } finally {
            NetConfig.DEFAULT_VERTX_USE_HTTPS = useHttps;
        }
        assertTest1Answers(server, "https");
    }

    private void assertTest1Answers(VertxHttpServer server, String scheme) throws Exception {
        int port = NettyHttpServerTest.freePort();
        server.start("127.0.0.1", port, "gamebase.net.http.vertx");
        try {
            // listen is asynchronous: try until the port answers
            for (int i = 0; ; i++) {
                try {
                    assertEquals("200 Hello! You have test1!", NettyHttpServerTest.call("GET", scheme + "://127.0.0.1:" + port + "/test/test1", null));
                    return;
                } catch (ConnectException e) {
                    // Attempts run for i = 0 to 50: fifty failures sleep 100 ms each, about 5
                    // seconds, and the 51st failure rethrows the ConnectException.
                    if (i == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        } finally {
            // Closing the Vertx instance in finally releases the port and event-loop threads
            // whether the assertion passed or not.
            server.getVertx().close();
        }
    }
}

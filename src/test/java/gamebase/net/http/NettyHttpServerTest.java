/*
 * Starts one HTTP server for the whole class from a NettyHttpInitializer over the routes of the
 * test handler package, with request bodies capped at 1024 bytes. Answers are checked through
 * HttpURLConnection and, for the size limit, through a raw socket. call joins status and body as
 * "200 body", so each check is a single string compare. The HTTPS test builds a self-signed
 * keystore with the JDK's keytool, starts a second server on its own port and stops it in a
 * finally block. The class server is stopped once after all tests.
 */
package gamebase.net.http;

import static org.junit.Assert.assertEquals;

import com.google.common.io.ByteStreams;

import gamebase.net.base.enums.SecurityEnum;
import gamebase.net.http.base.HttpConfig;
import gamebase.net.http.base.HttpHandlerService;
import gamebase.net.http.base.HttpSecurityUtil;
import gamebase.net.http.netty.NettyHttpInitializer;
import gamebase.net.http.netty.base.core.NettyServletContext;
import gamebase.net.tcp.netty.NettyTcpNet;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Netty HTTP server started as a caller does it, with the handlers of gamebase.net.http.testhandler.
 */
public class NettyHttpServerTest {

    /**
     * One handler service is shared by the HTTP and HTTPS initializers, so both servers answer the
     * same routes.
     */
    private static HttpHandlerService service = new HttpHandlerService();
    private static NettyTcpNet net;
    private static String host = "127.0.0.1";
    private static int port;
    private static String base;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        service.init("gamebase.net.http.testhandler");
        NettyHttpInitializer initializer = new NettyHttpInitializer(new NettyServletContext(), service);
        initializer.init(HttpConfig.newConfig().maxContentLength(1024));
        port = freePort();
        net = start(port, initializer);
        base = "http://" + host + ":" + port;
    }

    @AfterClass
    public static void stopServer() {
        net.stop();
    }

    @Test
    public void routesAnswer() throws Exception {
        // %21 decodes to "!", so the route answers "hello world!".
        assertEquals("200 hello world!", call("GET", base + "/test/hello?name=world%21", null));
        assertEquals("200 async 7", call("GET", base + "/test/async?n=7", null));

        // The two-line body comes back as its first line only, and the handler also sets the
        // X-Echo header and a UTF-8 text content type.
        HttpURLConnection conn = open("POST", base + "/test/echo", "line one\nline two");
        assertEquals("200 echo line one", answer(conn));
        assertEquals("yes", conn.getHeaderField("X-Echo"));
        assertEquals("text/plain;charset=UTF-8", conn.getContentType());

        // The reply body is AES text after the "200 " prefix; substring(4) drops that prefix, and
        // trim removes whitespace around the decrypted string.
        String secret = HttpSecurityUtil.encryptString(SecurityEnum.AES, "ping");
        String reply = call("POST", base + "/secure/ping", secret);
        assertEquals("200 ", reply.substring(0, 4));
        assertEquals("pong ping", HttpSecurityUtil.decryptString(SecurityEnum.AES, reply.substring(4)).trim());
    }

    @Test
    public void rulesAnswer() throws Exception {
        // The unknown path's body is itself "404 not found", hence the doubled code.
        assertEquals("404 404 not found", call("GET", base + "/test/none", null));
        assertEquals(404, status("POST", base + "/test/hello", "x"));
        assertEquals(500, status("GET", base + "/test/fail", null));
        // Only the head is sent: the server refuses from Content-Length, without waiting for the
        // body, with the aggregator's 413 answer.
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(5000);
            // 2048 is twice the 1024-byte limit set in startServer.
            socket.getOutputStream().write(("POST /test/echo HTTP/1.1\r\nHost: " + host + "\r\nContent-Length: 2048\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            assertEquals("HTTP/1.1 413 Request Entity Too Large", statusLine);
        }
    }

    @Test
    public void httpsAnswers() throws Exception {
        File keystore = new File(folder.getRoot(), "https.jks");
        // Generates a one-day self-signed EC key for CN=localhost in a JKS file whose password
        // matches httpsCertPassword below; output goes to a log file so an unread pipe cannot
        // stall the process.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "EC", "-keysize", "256", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "keytool.log")).start();
        assertEquals(0, keytool.waitFor());

        NettyHttpInitializer initializer = new NettyHttpInitializer(new NettyServletContext(), service);
        initializer.init(HttpConfig.newConfig().useHttps(true).httpsCertPath(keystore.getPath()).httpsCertPassword("secret1"));
        int httpsPort = freePort();
        NettyTcpNet httpsNet = start(httpsPort, initializer);
        try {
            assertEquals("200 hello tls", call("GET", "https://" + host + ":" + httpsPort + "/test/hello?name=tls", null));
        } finally {
            // Sits in finally so the second server is stopped even when the assertion fails.
            httpsNet.stop();
        }
    }

    private static NettyTcpNet start(int port, NettyHttpInitializer initializer) {
        NettyTcpNet tcpNet = new NettyTcpNet();
        assertEquals(true, tcpNet.start(Collections.singletonList(new InetSocketAddress(host, port)), initializer));
        return tcpNet;
    }

    /**
     * Binds port 0 to get a free port from the system, then closes the socket so the server can
     * bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Status and body as "200 body".
     */
    static String call(String method, String url, String body) throws Exception {
        return answer(open(method, url, body));
    }

    /**
     * Returns the code without reading the body, which is enough for the error checks.
     */
    private static int status(String method, String url, String body) throws Exception {
        return open(method, url, body).getResponseCode();
    }

    private static HttpURLConnection open(String method, String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection) {
            SSLContext trustAll = SSLContext.getInstance("TLS");
            trustAll.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }

                public void checkServerTrusted(X509Certificate[] chain, String authType) { }

                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(trustAll.getSocketFactory());
            ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
        }
        conn.setRequestMethod(method);
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(5000);
        if (body != null) {
            // Writing the body opens the connection; GET calls pass null and send no body.
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    private static String answer(HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        // HttpURLConnection throws from getInputStream for codes of 400 and above, so the body of
        // an error answer is read from the error stream.
        try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return code + " " + new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }
}

package gamebase.net.http.testhandler;

import gamebase.net.http.base.HttpHandler;
import gamebase.net.http.base.HttpInterface;
import gamebase.net.http.base.IHttpHandler;

import javax.servlet.http.HttpServletRequest;

/**
 * AES route of the Netty HTTP server test: the body arrives decrypted and zero-padded, and the
 * answer leaves encrypted.
 */
@HttpHandler(basePath = "/secure")
public class TestSecureHttpHandler implements IHttpHandler {

    @HttpInterface(path = "/ping", securityType = 1)
    public String ping(HttpServletRequest request, String body) {
        // trim also strips the zero padding, since it removes every char up to ' ', '\0' included.
        return "pong " + body.trim();
    }
}

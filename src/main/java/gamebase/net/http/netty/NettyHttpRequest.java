/*
 * Adapts a Netty FullHttpRequest to the HttpServletRequest interface so servlet-style handlers can
 * read it. The constructor decodes the URI once into path, query string and parameter lists, while
 * method, headers and protocol are read live from the Netty request and the scheme and socket
 * addresses from the channel context. The body is a byte array supplied through setContent and
 * read through a cached input stream or a fresh reader. Attributes live in a concurrent map, and
 * startAsync hands the channel context to a NettyAsyncContext.
 */
package gamebase.net.http.netty;

import gamebase.net.http.netty.base.core.NettyAsyncContext;
import gamebase.net.http.netty.base.core.NettyServletContext;
import gamebase.net.http.netty.base.stream.NettyServletInputStream;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.ssl.SslHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * HttpServletRequest over a Netty FullHttpRequest. Parameters come from the query string only, the
 * body is the copy given by setContent, and there are no sessions, cookies or users.
 */
public class NettyHttpRequest implements HttpServletRequest {

    /**
     * Channel context: source of the pipeline for getScheme, of the local and remote socket
     * addresses, and of the context handed to async contexts.
     */
    private ChannelHandlerContext ctx;
    private FullHttpRequest request;
    private NettyServletContext servletContext;
    /**
     * Path without the query string, the key HttpHandlerService looks routes up by.
     */
    private String path;
    /**
     * Raw query text, null rather than empty when the URI has none.
     */
    private String queryString;
    /**
     * Decoded parameter name to value list as the decoder built it; a repeated name keeps all its
     * values in order.
     */
    private Map<String, List<String>> parameters;
    /**
     * Starts empty so the length and stream methods work before setContent is called.
     */
    private byte[] content = new byte[0];
    /**
     * Set only through setCharacterEncoding; null means fall back to the charset of Content-Type.
     */
    private String characterEncoding;
    /**
     * Built on the first getInputStream call and reused afterwards.
     */
    private ServletInputStream inputStream;
    /**
     * Null until startAsync runs; each later startAsync replaces it.
     */
    private NettyAsyncContext asyncContext;
    /**
     * Attributes, and the handler's marks put here through put/get. Null values are not stored.
     */
    private Map<String, Object> attributes = new ConcurrentHashMap<>();

    public NettyHttpRequest(ChannelHandlerContext ctx, FullHttpRequest request, NettyServletContext servletContext) {
        this.ctx = ctx;
        this.request = request;
        this.servletContext = servletContext;
        // The decoder splits the URI once: for /shop/buy?id=7&id=9 the path is /shop/buy, the
        // query id=7&id=9 and the parameters id to [7, 9].
        QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
        // rawPath keeps percent escapes as sent, so route lookup matches the undecoded path.
        this.path = decoder.rawPath();
        // rawQuery is empty both with no question mark and with nothing after it; both become
        // null, as the servlet API expects for an absent query.
        this.queryString = decoder.rawQuery().isEmpty() ? null : decoder.rawQuery();
        this.parameters = decoder.parameters();
    }

    public FullHttpRequest getRequest() {
        return request;
    }

    /**
     * Replaces the body: a stream taken earlier through getInputStream keeps reading the old
     * bytes, while getReader and the length methods see the new ones, so call this before the
     * request reaches a handler.
     */
    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * Goes through setAttribute, so a null value removes the name.
     */
    public void put(String name, Object value) {
        setAttribute(name, value);
    }

    public Object get(String name) {
        return getAttribute(name);
    }

    @Override
    public String getMethod() {
        // The verb text, e.g. GET or POST.
        return request.method().name();
    }

    @Override
    public String getRequestURI() {
        // With an empty context path and null path info, the request URI and the servlet path are
        // both the whole undecoded path.
        return path;
    }

    @Override
    public String getServletPath() {
        return path;
    }

    @Override
    public String getPathInfo() {
        return null;
    }

    @Override
    public String getContextPath() {
        return "";
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getHeader(String name) {
        // Netty's header lookup ignores case, so content-type and Content-Type find the same
        // value; null when the header is absent.
        return request.headers().get(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        // An absent header gives an empty enumeration, not null.
        return Collections.enumeration(request.headers().getAll(name));
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(request.headers().names());
    }

    /**
     * -1 without the header; a value that is not a number throws NumberFormatException.
     */
    @Override
    public int getIntHeader(String name) {
        String value = getHeader(name);
        return value == null ? -1 : Integer.parseInt(value);
    }

    @Override
    public String getContentType() {
        return getHeader(HttpHeaderNames.CONTENT_TYPE.toString());
    }

    /**
     * The length of the body held, which the aggregator also wrote into Content-Length.
     */
    @Override
    public int getContentLength() {
        return content.length;
    }

    @Override
    public long getContentLengthLong() {
        return content.length;
    }

    /**
     * The encoding set here, else the charset of Content-Type, else null.
     */
    @Override
    public String getCharacterEncoding() {
        if (characterEncoding != null) {
            return characterEncoding;
        }
        // Reads the charset parameter of Content-Type: application/json; charset=GBK gives GBK, a
        // type without charset gives null.
        CharSequence charset = HttpUtil.getCharsetAsSequence(request);
        return charset == null ? null : charset.toString();
    }

    @Override
    public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
        // The name is not checked here; an unknown one surfaces as UnsupportedEncodingException
        // from getReader.
        this.characterEncoding = env;
    }

    @Override
    public String getParameter(String name) {
        List<String> values = parameters.get(name);
        // Only the first of several values: for id=7&id=9 this returns 7.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public String[] getParameterValues(String name) {
        List<String> values = parameters.get(name);
        // A new array on each call, so changes to it never reach the parameter map.
        return values == null ? null : values.toArray(new String[0]);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Copied into a new ordered map on every call and wrapped read-only, so trying to change
        // it throws UnsupportedOperationException.
        Map<String, String[]> map = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            map.put(entry.getKey(), entry.getValue().toArray(new String[0]));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * The same stream on every call, reading the body from its start.
     */
    @Override
    public ServletInputStream getInputStream() {
        if (inputStream == null) {
            // Because the stream is kept, bytes one caller reads are gone for the next, while
            // getReader always starts again at the first byte.
            inputStream = new NettyServletInputStream(new ByteArrayInputStream(content));
        }
        return inputStream;
    }

    /**
     * A new reader over the body on every call, in the request's encoding or UTF-8.
     */
    @Override
    public BufferedReader getReader() throws UnsupportedEncodingException {
        // UTF-8 is the fallback when neither setCharacterEncoding nor Content-Type named a
        // charset.
        String encoding = getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content), encoding));
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    /**
     * A null value removes the attribute, as the servlet API asks.
     */
    @Override
    public void setAttribute(String name, Object o) {
        if (o == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, o);
        }
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public String getProtocol() {
        return request.protocolVersion().text();
    }

    /**
     * https when the channel's pipeline holds an SslHandler.
     */
    @Override
    public String getScheme() {
        // Checked on every call, so it follows the pipeline as it stands at that moment.
        return ctx.pipeline().get(SslHandler.class) != null ? "https" : "http";
    }

    @Override
    public boolean isSecure() {
        return "https".equals(getScheme());
    }

    @Override
    public String getRemoteAddr() {
        // The cast assumes an IP socket channel; getHostAddress gives the numeric form, while
        // getHostString gives a host name when one is already known, without a reverse lookup.
        return ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
    }

    @Override
    public String getRemoteHost() {
        return ((InetSocketAddress) ctx.channel().remoteAddress()).getHostString();
    }

    @Override
    public int getRemotePort() {
        return ((InetSocketAddress) ctx.channel().remoteAddress()).getPort();
    }

    @Override
    public String getLocalName() {
        return ((InetSocketAddress) ctx.channel().localAddress()).getHostString();
    }

    @Override
    public String getLocalAddr() {
        return ((InetSocketAddress) ctx.channel().localAddress()).getAddress().getHostAddress();
    }

    @Override
    public int getLocalPort() {
        return ((InetSocketAddress) ctx.channel().localAddress()).getPort();
    }

    @Override
    public ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * The context runs its work on the channel's executor. Started this way it holds no response,
     * so complete() has no output stream to close.
     */
    @Override
    public AsyncContext startAsync() {
        return startAsync(this, null);
    }

    @Override
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
        // Each call builds a new context on this channel and drops any earlier one.
        asyncContext = new NettyAsyncContext(servletRequest, ctx);
        return asyncContext.startAsync(servletRequest, servletResponse);
    }

    @Override
    public boolean isAsyncStarted() {
        // False before any startAsync and whenever the context reports it is no longer started.
        return asyncContext != null && asyncContext.isAsyncStarted();
    }

    @Override
    public boolean isAsyncSupported() {
        return true;
    }

    @Override
    public AsyncContext getAsyncContext() {
        return asyncContext;
    }

    @Override
    public DispatcherType getDispatcherType() {
        // Always REQUEST, since nothing here forwards or includes.
        return DispatcherType.REQUEST;
    }

    /**
     * The remaining members answer fixed values: no authentication, cookies, sessions, parts,
     * locale or dispatcher, getDateHeader is -1 even when the header is present, and
     * getRequestURL, getServerName and getServerPort give null, null and 0, so an absolute URL
     * cannot be rebuilt from this request.
     */
    @Override
    public String getAuthType() { return null; }

    @Override
    public Cookie[] getCookies() { return null; }

    @Override
    public long getDateHeader(String name) { return -1; }

    @Override
    public String getPathTranslated() { return null; }

    @Override
    public String getRemoteUser() { return null; }

    @Override
    public boolean isUserInRole(String role) { return false; }

    @Override
    public Principal getUserPrincipal() { return null; }

    @Override
    public String getRequestedSessionId() { return null; }

    @Override
    public StringBuffer getRequestURL() { return null; }

    @Override
    public HttpSession getSession(boolean create) { return null; }

    @Override
    public HttpSession getSession() { return null; }

    @Override
    public String changeSessionId() { return null; }

    @Override
    public boolean isRequestedSessionIdValid() { return false; }

    @Override
    public boolean isRequestedSessionIdFromCookie() { return false; }

    @Override
    public boolean isRequestedSessionIdFromURL() { return false; }

    @Override
    public boolean isRequestedSessionIdFromUrl() { return false; }

    @Override
    public boolean authenticate(HttpServletResponse response) { return false; }

    /**
     * login and logout do nothing and throw nothing, so a caller gets no sign that no user was
     * set.
     */
    @Override
    public void login(String username, String password) { }

    @Override
    public void logout() { }

    @Override
    public Collection<Part> getParts() { return Collections.emptyList(); }

    @Override
    public Part getPart(String name) { return null; }

    @Override
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) { return null; }

    @Override
    public String getServerName() { return null; }

    @Override
    public int getServerPort() { return 0; }

    @Override
    public Locale getLocale() { return null; }

    @Override
    public Enumeration<Locale> getLocales() { return Collections.emptyEnumeration(); }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) { return null; }

    @Override
    public String getRealPath(String path) { return null; }

}

/*
 * Collects a servlet handler's status, headers and body in memory so the Netty response can be
 * built from them afterwards. getWriter and getOutputStream both append to one byte buffer, the
 * writer encoding text as it goes, and getContentAsByteArray returns everything written.
 * Content-Type is split into a mime type and a character encoding, which getContentType joins
 * again; buffer, cookie and length calls have no effect.
 */
package gamebase.net.http.netty;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * HttpServletResponse buffered in memory until NettyHttpHandler sends it. The writer and the output
 * stream write to the same buffer, and Content-Type and Content-Length are set by the sender, not
 * kept with the other headers.
 */
public class NettyHttpResponse implements HttpServletResponse {

    /**
     * Defaults to 200; only setStatus, sendError and sendRedirect change it.
     */
    private int status = SC_OK;
    /**
     * Holds the headers other than Content-Type, which setHeader and addHeader route away.
     */
    private HttpHeaders headers = new DefaultHttpHeaders();
    /**
     * Never null: Netty refuses a null header value.
     */
    private String contentType = "text/plain";
    /**
     * Read by the writer at each write and appended by getContentType.
     */
    private String characterEncoding = "UTF-8";
    /**
     * Shared sink of the writer and the output stream; it grows with everything written.
     */
    private ByteArrayOutputStream content = new ByteArrayOutputStream();
    private PrintWriter writer;
    private ServletOutputStream outputStream;

    @Override
    public void setStatus(int sc) {
        this.status = sc;
    }

    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Each write is encoded with the character encoding in force at that moment, so a handler may
     * set it after the writer was taken.
     */
    @Override
    public PrintWriter getWriter() {
        if (writer == null) {
            writer = new PrintWriter(new Writer() {
                @Override
                public void write(char[] cbuf, int off, int len) throws IOException {
                    // Text becomes bytes in the current encoding: é adds 2 bytes under UTF-8 and 1
                    // under ISO-8859-1. An unknown encoding name makes getBytes throw, which
                    // PrintWriter swallows, so that chunk is lost and only checkError shows it.
                    content.write(new String(cbuf, off, len).getBytes(characterEncoding));
                }

                @Override
                public void flush() { }

                @Override
                public void close() { }
            });
        }
        return writer;
    }

    @Override
    public ServletOutputStream getOutputStream() {
        if (outputStream == null) {
            outputStream = new ServletOutputStream() {
                @Override
                public void write(int b) {
                    // Bytes go in unchanged; the character encoding does not apply to the stream.
                    content.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    content.write(b, off, len);
                }

                @Override
                public boolean isReady() {
                    // Always ready, since writing to memory never blocks, and a WriteListener is
                    // dropped.
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) { }
            };
        }
        return outputStream;
    }

    /**
     * All that the writer and the output stream wrote, in order.
     */
    public byte[] getContentAsByteArray() {
        if (writer != null) {
            // Flushed first so any text still held in the PrintWriter reaches the buffer before it
            // is copied.
            writer.flush();
        }
        return content.toByteArray();
    }

    @Override
    public Collection<String> getHeaderNames() {
        // Content-Type never appears here; getContentType gives it.
        return headers.names();
    }

    @Override
    public Collection<String> getHeaders(String name) {
        return headers.getAll(name);
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public boolean containsHeader(String name) {
        return headers.contains(name);
    }

    /**
     * Content-Type goes to setContentType.
     */
    @Override
    public void setHeader(String name, String value) {
        // The name matches without regard to case, so content-type and CONTENT-TYPE are routed the
        // same way.
        if (HttpHeaderNames.CONTENT_TYPE.contentEqualsIgnoreCase(name)) {
            setContentType(value);
        } else {
            headers.set(name, value);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        if (HttpHeaderNames.CONTENT_TYPE.contentEqualsIgnoreCase(name)) {
            setContentType(value);
        } else {
            // add keeps earlier values of the same name, whereas setHeader replaces them.
            headers.add(name, value);
        }
    }

    @Override
    public void setIntHeader(String name, int value) {
        // Int and date headers skip the Content-Type check and always land in headers.
        headers.setInt(name, value);
    }

    @Override
    public void addIntHeader(String name, int value) {
        headers.addInt(name, value);
    }

    @Override
    public void setDateHeader(String name, long date) {
        headers.set(name, new Date(date));
    }

    @Override
    public void addDateHeader(String name, long date) {
        headers.add(name, new Date(date));
    }

    /**
     * The media type with the response's charset, e.g. text/plain;charset=UTF-8.
     */
    @Override
    public String getContentType() {
        // The charset is appended even when setContentType got none: after setContentType of
        // image/png this gives image/png;charset=UTF-8.
        return contentType + ";charset=" + characterEncoding;
    }

    /**
     * A charset in the type becomes the character encoding; null or empty is ignored.
     */
    @Override
    public void setContentType(String type) {
        if (type == null || type.isEmpty()) {
            return;
        }
        // For application/json; charset=GBK the encoding becomes GBK and the type
        // application/json; a type without charset keeps the current encoding.
        CharSequence charset = HttpUtil.getCharsetAsSequence(type);
        if (charset != null) {
            characterEncoding = charset.toString();
        }
        contentType = HttpUtil.getMimeType(type).toString();
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public void setCharacterEncoding(String charset) {
        // A null charset is ignored so the encoding never becomes null, which the writer and
        // getContentType rely on.
        if (charset != null) {
            this.characterEncoding = charset;
        }
    }

    /**
     * Only sets the status; the body is what the handler wrote.
     */
    @Override
    public void sendError(int sc, String msg) {
        setStatus(sc);
    }

    @Override
    public void sendError(int sc) {
        setStatus(sc);
    }

    @Override
    public void sendRedirect(String location) {
        // The location is stored exactly as given, not made absolute, and the status becomes 302.
        setStatus(SC_FOUND);
        setHeader(HttpHeaderNames.LOCATION.toString(), location);
    }

    @Override
    public void setStatus(int sc, String sm) {
        // The status message sm is dropped.
        setStatus(sc);
    }

    /**
     * Cookies are discarded and URLs come back unchanged.
     */
    @Override
    public void addCookie(Cookie cookie) { }

    @Override
    public String encodeURL(String url) { return url; }

    @Override
    public String encodeRedirectURL(String url) { return url; }

    @Override
    public String encodeUrl(String url) { return url; }

    @Override
    public String encodeRedirectUrl(String url) { return url; }

    /**
     * Length, buffer and reset calls have no effect: Content-Length comes from the buffer when
     * sending, isCommitted is always false, and reset or resetBuffer leave written bytes in place.
     */
    @Override
    public void setContentLength(int len) { }

    @Override
    public void setContentLengthLong(long len) { }

    @Override
    public void setBufferSize(int size) { }

    @Override
    public int getBufferSize() { return 0; }

    @Override
    public void flushBuffer() { }

    @Override
    public void resetBuffer() { }

    @Override
    public boolean isCommitted() { return false; }

    @Override
    public void reset() { }

    @Override
    public void setLocale(Locale loc) { }

    @Override
    public Locale getLocale() { return null; }

}

/*
 * Adapts a plain InputStream to the ServletInputStream API. Reads and close go straight to the
 * source stream, while isReady and isFinished are both derived from its available() count. A
 * ReadListener can be stored and read back, but nothing here calls it.
 */
package gamebase.net.http.netty.base.stream;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyServletInputStream extends ServletInputStream {

    private static Logger logger = LoggerFactory.getLogger(NettyServletInputStream.class);

    private InputStream sourceStream;
    private ReadListener listener;

    public NettyServletInputStream(InputStream sourceStream, ReadListener readListener) {
        this.sourceStream = sourceStream;
        listener = readListener;
    }

    /**
     * The listener stays null until setReadListener is called.
     */
    public NettyServletInputStream(InputStream sourceStream) {
        this.sourceStream = sourceStream;
    }

    public InputStream getSourceStream() {
        return sourceStream;
    }

    @Override
    public int read() throws IOException {
        // Returns -1 at end of stream, following the InputStream contract.
        return sourceStream.read();
    }

    @Override
    public void close() throws IOException {
        super.close();
        sourceStream.close();
    }

    @Override
    public boolean isReady() {
        try {
            // available() counts only bytes readable without blocking, so a stream with more data
            // still to come can report not ready.
            return sourceStream != null && sourceStream.available() > 0;
        } catch (IOException e) {
            logger.error("isReady error:", e);
            return false;
        }
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        this.listener = readListener;
    }

    @Override
    public boolean isFinished() {
        try {
            // Zero available bytes counts as finished. An IOException is reported as not finished.
            return sourceStream.available() <= 0;
        } catch (IOException e) {
            logger.error("isFinished error:", e);
            return false;
        }
    }

    public ReadListener getListener() {
        return listener;
    }

}

/*
 * Builds each accepted socket's pipeline for the HTTP server: optional TLS, then request decoding,
 * response encoding and aggregation into full requests, then the servlet-style handler. Settings
 * come from an HttpConfig that starts at its defaults and is replaced by init. When HTTPS is on, a
 * TLS context is built from a JKS keystore taken from a configured file or from the classpath.
 */
package gamebase.net.http.netty;

import com.google.common.io.Resources;

import gamebase.net.http.base.HttpConfig;
import gamebase.net.http.base.HttpHandlerService;
import gamebase.net.http.netty.base.core.NettyServletContext;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.ssl.SslHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP服务的Channel初始化器
 */
public class NettyHttpInitializer extends ChannelInitializer<SocketChannel> {
    private NettyServletContext servletContext;
    private HttpHandlerService handlerManager;
    private HttpConfig httpConfig = new HttpConfig();

    public NettyHttpInitializer(NettyServletContext servletContext, HttpHandlerService handlerManager) {
        this.servletContext = servletContext;
        this.handlerManager = handlerManager;
    }


    /**
     * Needs to be called before channels connect; channels set up earlier keep the default config.
     */
    public void init(HttpConfig httpConfig) {
        this.httpConfig = httpConfig;
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();
        // TLS goes first in the pipeline so the HTTP decoder only ever sees decrypted bytes.
        if (httpConfig.isUseHttps()) {
            SSLEngine sslEngine = getSslContext().createSSLEngine();
            sslEngine.setUseClientMode(false);
            p.addLast(new SslHandler(sslEngine));
        }

        p.addLast("decoder", new HttpRequestDecoder());// 负责解码 byte[] --> HttpRequest
        p.addLast("encoder", new HttpResponseEncoder());// 负责编码 HttpResponse --> byte[]
        // The aggregator yields the FullHttpRequest that the handler's generic type requires; the
        // limit comes from config.
        p.addLast("aggregator", new HttpObjectAggregator(httpConfig.getMaxContentLength()) {
            @Override
            protected void handleOversizedMessage(ChannelHandlerContext ctx, HttpMessage oversized) throws Exception {
                super.handleOversizedMessage(ctx, oversized);
                // After the default oversize handling has run, the thrown exception goes on to the
                // handler's exceptionCaught, which closes the channel and logs it, since it is not
                // an IOException.
                throw new UnsupportedOperationException("Message Oversized");
            }
        });
        p.addLast("servlet", new NettyHttpHandler(servletContext, handlerManager));
    }

    /**
     * Called from initChannel, so a fresh TLS context and keystore read happen for every HTTPS
     * connection.
     */
    public SSLContext getSslContext() throws Exception {
        // The same password unlocks both the keystore and the private keys in it.
        char[] passArray = httpConfig.getHttpsCertPassword().toCharArray();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("JKS");

        InputStream inputStream;
        // With no path configured the keystore is read from the classpath; a missing resource
        // throws.
        if (StringUtils.isEmpty(httpConfig.getHttpsCertPath())) {
            inputStream = Resources.getResource(NettyHttpInitializer.class, "/https.jks").openStream();
        } else {
            inputStream = new FileInputStream(httpConfig.getHttpsCertPath());
        }
        try (InputStream in = inputStream) {
            ks.load(in, passArray);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, passArray);
        // Null trust managers and random source mean the JDK defaults are used; only server key
        // material is supplied.
        sslContext.init(kmf.getKeyManagers(), null, null);
        return sslContext;
    }
}

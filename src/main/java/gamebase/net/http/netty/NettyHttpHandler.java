/*
 * Serves HTTP requests that arrive as whole aggregated messages, either by passing them to a
 * servlet filter chain registered for the URI or by reflectively calling a handler method that the
 * handler service maps to that URI. For a handler, the declared return type picks the path: void
 * methods write to the response themselves, String results are encrypted per the interface's
 * security type and written, and CompletionStage<String> results are written when they complete.
 * Requests and responses are wrapped in servlet-style objects, and a single sendResponse turns the
 * wrapper into a Netty response. Two marks stored on the request make each request get exactly one
 * reply across the synchronous and asynchronous paths.
 */
package gamebase.net.http.netty;

import gamebase.net.base.enums.SecurityEnum;
import gamebase.net.http.base.HttpHandlerService;
import gamebase.net.http.base.HttpInterfaceConfig;
import gamebase.net.http.base.HttpMethodEnum;
import gamebase.net.http.base.HttpSecurityUtil;
import gamebase.net.http.netty.base.core.NettyServletContext;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.concurrent.CompletionStage;

import javax.servlet.FilterChain;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shareable because per-request state lives in the request and response wrappers, not in fields.
 */
@ChannelHandler.Sharable
public class NettyHttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
    private static final Logger logger = LoggerFactory.getLogger(NettyHttpHandler.class);
    /**
     * Set by sendResponse once a reply has been written, so later paths do not answer the same
     * request twice.
     */
    private static final String REQUEST_RESOLVED_MARK = "_REQUEST_RESOLVED_";
    /**
     * Set when a handler returns a future, telling the finally block to leave the reply to the
     * future's callbacks.
     */
    private static final String HANDLER_ASYNC_MARK = "_HANDLER_ASYNC_MARK_";
    private final NettyServletContext servletContext;
    private final HttpHandlerService handlerService;


    public NettyHttpHandler(NettyServletContext servletContext, HttpHandlerService handlerManager) {
        this.servletContext = servletContext;
        this.handlerService = handlerManager;
    }


    @Override
    public void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) {
        // An interim 100 Continue is sent before processing when the client asked for one.
        if (HttpUtil.is100ContinueExpected(msg)) {
            ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE));
        }

        NettyHttpRequest request = new NettyHttpRequest(ctx, msg, servletContext);
        // 将数据拷贝出来
        ByteBuf content = msg.content();
        // The body is copied so handlers and decryption can read it as a plain array, independent
        // of the Netty buffer.
        byte[] data = new byte[content.readableBytes()];
        content.readBytes(data);
        request.setContent(data);
        // 数据读取完成后,需要把指针重置回0
        content.readerIndex(0);
        NettyHttpResponse response = new NettyHttpResponse();

        FilterChain filterChain = servletContext.getFilterChain(request.getRequestURI());
        try {
            if (filterChain != null) {
                filterChain.doFilter(request, response);
            } else {
                // An unrecognised method name makes valueOf throw, which the catch below turns
                // into a 500.
                HttpMethodEnum method = HttpMethodEnum.valueOf(request.getMethod());
                HttpInterfaceConfig httpMethodConfig = handlerService.getHttpInterfaceConfig(request.getRequestURI());
                // An unmapped URI and a method that does not match the configured one both get the
                // same 404 reply.
                if (httpMethodConfig == null || httpMethodUnsupported(method, httpMethodConfig.getHttpMethod())) {
                    response.setStatus(404);
                    response.getWriter().print("404 not found");
                    response.getWriter().flush();
                } else {
                    Class<?> returnType = httpMethodConfig.getMethod().getReturnType();
                    SecurityEnum securityType = SecurityEnum.getSecurityEnum(httpMethodConfig.getSecurityType());
                    PrintWriter responseWriter = response.getWriter();
                    if (void.class.isAssignableFrom(returnType)) {
                        // Void handlers receive the request and response and write their own body;
                        // the finally block still sends it.
                        httpMethodConfig.getMethod().invoke(httpMethodConfig.getHandler(), request, response);
                    } else if (String.class.isAssignableFrom(returnType)) {
                        String resStr = doInvoke(securityType, httpMethodConfig, request, data);
                        resStr = HttpSecurityUtil.encryptString(securityType, resStr);
                        responseWriter.print(resStr);
                        responseWriter.flush();
                    } else if (isAsync(httpMethodConfig.getMethod())) {
                        CompletionStage<String> stage = doInvoke(securityType, httpMethodConfig, request, data);
                        // The mark is set only after doInvoke returns, so if the invocation
                        // throws, the catch and finally still answer synchronously with 500.
                        request.put(HANDLER_ASYNC_MARK, HANDLER_ASYNC_MARK);// 表示异步处理请求
                        stage.thenAccept(asyncResStr -> {
                            asyncResStr = HttpSecurityUtil.encryptString(securityType, asyncResStr);
                            responseWriter.print(asyncResStr);
                            responseWriter.flush();

                            sendResponse(ctx, request, response);
                        }).exceptionally(asyncError -> {
                            logger.error("handle async error:", asyncError);
                            // The check avoids a second reply when the failure came after a reply
                            // had already been written.
                            if (request.get(REQUEST_RESOLVED_MARK) == null) {
                                response.setStatus(500);// 如果未响应，则返回500
                                sendResponse(ctx, request, response);
                            }
                            return null;
                        });
                    } else {
                        throw new UnsupportedOperationException("unsupported return value of interface implementation: " + httpMethodConfig.getMethod());
                    }
                }
            }
        } catch (Throwable throwable) {
            logger.error("handle error:", throwable);
            // The status is set here and the finally block sends it, unless the request is already
            // marked async or resolved.
            response.setStatus(500);
        } finally {
            // 1. 如果是异步方式,则不在此处返回。此处需要空出来,让线程可以继续工作。
            // 2. 如果已经执行完成,也是不需要再发送结果的。因为在异步流程中,可能某一个步骤的异常,将请求响应了
            if (request.get(HANDLER_ASYNC_MARK) == null && request.get(REQUEST_RESOLVED_MARK) == null) {
                sendResponse(ctx, request, response);
            }
        }
    }

    private boolean httpMethodUnsupported(HttpMethodEnum input, HttpMethodEnum defined) {
        // UNLIMITED accepts any request method; otherwise input and defined must match exactly.
        return input != defined && defined != HttpMethodEnum.UNLIMITED;
    }

    /**
     * Only CompletionStage<String> counts as async; a stage with any other type argument falls
     * through to the unsupported branch.
     */
    private boolean isAsync(Method method) {
        Class<?> returnType = method.getReturnType();
        if (CompletionStage.class.isAssignableFrom(returnType)) {
            return String.class.equals(((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0]);
        } else {
            return false;
        }
    }

    /**
     * CLEAR handlers take only the request; every other security type has the raw body decrypted
     * to a String and passed as a second argument. The result is cast unchecked to whatever type
     * the caller assigns.
     */
    private <T> T doInvoke(SecurityEnum securityType, HttpInterfaceConfig httpMethodConfig, NettyHttpRequest request, byte[] data) throws InvocationTargetException, IllegalAccessException {
        T ret;
        if (securityType == SecurityEnum.CLEAR) {
            ret = (T) httpMethodConfig.getMethod().invoke(httpMethodConfig.getHandler(), request);
        } else {
            String requestStr = HttpSecurityUtil.decryptString(securityType, data);
            ret = (T) httpMethodConfig.getMethod().invoke(httpMethodConfig.getHandler(), request, requestStr);
        }
        return ret;
    }

    protected void sendResponse(ChannelHandlerContext ctx, NettyHttpRequest servletRequest, NettyHttpResponse servletResponse) {
        // The integer status is mapped to Netty's status object, so for example 404 becomes
        // NOT_FOUND.
        HttpResponseStatus status = HttpResponseStatus.valueOf(servletResponse.getStatus());
        ByteBuf content = Unpooled.wrappedBuffer(servletResponse.getContentAsByteArray());
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, content);

        for (String headerName : servletResponse.getHeaderNames()) {
            for (String h : servletResponse.getHeaders(headerName)) {
                response.headers().add(headerName, h);
            }
        }
        // Set after the header copy, so these two override any Content-Type or Content-Length the
        // handler added.
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, servletResponse.getContentType());
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());

        boolean isKeepAlive = HttpUtil.isKeepAlive(servletRequest.getRequest());
        if (isKeepAlive) {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        } else {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        }

        ChannelFuture future = ctx.writeAndFlush(response);
        // Marked right after the write is queued, not when it completes, so other paths see the
        // request as answered at once.
        servletRequest.put(REQUEST_RESOLVED_MARK, REQUEST_RESOLVED_MARK);
        if (!isKeepAlive) {
            // Without keep-alive the connection closes only after the write finishes, so the
            // client still receives the body.
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * 处理通道异常,关闭连接;对端断开连接的IO异常不记录日志
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
        if (cause instanceof IOException) {
            String exStr = cause.getMessage();
            // These messages cover a peer dropping the connection, which is routine and not worth
            // an error log.
            if (StringUtils.contains(exStr, "Connection reset by peer")
                    || StringUtils.contains(exStr, "远程主机强迫关闭了一个现有的连接")
                    || StringUtils.contains(exStr, "断开的管道")) {
                return;
            }
        }
        logger.error("exceptionCaught:" + ctx, cause);
    }

    /**
     * 读取数据结束时，进行推送剩余数据
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        ctx.flush();
        super.channelReadComplete(ctx);
    }

    /**
     * 触发用户事件，当空闲事件触发时，关闭channel
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            ctx.close();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}

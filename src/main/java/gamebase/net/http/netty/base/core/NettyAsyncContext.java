/*
 * An AsyncContext bound to a Netty channel context that stands in for a servlet container's async
 * support. startAsync records the request and response pair and sets the async flag. dispatch runs
 * a filter chain, looked up by path from NettyServletContext, on the channel's executor. complete
 * notifies listeners and then closes the response output stream. Both dispatch and complete use
 * the response that startAsync stored and the listener list that addListener fills, so startAsync
 * has to come first.
 */
package gamebase.net.http.netty.base.core;

import com.google.common.collect.ImmutableList;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyAsyncContext implements AsyncContext {

    private static Logger logger = LoggerFactory.getLogger(NettyAsyncContext.class);

    private ServletRequest servletRequest;
    private ChannelHandlerContext ctx;
    private ServletResponse servletResponse;
    private boolean asyncStarted;
    private List<AsyncListener> listeners;
    /**
     * Returned by getTimeout as 10000 until setTimeout replaces it.
     */
    private long timeout = 10000;

    /**
     * The response stays null and asyncStarted false until startAsync is called.
     */
    public NettyAsyncContext(ServletRequest servletRequest, ChannelHandlerContext ctx) {
        this.servletRequest = servletRequest;
        this.ctx = ctx;
        listeners = new ArrayList<>();
    }

    /**
     * This replaces the request given to the constructor and returns this same object, so every
     * later call works on one shared context.
     */
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
        this.servletRequest = servletRequest;
        this.servletResponse = servletResponse;
        this.asyncStarted = true;
        return this;
    }

    @Override
    public ServletRequest getRequest() {
        return servletRequest;
    }

    @Override
    public ServletResponse getResponse() {
        return servletResponse;
    }

    @Override
    public boolean hasOriginalRequestAndResponse() {
        return true;
    }

    @Override
    public void dispatch() {
        // The path is rebuilt as servlet path plus path info, for example "/api" and "/x" give
        // "/api/x". A request that is not an HttpServletRequest makes this a no-op.
        if (servletRequest instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) this.servletRequest;
            String path = request.getServletPath();
            String pathInfo = request.getPathInfo();
            if (null != pathInfo) {
                path = path + pathInfo;
            }
            dispatch(path);
        }
    }

    @Override
    public void dispatch(String path) {
        this.dispatch(servletRequest.getServletContext(), path);
    }

    @Override
    public void dispatch(ServletContext context, String path) {
        // This cast throws ClassCastException for a non-HTTP request. The attributes record the
        // request's current path parts under the servlet-standard async keys before the chain
        // runs.
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        httpRequest.setAttribute("javax.servlet.async.context_path", httpRequest.getContextPath());
        httpRequest.setAttribute("javax.servlet.async.path_info", httpRequest.getPathInfo());
        httpRequest.setAttribute("javax.servlet.async.query_string", httpRequest.getQueryString());
        httpRequest.setAttribute("javax.servlet.async.request_uri", httpRequest.getRequestURI());
        httpRequest.setAttribute("javax.servlet.async.servlet_path", httpRequest.getServletPath());
        // The context must be a NettyServletContext, or this cast throws.
        FilterChain filterChain = ((NettyServletContext) context).getFilterChain(path);
        // The chain runs later on the channel's executor, so dispatch returns before the filters
        // run.
        ctx.executor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        filterChain.doFilter(httpRequest, servletResponse);
                    } finally {
                        // Iterating a snapshot keeps a listener added during notification from
                        // breaking the loop.
                        for (AsyncListener listener : ImmutableList.copyOf(listeners)) {
                            listener.onComplete(new AsyncEvent(NettyAsyncContext.this));
                        }
                    }
                } catch (Exception e) {
                    // The listeners are told of completion even when the chain fails; a failure
                    // is logged, and a listener that throws skips the remaining ones.
                    logger.error("dispatch error:", e);
                }
            }
        });
    }

    @Override
    public void complete() {
        // Listeners are told first and the output stream is closed after, also when a listener
        // throws; the error is only logged.
        try {
            try {
                // Unlike dispatch, this iterates the live list and passes the stored request and
                // response in each event.
                for (AsyncListener listener : listeners) {
                    listener.onComplete(new AsyncEvent(this, servletRequest, servletResponse));
                }
            } finally {
                servletResponse.getOutputStream().close();
            }
        } catch (Exception e) {
            logger.error("complete error:", e);
        }
    }

    @Override
    public void start(Runnable run) {
        // The task runs on the same executor as dispatched chains. Object.class is only the value
        // the returned Future yields.
        ctx.executor().submit(run, Object.class);
    }

    @Override
    public void addListener(AsyncListener listener) {
        // Listeners are notified in the order they were added, and duplicates are kept.
        listeners.add(listener);
    }

    @Override
    public void addListener(AsyncListener listener, ServletRequest servletRequest, ServletResponse servletResponse) {
    }

    @Override
    public <T extends AsyncListener> T createListener(Class<T> clazz) throws ServletException {
        return null;
    }

    @Override
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    /**
     * True once startAsync has been called.
     */
    public boolean isAsyncStarted() {
        return asyncStarted;
    }

}

/*
 * Serves as the ServletContext of the Netty HTTP server, keeping attributes and init parameters in
 * concurrent maps and passing log calls to an SLF4J logger. getFilterChain gives null, so no
 * servlet filter runs before the handlers. It reports Servlet 3.1 and an empty context path, while
 * resource, dispatcher, servlet, filter, session and listener methods return null or empty values
 * or do nothing.
 */
package gamebase.net.http.netty.base.core;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServletContext of the Netty HTTP server. No servlet or filter is mapped, so getFilterChain
 * answers null and every request goes to the @HttpInterface handlers; attributes and init
 * parameters are kept, registration does nothing.
 */
public class NettyServletContext implements ServletContext {

    /**
     * Target of the log methods: plain messages go out at info, messages with an exception at
     * error.
     */
    private static Logger logger = LoggerFactory.getLogger(NettyServletContext.class);

    /**
     * A concurrent map, so null names throw NullPointerException, and setAttribute removes the
     * name instead of storing a null value.
     */
    private Map<String, Object> attributes = new ConcurrentHashMap<>();
    /**
     * Likewise rejects null names and values with NullPointerException.
     */
    private Map<String, String> initParameters = new ConcurrentHashMap<>();

    /**
     * The servlet filter chain mapped to the path, or null when none is.
     */
    public FilterChain getFilterChain(String path) {
        // The answer does not depend on path: it is null for each one.
        return null;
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
    public void setAttribute(String name, Object object) {
        if (object == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, object);
        }
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public String getInitParameter(String name) {
        return initParameters.get(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(initParameters.keySet());
    }

    /**
     * False, and nothing changes, when the parameter is already set.
     */
    @Override
    public boolean setInitParameter(String name, String value) {
        // putIfAbsent makes check and store one atomic step: setInitParameter of mode to a returns
        // true, a later one of mode to b returns false and mode stays a.
        return initParameters.putIfAbsent(name, value) == null;
    }

    @Override
    public String getContextPath() {
        // Empty, matching the empty context path each NettyHttpRequest reports.
        return "";
    }

    @Override
    public int getMajorVersion() {
        // Declared and effective versions both report Servlet 3.1.
        return 3;
    }

    @Override
    public int getMinorVersion() {
        return 1;
    }

    @Override
    public int getEffectiveMajorVersion() {
        return 3;
    }

    @Override
    public int getEffectiveMinorVersion() {
        return 1;
    }

    @Override
    public void log(String msg) {
        logger.info(msg);
    }

    @Override
    public void log(Exception exception, String msg) {
        // The parameter order differs from SLF4J's, so the message is passed first and the
        // exception second.
        logger.error(msg, exception);
    }

    @Override
    public void log(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    /**
     * No resources are served: lookups of contexts, mime types, paths, URLs and streams return
     * null.
     */
    @Override
    public ServletContext getContext(String uripath) { return null; }

    @Override
    public String getMimeType(String file) { return null; }

    @Override
    public Set<String> getResourcePaths(String path) { return null; }

    @Override
    public URL getResource(String path) { return null; }

    @Override
    public InputStream getResourceAsStream(String path) { return null; }

    /**
     * With no dispatchers or servlets held, these give null or empty enumerations.
     */
    @Override
    public RequestDispatcher getRequestDispatcher(String path) { return null; }

    @Override
    public RequestDispatcher getNamedDispatcher(String name) { return null; }

    @Override
    public Servlet getServlet(String name) { return null; }

    @Override
    public Enumeration<Servlet> getServlets() { return Collections.emptyEnumeration(); }

    @Override
    public Enumeration<String> getServletNames() { return Collections.emptyEnumeration(); }

    @Override
    public String getRealPath(String path) { return null; }

    @Override
    public String getServerInfo() { return null; }

    @Override
    public String getServletContextName() { return null; }

    /**
     * Registration returns null and stores nothing, so a caller that chains addMapping or similar
     * onto the result gets NullPointerException.
     */
    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, String className) { return null; }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) { return null; }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) { return null; }

    @Override
    public <T extends Servlet> T createServlet(Class<T> clazz) { return null; }

    @Override
    public ServletRegistration getServletRegistration(String servletName) { return null; }

    @Override
    public Map<String, ? extends ServletRegistration> getServletRegistrations() { return Collections.emptyMap(); }

    /**
     * As with servlets, filters are neither created nor registered, and the registration maps are
     * empty.
     */
    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, String className) { return null; }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) { return null; }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) { return null; }

    @Override
    public <T extends Filter> T createFilter(Class<T> clazz) { return null; }

    @Override
    public FilterRegistration getFilterRegistration(String filterName) { return null; }

    @Override
    public Map<String, ? extends FilterRegistration> getFilterRegistrations() { return Collections.emptyMap(); }

    /**
     * No session tracking: the cookie config is null, the mode sets are empty and setting modes is
     * ignored.
     */
    @Override
    public SessionCookieConfig getSessionCookieConfig() { return null; }

    @Override
    public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) { }

    @Override
    public Set<SessionTrackingMode> getDefaultSessionTrackingModes() { return Collections.emptySet(); }

    @Override
    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() { return Collections.emptySet(); }

    /**
     * Listeners are dropped and createListener gives null.
     */
    @Override
    public void addListener(String className) { }

    @Override
    public <T extends EventListener> void addListener(T t) { }

    @Override
    public void addListener(Class<? extends EventListener> listenerClass) { }

    @Override
    public <T extends EventListener> T createListener(Class<T> clazz) { return null; }

    @Override
    public JspConfigDescriptor getJspConfigDescriptor() { return null; }

    /**
     * Returns null, so no class can be loaded through this context.
     */
    @Override
    public ClassLoader getClassLoader() { return null; }

    @Override
    public void declareRoles(String... roleNames) { }

    @Override
    public String getVirtualServerName() { return null; }

}

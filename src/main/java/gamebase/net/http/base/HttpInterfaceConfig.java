/*
 * Registration record for one endpoint. It pairs a handler instance with the reflected method to
 * call, plus the declared HTTP method and security type byte. invoke passes the servlet request as
 * the only argument, so the method must accept a single request parameter and return a String or
 * null.
 */
package gamebase.net.http.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

public class HttpInterfaceConfig {

    // 方法
    private Method method;
    // 接口处理器
    private IHttpHandler handler;
    // http方法名
    private HttpMethodEnum httpMethod;
    // 安全类型
    private byte securityType;

    public HttpInterfaceConfig(IHttpHandler handler, Method method, HttpMethodEnum httpMethod, byte securityType) {
        this.handler = handler;
        this.method = method;
        this.httpMethod = httpMethod;
        this.securityType = securityType;
    }

    public String invoke(HttpServletRequest request) throws InvocationTargetException, IllegalAccessException {
        // An exception thrown inside the handler method arrives wrapped in
        // InvocationTargetException, and a non-String return raises ClassCastException.
        return (String) method.invoke(handler, request);
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Setters replace fields in place, which changes what every later lookup of this path
     * receives.
     */
    public void setMethod(Method method) {
        this.method = method;
    }

    public IHttpHandler getHandler() {
        return handler;
    }

    public void setHandler(IHttpHandler handler) {
        this.handler = handler;
    }

    public HttpMethodEnum getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethodEnum httpMethod) {
        this.httpMethod = httpMethod;
    }

    public byte getSecurityType() {
        return securityType;
    }

    public void setSecurityType(byte securityType) {
        this.securityType = securityType;
    }

}

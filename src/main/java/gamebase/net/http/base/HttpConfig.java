/*
 * Fluent holder of HTTP server settings: each field starts from a NetConfig default, and each
 * setter returns the same instance so calls chain, as in
 * HttpConfig.newConfig().useHttps(true).maxContentLength(n).
 */
package gamebase.net.http.base;

import gamebase.net.base.config.NetConfig;

public class HttpConfig {

    // 是否启动https
    private boolean useHttps = NetConfig.DEFAULT_USE_HTTPS;
    // https证书路径
    private String httpsCertPath = NetConfig.DEFAULT_HTTPS_CERT_PATH;
    // https证书密码
    private String httpsCertPassword = NetConfig.DEFAULT_HTTPS_CERT_PASSWORD;
    // http最大请求长度
    private int maxContentLength = NetConfig.DEFAULT_HTTP_MAX_CONTENT_LENGTH;

    /**
     * Returns a fresh instance on every call, so separate servers never share one config.
     */
    public static HttpConfig newConfig() {
        return new HttpConfig();
    }

    /**
     * Setters change this instance in place rather than copying it, so every holder of the
     * reference sees the change.
     */
    public HttpConfig useHttps(boolean useHttps) {
        this.useHttps = useHttps;
        return this;
    }

    public HttpConfig httpsCertPath(String httpsCertPath) {
        this.httpsCertPath = httpsCertPath;
        return this;
    }

    public HttpConfig httpsCertPassword(String httpsCertPassword) {
        this.httpsCertPassword = httpsCertPassword;
        return this;
    }

    public HttpConfig maxContentLength(int maxContentLength) {
        this.maxContentLength = maxContentLength;
        return this;
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    public String getHttpsCertPath() {
        return httpsCertPath;
    }

    public String getHttpsCertPassword() {
        return httpsCertPassword;
    }

    public int getMaxContentLength() {
        return maxContentLength;
    }

}

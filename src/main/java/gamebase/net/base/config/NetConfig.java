/*
 * Keeps process-wide network defaults as public static, non-final fields that other code reads
 * directly, so assigning one changes it for every later reader in the JVM. The fields are not
 * volatile, so a change is best made before the threads that read it start. Sizes are in bytes:
 * the TCP receive limit is 1024*1024 = 1,048,576, the HTTP content limit ten times that, and each
 * UDP socket buffer 10,485,760.
 */
package gamebase.net.base.config;

/**
 * The read-idle default evaluates to 60*3-5 = 175. The login, disconnect and reconnect codes
 * default to 100, 200 and 300. The response and push caches default to 50 and 30 entries.
 */
public class NetConfig {

    /**
     * 读超时
     */
    public static int DEFAULT_READ_IDLE_TIME = 60 * 3 - 5;

    /**
     * TCP最大接收包大小
     */
    public static int DEFAULT_TCP_MAX_RECEIVE_LENGTH = 1024 * 1024;

    /**
     * 登录的资源号
     */
    public static int DEFAULT_LOGIN_MSG_CODE = 100;

    /**
     * 断开连接的资源号
     */
    public static int DEFAULT_DISCONNECT_MSG_CODE = 200;

    /**
     * 重连的资源号
     */
    public static int DEFAULT_RECONNECT_MSG_CODE = 300;

    /**
     * 最大响应缓存个数
     */
    public static int DEFAULT_MAX_RESPONSE_CACHE_COUNT = 50;

    /**
     * 最大推送缓存数量
     */
    public static int DEFAULT_MAX_PUSH_CACHE_COUNT = 30;

    /**
     * 消息清除调试开关
     */
    public static boolean DEFAULT_NET_MSG_CLEAR_DEBUG = false;

    /**
     * 消息解压调试开关
     */
    public static boolean DEFAULT_NET_MSG_UNCOMPRESS_DEBUG = false;

    /**
     * HTTP最大接收包大小
     */
    public static int DEFAULT_HTTP_MAX_CONTENT_LENGTH = 1024 * 1024 * 10;

    /**
     * 是否启用https
     */
    public static boolean DEFAULT_USE_HTTPS = false;

    /**
     * https证书密码
     */
    public static String DEFAULT_HTTPS_CERT_PASSWORD = "<HTTPS_CERT_PASSWORD>";

    /**
     * https证书路径
     */
    public static String DEFAULT_HTTPS_CERT_PATH = "";

    /**
     * 是否启用消息推送重试机制
     */
    public static boolean PUSH_RETRY = true;

    /**
     * 是否启用vertx https
     */
    public static boolean DEFAULT_VERTX_USE_HTTPS = false;

    /**
     * vertx https证书密码
     */
    public static String DEFAULT_VERTX_HTTPS_CERT_PASSWORD = "<VERTX_HTTPS_CERT_PASSWORD>";

    /**
     * vertx https证书路径
     */
    public static String DEFAULT_VERTX_HTTPS_CERT_PATH = "";

    /**
     * server端netty tcp是否使用epoll
     */
    public static boolean DEFAULT_TCP_USE_EPOLL = true;

    /**
     * client端netty tcp是否使用epoll
     */
    public static boolean DEFAULT_CLIENT_TCP_USE_EPOLL = true;

    /**
     * server端netty udp是否使用epoll
     */
    public static boolean DEFAULT_UDP_USE_EPOLL = true;

    /**
     * client端netty udp是否使用epoll
     */
    public static boolean DEFAULT_CLIENT_UDP_USE_EPOLL = true;

    /**
     * netty tcp sndbuf size(send缓冲区字节大小)，默认操作系统默认配置
     */
    public static int NETTY_TCP_SO_SNDBUF = 0;

    /**
     * netty tcp rcvbuf size(receive缓冲区字节大小)，默认操作系统默认配置
     */
    public static int NETTY_TCP_SO_RCVBUF = 0;

    /**
     * netty udp sndbuf size(send缓冲区字节大小)，默认支持10M
     */
    public static int NETTY_UDP_SO_SNDBUF = 1024 * 1024 * 10;

    /**
     * netty udp rcvbuf size(receive缓冲区字节大小)，默认支持10M
     */
    public static int NETTY_UDP_SO_RCVBUF = 1024 * 1024 * 10;
}

package gamebase.net.base.push;

/**
 * 系统通知的资源号
 */
public class NotifyMsgCode {

    /**
     * 被顶号,发给被新登录顶替的旧连接
     */
    public static final int BE_REPLACED = 400;
}

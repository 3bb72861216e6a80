/*
 * Static factories that fill a new NetMsg with the type, package kind and fields each message kind
 * needs. Request, response, push, notify, confirmation and error messages differ only in which
 * fields they set, and the rest keep NetMsg defaults: -1 ids, NULL enums and an empty body. The
 * handshake builder does the real work. It packs the channel's connectId, its security and
 * compression settings and the broadcast settings into one buffer, then encrypts that buffer with
 * an RSA public key.
 */
package gamebase.net.base.msg;

import gamebase.net.base.channel.NetChannel;
import gamebase.net.base.enums.DataErrorEnum;
import gamebase.net.base.enums.NetErrorEnum;
import gamebase.net.base.enums.PackageEnum;
import gamebase.net.base.util.NetSecurityUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.security.PublicKey;

/**
 * 网络消息的工具类
 */
public class NetMsgUtil {

    /**
     * 获得握手消息
     * 信息解析顺序
     * <ul>
     * <li>channel connectId字符串字节的长度，2个字节</li>
     * <li>channel connectId 的字节数据</li>
     * <li>channel 请求纯文本与进行安全加密类型，1个字节</li>
     * <li>channel 压缩方式，1个字节</li>
     * <li>channel 请求纯文本与进行安全加密的密钥数据的长度，2个字节</li>
     * <li>channel 请求纯文本与进行安全加密的密钥数据的字节数据</li>
     * <li>channel 广播的纯文本与进行安全加密类型，1个字节</li>
     * <li>channel 广播压缩方式，1个字节</li>
     * <li>channel 广播安全加密的密钥数据的长度，2个字节</li>
     * <li>channel 广播安全加密的密钥数据的字节数据</li>
     * </ul>
     * 加密方式使用rsa公钥
     *
     * @param channel                          通讯管道
     * @param publicKey                        rsa的公钥
     * @param broadcastCompressTypeByte        广播压缩方式
     * @param broadcastSecurityTypeByte        广播的安全方式
     * @param broadcastSecurityDataKeyByte     广播的安全数据key
     */
    public static NetMsg buildHandshakeMsg(NetChannel channel, PublicKey publicKey, byte broadcastCompressTypeByte, byte broadcastSecurityTypeByte, byte[] broadcastSecurityDataKeyByte) throws Exception {
        // channel connectId字节数据
        byte[] connectIdByte = channel.getConnectId().getBytes();
        // channel 请求安全加密配置数据
        byte[] dataKeyByte = channel.getSecurityConfig().getSecurityConfigArray();
        // channel 请求安全加密类型
        byte securityType = channel.getSecurityType().getKey();
        // channel 压缩类型
        byte compType = channel.getCompressType().getKey();
        // The capacity equals exactly the bytes written below; e.g. a 3-byte connectId with two
        // 16-byte keys gives 2+3+1+1+2+16+1+1+2+16 = 45. The heap buffer's backing array handed to
        // encryption therefore holds only written bytes.
        ByteBuf r = Unpooled.buffer(
                //connectId为字符串
                //首先是字符串字节的长度
                //然后是字符串字节的数据
                2 + connectIdByte.length
                //请求安全加密类型
                +1
                //压缩方式
                +1
                //安全方式实现的配置数据
                //首先是配置数据字节数据长度
                //然后是配置数据字节数据
                + 2 + dataKeyByte.length
                //广播安全加密类型
                + 1
                //广播压缩方式
                + 1
                //首先是配置数据字节数据长度
                //然后是配置数据字节数据
                + 2 + broadcastSecurityDataKeyByte.length
        );
        // 第一步写入channel connectId
        r.writeShort(connectIdByte.length);
        // The two-byte length written just before tells the reader where the variable-length
        // connectId ends; both keys below use the same length-then-bytes pattern.
        r.writeBytes(connectIdByte);
        // 第二步写入请求安全加密类型
        r.writeByte(securityType);
        // 第三步写入压缩类型
        r.writeByte(compType);
        // 第四步写入安全加密配置数据
        r.writeShort(dataKeyByte.length);
        r.writeBytes(dataKeyByte);
        // 第五步写入广播安全加密类型
        r.writeByte(broadcastSecurityTypeByte);
        // 第六步写入广播压缩类型
        r.writeByte(broadcastCompressTypeByte);
        // 第七步写入广播安全加密配置数据
        r.writeShort(broadcastSecurityDataKeyByte.length);
        r.writeBytes(broadcastSecurityDataKeyByte);

        // 需要使用rsa加密
        byte[] encrypted = NetSecurityUtil.rsaPublicKeyEncrypt(r.array(), publicKey);

        // 加密完成之后返回数据
        NetMsg retMessage = new NetMsg();
        // Only the type and encrypted body are set; requestId, msgCode and packageType keep their
        // defaults of -1, -1 and NULL.
        retMessage.setType(NetMsgEnum.HANDSHAKE);
        retMessage.setData(encrypted);
        return retMessage;
    }

    /**
     * 响应消息
     */
    public static NetMsg buildResponseMsg(int msgCode, int requestId, byte[] data) {
        // The caller's requestId is copied in so the peer can match this response to its request.
        NetMsg response = new NetMsg();
        response.setType(NetMsgEnum.DATA);
        response.setPackageType(PackageEnum.RESPONSE);
        response.setMsgCode(msgCode);
        response.setRequestId(requestId);
        response.setData(data);
        return response;
    }

    /**
     * 推送消息
     */
    public static NetMsg buildPushMsg(int msgCode, byte[] data,int pushRequestId) {
        // NetMsg(int) already sets type DATA, so only request id, body and package kind are added
        // here.
        NetMsg pushMsg = new NetMsg(msgCode);
        pushMsg.setRequestId(pushRequestId);
        pushMsg.setData(data);
        pushMsg.setPackageType(PackageEnum.PUSH);
        return pushMsg;
    }

    /**
     * 通知消息
     */
    public static NetMsg buildNotifyMsg(int msgCode, byte[] data) {
        // No request id is set, so a notify keeps -1, unlike a push, which carries pushRequestId.
        NetMsg notifyMsg = new NetMsg(msgCode);
        notifyMsg.setData(data);
        notifyMsg.setPackageType(PackageEnum.NOTIFY);
        return notifyMsg;
    }

    /**
     * 构建netty的错误消息
     *
     * @param code error Code
     * @return Message
     */
    public static NetMsg buildNetErrorMsg(NetErrorEnum code) {
        // Netty writes the int big-endian, so e.g. CRC_CHECK_ERROR (key 3) becomes the body 00 00
        // 00 03, and the backing array is exactly those 4 bytes.
        ByteBuf b = Unpooled.buffer(4);
        b.writeInt(code.getKey());
        NetMsg retMessage = new NetMsg();
        retMessage.setType(NetMsgEnum.ERROR);
        retMessage.setData(b.array());
        return retMessage;
    }

    /**
     * 构建net message 的错误消息
     *
     * @param error     数据处理的错误类型
     * @param requestId 请求序号
     * @return Message
     */
    public static NetMsg buildDataErrorMsg(DataErrorEnum error, int requestId) {
        // Built as a RESPONSE with the failed request's id so the peer can pair the error with its
        // request; msgCode stays -1 and the body stays empty.
        NetMsg retMessage = new NetMsg();
        retMessage.setType(NetMsgEnum.DATA);
        retMessage.setPackageType(PackageEnum.RESPONSE);
        retMessage.setDataErrorType(error);
        retMessage.setRequestId(requestId);
        return retMessage;
    }

    /**
     * 构建帧通知消息
     * @param msgCode  协议号
     * @param rid 消息的rid
     * @return 消息
     */
    public static NetMsg buildFrameNotifyMsg(int msgCode, String rid) {
        // The body is empty; only the code and rid identify the frame.
        NetMsg retMessage = new NetMsg();
        retMessage.setPackageType(PackageEnum.NOTIFY);
        retMessage.setType(NetMsgEnum.DATA);
        retMessage.setMsgCode(msgCode);
        retMessage.setRid(rid);
        retMessage.setData(new byte[0]);
        return retMessage;
    }

    /**
     * 构建推送消息确认
     */
    public static NetMsg buildPushConfirmMsg(int requestId) {
        // Sends the push's request id back under PUSH_CONFIRM; msgCode stays -1 and the body stays
        // empty.
        NetMsg retMessage = new NetMsg();
        retMessage.setPackageType(PackageEnum.PUSH_CONFIRM);
        retMessage.setType(NetMsgEnum.DATA);
        retMessage.setRequestId(requestId);
        return retMessage;
    }


    /**
     * 构建初始化消息
     * <ul>
     * <li>类型：{@link NetMsgEnum#INIT} </li>
     * <li>序号：-1</li>
     * </ul>
     *
     * @return 初始化消息
     */
    public static NetMsg buildInitMsg() {
        // Only the type is set, so the request id is -1 and the package kind is NULL, as the
        // javadoc lists.
        NetMsg reqMsg = new NetMsg();
        reqMsg.setType(NetMsgEnum.INIT);
        return reqMsg;
    }

    /**
     * 构建请求消息
     *
     * @param requestId 请求序号
     * @param msgCode   消息协议号
     * @param data      消息的数据对象
     * @param version   版本号
     */
    public static NetMsg buildRequestMsg(String rid, int requestId, int msgCode, byte[] data, String version) {
        NetMsg reqMsg = new NetMsg();
        reqMsg.setType(NetMsgEnum.DATA);
        reqMsg.setPackageType(PackageEnum.REQUEST);
        reqMsg.setRequestId(requestId);
        reqMsg.setMsgCode(msgCode);
        reqMsg.setData(data);
        reqMsg.setRid(rid);
        reqMsg.setVersion(version);
        return reqMsg;
    }

    /**
     * 构建请求消息，默认的装包版本为空
     *
     * @param requestId 请求序号
     * @param msgCode   消息协议号
     * @param data      消息的数据对象
     */
    public static NetMsg buildRequestMsg(String rid, int requestId, int msgCode, byte[] data) {
        // Delegates with an empty version string, the same value as NetMsg's default.
        return buildRequestMsg(rid, requestId, msgCode, data, "");
    }

    /**
     * 构建ping消息
     */
    public static NetMsg buildPingMsg() {
        // Carries only the PING type; every other field keeps its default.
        NetMsg retMessage = new NetMsg();
        retMessage.setType(NetMsgEnum.PING);
        return retMessage;
    }

    /**
     * 构建广播消息
     */
    public static NetMsg buildBroadcastMsg(int msgCode, byte[] dataObj) {
        // The DATA type set by the constructor is replaced with BROADCAST, while the package kind
        // becomes NOTIFY.
        NetMsg broadcastMsg = new NetMsg(msgCode);
        broadcastMsg.setType(NetMsgEnum.BROADCAST);
        broadcastMsg.setData(dataObj);
        broadcastMsg.setPackageType(PackageEnum.NOTIFY);
        return broadcastMsg;
    }


}

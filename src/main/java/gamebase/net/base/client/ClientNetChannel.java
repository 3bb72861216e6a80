/*
 * Abstract base for one client connection. It keeps the connection's handshake and encoding state
 * and builds the messages it sends, while subclasses supply the transport through connect and
 * sendMsg. The expected order starts with init, which makes an RSA key pair, stores the encoded
 * public key and sends the init message. Once the handshake succeeds, onHandshakeSucc runs the
 * optional callback and starts a heartbeat, and close stops that heartbeat. Request messages carry
 * rid and an id from a per-channel counter, and the heartbeats of every instance run on one static
 * single-thread scheduler.
 */
package gamebase.net.base.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import gamebase.net.base.enums.CompressEnum;
import gamebase.net.base.enums.SecurityEnum;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.base.msg.NetMsgUtil;
import gamebase.net.base.security.SecurityConfig;
import gamebase.net.base.util.ThreadNameFactory;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端连接基类
 *
 */
public abstract class ClientNetChannel implements IClientNetChannel {

    private static Logger logger = LoggerFactory.getLogger(ClientNetChannel.class);

    /**
     * Put into every request message built by sendDataMsg and sendRequestMsg; it stays null until
     * setRid is called.
     */
    private String rid;

    /**
     * Filled by initRSAKey; init reads its public half right after generating it.
     */
    private KeyPair keyPair;
    // 通信加解密配置
    private SecurityConfig keyConfig;
    // 连接id
    private byte[] connectId;
    // RSA公钥
    private byte[] publicKey;
    // 加解密方式
    private SecurityEnum securityType = SecurityEnum.AES;
    // 压缩方式
    private CompressEnum compressType = CompressEnum.SNAPPY;
    // 广播 加解密方式
    private SecurityEnum broadcastSecurityType = SecurityEnum.AES;
    // 广播 压缩方式
    private CompressEnum broadcastCompressType = CompressEnum.SNAPPY;
    // 广播 加解密配置
    private SecurityConfig broadcastKeyConfig;

    private Runnable handshakeSuccCallBack;

    /**
     * Starts at 0 and is read through incrementAndGet, so the first request id is 1; being atomic,
     * concurrent senders never get the same id, and after Integer.MAX_VALUE the next id wraps to
     * Integer.MIN_VALUE.
     */
    private AtomicInteger requestIdGenerator = new AtomicInteger(0);

    // 所有连接共用的定时线程池
    private static ScheduledExecutorService schedule = Executors.newScheduledThreadPool(1, new ThreadNameFactory("ClientNetChannel-schedule-Executor-"));

    /**
     * Null until the first onHandshakeSucc; closePing cancels it.
     */
    protected ScheduledFuture<?> pingFuture;

    /**
     * 处理握手成功逻辑
     */
    public void onHandshakeSucc() {
        // The callback runs on the caller's thread before the heartbeat is scheduled, so if it
        // throws, no ping task is started.
        if (handshakeSuccCallBack != null) {
            handshakeSuccCallBack.run();
        }
        // 定时发心跳包
        // 定时任务每30秒发一个ping到服务端
        pingFuture = schedule.scheduleAtFixedRate(() -> {
            // The first ping goes out 30 seconds after the handshake and then every 30 seconds;
            // the shared pool has one thread, so the pings of all channels run one after another.
            NetMsg pingMsg = NetMsgUtil.buildPingMsg();
            sendMsg(pingMsg);
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * 初始化:生成RSA密钥对并发送初始化消息
     */
    public void init() {
        // The key must exist before the public key is read just below, otherwise getKeyPair()
        // would still be null there.
        initRSAKey();
        NetMsg reqMsg = NetMsgUtil.buildInitMsg();

        // Stored before sendMsg so the encoded public key is already available while the init
        // message is being sent.
        publicKey = getKeyPair().getPublic().getEncoded();
        sendMsg(reqMsg);
    }

    /**
     * 生成RSA密钥对
     */
    public void initRSAKey() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024);
            keyPair = kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // The error is only logged and keyPair keeps its previous value, which is null on a
            // first call.
            logger.error("initRSAKey error:", e);
        }
    }

    /**
     * 发送json消息
     *
     * @param msgCode 资源号
     * @param data    数据
     * @param version 版本号
     */
    @Deprecated
    public void sendDataMsg(int msgCode, JSONObject data, String version) {
        if (data == null) {
            // A null body is sent as an empty JSON object, so the receiver always gets valid JSON
            // bytes.
            data = new JSONObject();
        }
        sendDataMsg(msgCode, JSON.toJSONBytes(data), version);
    }

    @Deprecated
    public void sendDataMsg(int msgCode, JSONObject data) {
        this.sendDataMsg(msgCode, data, "");
    }

    /**
     * 发送业务消息
     *
     * @param msgCode 资源号
     * @param data    数据
     * @param version 版本号
     */
    @Deprecated
    public void sendDataMsg(int msgCode, byte[] data, String version) {
        // The generated id is not returned here, unlike sendRequestMsg, so the caller can't match
        // a reply to this request.
        NetMsg reqMsg = NetMsgUtil.buildRequestMsg(rid, genRequestId(), msgCode, data, version);
        sendMsg(reqMsg);
    }

    @Deprecated
    public void sendDataMsg(int msgCode, byte[] data) {
        sendDataMsg(msgCode, data, "");
    }

    /**
     * 生成requestId
     */
    public int genRequestId() {
        // Pre-increment, so ids go 1, 2, 3 and so on.
        return requestIdGenerator.incrementAndGet();
    }

    /**
     * Returns the live counter, so reading or resetting it changes the sequence genRequestId hands
     * out.
     */
    public AtomicInteger getRequestIdGenerator() {
        return requestIdGenerator;
    }

    /**
     * 发送请求消息
     *
     * @param msgCode 资源号
     * @param data    数据
     * @param version 版本号
     * @return requestId
     */
    public int sendRequestMsg(int msgCode, byte[] data, String version) {
        // The id is taken before the message is built, so the returned value is exactly the id
        // inside the sent message.
        int requestId = genRequestId();
        NetMsg reqMsg = NetMsgUtil.buildRequestMsg(rid, requestId, msgCode, data, version);
        sendMsg(reqMsg);
        return requestId;
    }

    /**
     * 发送消息
     *
     * @param msgCode 资源号
     * @param data    数据
     * @param version 版本号
     */
    public void sendNotifyMsg(int msgCode, byte[] data, String version) {
        // Built from msgCode and data only, so a notify carries neither rid nor a request id.
        NetMsg reqMsg = NetMsgUtil.buildNotifyMsg(msgCode, data);
        sendMsg(reqMsg);
    }

    @Override
    public void close() {
        // Only the heartbeat is stopped here; closing the transport is left to subclasses.
        closePing();
    }

    public void closePing() {
        if (pingFuture != null) {
            // cancel(true) also interrupts a ping in progress; the future stays set, and
            // cancelling it again just returns false.
            pingFuture.cancel(true);
        }
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public SecurityConfig getKeyConfig() {
        return keyConfig;
    }

    public void setKeyConfig(SecurityConfig keyConfig) {
        this.keyConfig = keyConfig;
    }

    public byte[] getConnectId() {
        return connectId;
    }

    public void setConnectId(byte[] connectId) {
        this.connectId = connectId;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public SecurityEnum getSecurityType() {
        return securityType;
    }

    public void setSecurityType(SecurityEnum securityType) {
        this.securityType = securityType;
    }

    public CompressEnum getCompressType() {
        return compressType;
    }

    public void setCompressType(CompressEnum compressType) {
        this.compressType = compressType;
    }

    public SecurityEnum getBroadcastSecurityType() {
        return broadcastSecurityType;
    }

    public void setBroadcastSecurityType(SecurityEnum broadcastSecurityType) {
        this.broadcastSecurityType = broadcastSecurityType;
    }

    public CompressEnum getBroadcastCompressType() {
        return broadcastCompressType;
    }

    public void setBroadcastCompressType(CompressEnum broadcastCompressType) {
        this.broadcastCompressType = broadcastCompressType;
    }

    public SecurityConfig getBroadcastKeyConfig() {
        return broadcastKeyConfig;
    }

    public void setBroadcastKeyConfig(SecurityConfig broadcastKeyConfig) {
        this.broadcastKeyConfig = broadcastKeyConfig;
    }

    public Runnable getHandshakeSuccCallBack() {
        return handshakeSuccCallBack;
    }

    /**
     * Takes effect only if set before onHandshakeSucc runs.
     */
    public void setHandshakeSuccCallBack(Runnable onHandshakeSucc) {
        this.handshakeSuccCallBack = onHandshakeSucc;
    }
}

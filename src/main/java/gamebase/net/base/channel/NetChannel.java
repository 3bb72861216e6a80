/*
 * Abstract wrapper around an IO framework channel that holds per-connection session state:
 * connectId, crypto and compression settings, rid, and request-id-keyed caches for replaying
 * responses and resending pushes. init sets identity and fresh caches. onLoginSucc records the rid
 * and registers the channel as the rid's current one through ChannelService, which handles
 * replacement. closeAndClean and the delayed close both go through ChannelService's connection
 * map, and subclasses supply binding, sending, liveness and closing.
 */
package gamebase.net.base.channel;

import gamebase.net.base.enums.CompressEnum;
import gamebase.net.base.enums.SecurityEnum;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.base.push.PushInfo;
import gamebase.net.base.security.SecurityConfig;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 包装IO框架的channel对象
 */
public abstract class NetChannel implements INetChannel {
	protected static Logger logger = LoggerFactory.getLogger(NetChannel.class);

	/** 连接号 **/
	protected String connectId;
	/** 客户端秘钥 */
	protected byte[] publicKey;
	/** 数据加密算法 */
	protected SecurityEnum securityType;
	/** 数据加密算法参数 */
	protected SecurityConfig securityConfig;
	/** 启用压缩算法 */
	protected CompressEnum compressType;
	/** 玩家rid */
	protected String rid;

	/** 响应业务请求的消息，用于重播 **/
	protected Map<Integer, NetMsg> responseCacheData;
	/** 推送请求id生成器 **/
	protected AtomicInteger pushIdGenerator;
	/** 当前处理完成的最大请求号，重复的请求直接忽略，请求包重播的时候直接响应 **/
	protected int maxProcessedRequestId = 0;
	/** 当前上行最大流水号 **/
	protected int maxReceivedRequestId = 0;
	/** 推送消息Map,用于重连后的重发 **/
	protected Map<Integer, PushInfo> pushCacheData;
	/** 连接是否被顶掉 ，位true时不做游戏业务**/
	protected boolean beReplaced = false;

	/** 用于维护在这个链接上的一些辅助信息保存 **/
	protected Map<Object, Object> attributes = new ConcurrentHashMap<Object, Object>();

	/** 主动关闭标识 **/
	protected boolean initiativeClose = false;

	/** 延迟关闭时间 **/
	protected long delayCloseAndCleanTime;

	/**
	 * 开始
	 * 
	 * @param connectId
	 *            客户端连接的唯一标识
	 */
	public void init(String connectId, byte[] publicKeyClient, SecurityEnum alg, SecurityConfig cryptoConfig, CompressEnum compressType) {
		this.connectId = connectId;
		this.publicKey = publicKeyClient;
		this.securityType = alg;
		this.securityConfig = cryptoConfig;
		this.compressType = compressType;
		// 连接断开又重连时得用同一个map和对象，保存之前的消息状态
		this.responseCacheData = new ConcurrentSkipListMap<Integer, NetMsg>();
		// The first genPushRequestId call returns 1.
		this.pushIdGenerator = new AtomicInteger(0);// 还没有消息可以重播
		this.pushCacheData = new ConcurrentSkipListMap<Integer, PushInfo>();
	}

	/**
	 * 玩家登陆成功后就调用此方法，和连接做相关绑定
	 * 
	 * @param rid
	 */
	public void onLoginSucc(String rid) {
		// The rid is set before registering so ChannelService's sweep and replacement checks can
		// match this channel by rid.
		this.rid = rid;
		// 设置登陆过的信息
		ChannelService.checkReplacePlayer(this, rid);
	}

	/**
	 * 添加一条响应的缓存对象
	 * 
	 * @param msg
	 */
	public void addResponseCache(NetMsg msg) {
		try {
			// An existing entry with the same requestId is overwritten. Errors are logged, not
			// thrown.
			responseCacheData.put(msg.getRequestId(), msg);
			// Only moves upward, so replaying an older id never lowers it.
			if (msg.getRequestId() > maxProcessedRequestId) {
				maxProcessedRequestId = msg.getRequestId();
			}
		} catch (Throwable e) {
			logger.error("addResponseCache error:", e);
		}
	}

	/**
	 * 把消息缓存[最小缓存号,maxId]之间的移除
	 * 
	 * @param maxId
	 */
	public void removeResponseCacheBefore(int maxId) {
		if (responseCacheData.isEmpty()) {
			return;
		}
		// The smallest cached id comes from the sorted key order.
		int minId = responseCacheData.keySet().iterator().next();
		// Example: keys {3,4,7} with maxId 5 remove 3, 4 and 5, leaving 7. A maxId below the
		// smallest key removes nothing.
		for (int i = minId; i <= maxId; i++) {
			responseCacheData.remove(i);
		}
	}

	/**
	 * 查询缓存号 重播消息使用
	 * 
	 * @param requestId
	 */
	public NetMsg findResponseCache(int requestId) {
		return responseCacheData.get(requestId);
	}

	/**
	 * 生成推送请求id
	 * 
	 * @return
	 */
	public int genPushRequestId() {
		// Gives 1, 2, 3 and so on per init, safe under concurrent callers.
		return pushIdGenerator.incrementAndGet();
	}

	/**
	 * 当前消息是否重复请求
	 * 
	 * @param requestId
	 * @return
	 */
	public boolean isRepeatedRequest(int requestId) {
		// Example: with the highest processed id at 5, requests 5 and 3 both count as repeated.
		return requestId <= maxProcessedRequestId;
	}

	/**
	 * 当前消息是否串行消息<br/>
	 * 串行消息为正常情况，如果请求消息是串行的，客户端就可以不需要缓存发送中的消息了。<br/>
	 * 当前消息不是自增的，可能需要缓存请求。
	 * 
	 * @param requestId
	 * @return
	 */
	public boolean isSerialRequest(int requestId) {
		// True when requestId differs from maxReceivedRequestId + 1. Example: at 4, id 5 gives
		// false and id 7 gives true.
		return requestId != maxReceivedRequestId + 1;
	}

	/**
	 * 保存主动推送的消息包，用于重发消息给客户端
	 * 
	 * @param push
	 */
	public void addPushCache(NetMsg push) {
		// Keyed by the push's request id. Adding the same id again replaces the entry.
		pushCacheData.put(push.getRequestId(), new PushInfo(push));
	}

	/**
	 * 已经确认收到消息，移除[最小缓存号,maxId]之间的推送缓存
	 * 
	 * @param maxId
	 */
	public void removePushCacheBefore(int maxId) {
		if (pushCacheData.isEmpty()) {
			return;
		}
		// Same ranged removal as the response cache. Ids above maxId stay for resending.
		int minId = pushCacheData.keySet().iterator().next();
		for (int i = minId; i <= maxId; i++)
			pushCacheData.remove(i);
	}

	/** 是否已经完成握手 , 即拿到connectId的连接**/
	public boolean isAuthorized() {
		// Becomes true once init or setConnectId supplies a connectId.
		return connectId != null;
	}

	/**
	 * 获取客户端IP<br/>
	 * 如果存在反向代理的情况，需要修改
	 * 
	 * @param remoteAddress
	 * @return
	 */
	public String getIP(SocketAddress remoteAddress) {
		if (remoteAddress == null) {
			return "";
		}
		if (remoteAddress instanceof InetSocketAddress) {
			// Textual host address only. Null or non-Inet addresses give an empty string.
			return ((InetSocketAddress) remoteAddress).getAddress().getHostAddress();
		} else {
			return "";
		}
	}

	/** 获取属性**/
	@SuppressWarnings("unchecked")
	public <T> T getAttribute(Object k) {
		// The unchecked cast happens at the call site, so a wrong type fails where the value is
		// used.
		return (T) this.attributes.get(k);
	}

	/** 保存属性**/
	@SuppressWarnings("unchecked")
	public <T> T setAttribute(Object k, Object v) {
		// Returns the previous value for k, or null.
		return (T) this.attributes.put(k, v);
	}

	/** 是否包含属性**/
	public boolean containsAttribute(Object k) {
		return attributes.containsKey(k);
	}

	/** 是否包含属性值**/
	public boolean containsAttributeValue(Object v) {
		return attributes.containsValue(v);
	}

	/**
	 * 主动关闭
	 */
	@Override
	public void closeAndClean() {
		// Leaves channelData first, then closes. roleData and release are left to other paths.
		ChannelService.removeChannel(this.connectId);
		close();
		logger.debug("Channel closeAndClean,connectId:{},rid:{}", this.connectId, this.rid);
	}

	/**
	 * 延迟关闭
	 */
	public void delayCloseAndClean(long time) {
		// Absolute epoch milliseconds. ChannelService's sweep closes the channel on its first pass
		// at or after this time, so up to about 10 seconds late.
		this.delayCloseAndCleanTime = time;
	}

	/**
	 * 释放对象
	 */
	@Override
	public void release() {
		// Only the security config is cleared. Caches and keys remain.
		this.securityConfig = null;
	}

	public String getConnectId() {
		return connectId;
	}

	public void setConnectId(String connectId) {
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

	public SecurityConfig getSecurityConfig() {
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig) {
		this.securityConfig = securityConfig;
	}

	public CompressEnum getCompressType() {
		return compressType;
	}

	public void setCompressType(CompressEnum compressType) {
		this.compressType = compressType;
	}

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public Map<Integer, NetMsg> getResponseCacheData() {
		return responseCacheData;
	}

	public void setResponseCacheData(Map<Integer, NetMsg> responseCacheData) {
		this.responseCacheData = responseCacheData;
	}

	public AtomicInteger getPushIdGenerator() {
		return pushIdGenerator;
	}

	public void setPushIdGenerator(AtomicInteger pushIdGenerator) {
		this.pushIdGenerator = pushIdGenerator;
	}

	public int getMaxProcessedRequestId() {
		return maxProcessedRequestId;
	}

	public void setMaxProcessedRequestId(int maxProcessedRequestId) {
		this.maxProcessedRequestId = maxProcessedRequestId;
	}

	public int getMaxReceivedRequestId() {
		return maxReceivedRequestId;
	}

	public void setMaxReceivedRequestId(int maxReceivedRequestId) {
		this.maxReceivedRequestId = maxReceivedRequestId;
	}

	public Map<Integer, PushInfo> getPushCacheData() {
		return pushCacheData;
	}

	public void setPushCacheData(Map<Integer, PushInfo> pushCacheData) {
		this.pushCacheData = pushCacheData;
	}

	public boolean isBeReplaced() {
		return beReplaced;
	}

	public void setBeReplaced(boolean beReplaced) {
		this.beReplaced = beReplaced;
	}

	public Map<Object, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<Object, Object> attributes) {
		this.attributes = attributes;
	}

	public boolean isInitiativeClose() {
		return initiativeClose;
	}

	public void setInitiativeClose(boolean initiativeClose) {
		this.initiativeClose = initiativeClose;
	}

	public long getDelayCloseAndCleanTime() {
		return delayCloseAndCleanTime;
	}

	public void setDelayCloseAndCleanTime(long delayCloseAndCleanTime) {
		this.delayCloseAndCleanTime = delayCloseAndCleanTime;
	}

}

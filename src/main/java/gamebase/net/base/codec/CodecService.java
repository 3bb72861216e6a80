/*
 * Encodes and decodes network message bytes for both the server and the client side. On the
 * server, decode dispatches on message type. INIT and REPAIR run a handshake that picks a cipher
 * and compressor from the client's offer and registers the channel. DATA is decrypted and
 * CRC-checked, unframed by package type, decompressed, stripped of its version and RID prefix, and
 * checked against the channel. encode runs the reverse order (compress, frame, encrypt) for
 * outgoing DATA and stores each broadcast's encoding on the message, built with the static
 * broadcast settings that init writes and every handshake sends. The client methods mirror this:
 * clientConnect builds the offer, clientHandshake installs the returned keys, and clientEncode and
 * clientDecode wrap and unwrap data.
 */
package gamebase.net.base.codec;

import gamebase.net.base.channel.ChannelService;
import gamebase.net.base.channel.NetChannel;
import gamebase.net.base.client.ClientNetChannel;
import gamebase.net.base.client.ClientNetMsg;
import gamebase.net.base.config.NetConfig;
import gamebase.net.base.enums.CompressEnum;
import gamebase.net.base.enums.DataErrorEnum;
import gamebase.net.base.enums.NetErrorEnum;
import gamebase.net.base.enums.PackageEnum;
import gamebase.net.base.enums.SecurityEnum;
import gamebase.net.base.msg.NetMsg;
import gamebase.net.base.msg.NetMsgEnum;
import gamebase.net.base.msg.NetMsgUtil;
import gamebase.net.base.security.AesConfig;
import gamebase.net.base.security.ISecurity;
import gamebase.net.base.security.SecurityConfig;
import gamebase.net.base.security.SecurityService;
import gamebase.net.base.util.NetSecurityUtil;
import gamebase.net.base.util.NetUtil;
import gamebase.net.base.util.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络传输编解码。
 */
public class CodecService {
	private static Logger logger = LoggerFactory.getLogger(CodecService.class);

	// 广播消息压缩加密数据
	public static CompressEnum broadcastCompressType;
	public static SecurityEnum broadcastSecurityType;
	public static SecurityConfig broadcastSecurityConfig;
	/**
	 * Text form of the broadcast config, copied from the config object in
	 * initBroadcastSecurityData; no method in this class reads it back.
	 */
	public static String broadcastSecurityConfigString;

	static {
		// Runs the default setup when the class loads, so the broadcast fields are set before
		// encode or a handshake reads them; if it fails, the error is only logged and the fields
		// stay unset.
		init();
	}

	/**
	 * Default broadcast settings: an AES config initialised with no input bytes, paired with
	 * Snappy compression.
	 */
	public static void init() {
		try {
			SecurityConfig securityConfig = new AesConfig();
			securityConfig.init();
			initBroadcastSecurityData(CompressEnum.SNAPPY, SecurityEnum.AES, securityConfig);
		} catch (Exception e) {
			logger.error("CodecService init broadcast data error:", e);
		}
	}

	/**
	 * Rebuilds the broadcast settings from a Base64 text of config bytes; the security type
	 * chooses which config class parses them. Any error, such as bad Base64 or a null string, is
	 * only logged, and the current fields are left as they were, because they are written only at
	 * the end through initBroadcastSecurityData.
	 */
	public static void init(CompressEnum compressType, SecurityEnum securityType, String securityConfigString) {
		try {
			byte[] configBytes = Base64.getDecoder().decode(securityConfigString.getBytes());

			SecurityConfig securityConfig = SecurityService.createSecurityConfig(securityType);
			securityConfig.init(configBytes);

			initBroadcastSecurityData(compressType, securityType, securityConfig);
		} catch (Exception e) {
			logger.error("CodecService init broadcast data error:", e);
		}
	}

	/**
	 * Sets the four static fields that the handshakes, broadcast encoding and the string form
	 * read.
	 */
	public static void initBroadcastSecurityData(CompressEnum compressType, SecurityEnum securityType,
			SecurityConfig securityConfig) {
		broadcastCompressType = compressType;
		broadcastSecurityType = securityType;
		broadcastSecurityConfig = securityConfig;

		broadcastSecurityConfigString = securityConfig.getSecurityConfigStr();
	}

	/**
	 * 解码。
	 * 
	 * @param channel
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public static boolean decode(NetChannel channel, NetMsg msg) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("decode,channel:{},msg type:{}", channel, msg.getType());
		}

		// The null check comes after the debug log so the message type is still logged; a null
		// channel yields false with no reply sent.
		if (channel == null) {
			logger.error("decode channel is null,msg:{}", msg);
			return false;
		}

		// Returns true only for a DATA message that passed every check and whose data has been
		// replaced by the plain payload; every control type is handled here and yields false.
		switch (msg.getType()) {
		case INIT:
			init(channel, msg);
			break;
		case REPAIR:
			repair(channel, msg);
			break;
		case PING:
			ping(channel);
			break;
		case ERROR:
			break;
		case CLOSE:
			// The close flag is set before closeAndClean runs, so it is already in place while the
			// channel is torn down.
			channel.setInitiativeClose(true);
			channel.closeAndClean();
			break;
		case DATA:
			return data(channel, msg);
		default:
			break;
		}
		return false;
	}

	/**
	 * Sends the error first and then logs it; the channel is not closed here, so each caller
	 * returns right after.
	 */
	private static void sendNetErrorMsg(NetChannel channel, NetErrorEnum type) {
		NetMsg errorMsg = NetMsgUtil.buildNetErrorMsg(type);
		channel.sendMsg(errorMsg);
		logger.error("sendNetErrorMsg,channel:{},type:{}", channel, type);
	}

	private static void init(NetChannel channel, NetMsg msg) throws Exception {
		logger.debug("init,channel:{}", channel);

		// The capacity check runs before any bytes are parsed, so a full server rejects the
		// handshake without reading the offer.
		if (ChannelService.getOnlinePlayerSize() >= ChannelService.SESSION_NUMBER_EXCEED_LIMIT) {
			sendNetErrorMsg(channel, NetErrorEnum.SESSION_NUMBER_EXCEED_LIMIT);
			return;
		}

		// Handshake body: short key length, public key bytes, one count byte and that many cipher
		// ids, then one count byte and that many compressor ids. Example: a 162-byte key offering
		// one cipher and one compressor is 2 + 162 + 1 + 1 + 1 + 1 = 168 bytes, the layout
		// clientConnect writes.
		ByteBuf bf = Unpooled.copiedBuffer(msg.getData());
		short publicKeyLength = bf.readShort();
		byte[] publicKeyArray = new byte[publicKeyLength];
		bf.readBytes(publicKeyArray);

		// 随机安全加密算法
		byte encryptAlgCount = bf.readByte();
		// With a zero count the id stays 0 and is looked up like any offered id; an unknown or
		// CLEAR result is rejected below.
		byte selectEncryptAlg = 0;
		if (encryptAlgCount > 0) {
			byte[] algArray = new byte[encryptAlgCount];
			bf.readBytes(algArray);
			// Picks one offered id at the index NetUtil.randomInt returns for the offered count.
			selectEncryptAlg = algArray[NetUtil.randomInt(encryptAlgCount)];
		}
		SecurityEnum securityType = SecurityEnum.getSecurityEnum(selectEncryptAlg);

		// The CLEAR check applies to the client's offer only; the debug flag below can still
		// switch the channel to CLEAR after it passes.
		if (securityType == null || securityType == SecurityEnum.CLEAR) {
			logger.error("SecurityEnum error,channel:{},securityType:{}", channel, securityType);
			sendNetErrorMsg(channel, NetErrorEnum.SECURITY_TYPE_ERROR);
			return;
		}

		if (NetConfig.DEFAULT_NET_MSG_CLEAR_DEBUG) {
			securityType = SecurityEnum.CLEAR;
		}

		// 随机压缩算法
		byte compAlgCount = bf.readByte();
		byte selectCompAlg = 0;
		if (compAlgCount > 0) {
			byte[] compArray = new byte[compAlgCount];
			bf.readBytes(compArray);
			selectCompAlg = compArray[NetUtil.randomInt(compAlgCount)];
		}
		CompressEnum compType = CompressEnum.getCompressEnum(selectCompAlg);

		// UNCOMPRESS is rejected from the offer in the same way, while the debug flag below may
		// still force it afterwards.
		if (compType == null || compType == CompressEnum.UNCOMPRESS) {
			logger.error("CompressEnum error,channel:{},compType:{}", channel, compType);
			sendNetErrorMsg(channel, NetErrorEnum.COMPRESS_TYPE_ERROR);
			return;
		}

		if (NetConfig.DEFAULT_NET_MSG_UNCOMPRESS_DEBUG) {
			compType = CompressEnum.UNCOMPRESS;
		}

		// Each channel gets its own fresh config, initialised with no input bytes, separate from
		// the shared broadcast config.
		SecurityConfig securityConfig = SecurityService.createSecurityConfig(securityType);
		securityConfig.init();

		// The connect id is a new random UUID, and the client's public key is stored on the
		// channel because REPAIR later checks ownership of the id against this key.
		channel.init(UUID.randomUUID().toString(), publicKeyArray, securityType, securityConfig, compType);
		ChannelService.addChannel(channel);

		// 发送握手信息
		PublicKey publicKey = NetSecurityUtil.buildPublicKey(publicKeyArray);
		// The handshake is built with the client's public key and carries both the channel's
		// settings and the broadcast settings; clientHandshake decrypts it with the matching
		// private key.
		NetMsg handshakeMsg = NetMsgUtil.buildHandshakeMsg(channel, publicKey, broadcastCompressType.getKey(),
				broadcastSecurityType.getKey(), broadcastSecurityConfig.getSecurityConfigArray());
		channel.sendMsg(handshakeMsg);

		logger.debug("succ init,id:{},channel:{}", channel.getConnectId(), channel);
	}

	private static void repair(NetChannel channel, NetMsg msg) throws Exception {
		logger.debug("repair,channel:{}", channel);

		if (ChannelService.getOnlinePlayerSize() >= ChannelService.SESSION_NUMBER_EXCEED_LIMIT) {
			sendNetErrorMsg(channel, NetErrorEnum.SESSION_NUMBER_EXCEED_LIMIT);
			return;
		}

		// Repair body: short id length, connect id bytes, short length, then the connect id
		// encrypted by the client.
		ByteBuf bf = Unpooled.copiedBuffer(msg.getData());
		short connectIdLength = bf.readShort();
		byte[] connectIdByte = new byte[connectIdLength];
		bf.readBytes(connectIdByte);

		short encConnectIdLength = bf.readShort();
		byte[] encConnectId = new byte[encConnectIdLength];
		bf.readBytes(encConnectId);

		// Converts the id bytes with the platform charset, the same form the client sent them in.
		String id = new String(connectIdByte);
		logger.debug("repair,id:{}", id);
		if (StringUtils.isEmpty(id)) {
			sendNetErrorMsg(channel, NetErrorEnum.REPAIR_CONNECT_ID_ERROR);
			logger.error("id is null:{}", channel);
			return;
		}

		// Replaced players are turned away before the old channel is looked up.
		if (ChannelService.isBeReplacedPlayer(id)) {
			sendNetErrorMsg(channel, NetErrorEnum.BE_REPLACED);
			return;
		}

		NetChannel oldChannel = ChannelService.findChannel(id);
		if (oldChannel == null) {
			sendNetErrorMsg(channel, NetErrorEnum.REPAIR_CONNECT_ID_ERROR);
			return;
		}

		// RID断线重连被顶号
		if (ChannelService.checkBeReplacedOnReconnect(oldChannel)) {
			sendNetErrorMsg(channel, NetErrorEnum.BE_REPLACED);
			return;
		}

		// Ownership proof: decrypting the sent blob with the public key stored at INIT must give
		// back exactly the plain id bytes, which only the holder of the matching private key can
		// produce.
		PublicKey publicKey = NetSecurityUtil.buildPublicKey(oldChannel.getPublicKey());
		byte[] decrypted = NetSecurityUtil.rsaPublicKeyDecrypt(encConnectId, publicKey);
		if (!Arrays.equals(connectIdByte, decrypted)) {
			sendNetErrorMsg(channel, NetErrorEnum.REPAIR_DECRYPT_ERROR);
			return;
		}

		logger.debug("repair succ,oldChannel:{}", oldChannel);
		// Under the old channel's lock, the old channel is taken out of the registry, given a
		// fresh config of the same security type, rebound to the new connection's transport, and
		// registered again. The old channel object keeps its state, such as caches and request
		// ids, while the new channel only supplies its transport.
		synchronized (oldChannel) {
			ChannelService.removeChannel(oldChannel);

			SecurityConfig cryptoConfig = SecurityService.createSecurityConfig(oldChannel.getSecurityType());
			cryptoConfig.init();
			oldChannel.setSecurityConfig(cryptoConfig);

			oldChannel.bindChannel(channel.getBindChannel());
			ChannelService.updateRid(oldChannel, oldChannel.getRid());
			ChannelService.addChannel(oldChannel);

			logger.debug("repair succ,update channel:{}", oldChannel);
		}

		// The handshake goes out through the old channel, now on the new transport, so the client
		// receives the fresh key; it is built with the public key stored from the first INIT.
		NetMsg handshakeMsg = NetMsgUtil.buildHandshakeMsg(oldChannel, publicKey, broadcastCompressType.getKey(),
				broadcastSecurityType.getKey(), broadcastSecurityConfig.getSecurityConfigArray());
		oldChannel.sendMsg(handshakeMsg);

		// onRepair runs only after the new handshake has been sent.
		oldChannel.onRepair();
	}

	/**
	 * Each PING is answered with a new ping message on the same channel.
	 */
	private static void ping(NetChannel channel) {
		NetMsg retMessage = NetMsgUtil.buildPingMsg();
		channel.sendMsg(retMessage);
	}

	/**
	 * 构建网络请求。
	 * 
	 * @param channel
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	private static boolean data(NetChannel channel, NetMsg msg) throws Exception {
		// DATA is accepted only on an authorized channel; otherwise a CHANNEL_ERROR reply is sent
		// and the message is dropped.
		if (!channel.isAuthorized()) {
			sendNetErrorMsg(channel, NetErrorEnum.CHANNEL_ERROR);
			return false;
		}

		// 解密data区
		byte[] resultData = decrypt(channel.getSecurityType(), channel.getSecurityConfig(), msg.getData());
		// decrypt hands back empty input unchanged, so an empty body also ends here with the CRC
		// error.
		if (resultData == null || resultData.length <= 0) {
			sendNetErrorMsg(channel, NetErrorEnum.CRC_CHECK_ERROR);
			logger.error("data error,data:{}", StringUtil.toHexString(msg.getData()));
			return false;
		}

		ByteBuf bf = Unpooled.copiedBuffer(resultData);
		// The first decrypted byte is the package type, and the rest of the buffer is parsed
		// according to that type.
		byte type = bf.readByte();
		PackageEnum packageType = PackageEnum.getType(type);
		if (packageType == null) {
			sendNetErrorMsg(channel, NetErrorEnum.COMPRESS_TYPE_ERROR);
			return false;
		}
		msg.setPackageType(packageType);

		if (logger.isDebugEnabled()) {
			logger.debug("data channel:{},packageType:{}", channel, packageType);
		}

		switch (packageType) {
		case REQUEST:
			resultData = request(channel, msg, bf);
			// A null from request means a repeated or stale id; any reply was already sent there,
			// so the message is only dropped.
			if (resultData == null) {
				return false;
			}
			break;
		case NOTIFY:
			resultData = notify(msg, bf);
			break;
		case PUSH_CONFIRM:
			// A push confirmation carries only a request id, which is passed to
			// removePushCacheBefore; the message ends here and is never given to the caller.
			int requestId = bf.readInt();
			channel.removePushCacheBefore(requestId);
			return false;
		default:
			break;
		}

		// 解压data区
		resultData = decompress(resultData, channel.getCompressType());
		if (resultData == null) {
			NetMsg errorMsg = NetMsgUtil.buildDataErrorMsg(DataErrorEnum.DECOMPRESS_ERROR, msg.getRequestId());
			channel.sendMsg(errorMsg);
			return false;
		}

		// 解析版本号和RID
		resultData = dataCheck(msg, resultData);
		if (resultData == null) {
			NetMsg errorMsg = NetMsgUtil.buildDataErrorMsg(DataErrorEnum.DECODE_ERROR, msg.getRequestId());
			channel.sendMsg(errorMsg);
			return false;
		}

		// The channel check runs last, after the RID has been parsed from the payload.
		if (!checkChannel(channel, msg)) {
			return false;
		}

		msg.setData(resultData);
		return true;
	}

	/**
	 * 解密。
	 * 
	 * @param alg
	 * @param cryptoConfig
	 * @param srcData
	 * @return
	 */
	private static byte[] decrypt(SecurityEnum alg, SecurityConfig cryptoConfig, byte[] srcData) {
		if (srcData.length <= 0) {
			return srcData;
		}

		ByteBuf buf = Unpooled.copiedBuffer(srcData);
		// Encrypted layout: 4 CRC bytes, a 4-byte original length, then the ciphertext. Example:
		// 40 input bytes leave 40 - 4 - 4 = 32 bytes of ciphertext.
		int dataLength = srcData.length - 4 - 4;

		byte[] crc = new byte[4];
		buf.readBytes(crc);

		int originLength = buf.readInt();
		byte[] encryptedData = new byte[dataLength];
		buf.readBytes(encryptedData);

		ISecurity algorithm = alg.getSecurity();
		byte[] decryptedData = algorithm.decrypt(encryptedData, cryptoConfig);

		// originLength must fit inside the decrypted bytes; any bytes the cipher returns beyond it
		// are dropped by the copy below. Example: 16 decrypted bytes with originLength 13 keep the
		// first 13.
		if (decryptedData == null || originLength < 0 || originLength > decryptedData.length) {
			logger.error("origin length error: {}", originLength);
			return null;
		}

		byte[] data = new byte[originLength];
		System.arraycopy(decryptedData, 0, data, 0, originLength);

		// The CRC covers the plain data before encryption, as encrypt computes it, so a wrong key
		// or corrupt bytes fail here.
		byte[] crc1 = NetSecurityUtil.calculateCRC32(data);
		if (!Arrays.equals(crc, crc1)) {
			logger.error("crc check error: {},{}", StringUtil.toHexString(crc), StringUtil.toHexString(crc1));
			return null;
		}

		return data;
	}

	/**
	 * 构建请求。
	 * 
	 * @param channel
	 * @param msg
	 * @param bf
	 * @return
	 */
	private static byte[] request(NetChannel channel, NetMsg msg, ByteBuf bf) {
		// Request frame after the type byte: request id, the highest response id the client has,
		// opcode, payload length, then the payload.
		int requestId = bf.readInt();
		int maxResponseId = bf.readInt();
		int opCode = bf.readInt();
		int dataLength = bf.readInt();
		checkReadableLength(bf, dataLength);
		byte[] data = new byte[dataLength];
		bf.readBytes(data);

		msg.setRequestId(requestId);
		msg.setMsgCode(opCode);

		if (logger.isDebugEnabled()) {
			logger.debug("rid:{},requestId:{},msgCode:{},maxResponseId:{}", channel.getRid(), msg.getRequestId(),
					msg.getMsgCode(), maxResponseId);
		}

		// Cached responses are pruned with the client's maxResponseId before the repeat check, so
		// the lookup below sees the pruned cache.
		channel.removeResponseCacheBefore(maxResponseId);

		// A repeated id gets its cached response resent if one is still held; either way the
		// request is not processed again.
		if (channel.isRepeatedRequest(requestId)) {
			logger.debug("rid:{},repeated request id:{}", channel.getRid(), requestId);
			NetMsg cachedResponse = channel.findResponseCache(requestId);
			if (cachedResponse != null) {
				logger.debug("rid:{},resend msg:{}", channel.getRid(), cachedResponse.getRequestId());
				channel.sendMsg(cachedResponse);
			} else {
				logger.error("rid:{},repeated request,not find cache,requestId:{}", channel.getRid(), requestId);
			}
			return null;
		}

		// An id that is not above the highest accepted id, but was not found as a repeat, is
		// dropped with only a log entry and no reply.
		if (requestId <= channel.getMaxReceivedRequestId()) {
			logger.error("rid:{},request processing,requestId:{},maxReceivedRequestId:{}", channel.getRid(), requestId,
					channel.getMaxReceivedRequestId());
			return null;
		}

		// When isSerialRequest reports true for an otherwise new id, the client gets
		// REQUEST_ID_ERROR and the request is dropped.
		if (channel.isSerialRequest(requestId)) {
			NetMsg errorMsg = NetMsgUtil.buildNetErrorMsg(NetErrorEnum.REQUEST_ID_ERROR);
			channel.sendMsg(errorMsg);
			logger.error("rid:{},requestId error,requestId:{},maxReceivedRequestId:{}", channel.getRid(), requestId,
					channel.getMaxReceivedRequestId());
			return null;
		}

		return data;
	}

	/**
	 * 构建通知。
	 * 
	 * @param msg
	 * @param bf
	 * @return
	 */
	private static byte[] notify(NetMsg msg, ByteBuf bf) {
		// Notify frame after the type byte: opcode, payload length, payload; it has no request id
		// field.
		int opCode = bf.readInt();
		int dataLength = bf.readInt();
		checkReadableLength(bf, dataLength);
		byte[] data = new byte[dataLength];
		bf.readBytes(data);

		msg.setMsgCode(opCode);
		return data;
	}

	/**
	 * 校验长度不超过可读字节数。
	 * 
	 * @param bf
	 * @param length
	 */
	private static void checkReadableLength(ByteBuf bf, int length) {
		// Rejects a negative length or one past the readable bytes before any array is allocated.
		// Example: length 1000 with 20 readable bytes throws, and the exception leaves decode
		// through its throws clause.
		if (length < 0 || length > bf.readableBytes()) {
			throw new IndexOutOfBoundsException("length: " + length + ", readable: " + bf.readableBytes());
		}
	}

	/**
	 * 解压。
	 * 
	 * @param srcData
	 * @param compressType
	 * @return
	 */
	private static byte[] decompress(byte[] srcData, CompressEnum compressType) {
		// Empty input is passed through as it is; any decompression failure becomes null, which
		// data() answers with DECOMPRESS_ERROR.
		if (srcData.length <= 0) {
			return srcData;
		}

		try {
			return compressType.getCompress().uncompress(srcData);
		} catch (Exception e) {
			logger.error("decompress error:{}", e);
			return null;
		}
	}

	/**
	 * 数据校验。
	 * 
	 * @param msg
	 * @param srcData
	 * @return
	 */
	private static byte[] dataCheck(NetMsg msg, byte[] srcData) {
		try {
			ByteBuf buf = Unpooled.copiedBuffer(srcData);
			// Each of version and RID has a one-byte length prefix, so a length byte above 127
			// reads as negative and the array allocation throws.
			byte versionLength = buf.readByte();
			byte[] version = new byte[versionLength];
			buf.readBytes(version);

			byte ridLength = buf.readByte();
			byte[] rid = new byte[ridLength];
			buf.readBytes(rid);

			msg.setVersion(new String(version));
			msg.setRid(new String(rid));

			// The payload is whatever follows the two prefixes. Example: a 17-byte input with
			// version "1.0" (3 bytes) and RID "42" (2 bytes) leaves 17 - 1 - 1 - 3 - 2 = 10 bytes;
			// any exception becomes null and a DECODE_ERROR reply.
			byte[] data = new byte[srcData.length - 1 - 1 - versionLength - ridLength];
			buf.readBytes(data);
			return data;
		} catch (Exception e) {
			logger.error("dataCheck error:{}", e);
			return null;
		}
	}

	/**
	 * 检测channel。
	 * 
	 * @param channel
	 * @param msg
	 * @return
	 */
	private static boolean checkChannel(NetChannel channel, NetMsg msg) {
		// A message without a RID closes the channel; once the channel has a RID bound, every
		// message must carry that same RID.
		if (StringUtils.isEmpty(msg.getRid())) { // 非法客户端
			logger.error("checkChannel rid is null,close,channel:{}", channel);
			channel.close();
			return false;
		} else if (channel.getRid() != null) { // channel已绑定RID
			if (!channel.getRid().equals(msg.getRid())) { // RID与source id不一致,非法客户端
				logger.error("checkChannel rid not equals msg rid,close,channel:{},msg rid:{}", channel, msg.getRid());
				channel.close();
				return false;
			}
		}

		// RID被顶号
		if (ChannelService.checkBeReplacedOnData(channel)) {
			sendNetErrorMsg(channel, NetErrorEnum.BE_REPLACED);
			return false;
		}

		// Until a RID is bound to the channel, only the login opcode is accepted, and any other
		// opcode closes the channel.
		if (channel.getRid() == null && msg.getMsgCode() != NetConfig.DEFAULT_LOGIN_MSG_CODE) {
			// 角色id为空,消息不是登录消息,不作处理
			channel.close();
			logger.error("role id is null,msg not login,close");
			return false;
		}

		// Once the response cache exceeds the limit, it is emptied completely rather than trimmed.
		if (channel.getResponseCacheData().size() > NetConfig.DEFAULT_MAX_RESPONSE_CACHE_COUNT) {
			logger.error("channel:{},response cache too max", channel);
			channel.getResponseCacheData().clear();
		}

		// The highest accepted request id is raised only here, after every check has passed, so a
		// request rejected earlier never advances it.
		if (msg.getRequestId() > channel.getMaxReceivedRequestId()) {
			channel.setMaxReceivedRequestId(msg.getRequestId());
		}

		return true;
	}

	public static byte[] encode(NetChannel channel, NetMsg msg) {
		byte[] destData;
		byte[] srcData = msg.getData();
		// With no channel, non-DATA bytes go out unchanged, but DATA is replaced by the bytes of a
		// CHANNEL_ERROR message. A null payload is logged and returned as null.
		if (channel == null || srcData == null) {
			if (channel == null) {
				if (msg.getType() != NetMsgEnum.DATA) {
					return srcData;
				}

				logger.error("channel is null,msg:{}", msg);
				// 数据错误
				NetMsg errorMsg = NetMsgUtil.buildNetErrorMsg(NetErrorEnum.CHANNEL_ERROR);
				return errorMsg.getData();
			}

			if (msg.getData() == null) {
				logger.error("msg data error,msg:{}", msg);
			}
			return srcData;
		}

		// Outgoing DATA is compressed, framed by package type, then encrypted with the channel's
		// keys, the reverse of the client's decode order.
		if (msg.getType() == NetMsgEnum.DATA) {
			// 压缩data区
			destData = compress(channel.getCompressType(), srcData);

			// 构建加密消息
			PackageEnum packageType = msg.getPackageType();
			switch (packageType) {
			case RESPONSE:
				destData = response(destData, packageType.getKey(), msg.getRequestId(), NetUtil.getCurrentMills(),
						msg.getProcessTime(), msg.getDataErrorType().getKey());
				break;
			case NOTIFY:
				destData = notify(destData, packageType.getKey(), msg.getMsgCode());
				break;
			case PUSH:
				destData = push(destData, packageType.getKey(), msg.getRequestId(), msg.getMsgCode());
				break;
			// An unknown package type is logged, and its compressed bytes are encrypted without a
			// frame.
			default:
				logger.error("encode type error,msg:{}", msg);
				break;
			}

			// 加密data区
			return encrypt(channel.getSecurityType(), channel.getSecurityConfig(), destData);
		} else if (msg.getType() == NetMsgEnum.BROADCAST) {
			// Checked twice around a lock on the message, so one broadcast message is compressed
			// and encrypted a single time with the shared broadcast settings and those bytes are
			// reused for every channel.
			if (msg.getEncodedData() == null) {
				synchronized (msg) {
					if (msg.getEncodedData() == null) {
						// 压缩data区
						byte[] compData = compress(broadcastCompressType, msg.getData());
						destData = notify(compData, PackageEnum.NOTIFY.getKey(), msg.getMsgCode());
						// 加密data区
						byte[] encData = encrypt(broadcastSecurityType, broadcastSecurityConfig, destData);
						msg.setEncodedData(encData);
					}
				}
			}
			return msg.getEncodedData();
		}
		// Control types such as INIT, PING, ERROR, HANDSHAKE and CLOSE go out as their raw data.
		return srcData;
	}

	/**
	 * 压缩。
	 * 
	 * @param compressType
	 * @param srcData
	 * @return
	 */
	public static byte[] compress(CompressEnum compressType, byte[] srcData) {
		// Empty input is returned unchanged; compressor exceptions are not caught here.
		if (srcData.length <= 0) {
			return srcData;
		}
		return compressType.getCompress().compress(srcData);
	}

	/**
	 * 构建推送。
	 * 
	 * @param data
	 * @param packageType
	 * @param requestId
	 * @param opType
	 * @return
	 */
	private static byte[] push(byte[] data, byte packageType, int requestId, int opType) {
		// Push frame: type byte, request id, opcode, payload length, payload, which is 13 + n
		// bytes in the order clientDecodePush reads them.
		ByteBuf bf = Unpooled.buffer(1 + 4 + 4 + 4 + data.length);
		bf.writeByte(packageType);
		bf.writeInt(requestId);
		bf.writeInt(opType);
		bf.writeInt(data.length);
		bf.writeBytes(data);
		return bf.array();
	}

	/**
	 * 构建返回。
	 * 
	 * @param data
	 * @param packageType
	 * @param requestId
	 * @param systemTime
	 * @param processTime
	 * @param errorType
	 * @return
	 */
	private static byte[] response(byte[] data, byte packageType, int requestId, long systemTime, int processTime,
			short errorType) {
		// Response header: 1 + 4 + 8 + 4 + 2 + 4 = 23 bytes before the payload, with the server
		// time in the long field, read in this order by clientDecodeResponse.
		ByteBuf bf = Unpooled.buffer(1 + 4 + 8 + 4 + 2 + 4 + data.length);
		bf.writeByte(packageType);
		bf.writeInt(requestId);
		bf.writeLong(systemTime);
		bf.writeInt(processTime);
		bf.writeShort(errorType);
		bf.writeInt(data.length);
		bf.writeBytes(data);
		return bf.array();
	}

	/**
	 * 加密。
	 * 
	 * @param alg
	 * @param cryptoConfig
	 * @param data
	 * @return
	 */
	public static byte[] encrypt(SecurityEnum alg, SecurityConfig cryptoConfig, byte[] data) {
		// Empty data gets no CRC or length header, and decrypt passes empty data through in the
		// same way.
		if (data.length <= 0) {
			return data;
		}

		// The CRC and original length are taken from the plain bytes, and decrypt uses them to
		// trim and verify after decryption.
		byte[] crc = NetSecurityUtil.calculateCRC32(data);
		int originLength = data.length;

		ISecurity algorithm = alg.getSecurity();
		byte[] encryptedData = algorithm.encrypt(data, cryptoConfig);

		ByteBuf buf = Unpooled.buffer(4 + 4 + encryptedData.length);
		buf.writeBytes(crc);
		buf.writeInt(originLength);
		buf.writeBytes(encryptedData);
		return buf.array();
	}

	/**
	 * 构建通知。
	 * 
	 * @param data
	 * @param packageType
	 * @param opCode
	 * @return
	 */
	private static byte[] notify(byte[] data, byte packageType, int opCode) {
		// Nine header bytes before the payload; used for channel notifies and broadcasts, and read
		// by both notify parsers.
		ByteBuf bf = Unpooled.buffer(1 + 4 + 4 + data.length);
		bf.writeByte(packageType);
		bf.writeInt(opCode);
		bf.writeInt(data.length);
		bf.writeBytes(data);
		return bf.array();
	}

	/**
	 * 客户端解码。
	 * 
	 * @param channel
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public static NetMsg clientDecode(ClientNetChannel channel, NetMsg msg) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("clientDecode,channel:{},type:{}", channel, msg.getType());
		}

		// Control types come back unchanged; HANDSHAKE installs keys first. Only ERROR, BROADCAST
		// and DATA produce a new ClientNetMsg.
		switch (msg.getType()) {
		case INIT:
			break;
		case PING:
			break;
		case REPAIR:
			break;
		case HANDSHAKE:
			clientHandshake(channel, msg.getData());
			break;
		case CLOSE:
			break;
		case ERROR:
			return clientDecodeError(channel, msg);
		case BROADCAST:
			return clientDecodeBroadcast(channel, msg);
		case DATA:
			return clientDecodeData(channel, msg);
		default:
			break;
		}
		return msg;
	}

	/**
	 * 客户端解析握手数据。
	 * 
	 * @param clientChannel
	 * @param data
	 * @throws Exception
	 */
	public static void clientHandshake(ClientNetChannel clientChannel, byte[] data) throws Exception {
		// Decrypts with the private key that matches the public key sent in clientConnect.
		PrivateKey privateKey = clientChannel.getKeyPair().getPrivate();
		byte[] decrypted = NetSecurityUtil.rsaPrivateKeyDecrypt(data, privateKey);

		ByteBuf dataBuffer = Unpooled.copiedBuffer(decrypted);
		// Handshake layout: short id length, connect id, cipher byte, compressor byte, short key
		// length, channel key, then the broadcast cipher byte, compressor byte, short key length
		// and broadcast key.
		short connectIdLength = dataBuffer.readShort();
		byte[] connectId = new byte[connectIdLength];
		dataBuffer.readBytes(connectId);
		clientChannel.setConnectId(connectId);

		byte alg = dataBuffer.readByte();
		byte comp = dataBuffer.readByte();

		SecurityEnum securityType = SecurityEnum.getSecurityEnum(alg);
		clientChannel.setSecurityType(securityType);
		clientChannel.setCompressType(CompressEnum.getCompressEnum(comp));

		short dataKeyLength = dataBuffer.readShort();
		byte[] dataKey = new byte[dataKeyLength];
		dataBuffer.readBytes(dataKey);

		SecurityConfig securityConfig = SecurityService.createSecurityConfig(securityType);
		securityConfig.init(dataKey);
		clientChannel.setKeyConfig(securityConfig);

		// 广播消息压缩加密数据
		byte broadcastAlg = dataBuffer.readByte();
		byte broadcastComp = dataBuffer.readByte();

		SecurityEnum broadcastSecurityType = SecurityEnum.getSecurityEnum(broadcastAlg);
		clientChannel.setBroadcastSecurityType(broadcastSecurityType);
		clientChannel.setBroadcastCompressType(CompressEnum.getCompressEnum(broadcastComp));

		short broadcastDataKeyLength = dataBuffer.readShort();
		byte[] broadcastDataKey = new byte[broadcastDataKeyLength];
		dataBuffer.readBytes(broadcastDataKey);

		SecurityConfig broadcastSecurityConfig = SecurityService.createSecurityConfig(broadcastSecurityType);
		broadcastSecurityConfig.init(broadcastDataKey);
		clientChannel.setBroadcastKeyConfig(broadcastSecurityConfig);

		logger.debug("handshake connection: {}", new String(connectId));
		// onHandshakeSucc is called only after both the channel config and the broadcast config
		// are installed.
		clientChannel.onHandshakeSucc();
	}

	/**
	 * 客户端解析DATA消息。
	 * 
	 * @param clientChannel
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public static NetMsg clientDecodeData(ClientNetChannel clientChannel, NetMsg msg) throws Exception {
		if (msg.getType() == NetMsgEnum.DATA) {
			ClientNetMsg clientMsg = new ClientNetMsg();
			// The recorded length is the size of the encrypted bytes, not of the decoded payload.
			clientMsg.setLength(msg.getData().length);
			byte[] data = decrypt(clientChannel.getSecurityType(), clientChannel.getKeyConfig(), msg.getData());
			clientMsg.setType(msg.getType());
			ByteBuf buffer = Unpooled.copiedBuffer(data);
			byte packType = buffer.readByte();
			PackageEnum packageType = PackageEnum.getType(packType);
			// The package type is set on both the incoming message and the new client message.
			msg.setPackageType(packageType);
			clientMsg.setPackageType(packageType);
			switch (packageType) {
			case RESPONSE:
				data = clientDecodeResponse(buffer, clientMsg);
				break;
			case NOTIFY:
				data = notify(clientMsg, buffer);
				break;
			case PUSH:
				data = clientDecodePush(buffer, clientMsg);
				break;
			default:
				break;
			}

			// The channel's compressor is applied after the frame is removed, mirroring encode on
			// the server.
			data = decompress(data, clientChannel.getCompressType());
			clientMsg.setData(data);
			return clientMsg;
		}
		return msg;
	}

	/**
	 * 构建返回。
	 * 
	 * @param bf
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public static byte[] clientDecodeResponse(ByteBuf bf, ClientNetMsg msg) throws Exception {
		// Reads the fields in the order response() writes them.
		int requestId = bf.readInt();
		long localTime = bf.readLong();
		int processTime = bf.readInt();
		short errorCode = bf.readShort();
		int dataLength = bf.readInt();
		checkReadableLength(bf, dataLength);
		byte[] data = new byte[dataLength];
		bf.readBytes(data);

		msg.setRequestId(requestId);
		msg.setProcessTime(processTime);
		msg.setDataErrorType(DataErrorEnum.getDataErrorEnum(errorCode));
		msg.setServerTime(localTime);

		return data;
	}

	/**
	 * 构建推送。
	 * 
	 * @param bf
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public static byte[] clientDecodePush(ByteBuf bf, ClientNetMsg msg) throws Exception {
		// Reads the fields in the order push() writes them.
		int requestId = bf.readInt();
		int opCode = bf.readInt();
		int dataLength = bf.readInt();
		checkReadableLength(bf, dataLength);
		byte[] data = new byte[dataLength];
		bf.readBytes(data);

		msg.setMsgCode(opCode);
		msg.setRequestId(requestId);
		return data;
	}

	/**
	 * 客户端解析广播消息。
	 * 
	 * @param clientChannel
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public static NetMsg clientDecodeBroadcast(ClientNetChannel clientChannel, NetMsg msg) throws Exception {
		// Broadcasts use the broadcast cipher and keys from the handshake rather than the channel
		// keys, and are always parsed as a notify frame, matching encode's BROADCAST branch.
		if (msg.getType() == NetMsgEnum.BROADCAST) {
			ClientNetMsg clientMsg = new ClientNetMsg();
			clientMsg.setLength(msg.getData().length);
			byte[] data = decrypt(clientChannel.getBroadcastSecurityType(), clientChannel.getBroadcastKeyConfig(),
					msg.getData());
			clientMsg.setType(msg.getType());
			ByteBuf buffer = Unpooled.copiedBuffer(data);
			byte packType = buffer.readByte();
			PackageEnum packageType = PackageEnum.getType(packType);
			msg.setPackageType(packageType);
			clientMsg.setPackageType(packageType);
			data = notify(clientMsg, buffer);

			data = decompress(data, clientChannel.getBroadcastCompressType());
			clientMsg.setData(data);
			return clientMsg;
		}
		return msg;
	}

	/**
	 * 客户端解析错误消息。
	 * 
	 * @param clientChannel
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public static NetMsg clientDecodeError(ClientNetChannel clientChannel, NetMsg msg) throws Exception {
		if (msg.getType() == NetMsgEnum.ERROR) {
			ClientNetMsg clientMsg = new ClientNetMsg();
			// An error body starts with a 4-byte code, which is mapped to NetErrorEnum.
			clientMsg.setLength(msg.getData().length);
			clientMsg.setType(msg.getType());
			ByteBuf buffer = Unpooled.copiedBuffer(msg.getData());
			int errorCode = buffer.readInt();
			clientMsg.setNetErrorEnum(NetErrorEnum.getNetErrorEnum(errorCode));
			return clientMsg;
		}
		return msg;
	}

	/**
	 * 客户端编码。
	 * 
	 * @param clientChannel
	 * @param msg
	 * @return
	 */
	public static byte[] clientEncode(ClientNetChannel clientChannel, NetMsg msg) {
		try {
			// A missing channel or null data gives null, as do PING and unknown types; any
			// Throwable is logged and also turned into null.
			if (clientChannel == null || msg.getData() == null) {
				return null;
			}

			switch (msg.getType()) {
			case INIT:
				return clientConnect(clientChannel);
			case PING:
				break;
			case DATA:
				return clientEncodeData(clientChannel, msg);
			default:
				logger.error("clientEncode type error,msg:{}", msg);
				break;
			}
			return null;
		} catch (Throwable e) {
			logger.error("client encode error,channel:" + clientChannel + " msg:" + msg + " error:", e);
			return null;
		}
	}

	/**
	 * 客户端连接。
	 * 
	 * @param clientChannel
	 */
	public static byte[] clientConnect(ClientNetChannel clientChannel) {
		byte[] publicKey = clientChannel.getPublicKey();
		// Offers exactly one cipher and one compressor, so the server's random choice has one
		// candidate; the size is 2 + key length + 4 bytes.
		ByteBuf bf = Unpooled.buffer(2 + publicKey.length + 1 + 1 + 1 + 1);

		bf.writeShort(publicKey.length);
		bf.writeBytes(publicKey);
		bf.writeByte(1);
		bf.writeByte(clientChannel.getSecurityType().getKey());
		bf.writeByte(1);
		bf.writeByte(clientChannel.getCompressType().getKey());
		return bf.array();
	}

	/**
	 * 客户端编码DATA。
	 * 
	 * @param clientChannel
	 * @param msg
	 * @return
	 */
	public static byte[] clientEncodeData(ClientNetChannel clientChannel, NetMsg msg) {
		// Builds the body in the order the server undoes: version and RID prefix, compression,
		// package frame, then encryption.
		if (msg.getType() == NetMsgEnum.DATA) {
			byte[] destData = clientEncodeData(clientChannel.getRid(), msg.getVersion(), msg.getData());
			destData = compress(clientChannel.getCompressType(), destData);

			PackageEnum packageType = msg.getPackageType();
			switch (packageType) {
			case REQUEST:
				destData = clientEncodeRequest(msg, destData);
				break;
			case NOTIFY:
				destData = notify(destData, msg.getPackageType().getKey(), msg.getMsgCode());
				break;
			case PUSH_CONFIRM:
				// A push confirmation is built from the message alone, so the prefixed and
				// compressed bytes are discarded.
				destData = clientEncodePushSucc(msg);
				break;
			default:
				break;
			}

			return encrypt(clientChannel.getSecurityType(), clientChannel.getKeyConfig(), destData);
		}
		return null;
	}

	/**
	 * 客户端编码。
	 * 
	 * @param rid
	 * @param version
	 * @param data
	 * @return
	 */
	public static byte[] clientEncodeData(String rid, String version, byte[] data) {
		// Lengths are written as single bytes, so a version or RID longer than 127 bytes is read
		// back as negative by dataCheck and rejected.
		byte[] ridBytes = rid.getBytes();
		byte[] versionBytes = version.getBytes();
		ByteBuf bf = Unpooled.buffer(1 + versionBytes.length + 1 + ridBytes.length + data.length);

		bf.writeByte(versionBytes.length);
		bf.writeBytes(versionBytes);

		bf.writeByte(ridBytes.length);
		bf.writeBytes(ridBytes);
		bf.writeBytes(data);
		return bf.array();
	}

	/**
	 * 客户端构建请求。
	 * 
	 * @param msg
	 * @param data
	 * @return
	 */
	public static byte[] clientEncodeRequest(NetMsg msg, byte[] data) {
		// The request id is written into both the request-id field and the following field, which
		// the server reads as maxResponseId and passes to removeResponseCacheBefore.
		ByteBuf bf = Unpooled.buffer(1 + 4 + 4 + 4 + 4 + data.length);
		bf.writeByte(msg.getPackageType().getKey());
		bf.writeInt(msg.getRequestId());
		bf.writeInt(msg.getRequestId());
		bf.writeInt(msg.getMsgCode());
		bf.writeInt(data.length);
		bf.writeBytes(data);
		return bf.array();
	}

	/**
	 * 客户端构建PUSH确认。
	 * 
	 * @param msg
	 * @return
	 */
	public static byte[] clientEncodePushSucc(NetMsg msg) {
		// Writes the type byte and the request id, which data() reads in its PUSH_CONFIRM branch.
		ByteBuf bf = Unpooled.buffer(9);
		bf.writeByte(msg.getPackageType().getKey());
		bf.writeInt(msg.getRequestId());
		return bf.array();
	}
}

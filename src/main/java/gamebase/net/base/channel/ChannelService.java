/*
 * Static registry of client connections. channelData maps connectId to every connection from
 * addChannel until removal. roleData maps a logged-in rid to its current connection. When a login
 * replaces another connection, checkReplacePlayer records the old connectId in beReplacedData and
 * rid to connectId in roleBeReplacedData, and the removal helpers keep these two maps paired. A
 * single-thread scheduler, started when the class initialises, sweeps every 10 seconds. It drops
 * superseded, delayed-close, timed-out and excess disconnected channels, then expired or excess
 * replaced records.
 */
package gamebase.net.base.channel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gamebase.net.base.msg.NetMsg;
import gamebase.net.base.msg.NetMsgUtil;
import gamebase.net.base.push.NotifyMsgCode;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接管理，维护所有的连接，包括连上的，登陆的，重连的，清除无效的连接，BeReplaced连接等
 */
public class ChannelService {
	private static Logger logger = LoggerFactory.getLogger(ChannelService.class);

	/** 保存在连接未登陆游戏之前，放在这个这里 */
	private static Map<String, NetChannel> channelData = Maps.newConcurrentMap();
	/** 登陆完游戏之后，放在这里方便查找 */
	private static Map<String, NetChannel> roleData = Maps.newConcurrentMap();

	/**
	 * Key is the connectId of a replaced connection. The value holds its rid and creation time.
	 */
	private static Map<String, BeReplacedData> beReplacedData = Maps.newConcurrentMap();

	/**
	 * Inverse of beReplacedData: rid to the connectId of its latest replaced connection.
	 * onBeReplaced keeps at most one record per rid.
	 */
	private static Map<String, String> roleBeReplacedData = Maps.newConcurrentMap();

	/**
	 * 定时检查连接情况，删除站了过多硬件资源的连接
	 */
	private static ScheduledExecutorService schedule = Executors.newSingleThreadScheduledExecutor();

	/** 断线后状态会短暂保留，以保证断线又快速上线接着玩游戏的功能 ，一天 **/
	public static int DISCONNECT_CHANNEL_CLEAN_TIME = 1000 * 60 * 60 * 24;
	/** 且这样的状态在服务中间阀值为一万个保留 **/
	public static int DISCONNECT_CHANNEL_KEEP_MAX_COUNT = 10000;

	/** 被顶号的短暂保留的清理时间 **/
	public static int BE_REPLACED_DATA_CLEAN_TIME = 1000 * 60 * 60 * 24;
	/**
	 * Cap on replaced records. Past it, the oldest by creation time are dropped.
	 */
	public static int BE_REPLACED_DATA_KEEP_MAX_COUNT = 10000;

	public static int SESSION_NUMBER_EXCEED_LIMIT = 20000;

	static {
		// Runs on first use of the class, so the sweep begins without an explicit call.
		init();
	}

	private static void init() {
		// 定时执行的清除非法连接业务
		schedule.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					// Read once so every check in one pass compares against the same instant.
					long now = System.currentTimeMillis();
					// 保留下有用的断线数据
					List<NetChannel> disconnectList = Lists.newArrayList();
					for (Map.Entry<String, NetChannel> entry : channelData.entrySet()) {
						NetChannel channel = entry.getValue();
						// 删除无效的空的玩家链接
						if (channel == null) {
							removeChannel(entry.getKey());
							logger.error("NetChannel is null,delete,rid:{}", entry.getKey());
							continue;
						}
						// A value of 0 means no delayed close was asked for. When it is due,
						// closeAndClean removes the entry from channelData and closes it.
						if (channel.getDelayCloseAndCleanTime() > 0 && now >= channel.getDelayCloseAndCleanTime()) {
							logger.info("NetChannel is delay close,channel:{}", channel);
							channel.closeAndClean();
							continue;
						}
						// 玩家已在其他连接上线，删除旧连接
						if (!StringUtils.isEmpty(channel.getRid())) {
							NetChannel onlinePS = roleData.get(channel.getRid());
							// The rid now belongs to a connection with another channelId. This
							// entry only leaves channelData; it is not closed here.
							if (onlinePS != null && StringUtils.isNotEmpty(onlinePS.getChannelId()) && !onlinePS.getChannelId().equals(channel.getChannelId())) {
								logger.info("NetChannel is online,delete old:{}", channel);
								removeChannel(channel.getConnectId());
								continue;
							}
						}

						// 删除超时的连接数据
						if (now - channel.getLastReadTime() >= DISCONNECT_CHANNEL_CLEAN_TIME) {
							logger.info("NetChannel is timeout,delete,channel:{}", channel);
							removeChannel(channel.getConnectId());
							continue;
						}

						// Only dead channels that passed every earlier check become candidates for
						// the count cap.
						if (!channel.isAlive()) {
							disconnectList.add(channel);
						}
					}

					logger.info("channelService disconnect channel count:{}", disconnectList.size());
					// 断线的连接超出保留数量时，按从旧到新删掉多余的
					int cleanCount = disconnectList.size() - DISCONNECT_CHANNEL_KEEP_MAX_COUNT;
					if (cleanCount > 0) {
						Collections.sort(disconnectList, new Comparator<NetChannel>() {
							@Override
							public int compare(NetChannel a, NetChannel b) {
								long diff = a.getLastReadTime() - b.getLastReadTime();
								// Returns the sign rather than casting the long difference to int,
								// so large gaps cannot wrap.
								return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
							}
						});

						for (NetChannel channel : disconnectList) {
							// Re-checked because a channel may come back alive after collection.
							// Skipped channels do not reduce cleanCount.
							if (channel.isAlive()) {
								continue;
							}
							logger.info("NetChannel size too max,delete,channel:{}", channel);
							removeChannel(channel.getConnectId());
							// 等于0的时候就保留正确个数了，不用再删除了
							if (--cleanCount <= 0) {
								break;
							}
						}
					}

					// 被顶号后延迟移除数据
					for (Map.Entry<String, BeReplacedData> entry : beReplacedData.entrySet()) {
						if (entry.getValue() == null) {
							removeBeReplacedData(entry.getKey());
							logger.error("BeReplacedData is null,delete,connectionId:{}", entry.getKey());
							continue;
						}
						// time is set when the record is built, so the > 0 guard only skips
						// records whose time was reset through setTime.
						if (entry.getValue().getTime() > 0 && now - entry.getValue().getTime() >= BE_REPLACED_DATA_CLEAN_TIME) {
							removeBeReplacedData(entry.getKey());
							logger.error("BeReplacedData is timeout,delete,connectionId:{}", entry.getKey());
						}
					}

					// 被顶数据超出保留数量时，按从旧到新删掉多余的
					cleanCount = beReplacedData.size() - BE_REPLACED_DATA_KEEP_MAX_COUNT;
					if (cleanCount > 0) {
						List<BeReplacedData> beReplacedDelList = Lists.newArrayList(beReplacedData.values());
						
						Collections.sort(beReplacedDelList, new Comparator<BeReplacedData>() {
							@Override
							public int compare(BeReplacedData a, BeReplacedData b) {
								long diff = a.getTime() - b.getTime();
								return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
							}
						});

						for (BeReplacedData data : beReplacedDelList) {
							if (data == null) {
								continue;
							}
							logger.info("beReplacedData size too max,delete,data:{}", data);
							// Removing by rid also drops this record's connectId key, because each
							// rid has only one record.
							removeRoleBeReplacedData(data.getRid());
							// 等于0的时候就保留正确个数了，不用再删除了
							if (--cleanCount <= 0) {
								break;
							}
						}
					}
					
				} catch (Throwable e) {
					logger.error("ChannelService Schedule error:", e);
				}
			}
		}, 10, 10, TimeUnit.SECONDS);
	}

	/**
	 * 添加一个新connection时，保存到channelData里面
	 */
	public static void addChannel(NetChannel channel) {
		// A second channel with the same connectId replaces the first.
		channelData.put(channel.getConnectId(), channel);
		logger.debug("addchannel,connectionId:{}", channel.getConnectId());
	}

	public static NetChannel findChannel(String connectId) {
		return channelData.get(connectId);
	}

	/**
	 * 为链接绑定网络框架提供的基础对象
	 */
	public static void updateChannel(NetChannel netchannel, Object channel) {
		// Passes the IO framework object to the wrapper so it can send directly.
		netchannel.bindChannel(channel);
	}

	/** 玩家登陆成功后把rid更新上去 **/
	public static void updateRid(NetChannel channel, String rid) {
		if (rid != null) {
			// 单人登陆保护
			synchronized (rid) {
				// The latest caller wins. Any earlier channel for this rid is overwritten without
				// replacement handling.
				roleData.put(rid, channel);
			}
		}
	}

	/**
	 * find role channel
	 */
	public static NetChannel findChannelByRid(String rid) {
		return roleData.get(rid);
	}

	public static void removeChannel(NetChannel channel) {
		if (channel.getRid() != null) {
			// 单人登陆保护
			synchronized (channel.getRid()) {
				NetChannel oldPS = roleData.get(channel.getRid());
				if (oldPS != null) {
					// Removes the rid mapping only when it still points to this channel, so a
					// newer login keeps its entry.
					if (oldPS.getChannelId().equals(channel.getChannelId())) {
						roleData.remove(channel.getRid(), oldPS);
					}
				}
			}
		}
		// Unbind, close, then release. The entry in channelData is not touched here.
		channel.unbindChannel();
		channel.close();
		channel.release();
	}

	/**
	 * 检查玩家是否在线
	 */
	public static boolean isPlayerOnline(String rid) {
		NetChannel channel = roleData.get(rid);
		if (channel == null) {
			return false;
		}
		// A rid that is mapped but whose connection is dead still counts as offline.
		return channel.isAlive();
	}

	/**
	 * 获取在线玩家rid
	 */
	public static Set<String> getOnlinePlayers() {
		// Live view of the concurrent map. It reflects later logins and removals.
		return roleData.keySet();
	}

	/**
	 * 在线人数
	 */
	public static int getOnlinePlayerSize() {
		return roleData.size();
	}

	/**
	 * 移除未登录的玩家channel，登陆的玩家延迟移除
	 * 
	 * @param connectId
	 */
	public static void removeChannel(String connectId) {
		// Skips null because a concurrent map rejects null keys.
		if (connectId != null) {
			channelData.remove(connectId);
		}
		logger.debug("removeConnection,connectId:{}", connectId);
	}

	/**
	 * 获取在线玩家的channel
	 */
	public static Collection<NetChannel> getOnlinePlayerChannel() {
		// Live view of roleData values, not a snapshot.
		return roleData.values();
	}

	/**
	 * get ip by rid
	 * 
	 * @param rid
	 * @return
	 */
	public static String getIP(String rid) {
		NetChannel channel = roleData.get(rid);
		if (channel == null) {
			// An empty string stands for an unknown rid.
			return "";
		}
		return channel.getIP();
	}

	/**
	 * 处理顶号
	 * 
	 * @param channel
	 */
	public static void checkReplacePlayer(NetChannel channel, String rid) {
		// put 全局保存的玩家连接，判断连接是否发生变化，以踢人
		NetChannel oldPS = roleData.put(rid, channel);
		if (oldPS != null) {
			// Logging in again on the same channel does nothing.
			if (!oldPS.getChannelId().equals(channel.getChannelId())) {
				logger.error("rid repeat login,rid:{},newchannel:{},oldchannel:{}", rid, channel, oldPS);
				// connectId相同的旧连接不做顶号处理
				if (!channel.getConnectId().equals(oldPS.getConnectId())) {
					// 记录被顶信息
					onBeReplaced(oldPS.getConnectId(), rid);
					// Later checkBeReplaced calls see this flag even after the old connectId
					// record expires.
					oldPS.setBeReplaced(true);
					logger.debug("login ,clear old channel,newId:{},oldId:{}", channel.getConnectId(), oldPS.getConnectId());
					// Sent with an empty body so the old client learns it was replaced.
					NetMsg errorMsg = NetMsgUtil.buildNotifyMsg(NotifyMsgCode.BE_REPLACED, new byte[0]);
					oldPS.sendMsg(errorMsg);
				}
			}
		}
	}

	/**
	 * 传进来的链接是否不是当前玩家有效链接
	 * 
	 * @param channel
	 * @param rid
	 * @return
	 */
	public static boolean isNotCurrentPlayerChannel(NetChannel channel, String rid) {
		NetChannel oldPS = findChannelByRid(rid);
		if (oldPS != null) {
			// True only when another channel holds the rid. An unmapped rid gives false.
			if (!oldPS.getChannelId().equals(channel.getChannelId())) {
				return true;
			}
		}
		return false;
	}

	/** 处理被顶业务 **/
	public static void onBeReplaced(String connectId, String rid) {
		// Replaces this rid's earlier record, so each rid keeps at most one.
		String oldConnectId = roleBeReplacedData.put(rid, connectId);
		if (oldConnectId != null) {
			beReplacedData.remove(oldConnectId);
		}
		BeReplacedData data = new BeReplacedData(rid);
		beReplacedData.put(connectId, data);
		// The old connection leaves channelData but is not closed here.
		removeChannel(connectId);
	}

	/** clean beReplacedData**/
	public static void removeBeReplacedData(String connectId) {
		BeReplacedData data = beReplacedData.remove(connectId);
		if (data != null) {
			// Keeps roleBeReplacedData in step with beReplacedData.
			roleBeReplacedData.remove(data.getRid());
		}
	}

	/** clean beReplacedData by rid**/
	public static void removeRoleBeReplacedData(String rid) {
		String connectionId = roleBeReplacedData.remove(rid);
		if (connectionId != null) {
			// The inverse of removeBeReplacedData, keyed by rid.
			beReplacedData.remove(connectionId);
		}
	}

	/** is beReplaced data**/
	public static boolean isBeReplacedPlayer(String connectId) {
		return beReplacedData.containsKey(connectId);
	}

	/**
	 * 该链接是否为被顶链接
	 * 
	 * @param channel
	 * @return
	 */
	public static boolean checkBeReplacedOnReconnect(NetChannel channel) {
		// Unlike checkBeReplacedOnData, this ignores the connectId record in beReplacedData.
		return channel.isBeReplaced() || (channel.getRid() != null && isNotCurrentPlayerChannel(channel, channel.getRid()));
	}

	/**
	 * 该链接是否为被顶链接
	 * 
	 * @param channel
	 * @return
	 */
	public static boolean checkBeReplacedOnData(NetChannel channel) {
		// Also true when this connectId was recorded as replaced, even if the flag was never set.
		return isBeReplacedPlayer(channel.getConnectId()) || channel.isBeReplaced() || (channel.getRid() != null && isNotCurrentPlayerChannel(channel, channel.getRid()));
	}

	public static void shutdown() {
		// Lets the running sweep finish and schedules no more.
		schedule.shutdown();
	}
	
	/** 
	 * 被顶包装类
	 * */
	static class BeReplacedData {
		private String rid;
		/**
		 * Stamped at creation. It drives both the timeout and the oldest-first order.
		 */
		private long time = System.currentTimeMillis();

		public BeReplacedData(String rid) {
			this.rid = rid;
		}

		public String getRid() {
			return rid;
		}

		public void setRid(String rid) {
			this.rid = rid;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("BeReplacedData [rid=");
			builder.append(rid);
			builder.append(", time=");
			builder.append(time);
			builder.append("]");
			return builder.toString();
		}

	}

	/** 获取断线的链接数量 **/
	public static int getDisconnectChannelCount() {
		int count = 0;
		// Counts channels in channelData whose isAlive is false, including logged-in ones.
		for (NetChannel channel : channelData.values()) {
			if (channel != null) {
				if (!channel.isAlive()) {
					count++;
				}
			}
		}
		return count;
	}

	public static Map<String, NetChannel> getChannelData() {
		// Returns the live backing map. Changes made through it affect the service.
		return channelData;
	}

	public static Map<String, NetChannel> getRoleData() {
		return roleData;
	}
	
}

/*
 * Static registry that creates network instances from the class a NetEnum supplies, starts each on
 * one port or on a list of addresses, and stops all of them together. A new instance goes into the
 * shared nets list before its start is tried, so stop() also reaches instances whose start
 * returned false or threw.
 */
package gamebase.net;

import gamebase.net.base.INet;
import gamebase.net.base.enums.NetEnum;
import gamebase.net.base.handler.INetHandler;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络管理类，保存在nets列表中
 */
public class NetService {
	private static Logger logger = LoggerFactory.getLogger(NetService.class);

	public static List<INet> nets = new ArrayList<INet>();

	/**
	 * 使用自定义的net实现启动服务
	 * 
	 * @param type
	 *            net类型
	 * @param port
	 *            启动监听端口
	 * @param ioHandler
	 *            业务处理接口
	 * @param params
	 *            由各个实现自定义
	 * @return
	 */
	public static INet startNet(NetEnum type, int port, INetHandler ioHandler, Object... params) {
		try {
			// Needs a public no-argument constructor. Any Throwable, from creation or from start,
			// is logged and turned into a null return.
			INet net = type.getClazz().newInstance();
			nets.add(net);
			// Returns the instance only when start reports true. Otherwise it returns null, yet
			// the instance stays in nets.
			return net.start(port, ioHandler, params) ? net : null;
		} catch (Throwable e) {
			logger.error("NetModule e:", e);
			return null;
		}
	}

	/**
	 * 在多个地址上启动服务
	 */
	public static INet startNet(NetEnum type, List<InetSocketAddress> socketAddressList, INetHandler ioHandler, Object... params) {
		try {
			INet net = type.getClazz().newInstance();
			nets.add(net);
			return net.start(socketAddressList, ioHandler, params) ? net : null;
		} catch (Throwable e) {
			logger.error("NetModule e:", e);
			return null;
		}
	}

	/**
	 * 关闭所有的服务
	 */
	public static void stop() {
		// Stops nets in the order they were registered and ignores each stop result.
		for (INet net : nets) {
			net.stop();
		}
	}
}

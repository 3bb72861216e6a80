/*
 * Contract an IO framework implements: start on one port or on several addresses with a handler
 * and implementation-defined params, reporting success, and stop.
 */
package gamebase.net.base;

import gamebase.net.base.handler.INetHandler;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Net接口，由IO框架实现
 */
public interface INet {
	public boolean start(int port, INetHandler ioHandler, Object... params);

	public boolean start(List<InetSocketAddress> socketAddressList, INetHandler ioHandler, Object... params);

	public boolean stop();
}

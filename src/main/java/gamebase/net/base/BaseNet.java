/*
 * Abstract base for INet implementations that adds port-availability checks by trial binding.
 * start on a single port and stop both default to returning false, so subclasses override what
 * they use.
 */
package gamebase.net.base;

import gamebase.net.base.handler.INetHandler;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseNet implements INet {
	private static Logger logger = LoggerFactory.getLogger(BaseNet.class);

	private void tryBindPort(InetSocketAddress socketAddress) throws Exception {
		// A bind that succeeds means the address is free. try-with-resources closes the socket at
		// once.
		try (Socket s = new Socket()) {
			s.setSoLinger(false, 0);
			s.bind(socketAddress);
		}
	}

	public boolean isUsedPort(InetSocketAddress socketAddress) {
		try {
			tryBindPort(socketAddress);
			return false;
		} catch (Exception e) {
			logger.error("端口已经存在监听:{}", socketAddress);
			return true;
		}
	}

	public boolean isUsedPort(List<InetSocketAddress> socketAddressList) {
		// True at the first address that is in use. An empty list gives false.
		for (InetSocketAddress socketAddress : socketAddressList) {
			if (isUsedPort(socketAddress)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean start(int port, INetHandler ioHandler, Object... params) {
		return false;
	}

	@Override
	public boolean stop() {
		return false;
	}
	
}

/*
 * Starts a server whose connections get the standard pipeline by wrapping the given INetHandler in
 * a NettyTcpInitializer and passing it to the ChannelHandler start of NettyTcpNet; params are
 * ignored.
 */
package gamebase.net.tcp.netty.standard;

import gamebase.net.base.handler.INetHandler;
import gamebase.net.tcp.netty.NettyTcpNet;

import java.net.InetSocketAddress;
import java.util.List;

public class NettyTcpNetStandard extends NettyTcpNet {
    @Override
    public boolean start(int port, INetHandler ioHandler, Object...params){
        // The exception the NettyTcpInitializer constructor throws for a non-sharable handler is
        // not caught here and reaches the caller.
        return super.start(port, new NettyTcpInitializer(ioHandler));
    }
    @Override
    public boolean start(List<InetSocketAddress> socketAddressList, INetHandler ioHandler, Object...params){
        return super.start(socketAddressList, new NettyTcpInitializer(ioHandler));
    }
}

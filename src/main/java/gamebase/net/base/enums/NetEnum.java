/*
 * Names each network transport and holds the INet implementation class behind it, so a transport
 * can be picked by constant and its class created elsewhere.
 */
package gamebase.net.base.enums;

import gamebase.net.base.INet;
import gamebase.net.tcp.netty.NettyTcpNet;
import gamebase.net.tcp.netty.standard.NettyTcpNetStandard;
import gamebase.net.udp.netty.NettyUdpNet;

/**
 * 网络类型
 */
public enum NetEnum {
    /**
     * netty实现的标准tcp
     */
    NETTY_TCP_STANDARD(NettyTcpNetStandard.class),
    /**
     * netty实现的tcp
     */
    NETTY_TCP(NettyTcpNet.class),
    /**
     * netty实现的udp
     */
    NETTY_UDP(NettyUdpNet.class);

    private Class<? extends INet> clazz;

    NetEnum(Class<? extends INet> clazz) {
        this.clazz = clazz;
    }

    /**
     * Returns the class only; no instance is made here.
     */
    public Class<? extends INet> getClazz() {
        return this.clazz;
    }

}

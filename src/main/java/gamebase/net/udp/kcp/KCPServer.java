/*
 * Serves KCP over UDP by routing each datagram to one of a fixed set of KCPIOProcessor workers.
 * The first byte selects how a datagram is handled and the next eight, read as a little-endian
 * conv, pick the worker as |conv| modulo the worker count, so every packet of one conv reaches the
 * same worker and its channel map. start() opens the Netty net before creating workers, and
 * close() stops the workers before the inherited close.
 */
package gamebase.net.udp.kcp;

import gamebase.net.udp.netty.NettyUdpNet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.socket.DatagramPacket;

import java.nio.charset.Charset;

public class KCPServer extends KCPBase{
    /**
     * Null before start() and after close(); onReceive releases datagrams while it is null.
     */
    private KCPIOProcessor[] workers;

    public KCPServer(KCPConfig config) {
        super(config);
    }

    @Override
    public boolean startNet() {
        netIO = new NettyUdpNet();
        return super.startNet();
    }

    public boolean start() {
        if (running) {
            return false;
        }
        if (!startNet()) {
            return false;
        }
        running = true;

        // 创建1个uk列表,以支持多线程处理
        workers = new KCPIOProcessor[config.getWorkerSize()];
        for (int i = 0; i < workers.length; i++) {
            // The server itself is passed as the ISendMsg that workers send output through.
            workers[i] = new KCPIOProcessor(config, this);
            workers[i].setName("kcp thread " + i);
            workers[i].start();
        }
        return true;
    }

    @Override
    public boolean close() {
        if (running) {
            for (KCPIOProcessor kt : workers) {
                kt.close();
            }
            workers = null;
            return super.close();
        }
        return true;
    }

    @Override
    public void onReceive(DatagramPacket dp) {
        // close() clears the field before running goes false, so this reads it once.
        KCPIOProcessor[] workers = this.workers;
        if (running && workers != null) {
            // Consumes the sign byte, leaving the reader at index 1, so readLongLE in cases 1 to 4
            // reads the same bytes 1 to 8 that getLongLE(1) reads in case 0.
            byte sign = dp.content().readByte();
            long conv = 0;
            int index = 0;
            switch (sign) {
                case 0: {
                    conv = dp.content().getLongLE(1);
                    // With conv 7 and 4 workers, index is 7 % 4 = 3; the whole datagram goes to
                    // that worker, which then owns its release.
                    index = (int) (Math.abs(conv) % workers.length);
                    KCPIOProcessor io = workers[index];
                    io.input(dp);
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    // Cases 1 to 3 look the channel up from the network thread and hand it the
                    // buffer positioned after the conv; an unknown conv releases the datagram.
                    conv = dp.content().readLongLE();
                    index = (int) (Math.abs(conv) % workers.length);
                    KCPChannel channel = workers[index].getKcps().get(conv);
                    if (channel != null) {
                        channel.receiveRedundancy(sign, dp.content());
                    } else {
                        dp.release();
                    }
                    break;
                }
                case 4: {
                    // Case 4 reads an int after the conv for getData and always releases the
                    // datagram here.
                    conv = dp.content().readLongLE();
                    index = (int) (Math.abs(conv) % workers.length);
                    KCPChannel channel = workers[index].getKcps().get(conv);
                    if(channel != null) {
                        channel.getData(dp.content().readInt());
                    }
                    dp.release();
                    break;
                }
                default: {
                    logger.error("dp sign is error,dp:{},{}", dp, sign);
                    dp.release();
                    break;
                }
            }
        } else {
            dp.release();
        }
    }

    public KCPIOProcessor[] getWorkers() {
        return workers;
    }

    public static void main(String[] args) {
        KCPConfig config = KCPConfig.newConfig().nodelay(1).interval(10).resend(2).nc(1).minRto(10).sndwnd(64).rcvwnd(512).mtu(512)
                 .idleTimeForRead(10000).port(2222).workerSize(1).listener(new KCPListenerAdapter() {

            @Override
            public void channelClosed(KCPChannel channel) {
                System.out.println("server channelClosed:" + channel);
            }

            @Override
            public void messageReceived(KCPChannel channel, ByteBuf message) {
                String content = message.toString(Charset.forName("utf-8"));
                System.out.println("SERVER messageReceived recv:" + content + " kcp-->" + channel);
                ByteBuf buf = PooledByteBufAllocator.DEFAULT.buffer(2048);
                buf.writeBytes(content.getBytes(Charset.forName("utf-8")));
                channel.send(buf);
                message.release();
            }
        });

        // Changes a static shared by every KCP instance in the process, so it is set before the
        // server starts.
        KCP.IKCP_RTO_MAX = 7000;
        KCPServer server = new KCPServer(config);
        server.start();

    }
}

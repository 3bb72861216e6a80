/*
 * Runs one worker thread that owns the KCPChannels whose conv maps to it. Network threads call
 * input() to queue datagrams and wake the thread; run() drains the queue, creating a channel the
 * first time a conv appears or updating its peer address when the sender changes, and feeds each
 * payload to its channel. Each pass then updates every open channel, drops closed ones and waits
 * out the rest of the interval; close() ends the loop, after which release() frees what is left.
 */
package gamebase.net.udp.kcp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.socket.DatagramPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KCPIOProcessor extends Thread {
    public static Logger logger = LoggerFactory.getLogger(KCPIOProcessor.class);
    private KCPConfig config;
    private ISendMsg out;
    private LinkedBlockingQueue<DatagramPacket> inputs;
    private volatile boolean running;
    /**
     * Concurrent because KCPServer.onReceive looks channels up from network threads while run()
     * adds and removes them.
     */
    private Map<Long, KCPChannel> kcps;
    /**
     * Used only for wait/notify, so input() can cut the idle wait in run() short.
     */
    private Object lock;

    public KCPIOProcessor(KCPConfig config, ISendMsg out) {
        this.config = config;
        this.out = out;
        inputs = new LinkedBlockingQueue<>();
        kcps = new ConcurrentHashMap<>();
        lock = new Object();
    }

    @Override
    public synchronized void start() {
        if (!running) {
            running = true;
            super.start();
        }
    }

    public void close() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            long st = System.currentTimeMillis();
            while (!inputs.isEmpty()) {
                DatagramPacket dp = inputs.remove();
                ByteBuf content = dp.content();
                // Absolute read of bytes 1 to 8 as the little-endian conv, unaffected by the sign
                // byte KCPServer.onReceive already consumed.
                long conv = content.getLongLE(1);
                KCPChannel ku = kcps.get(conv);
                if (ku == null) {
                    ku = new KCPChannel(conv, config, out, dp.sender());
                    kcps.put(conv, ku);
                    try {
                        this.config.getListener().channelCreated(ku);
                    } catch (Throwable e) {
                        logger.error("channelCreated e:", e);
                    }
                } else {
                    // 检查对端网络是否改变了
                    if (!dp.sender().equals(ku.getKCP().getUser())) {
                        ku.getKCP().setUser(dp.sender());
                        logger.debug("net change,channel:{},conv:{},sender:{}", ku, conv, dp);
                        try {
                            this.config.getListener().channelUpdateNet(ku);
                        } catch (Throwable e) {
                            logger.error("channelUpdateNet e:", e);
                        }
                    }
                }
                // A packet for a closed channel has no owner, so it is released here.
                if (!ku.isClosed()) {
                    ku.input(content);
                } else {
                    content.release();
                }
            }

            List<KCPChannel> removeList = new ArrayList<>();
            for (KCPChannel ku : kcps.values()) {
                if (!ku.isClosed()) {
                    ku.update();
                } else {
                    removeList.add(ku);
                }
            }
            for (KCPChannel ku : removeList) {
                kcps.remove(ku.getKCP().getConv());
            }

            // Waits only when nothing was queued during the pass, for the interval minus the pass
            // time: interval 10 and a 3 ms pass wait 7 ms. The strict less-than keeps the argument
            // above zero, since wait(0) would block until notified.
            if (inputs.isEmpty()) {
                long end = System.currentTimeMillis();
                if (end - st < this.config.getInterval()) {
                    synchronized (lock) {
                        try {
                            lock.wait(this.config.getInterval() - end + st);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }

        }
        release();
    }

    /**
     * Once running is false the packet is released instead of queued, since no loop will drain it.
     */
    public void input(DatagramPacket dp) {
        if (running) {
            inputs.add(dp);

            synchronized (lock) {
                lock.notify();
            }
        } else {
            dp.release();
        }
    }

    private void release() {
        for (DatagramPacket dp : inputs) {
            dp.release();
        }

        inputs.clear();

        for (KCPChannel ku : kcps.values()) {
            if (!ku.isClosed()) {
                ku.release();
            }
        }

        kcps.clear();
    }

    public Map<Long, KCPChannel> getKcps() {
        return kcps;
    }

}

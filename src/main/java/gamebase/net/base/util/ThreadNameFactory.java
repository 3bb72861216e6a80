/*
 * Names each new thread with the prefix plus a counter from 1, so prefix net- gives net-1, net-2;
 * the atomic counter keeps numbers distinct across threads.
 */
package gamebase.net.base.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程名为前缀加序号的线程工厂
 */
public class ThreadNameFactory implements ThreadFactory {

    private String prefix;

    private AtomicInteger threadNumber = new AtomicInteger(1);

    public ThreadNameFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, prefix + threadNumber.getAndIncrement());
    }
}

/*
 * Collects the settings of a KCP endpoint through a fluent builder: newConfig() gives a fresh
 * instance, each setter stores one value and returns that same instance so calls chain, and the
 * getters read the values back. Interval, send and receive windows, MTU and minimum RTO start from
 * the KCP constants, worker and event-loop thread counts start at the available processor count,
 * and the other fields start at zero, false or null until set.
 */
package gamebase.net.udp.kcp;

public class KCPConfig {
    private int nodelay;
    private int interval = KCP.IKCP_INTERVAL;
    private int resend;
    private int nc;
    private int sndwnd = KCP.IKCP_WND_SND;
    private int rcvwnd = KCP.IKCP_WND_RCV;
    private int mtu = KCP.IKCP_MTU_DEF;
    private boolean stream; // 是否使用流模式
    private int minRto = KCP.IKCP_RTO_MIN;
    private long idleTimeForRead;
    private int port;
    private KCPListener listener;
    /**
     * KCPServer creates this many KCPIOProcessor threads and picks one per datagram by |conv|
     * modulo this count, so it must be at least 1.
     */
    private int workerSize = Runtime.getRuntime().availableProcessors();
    private int eventLoopThreadCount = Runtime.getRuntime().availableProcessors();

    public static KCPConfig newConfig() {
        return new KCPConfig();
    }

    public KCPConfig nodelay(int nodelay) {
        this.nodelay = nodelay;
        return this;
    }

    /**
     * KCPIOProcessor compares this against elapsed System.currentTimeMillis() time, so it is the
     * length in milliseconds each worker pass aims for before waiting.
     */
    public KCPConfig interval(int interval) {
        this.interval = interval;
        return this;
    }

    public KCPConfig resend(int resend) {
        this.resend = resend;
        return this;
    }

    public KCPConfig nc(int nc) {
        this.nc = nc;
        return this;
    }

    public KCPConfig sndwnd(int sndwnd) {
        this.sndwnd = sndwnd;
        return this;
    }

    public KCPConfig rcvwnd(int rcvwnd) {
        this.rcvwnd = rcvwnd;
        return this;
    }

    public KCPConfig mtu(int mtu) {
        this.mtu = mtu;
        return this;
    }

    public KCPConfig stream(boolean stream) {
        this.stream = stream;
        return this;
    }

    public KCPConfig minRto(int minRto) {
        this.minRto = minRto;
        return this;
    }

    public KCPConfig port(int port) {
        this.port = port;
        return this;
    }

    /**
     * KCPIOProcessor calls this listener when it creates a channel or when a conv's sender address
     * changes.
     */
    public KCPConfig listener(KCPListener listener) {
        this.listener = listener;
        return this;
    }

    public KCPConfig idleTimeForRead(long idleTimeForRead) {
        this.idleTimeForRead = idleTimeForRead;
        return this;
    }

    public KCPConfig workerSize(int workerSize) {
        this.workerSize = workerSize;
        return this;
    }

    public KCPConfig eventLoopThreadCount(int eventLoopThreadCount) {
        this.eventLoopThreadCount = eventLoopThreadCount;
        return this;
    }

    public int getNodelay() {
        return nodelay;
    }

    public int getInterval() {
        return interval;
    }

    public int getResend() {
        return resend;
    }

    public int getNc() {
        return nc;
    }

    public int getSndwnd() {
        return sndwnd;
    }

    public int getRcvwnd() {
        return rcvwnd;
    }

    public int getMtu() {
        return mtu;
    }

    public boolean isStream() {
        return stream;
    }

    public int getMinRto() {
        return minRto;
    }

    public long getIdleTimeForRead() {
        return idleTimeForRead;
    }

    public int getPort() {
        return port;
    }

    public KCPListener getListener() {
        return listener;
    }

    public int getWorkerSize() {
        return workerSize;
    }

    public int getEventLoopThreadCount() {
        return eventLoopThreadCount;
    }
}

package gamebase.net.base.channel;

public interface INetChannel {
	/**
	 * Id of the bound IO channel; it differs from the connectId, which persists across reconnects.
	 */
	public String getChannelId();

	/**
	 * 绑定IO框架的channel对象，以便可以直接发消息
	 * 
	 * @param channel
	 *            IO框架channel对象
	 */
	public void bindChannel(Object channel);

	/**
	 * 解除绑定IO框架的channel对象
	 */
	public void unbindChannel();

	/**
	 * 获取绑定的IO框架的channel对象
	 */
	public Object getBindChannel();

	/**
	 * 发送消息
	 * 
	 * @param msg
	 *            消息对象
	 */
	public void sendMsg(Object msg);

	/**
	 * 是否存活
	 */
	public boolean isAlive();

	/**
	 * 获取IP
	 */
	public String getIP();

	/**
	 * 获取最后一次读数据的时间毫秒
	 */
	public long getLastReadTime();

	/**
	 * 关闭服务器链接
	 */
	public void close();

	/**
	 * 释放对象
	 */
	public void release();

	/**
	 * Repair
	 */
	public void onRepair();

	/**
	 * close and clean
	 */
	public void closeAndClean();

}

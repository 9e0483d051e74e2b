package velvebex.connect;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 连接配置信息(连接铭牌)
 */
public class ConnectInfo {

	/**
	 * 连接类型: 0 TCP客户端, 1 TCP服务端, 2 UDP单播, 3 UDP组播
	 */
	private int capacity = 0;

	private String localIp;

	private int localPort = 0;

	private String remoteIp;

	private int remotPort = 8080;

	/**
	 * 服务端的客户端连接, "ip : port" -> ClientHandler
	 */
	private ConcurrentHashMap<String, ClientHandler> linkMap = new ConcurrentHashMap<>();

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	public int getRemotPort() {
		return remotPort;
	}

	public void setRemotPort(int remotPort) {
		this.remotPort = remotPort;
	}

	public ConcurrentHashMap<String, ClientHandler> getLinkMap() {
		return linkMap;
	}

	@Override
	public String toString() {
		return remoteIp + ":" + remotPort;
	}
}

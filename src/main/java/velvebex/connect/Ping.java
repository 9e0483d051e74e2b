package velvebex.connect;

import java.io.IOException;
import java.net.InetAddress;

/**
 * 远程地址 ping
 */
public class Ping {

	/**
	 * @param host 地址
	 * @param times 次数
	 * @param timeOut 每次超时(毫秒)
	 * @return 至少一次应答为 true
	 */
	public static boolean ping(String host, int times, int timeOut) {
		for (int i = 0; i < times; i++) {
			try {
				if (InetAddress.getByName(host).isReachable(timeOut)) {
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}

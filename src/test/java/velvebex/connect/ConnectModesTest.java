package velvebex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velvebex.Gui.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CyclicBarrier;

import javax.swing.DefaultComboBoxModel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TCP 服务端、UDP 单播、UDP 组播、自动回复、设置异常
 */
public class ConnectModesTest {

	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	@BeforeClass
	public static void startWindow() throws Exception {
		start();
	}

	@After
	public void closeConnection() throws Exception {
		close();
		run(() -> m.getAutoCheck().setSelected(false));
	}

	static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, LOCAL)) {
			return s.getLocalPort();
		}
	}

	/**
	 * 端口已释放(关闭的套接字在接收线程退出后才释放端口)
	 */
	static boolean free(int port) {
		try (DatagramSocket s = new DatagramSocket(port)) {
			return true;
		} catch (SocketException inUse) {
			return false;
		}
	}

	static String read(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		new DataInputStream(in).readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	static String receive(DatagramSocket s) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[100], 100);
		s.receive(p);
		return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
	}

	static int clients() {
		return edt(() -> m.getClientCombox().getItemCount() - 1);
	}

	@Test
	public void tcpServerServesClientsAndDisconnects() throws Exception {
		int port = freePort();
		open(1, port + "", "127.0.0.1", 0);
		InetAddress two = InetAddress.getByName("127.0.0.2");
		Socket c1 = new Socket(LOCAL, port), c2 = new Socket(LOCAL, port), c3 = new Socket(LOCAL, port, two, 0);
		for (Socket c : new Socket[] { c1, c2, c3 }) {
			c.setSoTimeout(5000);
		}
		waitFor(() -> clients() == 3);
		assertEquals("All Connections (3)", edt(() -> m.getClientCombox().getItemAt(0)));
		assertTrue("客户端列表应为对端地址", edt(() -> ((DefaultComboBoxModel<String>) m.getClientCombox().getModel())
				.getIndexOf("127.0.0.2 : " + c3.getLocalPort()) > 0));

		send("to all");
		for (Socket c : new Socket[] { c1, c2, c3 }) {
			assertEquals("to all", read(c.getInputStream(), 6));
		}

		run(() -> m.getAutoCheck().setSelected(true));
		c1.getOutputStream().write("echo".getBytes(StandardCharsets.UTF_8));
		assertEquals("echo", read(c1.getInputStream(), 4));
		waitLog("RECV ASCII->127.0.0.1:" + c1.getLocalPort() + "-4字符\necho");

		c1.close();
		waitFor(() -> clients() == 2);
		waitLog("客户端关闭");

		run(() -> m.getClientCombox().setSelectedItem("127.0.0.1 : " + c2.getLocalPort()));
		click(m.getStopBtn());
		assertEquals(-1, c2.getInputStream().read());
		waitFor(() -> clients() == 1);

		run(() -> m.getClientCombox().setSelectedIndex(0));
		click(m.getStopBtn());
		assertEquals(-1, c3.getInputStream().read());
		waitFor(() -> clients() == 0);

		close();
		assertNoDialog("关闭服务端弹出了对话框");
		c2.close();
		c3.close();
	}

	@Test
	public void logKeepsLinesOfClientsSendingAtOnce() throws Exception {
		int port = freePort();
		open(1, port + "", "127.0.0.1", 0);
		Socket[] cs = new Socket[4];
		for (int c = 0; c < cs.length; c++) {
			cs[c] = new Socket(LOCAL, port);
		}
		waitFor(() -> clients() == cs.length);
		for (int i = 0; i < 500; i++) {
			String line = ";" + i + "-";
			CyclicBarrier together = new CyclicBarrier(cs.length);
			Thread[] ts = new Thread[cs.length];
			for (int c = 0; c < cs.length; c++) {
				Socket s = cs[c];
				byte[] data = (line + c).getBytes(StandardCharsets.UTF_8);
				ts[c] = new Thread(() -> {
					try {
						together.await();
						s.getOutputStream().write(data);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				ts[c].start();
			}
			for (Thread t : ts) {
				t.join();
			}
			waitFor(() -> log().split(line, -1).length == cs.length + 1);
		}
		for (Socket s : cs) {
			s.close();
		}
	}

	@Test
	public void udpUnicastSendsReceivesAndFreesPort() throws Exception {
		int port = freePort();
		try (DatagramSocket peer = new DatagramSocket(0, LOCAL)) {
			peer.setSoTimeout(5000);
			open(2, port + "", "127.0.0.1", peer.getLocalPort());
			byte[] in = "udp in".getBytes(StandardCharsets.UTF_8);
			peer.send(new DatagramPacket(in, in.length, LOCAL, port));
			waitLog("udp in");

			send("udp out");
			assertEquals("udp out", receive(peer));

			run(() -> m.getAutoCheck().setSelected(true));
			peer.send(new DatagramPacket(in, in.length, LOCAL, port));
			assertEquals("udp in", receive(peer));
		}
		close();
		waitFor(() -> free(port));
	}

	@Test
	public void udpMulticastJoinsSendsAndReceives() throws Exception {
		int port = freePort();
		InetAddress group = InetAddress.getByName("239.7.7.7");
		NetworkInterface lo = NetworkInterface.getByInetAddress(LOCAL);
		try (MulticastSocket peer = new MulticastSocket(null)) {
			peer.setReuseAddress(true);
			peer.bind(new InetSocketAddress(port));
			peer.setNetworkInterface(lo);
			peer.joinGroup(new InetSocketAddress(group, port), lo);
			peer.setSoTimeout(5000);
			open(3, port + "", group.getHostAddress(), port);

			byte[] in = "group in".getBytes(StandardCharsets.UTF_8);
			peer.send(new DatagramPacket(in, in.length, group, port));
			waitLog("group in");

			send("group out");
			String got;
			while ((got = receive(peer)).equals("group in")) {
			}
			assertEquals("group out", got);
		}
		close();
		waitFor(() -> free(port));
	}

	@Test
	public void badSettingGivesTip() throws Exception {
		run(() -> {
			m.getPrototype().setSelectedIndex(0);
			m.getLocalip().setSelectedItem("127.0.0.1");
			m.getMultAddrText().setText("no.ip");
		});
		click(m.getOpenBtn());
		assertEquals("远程IP设置异常", tip());
		assertEquals("打开连接", m.getOpenBtn().getText());
	}
}

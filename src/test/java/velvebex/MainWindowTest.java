package velvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velvebex.Gui.*;

import velvebex.config.Version;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 启动、配置文件、连接类型、本地地址、TCP 客户端、发送区和接收区
 */
public class MainWindowTest {

	@BeforeClass
	public static void startWindow() throws Exception {
		start();
	}

	@After
	public void closeConnection() throws Exception {
		close();
	}

	static String config() throws Exception {
		return new String(Files.readAllBytes(new File(dir, "config.ini").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void startWritesConfigAndNextStartReadsIt() throws Exception {
		assertEquals(Version.TITLE, m.getTitle());
		String ini = config();
		assertTrue(ini, ini.contains("[Info]") && ini.contains("[Socket]") && ini.contains("[Batch]"));
		assertTrue(edt(() -> ((javax.swing.DefaultComboBoxModel<String>) m.getLocalip().getModel()).getIndexOf("127.0.0.1") >= 0));

		Files.write(new File(dir, "config.ini").toPath(), ini.replaceAll("capacity=.*", "capacity=2")
				.replaceAll("localPort=.*", "localPort=7001").replaceAll("remoteIp=.*", "remoteIp=127.0.0.9")
				.replaceAll("remotePort=.*", "remotePort=7002").getBytes(StandardCharsets.UTF_8));
		MainWindow first = m;
		run(first::dispose);
		start();
		try {
			assertEquals("UDP 单播", m.getPrototype().getSelectedItem());
			assertEquals("7001", m.getLocalText().getText());
			assertEquals("127.0.0.9", m.getMultAddrText().getText());
			assertEquals("7002", m.getRemoteText().getText());
			assertFalse("null".equals(m.getLocalip().getSelectedItem()));
		} finally {
			run(() -> m.getPrototype().setSelectedIndex(0));
		}
	}

	@Test
	public void protocolShowsItsFields() throws Exception {
		run(() -> m.getPrototype().setSelectedIndex(1));
		assertFalse(m.getMultPanel().isVisible() || m.getRemotePortPane().isVisible() || m.getPing().isVisible());
		assertEquals("断开", m.getStopBtn().getText());
		run(() -> m.getPrototype().setSelectedIndex(3));
		assertTrue(m.getMultPanel().isVisible() && m.getRemotePortPane().isVisible());
		assertEquals("组播地址:", m.getRemoteLabel().getText());
		assertFalse(m.getPing().isVisible());
		run(() -> m.getPrototype().setSelectedIndex(0));
		assertTrue(m.getPing().isVisible());
		assertEquals("远程地址:", m.getRemoteLabel().getText());
	}

	@Test
	public void tcpClientSendsAsciiAndShowsHex() throws Exception {
		try (ServerSocket server = peerServer()) {
			// 本地端口留空: 按 0 连接
			open(0, "", "127.0.0.1", server.getLocalPort());
			Socket peer = server.accept();
			peer.setSoTimeout(5000);

			send("hello~中");
			DataInputStream in = new DataInputStream(peer.getInputStream());
			byte[] got = new byte[8];
			in.readFully(got);
			assertEquals("hello中", new String(got, StandardCharsets.UTF_8));
			assertTrue(config().contains("remotePort=" + server.getLocalPort()));

			click(m.getRecHex());
			waitFor(() -> m.getRecHex().isSelected() && !m.getRecAscii().isSelected());
			peer.getOutputStream().write(new byte[] { 0x01, (byte) 0xAB, 0x7F });
			waitLog("RECV HEX->");
			waitLog("01AB7F");
			waitFor(() -> MainWindow.recBytes >= 3);

			run(() -> m.getAutoCheck().setSelected(true));
			peer.getOutputStream().write(new byte[] { 0x55 });
			assertEquals(0x55, in.read());
			run(() -> m.getAutoCheck().setSelected(false));

			click(m.getOpenBtn());
			waitFor(() -> m.getOpenBtn().getText().equals("打开连接"));
			InputStream pin = peer.getInputStream();
			assertEquals(-1, pin.read());
			peer.close();
		} finally {
			run(() -> m.getRecAscii().doClick());
		}
	}

	@Test
	public void sendAreaChecksGiveTips() throws Exception {
		send("abc");
		assertEquals("无连接,请打开连接!", tip());

		run(() -> m.getSendHex().doClick());
		assertEquals("616263", m.getDataSend().getText());
		assertEquals("6字符,3字节,Hex长度0x3", m.getDataSend().getToolTipText());
		run(() -> m.getSendAscii().doClick());
		assertEquals("abc", m.getDataSend().getText());

		try (ServerSocket server = peerServer()) {
			connect(server).close();
			send("");
			assertEquals("未选择文件或HEX数据非整字节!", tip());
			run(() -> m.getSendHex().doClick());
			send("ABC");
			assertEquals("未选择文件或HEX数据非整字节!", tip());
			run(() -> m.getSendAscii().doClick());
		}
	}

	@Test
	public void clearButtonsEmptyAreasAndCounts() throws Exception {
		try (ServerSocket server = peerServer()) {
			Socket peer = connect(server);
			send("ping");
			peer.getOutputStream().write("pong".getBytes(StandardCharsets.UTF_8));
			waitLog("pong");
			waitFor(() -> MainWindow.sendBytes > 0 && MainWindow.recBytes > 0);
			click(m.getClear_top());
			waitFor(() -> log().isEmpty() && MainWindow.recBytes == 0);
			click(m.getClear_bottom());
			waitFor(() -> m.getDataSend().getText().isEmpty() && MainWindow.sendBytes == 0);
			peer.close();
		}
	}
}

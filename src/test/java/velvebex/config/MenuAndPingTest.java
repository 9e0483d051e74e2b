package velvebex.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velvebex.Gui.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * ping、检查更新(本机 HTTP 服务代替更新服务器)、关于
 */
public class MenuAndPingTest {

	@BeforeClass
	public static void startWindow() throws Exception {
		start();
	}

	@Test
	public void pingOfLoopbackIsNormal() throws Exception {
		run(() -> m.getMultAddrText().setText("127.0.0.1"));
		clickLabel(m.getPing());
		waitLog("ping 连接->正常");
	}

	@Test
	public void aboutShowsTheText() throws Exception {
		click(m.getJMenuBar().getMenu(0).getItem(1));
		JTextArea text = dialog(JTextArea.class);
		assertTrue(text.getText().contains("支持TCP和UDP协议"));
		answer(JOptionPane.OK_OPTION);
	}

	@Test
	public void updateDownloadsANewerVersionOnly() throws Exception {
		String[] version = { "v9.9.9" };
		byte[] zip = { 'P', 'K', 3, 4, 42 };
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tcp/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith("version.txt") ? version[0].getBytes(StandardCharsets.UTF_8) : zip;
			if (body != zip) {
				asked.incrementAndGet();
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			Version.WWW = Version.WWW1 = "http://127.0.0.1:" + server.getAddress().getPort() + "/tcp/version.txt";
			click(m.getJMenuBar().getMenu(0).getItem(0));
			assertEquals("发现新版本是否下载?", answer(JOptionPane.YES_OPTION).getMessage());
			assertEquals("存储位置:" + CacheConfig.CONFIG_PATH, tip());
			assertArrayEquals(zip, Files.readAllBytes(new File(CacheConfig.CONFIG_PATH + "v9.9.9.zip").toPath()));

			version[0] = Version.VERSION;
			asked.set(0);
			click(m.getJMenuBar().getMenu(0).getItem(0));
			waitFor(() -> asked.get() == 2);
			assertNoDialog("同一版本也提示了更新");
			assertFalse(new File(CacheConfig.CONFIG_PATH + Version.VERSION + ".zip").exists());
		} finally {
			server.stop(0);
		}
	}
}

package velvebex.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velvebex.Gui.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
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
			reply(exchange, 200, body);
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

	@Test
	public void updateResumesACutDownloadInsideItsFolder() throws Exception {
		byte[] zip = new byte[1000];
		new Random(2).nextBytes(zip);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tcp/", exchange -> {
			if (exchange.getRequestURI().getPath().endsWith("version.txt")) {
				reply(exchange, 200, "../v9.9.7".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// 每次最多发出 400 字节后断开; 合法的 Range "bytes=N-" 从 N 续传
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, zip.length - from);
			exchange.getResponseBody().write(zip, from, Math.min(400, zip.length - from));
			exchange.close();
		});
		server.start();
		File outside = new File(dir.getParentFile(), "v9.9.7.zip");
		try {
			Version.WWW = Version.WWW1 = "http://127.0.0.1:" + server.getAddress().getPort() + "/tcp/version.txt";
			click(m.getJMenuBar().getMenu(0).getItem(0));
			answer(JOptionPane.YES_OPTION);
			assertEquals("存储位置:" + CacheConfig.CONFIG_PATH, tip());
			assertArrayEquals(zip, Files.readAllBytes(new File(dir, "v9.9.7.zip").toPath()));
		} finally {
			server.stop(0);
			assertFalse("下载到了程序目录之外", outside.delete());
		}
	}

	static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

package velvebex.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velvebex.Gui.*;

import velvebex.MainWindow;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 周期发送、文件发送、转txt、接收数据保存到文件
 */
public class SendFileTest {

	ServerSocket server;
	Socket peer;
	DataInputStream in;

	@BeforeClass
	public static void startWindow() throws Exception {
		start();
	}

	@Before
	public void openConnection() throws Exception {
		server = peerServer();
		peer = connect(server);
		in = new DataInputStream(peer.getInputStream());
	}

	@After
	public void closeConnection() throws Exception {
		close();
		peer.close();
		server.close();
		run(() -> {
			m.getCycleCheck().setSelected(false);
			m.getDataSend().setText("");
			if (m.getSendHex().isSelected()) {
				m.getSendAscii().doClick();
			}
			if (m.getRecHex().isSelected()) {
				m.getRecAscii().doClick();
			}
		});
	}

	byte[] read(int n) throws Exception {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	static File write(String name, byte[] data) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), data);
		return file;
	}

	static void chooseToSend(File file, int length) throws Exception {
		click(m.getFileCheck());
		choose(file);
		waitFor(() -> Display.CACHEDATA != null && Display.CACHEDATA.length == length);
	}

	@Test
	public void cycleSendRepeatsPiecesUntilStopped() throws Exception {
		run(() -> {
			m.getSendHex().doClick();
			m.getCycleCheck().setSelected(true);
			m.getCycleMs().setText("30");
		});
		send("11~22~AABB");
		assertArrayEquals(new byte[] { 0x11, 0x22, (byte) 0xAA, (byte) 0xBB, 0x11, 0x22, (byte) 0xAA, (byte) 0xBB }, read(8));
		assertTrue("周期发送队列在增长", Display.CacheDataQUE.size() <= 3);
		click(m.getSendBtn());
		waitFor(() -> m.getSendBtn().getText().equals("发送") && !m.getCycleCheck().isSelected());
		assertSilent(peer, "停止后仍在发送");
	}

	@Test
	public void datFileGoesInPacketsAndConvertsToTxt() throws Exception {
		byte[] data = new byte[1000];
		new Random(1).nextBytes(data);
		File first = write("first.dat", new byte[] { 1 });
		File dat = write("data.dat", data);
		run(() -> {
			m.getSendHex().doClick();
			m.getDataMax_id().setText("300");
		});
		chooseToSend(first, 1);
		run(() -> m.getFileCheck().setSelected(false));
		chooseToSend(dat, 1000);
		assertTrue(edt(m.getFileCheck()::getToolTipText).startsWith("1000字节"));

		clickLabel(m.getToTxt());
		assertEquals(new File(dir, "data.txt").getPath(), tip());
		String hex = new String(Files.readAllBytes(new File(dir, "data.txt").toPath()), StandardCharsets.UTF_8);
		assertEquals(velvebex.util.DataUtil.Byte_to_Hex(data), hex.toUpperCase());
		assertFalse("转txt写了之前选择的文件", new File(dir, "first.txt").exists());

		click(m.getSendBtn());
		assertArrayEquals(data, read(1000));
		waitFor(() -> log().split("-300字节", -1).length == 4 && log().contains("-100字节"));
		waitFor(() -> !m.getFileCheck().isSelected() && m.getSendBtn().getText().equals("发送"));
		run(() -> m.getDataMax_id().setText("0"));
	}

	@Test
	public void txtFileOfHexTextGoesAsBytes() throws Exception {
		chooseToSend(write("hex.txt", "1 a2 FF".getBytes(StandardCharsets.UTF_8)), 3);
		click(m.getSendBtn());
		assertArrayEquals(new byte[] { 0x01, (byte) 0xA2, (byte) 0xFF }, read(3));
	}

	@Test
	public void folderSendsAllItsFilesJoined() throws Exception {
		File folder = new File(dir, "folder");
		folder.mkdir();
		Files.write(new File(folder, "a.dat").toPath(), new byte[] { 1, 2 });
		Files.write(new File(folder, "b.dat").toPath(), new byte[] { 3 });
		run(() -> m.getSendHex().doClick());
		chooseToSend(folder, 3);
		click(m.getSendBtn());
		byte[] got = read(3);
		java.util.Arrays.sort(got);
		assertArrayEquals(new byte[] { 1, 2, 3 }, got);
	}

	@Test
	public void cancelledChooserSendsTheText() throws Exception {
		click(m.getFileCheck());
		choose(null);
		waitFor(() -> !m.getFileCheck().isSelected());
		send("plain");
		assertEquals("plain", new String(read(5), StandardCharsets.UTF_8));
	}

	@Test
	public void receivedDataIsSavedAsTitledLinesRawOrHexLines() throws Exception {
		File ascii = new File(dir, "ascii.txt");
		save(ascii, "hello".getBytes(StandardCharsets.UTF_8));
		String titled = new String(Files.readAllBytes(ascii.toPath()), StandardCharsets.UTF_8);
		assertTrue(titled, titled.contains("RECV ASCII->hello"));

		run(() -> m.getRecHex().doClick());
		File dat = new File(dir, "rec.dat");
		File txt = new File(dir, "rec.txt");
		save(dat, new byte[] { 1, 2, 3 }, new byte[] { 4 });
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(dat.toPath()));
		save(txt, new byte[] { (byte) 0xAB, (byte) 0xCD });
		String lines = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
		assertTrue(lines, lines.contains("RECV HEX->") && lines.contains("AB CD"));
	}

	void save(File file, byte[]... packets) throws Exception {
		click(m.getSaveData());
		choose(file);
		waitFor(() -> Display.SAVEFILE != null);
		for (byte[] packet : packets) {
			long before = MainWindow.recBytes;
			peer.getOutputStream().write(packet);
			waitFor(() -> MainWindow.recBytes == before + packet.length);
		}
		click(m.getSaveData());
		waitFor(() -> Display.SAVEFILE == null);
	}
}

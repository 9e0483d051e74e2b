package velvebex.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static velvebex.Gui.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 快捷发送表的行发送按钮和批量发送
 */
public class QuickSendTest {

	@BeforeClass
	public static void startWindow() throws Exception {
		start();
	}

	static void clickSendCell(int row) {
		SwingUtilities.invokeLater(() -> {
			JTable table = m.getRecTable();
			Rectangle r = table.getCellRect(row, 4, true);
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	static void setRow(int row, String data, String type) {
		run(() -> {
			m.getRecTable().setValueAt(data, row, 2);
			m.getRecTable().setValueAt(type, row, 3);
		});
	}

	@Test
	public void rowButtonAndBatchSendOverTcp() throws Exception {
		try (ServerSocket server = peerServer()) {
			Socket peer = connect(server);
			DataInputStream in = new DataInputStream(peer.getInputStream());

			setRow(0, "0A0B", "HEX");
			clickSendCell(0);
			byte[] got = new byte[2];
			in.readFully(got);
			assertArrayEquals(new byte[] { 0x0A, 0x0B }, got);

			setRow(1, "xy", "ASCII");
			run(() -> {
				m.getCycleCheck().setSelected(true);
				m.getCycleMs().setText("50");
			});
			click(m.getBatchSend());
			got = new byte[8];
			in.readFully(got);
			assertArrayEquals(new byte[] { 0x0A, 0x0B, 'x', 'y', 0x0A, 0x0B, 'x', 'y' }, got);
			waitFor(() -> !m.getBatchSend().isEnabled());

			click(m.getCycleCheck());
			waitFor(() -> m.getBatchSend().isEnabled());
			assertSilent(peer, "批量发送未停止");

			setRow(2, "AA BB", "HEX");
			click(m.getBatchSend());
			in.readFully(new byte[4]);
			waitFor(() -> m.getBatchSend().isEnabled());
			setRow(2, "", "ASCII");
			close();
			peer.close();
		}
	}

	@Test
	public void withoutConnectionBothGiveTip() throws Exception {
		setRow(1, "abc", "ASCII");
		clickSendCell(1);
		assertEquals("无连接,请打开连接!", tip());
		click(m.getBatchSend());
		assertEquals("无连接,请打开连接!", tip());
	}
}

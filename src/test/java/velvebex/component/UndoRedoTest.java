package velvebex.component;

import static org.junit.Assert.assertEquals;
import static velvebex.Gui.*;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * 发送区 ctrl+Z 回退, ctrl+Y 前进
 */
public class UndoRedoTest {

	static void key(int code, char ch, int modifiers) {
		run(() -> {
			UndoableTextArea area = m.getDataSend();
			long now = System.currentTimeMillis();
			area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, now, modifiers, code, ch));
			if (modifiers == 0) {
				area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, ch));
			}
			area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_RELEASED, now, modifiers, code, ch));
			if (modifiers != 0) {
				area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	static void ctrl(int code) {
		key(code, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
	}

	@Test
	public void ctrlZStepsBackAndCtrlYForward() throws Exception {
		start();
		run(() -> m.getDataSend().requestFocusInWindow());
		key(KeyEvent.VK_A, 'a', 0);
		key(KeyEvent.VK_B, 'b', 0);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("XYZ"), null);
		ctrl(KeyEvent.VK_V);
		assertEquals("abXYZ", m.getDataSend().getText());
		assertEquals("5字符,Hex长度0x5", m.getDataSend().getToolTipText());

		ctrl(KeyEvent.VK_Z);
		assertEquals("ab", m.getDataSend().getText());
		ctrl(KeyEvent.VK_Y);
		assertEquals("abXYZ", m.getDataSend().getText());
		ctrl(KeyEvent.VK_Z);
		assertEquals("abXY", m.getDataSend().getText());
	}
}

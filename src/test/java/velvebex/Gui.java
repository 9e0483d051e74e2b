package velvebex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 测试辅助: 像用户一样操作主窗口,读取接收区、提示框和文件选择框
 */
public class Gui {

	public static File dir;

	public static MainWindow m;

	/**
	 * 在临时目录(config.ini 所在目录)启动主窗口
	 */
	public static MainWindow start() throws Exception {
		if (dir == null) {
			dir = Files.createTempDirectory("netassist").toFile();
			System.setProperty("user.dir", dir.getPath());
		}
		MainWindow.m = null;
		MainWindow.main(new String[0]);
		waitFor(() -> MainWindow.m != null && MainWindow.m.isShowing());
		m = MainWindow.m;
		return m;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("超时, 接收区: " + log());
			}
			Thread.sleep(5);
		}
	}

	public static <T> T edt(Callable<T> call) {
		AtomicReference<T> result = new AtomicReference<T>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(call.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get();
	}

	public static void run(Runnable r) {
		edt(() -> {
			r.run();
			return null;
		});
	}

	/**
	 * 点击,不等待(点击可能弹出模态框)
	 */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * 点击标签(转txt、ping 是标签上的鼠标监听)
	 */
	public static void clickLabel(JLabel label) {
		SwingUtilities.invokeLater(() -> label.dispatchEvent(
				new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
	}

	public static String log() {
		return m == null ? "" : edt(() -> m.getDataLog().getText());
	}

	public static void waitLog(String text) throws InterruptedException {
		waitFor(() -> log().contains(text));
	}

	/**
	 * 找到弹出的提示框,返回其文字并关闭
	 */
	public static String tip() throws InterruptedException {
		return String.valueOf(answer(JOptionPane.OK_OPTION).getMessage());
	}

	/**
	 * 找到弹出的对话框,以 value 作答
	 */
	public static JOptionPane answer(int value) throws InterruptedException {
		JOptionPane pane = dialog(JOptionPane.class);
		run(() -> pane.setValue(value));
		return pane;
	}

	/**
	 * 找到文件选择框,选择文件并确认; file 为 null 时取消
	 */
	public static void choose(File file) throws InterruptedException {
		JFileChooser chooser = dialog(JFileChooser.class);
		run(() -> {
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}

	public static <T extends Component> T dialog(Class<T> type) throws InterruptedException {
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					found.set(find((JDialog) w, type));
					if (found.get() != null) {
						return true;
					}
				}
			}
			return false;
		});
		// 非事件线程弹出的模态框: 等它进入模态循环再作答
		Thread.sleep(300);
		return found.get();
	}

	static <T extends Component> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * 选择连接类型和地址,打开连接
	 */
	public static void open(int capacity, String localPort, String remoteIp, int remotePort) throws InterruptedException {
		run(() -> {
			m.getPrototype().setSelectedIndex(capacity);
			m.getLocalip().setSelectedItem("127.0.0.1");
			m.getLocalText().setText(localPort);
			m.getMultAddrText().setText(remoteIp);
			m.getRemoteText().setText(remotePort + "");
		});
		click(m.getOpenBtn());
		waitFor(() -> edt(m.getOpenBtn()::getText).equals("关闭连接"));
	}

	/**
	 * 本机上的对端服务; TCP 客户端连接到它, 返回对端的连接
	 */
	public static ServerSocket peerServer() throws Exception {
		return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	public static Socket connect(ServerSocket server) throws Exception {
		open(0, "0", "127.0.0.1", server.getLocalPort());
		Socket peer = server.accept();
		peer.setSoTimeout(5000);
		return peer;
	}

	/**
	 * 对端在停止发送后不再收到数据
	 */
	public static void assertSilent(Socket peer, String why) throws Exception {
		Thread.sleep(200);
		InputStream in = peer.getInputStream();
		in.skip(in.available());
		peer.setSoTimeout(300);
		try {
			throw new AssertionError(why + ": " + in.read());
		} catch (SocketTimeoutException stopped) {
		}
	}

	/**
	 * 没有弹出的对话框
	 */
	public static void assertNoDialog(String why) throws InterruptedException {
		Thread.sleep(500);
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				throw new AssertionError(why);
			}
		}
	}

	/**
	 * 填写发送区并点击发送
	 */
	public static void send(String text) {
		run(() -> m.getDataSend().setText(text));
		click(m.getSendBtn());
	}

	public static void close() throws InterruptedException {
		if (m.getOpenBtn().getText().equals("关闭连接")) {
			click(m.getOpenBtn());
			waitFor(() -> edt(m.getOpenBtn()::getText).equals("打开连接"));
		}
	}
}

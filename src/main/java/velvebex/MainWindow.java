package velvebex;

import velvebex.component.ButtonEditor;
import velvebex.component.MyLog;
import velvebex.component.UndoableTextArea;
import velvebex.config.CacheConfig;
import velvebex.config.Display;
import velvebex.config.Version;
import velvebex.connect.ConnectCtrl;
import velvebex.util.DataUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

/**
 * 主窗口
 */
public class MainWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	public static MainWindow m;

	/**
	 * 接收/发送字节数
	 */
	public static long recBytes = 0;
	public static long sendBytes = 0;

	private JComboBox<String> prototype = new JComboBox<String>();
	private JComboBox<String> localip = new JComboBox<String>();
	private JComboBox<String> clientCombox = new JComboBox<String>();
	private JTextField localText = new JTextField(8);
	private JTextField remoteText = new JTextField(8);
	private JTextField multAddrText = new JTextField(12);
	private JTextField cycleMs = new JTextField("1000", 6);
	private JTextField dataMax_id = new JTextField("0", 6);
	private JTextPane dataLog = new JTextPane();
	private UndoableTextArea dataSend = new UndoableTextArea();
	private JButton openBtn = new JButton("打开连接");
	private JButton sendBtn = new JButton("发送");
	private JButton stopBtn = new JButton("断开");
	private JButton batchSend = new JButton("批量发送");
	private JButton clear_top = new JButton("清空接收");
	private JButton clear_bottom = new JButton("清空发送");
	private JCheckBox recAscii = new JCheckBox("ASCII", true);
	private JCheckBox recHex = new JCheckBox("HEX");
	private JCheckBox sendAscii = new JCheckBox("ASCII", true);
	private JCheckBox sendHex = new JCheckBox("HEX");
	private JCheckBox saveData = new JCheckBox("保存到文件");
	private JCheckBox autoCheck = new JCheckBox("自动回复");
	private JCheckBox fileCheck = new JCheckBox("发送文件");
	private JCheckBox cycleCheck = new JCheckBox("周期");
	private JLabel ping = new JLabel("ping");
	private JLabel toTxt = new JLabel("转txt");
	private JLabel remoteLabel = new JLabel("远程地址:");
	private JLabel clienLable = new JLabel("客户端:");
	private JLabel status = new JLabel();
	private JPanel clientPane = row(clienLable, clientCombox, stopBtn);
	private JPanel multPanel = row(remoteLabel, multAddrText);
	private JPanel remotePortPane = row(new JLabel("远程端口:"), remoteText, ping);
	private JTable recTable = new JTable(new DefaultTableModel(new String[] { "序号", "名称", "数据", "类型", "发送" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return column > 0;
		}
	});

	public MainWindow() {
		super(Version.TITLE);
		m = this;
		dataLog.setEditable(false);
		ping.setForeground(Color.BLUE);
		toTxt.setForeground(Color.BLUE);
		dataSend.setRows(4);
		dataSend.setLineWrap(true);

		// 快捷发送表: 类型 ASCII/HEX 下拉选择, 发送列为按钮
		DefaultTableModel model = (DefaultTableModel) recTable.getModel();
		for (int i = 1; i <= 10; i++) {
			model.addRow(new Object[] { i, "", "", "ASCII", "发送" });
		}
		recTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		recTable.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox<String>(new String[] { "ASCII", "HEX" })));
		JButton sendCell = new JButton("发送");
		recTable.getColumnModel().getColumn(4).setCellRenderer((table, value, isSelected, hasFocus, row, column) -> sendCell);
		recTable.getColumnModel().getColumn(4).setCellEditor(new ButtonEditor());

		// 左侧: 连接设置、接收设置、发送设置
		JPanel left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
		left.add(row(new JLabel("协议类型:"), prototype));
		left.add(row(new JLabel("本地地址:"), localip));
		left.add(row(new JLabel("本地端口:"), localText));
		left.add(multPanel);
		left.add(remotePortPane);
		left.add(row(openBtn));
		left.add(row(new JLabel("接收设置:"), recAscii, recHex));
		left.add(row(saveData, autoCheck, clear_top));
		left.add(row(new JLabel("发送设置:"), sendAscii, sendHex));
		left.add(row(fileCheck, toTxt, clear_bottom));
		left.add(row(cycleCheck, cycleMs, new JLabel("ms")));
		left.add(row(new JLabel("单次最大字节:"), dataMax_id));
		JPanel leftPane = new JPanel(new BorderLayout());
		leftPane.add(left, BorderLayout.NORTH);

		// 中间: 接收区和快捷发送表
		JScrollPane tableScroll = new JScrollPane(recTable);
		tableScroll.setPreferredSize(new Dimension(600, 180));
		JPanel tablePane = new JPanel(new BorderLayout());
		tablePane.add(tableScroll, BorderLayout.CENTER);
		tablePane.add(row(batchSend), BorderLayout.SOUTH);
		JPanel center = new JPanel(new BorderLayout());
		center.add(clientPane, BorderLayout.NORTH);
		center.add(new JScrollPane(dataLog), BorderLayout.CENTER);
		center.add(tablePane, BorderLayout.SOUTH);

		// 底部: 发送区和状态栏
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(new JScrollPane(dataSend), BorderLayout.CENTER);
		bottom.add(sendBtn, BorderLayout.EAST);
		bottom.add(status, BorderLayout.SOUTH);

		getContentPane().add(leftPane, BorderLayout.WEST);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);

		Display.setNetProtoInfo(m);
		CacheConfig.init();
		Display.setLocalIP(m);
		Display.setDataLog(m);
		Display.setAscii(m);
		Display.send(sendBtn, dataSend);
		Display.opendFile(fileCheck, this);
		Display.saveFile(saveData, this);
		Display.CycleCheck(cycleCheck);
		MyLog.initialize();

		openBtn.addActionListener(e -> {
			if (openBtn.getText().equals("打开连接")) {
				ConnectCtrl.open(m);
			} else {
				ConnectCtrl.close(m);
			}
		});

		// 服务端: 断开选中的客户端, "All Connections" 断开全部
		stopBtn.addActionListener(e -> {
			String selected = (String) clientCombox.getSelectedItem();
			Display.info.getLinkMap().forEach((key, client) -> {
				if (selected != null && (selected.startsWith("All Connections") || selected.equals(key))) {
					client.closeLink("断开");
				}
			});
		});

		// 批量发送: 依次发送数据非空的行, 勾选周期时按周期重复
		batchSend.addActionListener(e -> {
			if (!openBtn.getText().equals("关闭连接")) {
				Display.tip("提示", "无连接,请打开连接!");
				return;
			}
			batchSend.setEnabled(false);
			new Thread(() -> {
				try {
					while (openBtn.getText().equals("关闭连接")) {
						for (int i = 0; i < recTable.getRowCount(); i++) {
							String data = (String) recTable.getValueAt(i, 2);
							String ascOrHex = (String) recTable.getValueAt(i, 3);
							if (!"".equals(data)) {
								byte[] bytes = ascOrHex.equals("HEX") ? DataUtil.Hex_to_Byte(data) : data.getBytes(StandardCharsets.UTF_8);
								Display.sendData(bytes, data, ascOrHex);
							}
						}
						if (!cycleCheck.isSelected()) {
							break;
						}
						try {
							Thread.sleep(Integer.parseInt(cycleMs.getText()));
						} catch (InterruptedException | NumberFormatException ex) {
							break;
						}
					}
				} finally {
					batchSend.setEnabled(true);
				}
			}).start();
		});

		// 发送区: ctrl+Z 回退, ctrl+Y 前进, 其他按键记录状态(ctrl+V 粘贴记为一步)
		Hashtable<Object, Object> sendState = new Hashtable<Object, Object>();
		dataSend.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_Z) {
					dataSend.restoreState(sendState);
				} else if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_Y) {
					dataSend.crtlY(sendState, dataSend.getText());
				} else {
					if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_V) {
						UndoableTextArea.textChanged = 1;
					}
					dataSend.storeState(sendState);
				}
				Display.setDataTooltip(m);
			}
		});

		// 菜单: 检查更新, 关于
		JMenuItem update = new JMenuItem("检查更新");
		update.addActionListener(e -> new Thread(Version::update).start());
		JMenuItem about = new JMenuItem("关于");
		about.addActionListener(e -> {
			JTextArea text = new JTextArea(16, 60);
			text.setEditable(false);
			text.setLineWrap(true);
			CacheConfig.about(text);
			text.setCaretPosition(0);
			JOptionPane.showMessageDialog(m, new JScrollPane(text), "关于", JOptionPane.INFORMATION_MESSAGE);
		});
		JMenu help = new JMenu("帮助");
		help.add(update);
		help.add(about);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(help);
		setJMenuBar(menuBar);

		// 状态栏: 发送/接收字节数
		new Timer(300, e -> status.setText("  发送: " + sendBytes + "    接收: " + recBytes)).start();

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(1100, 760);
		setLocationRelativeTo(null);
	}

	private static JPanel row(Component... components) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (Component c : components) {
			panel.add(c);
		}
		return panel;
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> new MainWindow().setVisible(true));
	}

	public JComboBox<String> getPrototype() {
		return prototype;
	}

	public JComboBox<String> getLocalip() {
		return localip;
	}

	public JComboBox<String> getClientCombox() {
		return clientCombox;
	}

	public JTextField getLocalText() {
		return localText;
	}

	public JTextField getRemoteText() {
		return remoteText;
	}

	public JTextField getMultAddrText() {
		return multAddrText;
	}

	public JTextField getCycleMs() {
		return cycleMs;
	}

	public JTextField getDataMax_id() {
		return dataMax_id;
	}

	public JTextPane getDataLog() {
		return dataLog;
	}

	public UndoableTextArea getDataSend() {
		return dataSend;
	}

	public JButton getOpenBtn() {
		return openBtn;
	}

	public JButton getSendBtn() {
		return sendBtn;
	}

	public JButton getStopBtn() {
		return stopBtn;
	}

	public JButton getBatchSend() {
		return batchSend;
	}

	public JButton getClear_top() {
		return clear_top;
	}

	public JButton getClear_bottom() {
		return clear_bottom;
	}

	public JCheckBox getRecAscii() {
		return recAscii;
	}

	public JCheckBox getRecHex() {
		return recHex;
	}

	public JCheckBox getSendAscii() {
		return sendAscii;
	}

	public JCheckBox getSendHex() {
		return sendHex;
	}

	public JCheckBox getSaveData() {
		return saveData;
	}

	public JCheckBox getAutoCheck() {
		return autoCheck;
	}

	public JCheckBox getFileCheck() {
		return fileCheck;
	}

	public JCheckBox getCycleCheck() {
		return cycleCheck;
	}

	public JLabel getPing() {
		return ping;
	}

	public JLabel getToTxt() {
		return toTxt;
	}

	public JLabel getRemoteLabel() {
		return remoteLabel;
	}

	public JLabel getClienLable() {
		return clienLable;
	}

	public JPanel getClientPane() {
		return clientPane;
	}

	public JPanel getMultPanel() {
		return multPanel;
	}

	public JPanel getRemotePortPane() {
		return remotePortPane;
	}

	public JTable getRecTable() {
		return recTable;
	}
}

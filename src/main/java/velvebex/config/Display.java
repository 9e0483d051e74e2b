/*
 * Wires the main window's connection, send and receive controls and sends outgoing data over TCP
 * or UDP. Each setup method takes the MainWindow and attaches listeners that write the user's
 * choices into the shared static ConnectInfo. Its capacity code (0 TCP client, 1 TCP server, 2 UDP
 * unicast, 3 UDP multicast) later picks the branch in sendData and the packet size in
 * splitSendFile. A send click parses the send area into byte frames in CacheDataQUE, or uses the
 * file bytes in CACHEDATA. Background threads then pass those through sendCycle and sendData,
 * while splitSendFile cuts file bytes into packets by advancing INDEX_DATA. Connection and loop
 * state are read from button texts and check boxes, so the label strings compared here must match
 * the ones the window shows.
 */
package velvebex.config;

import velvebex.MainWindow;
import velvebex.component.MyLog;
import velvebex.connect.ConnectCtrl;
import velvebex.connect.ConnectInfo;
import velvebex.connect.Ping;
import velvebex.util.DataUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultCaret;

/**
 * All members are static, so every listener and sender thread shares one set of fields; calling a
 * setup method twice adds a second listener to the same component.
 */
public class Display {
	
	/**
	 * 连接配置数据对象
	 */
	public static ConnectInfo info = new ConnectInfo();
	
	
	/**
	   * 从第几个缓存数据开始发送
	   */
	static int INDEX_DATA = 0;
	
	
	/**
	 * Frames still to send, one byte array per '~'-separated piece of the send area; sendCycle
	 * polls them from the front.
	 */
	public static LinkedBlockingQueue<byte[]> CacheDataQUE = new LinkedBlockingQueue<>();
	/**
	 * Copy of the frames as parsed, used to refill CacheDataQUE when cycle sending empties it.
	 */
	public static LinkedBlockingQueue<byte[]> TempDataQUE = new LinkedBlockingQueue<>();
	/**
	 * Directory the outgoing-file chooser opens in; set to the parent of each chosen file or
	 * folder.
	 */
	static String CUR_DIR = System.getProperty("user.dir");
	/**
	 * Directory the receive save-file chooser opens in, updated the same way.
	 */
	static String Rec_CUR_DIR = System.getProperty("user.dir");
	
	
	/**
	 * 接收数据存储文件路径
	 */
	public static String REC_FILEPATH = "";
	/**
	 * Append stream for received data, open only while the save check box is checked; saveFile
	 * opens and closes it.
	 */
	public static BufferedOutputStream SAVEFILE;
	
	/**
	  * 文件缓存数据
	  */
	public static byte[] CACHEDATA;
	
	/**
	 * 连接类型信息:TCP/UDP,客户端/服务端
	 * @param m
	 */
	public static void setNetProtoInfo(MainWindow m) {
		// The listener maps each label to a capacity code by exact text, so these strings must
		// match the ones compared below.
		m.getPrototype().addItem("TCP 客户端");
		m.getPrototype().addItem("TCP 服务端");
		m.getPrototype().addItem("UDP 单播");
		m.getPrototype().addItem("UDP 组播");
		m.getClientPane().setVisible(false);
		m.getPrototype().addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events act, so the DESELECTED event for the previous item is
				// ignored.
				if(e.getStateChange() == ItemEvent.SELECTED) {
					m.getClientPane().setVisible(false);
					String text = (String)e.getItem();
					if("TCP 客户端".equals(text)) {
						// Capacity 0 is TCP client; sendData and splitSendFile branch on this
						// number.
						info.setCapacity(0);
						m.getRemoteLabel().setText("远程地址:");
						m.getMultPanel().setVisible(true);
						m.getRemotePortPane().setVisible(true);
						m.getPing().setVisible(true);
					}else if(("TCP 服务端").equals(text)) {
						// TCP server hides the remote address and port, since sendData writes to
						// whichever clients are in the link map.
						info.setCapacity(1);
						m.getRemotePortPane().setVisible(false);
						m.getMultPanel().setVisible(false);
						m.getStopBtn().setText("断开");
						 m.getPing().setVisible(false);
					}else if(("UDP 单播").equals(text)) {
						info.setCapacity(2);
						m.getMultPanel().setVisible(true);
						m.getRemotePortPane().setVisible(true);
						m.getRemoteLabel().setText("远程地址:");
						m.getPing().setVisible(true);
					}else if(("UDP 组播").equals(text)) {
						// Multicast reuses the remote address field as the group address, and ping
						// is hidden for it.
						info.setCapacity(3);
						m.getMultPanel().setVisible(true);
						m.getRemotePortPane().setVisible(true);
						m.getRemoteLabel().setText("组播地址:");
						m.getPing().setVisible(false);
					}
				}
			}
		});
	}
	
	/**
	 * 本地IP和端口信息监听
	 * @param m
	 */
	public static void setLocalIP(MainWindow m) {
		
		List<String> networkInterfaces = null;
		try {
			// Only dotted IPv4 strings come back; see getNetworkInterfaces.
			networkInterfaces = getNetworkInterfaces();
			networkInterfaces.forEach((ip) -> {
				m.getLocalip().addItem(ip);
				// The first listed address becomes the local IP when none is configured; the text
				// "null" also counts as unset.
				if(info.getLocalIp()==null || "".equals(info.getLocalIp()) || "null".equals(info.getLocalIp())) {
					info.setLocalIp(ip);
				}
			});
			// Selects the entry equal to the configured IP; if none matches, the combo box keeps
			// its default selection.
			for (int i = 0; i < m.getLocalip().getItemCount(); i++) {
				if(m.getLocalip().getItemAt(i).equals(info.getLocalIp())) {
					m.getLocalip().setSelectedIndex(i);
				}
			}
			// Registered after the box is filled and selected, so adding items and the initial
			// selection do not run it and overwrite info.
			m.getLocalip().addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if(e.getStateChange() == ItemEvent.SELECTED) {
						String ip = (String)e.getItem();
						info.setLocalIp(ip);
					}
				}
			});
			
			m.getLocalText().setText(info.getLocalPort()+"");
			m.getLocalText().addKeyListener(new KeyListener() {
				@Override
				public void keyTyped(KeyEvent e) {
					
				}
				@Override
				public void keyPressed(KeyEvent e) {
					
				}
				@Override
				public void keyReleased(KeyEvent e) {
					JTextField localPort = (JTextField) e.getSource();
					char keyCh = e.getKeyChar();
					// Acts on digit keys and on character code 22; other keys leave info
					// unchanged. Example: typing 70000 exceeds 65535, so the field is reset to
					// 65535 and that value is stored.
					if(('0' <= keyCh && keyCh <= '9')  || 22 == keyCh) {
						if(65535 < Integer.parseInt(localPort.getText())) {
							info.setLocalPort(65535);
							localPort.setText(info.getLocalPort()+"");
						}
						info.setLocalPort(Integer.parseInt(localPort.getText()));
					}else if (KeyEvent.VK_BACK_SPACE == keyCh) {
						String str = info.getLocalPort()+"";
						if(str.length()>1) {
							localPort.setText(str.substring(0, str.length()-1));
							info.setLocalPort(Integer.parseInt(localPort.getText()));
						}
					}
				}
			});
			
			//远程IP
			m.getMultAddrText().setText(info.getRemoteIp());
			// Falls back to loopback when no remote IP is stored or it reads as the text null.
			if(m.getMultAddrText().getText() == null || m.getMultAddrText().getText().equals("") || m.getMultAddrText().getText().equals("null")) {
				m.getMultAddrText().setText("127.0.0.1");
			}
			
			//远程端口
			m.getRemoteText().setText(info.getRemotPort()+"");
			m.getRemoteText().addKeyListener(new KeyListener() {
				@Override
				public void keyTyped(KeyEvent e) {
					
				}
				@Override
				public void keyPressed(KeyEvent e) {
					
				}
				@Override
				public void keyReleased(KeyEvent e) {
					JTextField remotePort = (JTextField) e.getSource();
					char keyCh = e.getKeyChar();
					// Same digit handling and 65535 ceiling as the local port field, stored
					// through setRemotPort.
					if(('0' <= keyCh && keyCh <= '9')  || 22 == keyCh) {
						if(65535 < Integer.parseInt(remotePort.getText())) {
							info.setRemotPort(65535);
							remotePort.setText(info.getRemotPort()+"");
						}
						info.setRemotPort(Integer.parseInt(remotePort.getText()));
					}else if (KeyEvent.VK_BACK_SPACE == keyCh) {
						String str = info.getRemotPort()+"";
						if(str.length()>1) {
							remotePort.setText(str.substring(0, str.length()-1));
							info.setRemotPort(Integer.parseInt(remotePort.getText()));
						}
					}
				}
			});
			
			//ping
			m.getPing().addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The ping call, passed 5 and 1000, runs on its own thread so the event thread
					// is not blocked; the target comes from the address field at click time, not
					// from info.
					new Thread(new Runnable() {
						@Override
						public void run() {
							boolean ping = Ping.ping(MainWindow.m.getMultAddrText().getText(), 5, 1000);
							if(ping) {
								MyLog.print2("[ "+DataUtil.getTime()+" ]# ping 连接->正常\n", 3);
							}else {
								MyLog.print2("[ "+DataUtil.getTime()+" ]# ping 连接->"+"异常!\n", 3);
							}
						}
					}).start();
					
				}
			});
			
		}catch (Exception e) {
			// Any exception, such as from listing interfaces, ends setup here, so listeners after
			// the failing step are not attached.
			e.printStackTrace();
		}
	}
	
	/**
	 * 接收数据区
	 * @param m
	 */
	public static void setDataLog(MainWindow m) {
		//滚动条始终向下
		m.getDataLog().getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// ALWAYS_UPDATE makes the caret follow every insert, keeping the log
						// scrolled to the newest text; it is applied on the event thread through
						// invokeLater.
						DefaultCaret caret = (DefaultCaret) m.getDataLog().getCaret();
						caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
					}
				});
			}
			public void removeUpdate(DocumentEvent evt) {
			}
			public void changedUpdate(DocumentEvent evt) {
			}
		});
		
		//清空接收区
		m.getClear_top().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing the receive area also resets the received byte counter.
				MainWindow.recBytes = 0;
				MyLog.printClear();	
			}
		});
		
		
		m.getClear_bottom().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing the send area also resets the sent byte counter.
				MainWindow.sendBytes = 0;
				m.getDataSend().setText("");
			}
		});
		
	}
	
	
	/**
	 * 获取本机IP地址
	 * @return
	 * @throws Exception
	 */
	public static List<String> getNetworkInterfaces() throws Exception {
	    List<String> list = new ArrayList<>();
	    Enumeration<NetworkInterface> interfs = NetworkInterface.getNetworkInterfaces();
	    // NetworkInterface.getNetworkInterfaces returns null when no interfaces are found, giving
	    // an empty list.
	    if (interfs == null) {
	        return list;
	    }

	    while (interfs.hasMoreElements()) {
	        NetworkInterface interf = interfs.nextElement();
	        Enumeration<InetAddress> addres = interf.getInetAddresses();
	        while (addres.hasMoreElements()) {
	            InetAddress in = addres.nextElement();
	            // Keeps addresses whose text has four dot-separated parts, so IPv4 addresses,
	            // loopback included, stay and colon-form IPv6 addresses are dropped.
	            if (in.getHostAddress().split("\\.").length == 4) {
	                list.add(in.getHostAddress());
	            }
	        }
	    }
	    return list;
	}
	
	/**
	 * 提示
	 * @param title
	 * @param text
	 */
	public static void tip(String title,String text) {
		// Modal dialog with no parent; it blocks the calling thread until closed, including sender
		// threads that call it.
		JOptionPane.showMessageDialog(null, text, title,JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * ascii/hex
	 * @param m
	 */
	public static void setAscii(MainWindow m) {
		
		//接收数据区按钮监听
		m.getRecAscii().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The two receive format boxes are kept opposite; changing either also unchecks
				// the save box.
				m.getRecHex().setSelected(!m.getRecAscii().isSelected());
				m.getSaveData().setSelected(false);
			}
		});
		
		m.getRecHex().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m.getRecAscii().setSelected(!m.getRecHex().isSelected());
				m.getSaveData().setSelected(false);
			}
		});
			
		
		//发送数据区按钮监听
		m.getSendAscii().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Keeps send ASCII and HEX opposite, then rewrites the send text into the newly
				// chosen form: to ASCII through hexStr2Str, to hex through str2HexStr.
				m.getSendHex().setSelected(!m.getSendAscii().isSelected());
				String text = m.getDataSend().getText();
				if(m.getSendAscii().isSelected()) {
					String str = DataUtil.hexStr2Str(text);
					m.getDataSend().setText(str);
				}else {
					String str = DataUtil.str2HexStr(text);
					m.getDataSend().setText(str);
				}
				//数据区 提示
				setDataTooltip(m);
			}
		});
		
		m.getSendHex().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same conversion as the ASCII handler; the branch is decided by the ASCII box
				// after it has been flipped.
				m.getSendAscii().setSelected(!m.getSendHex().isSelected());
				String text = m.getDataSend().getText();
				if(m.getSendAscii().isSelected()) {
					String str = DataUtil.hexStr2Str(text);
					m.getDataSend().setText(str);
				}else {
					String str = DataUtil.str2HexStr(text);
					m.getDataSend().setText(str);
				}
				//数据区 提示
				setDataTooltip(m);
			}
		});
		
	}
	
	/**
	 * 发送数据区 提示
	 */
	public static void setDataTooltip(MainWindow m) {
		String text = m.getDataSend().getText();
		if(m.getSendAscii().isSelected()) {//ascii
			int length = text.length();
			m.getDataSend().setToolTipText(length+"字符,Hex长度0x"+DataUtil.Dec_to_Hex(length+""));
		}else { //hex
			int length = text.length();
			// Hex mode counts two characters per byte: "0A1B" gives 4 characters, 2 bytes, and 2
			// passed to Dec_to_Hex.
			m.getDataSend().setToolTipText(length+"字符,"+length/2+"字节,Hex长度0x"+DataUtil.Dec_to_Hex(length/2+""));
		}
	}
	
	
	/**
	 * 发送数据区数据
	 * @param sendBtn 发送按钮
	 * @param dataSend 发送数据区
	 */
	public static void send(JButton sendBtn,JTextArea dataSend) {
		// The file offset is reset once when the button is wired, not on each click.
		INDEX_DATA = 0;
		sendBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				
				//缓存  发送数据区
				if (!MainWindow.m.getFileCheck().isSelected()) {
					CacheDataQUE.clear();
					TempDataQUE.clear();
					// '~' separates frames and empty pieces are skipped: hex "AB~~CD" yields two
					// one-byte frames, 0xAB then 0xCD.
					String[] split = MainWindow.m.getDataSend().getText().split("\\~");
					for (String sub : split) {
						if(sub.length()==0)continue;
						if(MainWindow.m.getSendAscii().isSelected()) { //ascii
							// ASCII frames are sent as their UTF-8 bytes.
							CacheDataQUE.add(sub.getBytes(StandardCharsets.UTF_8));
						}else { //hex
							// An odd-length hex piece empties the whole queue, so sendCycle then
							// shows its warning and sends nothing.
							if(sub.length() % 2 != 0) {
								CacheDataQUE.clear();
								break;
							}
							CacheDataQUE.add(DataUtil.Hex_to_Byte(sub));
						}
					}
					// This untouched copy lets cycle sending restart from the first frame.
					TempDataQUE.addAll(CacheDataQUE);	
				}
				
				// Server mode with an empty link map stops before any thread starts.
				if(info.getCapacity() == 1 && info.getLinkMap().size() == 0) {
					tip("提示","无客户端连接!");
					return;
				}
				
				//已连接
				if(MainWindow.m.getOpenBtn().getText().equals("关闭连接")) {
					//循环发送
					if(MainWindow.m.getCycleCheck().isSelected() && MainWindow.m.getCycleMs().getText()!=null && !"".equals(MainWindow.m.getCycleMs().getText())) {
						
						// A click while the button reads 停止 only unchecks the cycle box; the
						// running loop sees that on its next check and ends.
						if(MainWindow.m.getSendBtn().getText().equals("停止")) {
							MainWindow.m.getCycleCheck().setSelected(false);
						}else {
							//循环发送
							new Thread(new Runnable() {
								@Override
								public void run() {
									// The button text 停止 acts as the run flag that this loop and
									// sendCycle test.
									MainWindow.m.getSendBtn().setText("停止");
									MainWindow.m.getBatchSend().setEnabled(true);
									
									//第一次发送 发送按钮事件 数据 INDEX_DATA = 0
									//仅一次 或 多数据 批量发送
									while(MainWindow.m.getCycleCheck().isSelected() && MainWindow.m.getOpenBtn().getText().equals("关闭连接") && MainWindow.m.getSendBtn().getText().equals("停止")) {
										// With isCycle true each call sends one frame or, in file
										// mode, a run of packets; a negative result ends the loop.
										int r = sendCycle(dataSend, true);
										if(r<0) {
											break;
										}
										try {
											// The interval is parsed on each pass, so editing it
											// changes the pace of a running loop.
											Thread.sleep(Integer.parseInt(MainWindow.m.getCycleMs().getText()));
										}catch (InterruptedException interruptedException) {
											interruptedException.printStackTrace();
										}
									}
									
									// Restores 发送 however the loop ended.
									MainWindow.m.getSendBtn().setText("发送");
								}
							}).start();
						}
						
					}else {
						// One-shot send: the whole queue, or the whole file in packets, goes out
						// once on a new thread.
						if(MainWindow.m.getSendBtn().getText().equals("发送")) {
							new Thread(() -> {
								MainWindow.m.getSendBtn().setText("停止");
								sendCycle(dataSend, false);
								MainWindow.m.getSendBtn().setText("发送");
							}).start();
						}else { //停止
							// Clicking during a one-shot send sets the text back to 发送, which the
							// send loops check before each frame, so they end early.
							new Thread(() -> MainWindow.m.getSendBtn().setText("发送")).start();
						}
					}
					
				}else {
					tip("提示","无连接,请打开连接!");
				}
				
			}
		});

	}
	
	
	/**
	 * 循环发送
	 * @param dataSend
	 * @param isCycle
	 * @return
	 */
	static int sendCycle(JTextArea dataSend,boolean isCycle) {
		
		// Returns 0 after sending, or -1 when there is nothing to send or a send fails; the
		// caller's cycle loop stops on -1.
		byte[] sendData = null;
		
		// File mode takes priority over the text queue.
		if(MainWindow.m.getFileCheck().isSelected()) {
			
			if(CACHEDATA == null) {
				tip("提示", "未选择文件或HEX数据非整字节!");
				return -1; //异常->退出
			}
			sendData = splitSendFile();
			boolean run = true;
			while (sendData != null && MainWindow.m.getSendBtn().getText().equals("停止") && MainWindow.m.getOpenBtn().getText().equals("关闭连接")) {
				if(MainWindow.m.getSendAscii().isSelected()) {
					String s = new String(sendData, StandardCharsets.UTF_8);
					run = sendData(sendData, s, "ASCII");
				}else {
					run = sendData(sendData, DataUtil.Byte_to_Hex(sendData), "HEX");
				}
				// Without cycling, the loop stops once INDEX_DATA is back to 0 after the last
				// short packet. Example: 150000 bytes over UDP go out as 65507, 65507 and 18986
				// bytes, then it stops.
				if((INDEX_DATA == 0 && !MainWindow.m.getCycleCheck().isSelected()) || !run) {
					break;
				}
				// In cycle mode packets are paced by the interval and the file wraps around to its
				// start.
				if(MainWindow.m.getCycleCheck().isSelected() && MainWindow.m.getCycleMs().getText()!=null && !MainWindow.m.getCycleMs().getText().equals("")) {
					try {
						Thread.sleep(Integer.parseInt(MainWindow.m.getCycleMs().getText()));
					}catch (InterruptedException interruptedException) {
						interruptedException.printStackTrace();
					}
				}
				sendData = splitSendFile();
			}
			// Unchecking the file box means a following click or cycle call uses the text queue
			// instead.
			MainWindow.m.getFileCheck().setSelected(false);
			if(!run)
			{
				return -1; //异常->退出
			}else
				return 0;
		}
		
		
		if(CacheDataQUE.size() == 0) {
			tip("提示", "未选择文件或HEX数据非整字节!");
			return -1; //异常->退出
		}
		// An empty send area also counts as nothing to send, even if frames remain queued.
		if("".equals(dataSend.getText())) return -1; //异常->退出
		boolean run = true;
		if(!isCycle) {
			// Drains the queue in order while the button reads 停止 and the connection is open;
			// unsent frames stay queued until the send text is parsed again.
			while ((sendData = CacheDataQUE.poll()) != null && MainWindow.m.getSendBtn().getText().equals("停止") && MainWindow.m.getOpenBtn().getText().equals("关闭连接")) {
				
				if(MainWindow.m.getSendAscii().isSelected()) {
					String s = new String(sendData, StandardCharsets.UTF_8);
					run = sendData(sendData, s, "ASCII");
				}else {
					run = sendData(sendData, DataUtil.Byte_to_Hex(sendData), "HEX");
				}
				if(!run) break;
				if(MainWindow.m.getCycleCheck().isSelected() && MainWindow.m.getCycleMs().getText()!=null && !MainWindow.m.getCycleMs().getText().equals("")) {
					try {
						Thread.sleep(Integer.parseInt(MainWindow.m.getCycleMs().getText()));
					}catch (InterruptedException interruptedException) {
						interruptedException.printStackTrace();
					}
				}
			}
			if(!run)
			{
				return -1; //异常->退出
			}else
				return 0;
		}
		
		// Cycle mode sends one frame per call, so the caller's interval separates frames.
		if((sendData = CacheDataQUE.poll()) != null) {
			if(MainWindow.m.getSendAscii().isSelected()) {
				String s = new String(sendData, StandardCharsets.UTF_8);
				run = sendData(sendData, s, "ASCII");
			}else {
				run = sendData(sendData, DataUtil.Byte_to_Hex(sendData), "HEX");
			}
		}
		// Refill after the last frame: frames A and B go out as A, B, A, B and so on across calls.
		if(CacheDataQUE.isEmpty()) {
			CacheDataQUE.addAll(TempDataQUE);
		}
		
		if(!run)
		{
			return -1; //异常->退出
		}else
			return 0;
	}
	
	/**
	 * 发送
	 * @param sendData
	 * @return
	 */
	public static boolean sendData(byte[] sendData, String str, String ascOrHex) {
		// Dispatches by capacity code; for codes 0, 2 and 3 an IOException is logged, the
		// connection is closed through ConnectCtrl.close, and false is returned.
		switch (info.getCapacity()) {
		case 0:
			if(ConnectCtrl.socket != null) {
				try {
					ConnectCtrl.socket.getOutputStream().write(sendData);
					ConnectCtrl.socket.getOutputStream().flush();
				}catch (IOException e1) {
					MyLog.print2("[ "+DataUtil.getTime()+" ]# 异常->"+e1.getMessage()+"\n", 3);
					ConnectCtrl.close(MainWindow.m);
					return false;
				}
			}
			break;
			
		case 1:
			// Server mode writes the same bytes to every client in the link map; a client that
			// throws is removed, the rest still receive, and the method still returns true.
			info.getLinkMap().forEach((key, clientHandler)->{
				try {
					if(clientHandler!=null && clientHandler.socket!=null) {
						clientHandler.socket.getOutputStream().write(sendData);
						clientHandler.socket.getOutputStream().flush();
					}
				}catch (Exception e1) {
					info.getLinkMap().remove(key);
					MyLog.print2("[ "+DataUtil.getTime()+" ]# 异常->"+e1.getMessage()+"\n", 3);
				}
			});
			break;
			
		case 2:
			if(ConnectCtrl.datagramSocket != null) {
				try {
					// Each datagram is addressed to the remote IP and port read from info at send
					// time.
					InetSocketAddress socketAddress = new InetSocketAddress(info.getRemoteIp(),info.getRemotPort());
					DatagramPacket datagramPacket = new DatagramPacket(sendData, sendData.length,socketAddress);
					ConnectCtrl.datagramSocket.send(datagramPacket);
				}catch (IOException e1) {
					MyLog.print2("[ "+DataUtil.getTime()+" ]# 异常->"+e1.getMessage()+"\n", 3);
					ConnectCtrl.close(MainWindow.m);
					return false;
				}
			}
			break;
			
		case 3:
			if(ConnectCtrl.multicastSocket != null) {
				try {
					InetSocketAddress socketAddress = new InetSocketAddress(info.getRemoteIp(),info.getRemotPort());
					DatagramPacket datagramPacket = new DatagramPacket(sendData, sendData.length,socketAddress);
					ConnectCtrl.multicastSocket.send(datagramPacket);
				}catch (IOException e1) {
					MyLog.print2("[ "+DataUtil.getTime()+" ]# 异常->"+e1.getMessage()+"\n", 3);
					ConnectCtrl.close(MainWindow.m);
					return false;
				}
			}
			break;

		default:
			break;
		}
		
		// The logged size counts characters in ASCII mode and half the hex string length in HEX
		// mode.
		int length = str.length();
		String bs = "字符\n";
		if(ascOrHex.equals("HEX")) {
			length = length/2;
			bs = "字节\n";
		}
		// Above 8196 only the size is logged, keeping large payloads out of the log.
		if(length > 8196) {
			MyLog.print2("[ "+DataUtil.getTime()+" ]# SEND "+ascOrHex+"->" + info.toString()+"-" + length+bs, 0);
		}else {
			MyLog.print2("[ "+DataUtil.getTime()+" ]# SEND "+ascOrHex+"->" + info.toString()+"-" + length+bs+str+"\n", 0);
		}
		
		// sendBytes grows by this counted length, so in ASCII mode it counts characters, not
		// encoded bytes.
		MainWindow.sendBytes += length;
		return true;
	}
	
	
	/**
	 * 打开文件
	 * @param fileCheck
	 * @param frame
	 */
	public static void opendFile(JCheckBox fileCheck,JFrame frame) {
		fileCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				boolean selected = fileCheck.isSelected();
				
				// Unchecking does nothing here; the cached bytes stay until the next selection.
				if(!selected) return;
				
				JFileChooser fileChooser = new JFileChooser();
				
				boolean hex = MainWindow.m.getSendHex().isSelected();
				
				// The filter follows the send mode, .dat for hex and .txt otherwise, and the same
				// hex flag tells readFile how to read the content.
				if (hex) {
					FileNameExtensionFilter filter = new FileNameExtensionFilter(".dat", "dat");// 筛选文件
					fileChooser.setFileFilter(filter);
				}else {
					FileNameExtensionFilter filter = new FileNameExtensionFilter(".txt", "txt");// 筛选文件
					fileChooser.setFileFilter(filter);
				}
				
				fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);// 文件或文件夹
				fileChooser.setCurrentDirectory(new File(CUR_DIR));
				
				int option = fileChooser.showOpenDialog(frame);
				
				// The text frames are discarded whatever the dialog result.
				CacheDataQUE.clear();
				
				if(option == JFileChooser.APPROVE_OPTION) {
					File fileDir = fileChooser.getSelectedFile();
					// listFiles returns null for a plain file, which selects the single-file
					// branch; for a folder each listed entry is read and appended in listing
					// order, which the platform does not fix.
					File[] files = fileDir.listFiles();
					if(files!=null)
					{
						CUR_DIR = fileDir.getParent();
						CACHEDATA = new byte[0];
						// The offset is reset so new data starts from its first byte.
						INDEX_DATA =0;
						for (File file : files) {
							CACHEDATA = DataUtil.byteMerger(CACHEDATA, DataUtil.readFile(file.getAbsolutePath(), hex));
						}
					}else {
						CUR_DIR = fileDir.getParent();
						CACHEDATA = new byte[0];
						INDEX_DATA = 0;
						CACHEDATA = DataUtil.readFile(fileDir.getAbsolutePath(), hex);
						//转txt只对本次选择的文件
						for (MouseListener l : MainWindow.m.getToTxt().getMouseListeners()) {
							MainWindow.m.getToTxt().removeMouseListener(l);
						}
						MainWindow.m.getToTxt().addMouseListener(new MouseListener() {
							@Override
							public void mouseClicked(MouseEvent e) {
								try {
									// Cuts the last three characters of the path and adds txt:
									// data.dat becomes data.txt.
									File file = new File(fileDir.getAbsolutePath().substring(0,fileDir.getAbsolutePath().length()-3)+"txt");
									if(!file.getParentFile().exists()) { //文件夹不存在，创建文件夹
										file.getParentFile().mkdirs();
									}
									BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(file, false));
									DataOutputStream out = new DataOutputStream(bo);
									// Capacity of two hex characters per byte.
									StringBuilder sb = new StringBuilder(CACHEDATA.length << 1);
									for (final byte b : CACHEDATA) {
							            // OR with 0x800 gives three hex digits starting with 8;
							            // dropping that digit leaves two lowercase digits with any
							            // leading zero: byte 0x0A gives 80a, then 0a.
							            sb.append(Integer.toHexString((b & 0xFF) | 0x800).substring(1));
							        }
									// Writes CACHEDATA as it stands at click time.
									out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
									out.flush();
									out.close();
								}catch (Exception e1) {
									e1.printStackTrace();
									tip("转换txt失败", e1.getMessage());
									return;
								}
								tip("转换txt成功", fileDir.getAbsolutePath().substring(0,fileDir.getAbsolutePath().length()-3)+"txt");
							}
							@Override
							public void mousePressed(MouseEvent e) {
								
							}
							@Override
							public void mouseReleased(MouseEvent e) {
								
							}
							@Override
							public void mouseEntered(MouseEvent e) {
								
							}
							@Override
							public void mouseExited(MouseEvent e) {
								
							}
						});
					}
					// KB uses integer division: 150000 bytes show as 146KB.
					MainWindow.m.getFileCheck().setToolTipText(CACHEDATA.length+"字节-"+NumberFormat.getNumberInstance().format(CACHEDATA.length/1024)+"KB");
				}else {
					// Cancelling unchecks the box, so it is not left checked after a cancelled
					// dialog.
					fileCheck.setSelected(false);
				}
				
			}
		});
	}
	
	/**
	 * 将发送文件数据进行分包
	 * @return
	 */
	public static byte[] splitSendFile() {
		
		byte[] bytes = null;
		// 65507 is the largest UDP payload over IPv4, used as the default packet size.
		int maxSubLen = 65507;
		// A value above 0 replaces the size only for TCP client and server, so UDP packets stay at
		// most 65507 bytes.
		int maxData = Integer.parseInt(MainWindow.m.getDataMax_id().getText());
		if(maxData > 0) {
			if(info.getCapacity() == 0 || info.getCapacity() == 1) {
				maxSubLen = maxData;
			}
		}
		//剩余数据足够一整包
		if(INDEX_DATA + maxSubLen <= CACHEDATA.length) {
			bytes = DataUtil.subBytes(CACHEDATA, INDEX_DATA, maxSubLen);
			INDEX_DATA = INDEX_DATA + maxSubLen;
			return bytes;
		}
		
		//发送最后一包
		if(INDEX_DATA < CACHEDATA.length) {
			bytes = DataUtil.subBytes(CACHEDATA, INDEX_DATA, CACHEDATA.length - INDEX_DATA);
			INDEX_DATA = 0;
			return bytes;
		}
		
		// Reached only when the offset equals the length, for example a 2000-byte file with size
		// 1000 after two packets, or with empty data; returns null.
		INDEX_DATA = 0; //数据全部发送
	
		return bytes;
		
	}
	
	/**
	 * 保存接收的数据到文件
	 * @param saveData
	 * @param frame
	 */
	public static void saveFile(JCheckBox saveData,JFrame frame) {
		saveData.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				boolean selected = saveData.isSelected();
				
				// Unchecking closes the stream and clears the field.
				if(!selected) {
					if(SAVEFILE != null) {
						try {
							SAVEFILE.close();
							SAVEFILE = null;
						}catch (IOException ioException) {
							ioException.printStackTrace();
						}
					}
					return;
				}
				
				JFileChooser fileChooser = new JFileChooser();
				FileNameExtensionFilter filter = new FileNameExtensionFilter("dat 或 txt file", "dat","txt");// 筛选文件
				// Both branches set the same filter, accepting dat and txt.
				if(MainWindow.m.getRecAscii().isSelected()) {
					fileChooser.setFileFilter(filter);
				}else {
					fileChooser.setFileFilter(filter);
				}
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);// 文件
				fileChooser.setCurrentDirectory(new File(Rec_CUR_DIR));
				
				int option = fileChooser.showSaveDialog(frame);
				
				if(option == JFileChooser.APPROVE_OPTION) {
					Rec_CUR_DIR = fileChooser.getSelectedFile().getParent();
					REC_FILEPATH = fileChooser.getSelectedFile().getPath();
					// The File is created before upper-casing, so the file on disk keeps the
					// chosen case while REC_FILEPATH holds the upper-case form.
					File f = new File(REC_FILEPATH);
					REC_FILEPATH = REC_FILEPATH.toUpperCase();
					try {
						f.createNewFile();
						// Append mode: an existing file keeps its contents and new data goes after
						// it; createNewFile does nothing when the file exists.
						SAVEFILE = new BufferedOutputStream(new FileOutputStream(f, true));
					}catch (IOException ioException) {
						// On failure SAVEFILE keeps its previous value and the box stays checked.
						ioException.printStackTrace();
					}
				}
				
			}
		});
	}
	
	
	
	/**
	 * 循环发送
	 * @param cycleCheck
	 */
	public static void CycleCheck(JCheckBox cycleCheck) {
		cycleCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JCheckBox jCheckBox = (JCheckBox) e.getSource();
				// Only unchecking acts, re-enabling batch send; checking leaves it as it is.
				if(!jCheckBox.isSelected()) {
					MainWindow.m.getBatchSend().setEnabled(true);
				}
			}
		});
	}
	

}

package velvebex.component;

import velvebex.MainWindow;

import java.awt.Color;
import java.awt.FontMetrics;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class MyLog {
	// 已插入文本段的长度,用于裁剪旧内容
	static LinkedBlockingQueue<Integer> QUE = new LinkedBlockingQueue<Integer>();

	private static StyledDocument d;

	private static FontMetrics fm;

	static Color sendColor = new Color(0, 201, 87);

	static SimpleAttributeSet attrSend = new SimpleAttributeSet();

	static SimpleAttributeSet attrRec = new SimpleAttributeSet();

	static SimpleAttributeSet attrDefault = new SimpleAttributeSet();

	// 专用线程池处理打印任务
	private static final ExecutorService printService = Executors.newSingleThreadExecutor();

	// 任务队列和同步机制
	private static final BlockingQueue<PrintTask> taskQueue = new LinkedBlockingQueue<>();

	private static final Object documentLock = new Object();

	// 打印任务封装类
	static class PrintTask {
		String text;
		int type;

		public PrintTask(String text, int type) {
			this.text = text;
			this.type = type;
		}
	}
	
	public static void initialize() {
	    SwingUtilities.invokeLater(() -> {
	        try {
	            if (MainWindow.m != null && MainWindow.m.getDataLog() != null) {
	            	d = MainWindow.m.getDataLog().getStyledDocument();
	    			fm = MainWindow.m.getDataLog().getFontMetrics(MainWindow.m.getDataLog().getFont());
	            }
	        } catch (Exception e) {
	            // 记录初始化错误
	            e.printStackTrace();
	        }
	    });
	}

	public static synchronized void print2(String s, int c) {
		taskQueue.offer(new PrintTask(s, c));
		if (taskQueue.size() == 1) {
			printService.submit(MyLog::processPrintQueue);
		}
	}

	private static void processPrintQueue() {
		try {
			while (!taskQueue.isEmpty()) {
				PrintTask task = taskQueue.poll();
				if (task != null) {
					processSinglePrint(task.text, task.type);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void processSinglePrint(String s, int c) {
		// 在EDT线程执行实际打印
		SwingUtilities.invokeLater(() -> {
			synchronized (documentLock) {
				try {
					while (QUE.size() > 300) {
						try {
							Integer poll = QUE.poll();
							if (poll != null) {
								d.remove(0, poll);
							}
						} catch (BadLocationException e) {
							e.printStackTrace();
						}
					}
					SimpleAttributeSet attr = getAttributeSet(c);
					processTextWithLineBreaks(s, attr);
					MainWindow.m.getDataLog().setCaretPosition(d.getLength());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static SimpleAttributeSet getAttributeSet(int c) {
		SimpleAttributeSet attr;
		switch (c) {
		case 0:
			attr = attrSend;
			StyleConstants.setBold(attr, true);
			StyleConstants.setForeground(attr, sendColor);
			break;
		case 1:
			attr = attrRec;
			StyleConstants.setBold(attr, true);
			StyleConstants.setForeground(attr, Color.blue);
			break;
		default:
			attr = attrDefault;
			StyleConstants.setBold(attr, true);
			StyleConstants.setForeground(attr, Color.black);
			break;
		}
		return attr;
	}

	private static void processTextWithLineBreaks(String s, SimpleAttributeSet attr) throws BadLocationException {
		int paneWidth = MainWindow.m.getRecTable().getWidth() - 40;
		String[] lines = s.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (i > 0) {
				d.insertString(d.getLength(), "\n", attr);
				QUE.add(1);
			}
			if (!line.isEmpty()) {
				wrapAndInsert(line, attr, paneWidth);
			}
		}
	}

	private static void wrapAndInsert(String text, SimpleAttributeSet attr, int maxWidth) throws BadLocationException {
		int index = 0;
		int currentWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			currentWidth += fm.charWidth(ch);
			if (currentWidth >= maxWidth) {
				String segment = text.substring(index, i + 1) + "\n";
				d.insertString(d.getLength(), segment, attr);
				QUE.add(segment.length());
				index = i + 1;
				currentWidth = 0;
			}
		}
		if (index < text.length()) {
			String remaining = text.substring(index);
			d.insertString(d.getLength(), remaining, attr);
			QUE.add(remaining.length());
		}
	}

	public static void printClear() {

		// 清空也使用线程池保证顺序
		printService.submit(() -> SwingUtilities.invokeLater(() -> {
			QUE = new LinkedBlockingQueue<Integer>();
			MainWindow.m.getDataLog().setText("");
		}));
	}

}

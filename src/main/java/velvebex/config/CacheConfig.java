package velvebex.config;

import velvebex.MainWindow;
import velvebex.connect.ConnectInfo;
import velvebex.util.DataUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;

public class CacheConfig {

	public static String configName = "config.ini";

	public static String CONFIG_PATH = "";

	public static void init() {

		try {
			CONFIG_PATH = System.getProperty("user.dir") + File.separator;
			CONFIG_PATH = URLDecoder.decode(CONFIG_PATH, "UTF-8");
			try {
				// 版本
				DataUtil.readCfgValue(CONFIG_PATH + "/" + configName, "Client", "version", "1");
				// 连接类型
				int capacity = Integer
						.parseInt(DataUtil.readCfgValue(CONFIG_PATH + "/" + configName, "Socket", "capacity", "1"));
				// 本机ip
				String localIp = DataUtil.readCfgValue(CONFIG_PATH + "/" + configName, "Socket", "localIp", "1");
				int localPort = Integer
						.parseInt(DataUtil.readCfgValue(CONFIG_PATH + "/" + configName, "Socket", "localPort", "1"));

				// 远端ip
				String remoteIp = DataUtil.readCfgValue(CONFIG_PATH + "/" + configName, "Socket", "remoteIp", "1");
				int remotePort = Integer
						.parseInt(DataUtil.readCfgValue(CONFIG_PATH + "/" + configName, "Socket", "remotePort", "1"));

				Display.info.setCapacity(capacity);
				MainWindow.m.getPrototype().setSelectedIndex(capacity);

				Display.info.setLocalIp(localIp);

				for (int i = 0; i < MainWindow.m.getLocalip().getItemCount(); i++) {
					if (MainWindow.m.getLocalip().getItemAt(i).equals(localIp)) {
						MainWindow.m.getLocalip().setSelectedIndex(i);
					}
				}
				Display.info.setLocalPort(localPort);
				MainWindow.m.getLocalText().setText(localPort + "");

				Display.info.setRemoteIp(remoteIp);
				MainWindow.m.getMultAddrText().setText(remoteIp);

				Display.info.setRemotPort(remotePort);
				MainWindow.m.getRemoteText().setText(remotePort + "");
			} catch (IOException ex) {
				// 初始化配置数据
				try {
					DataUtil.writeFile(CONFIG_PATH, configName, "[Info]".getBytes(StandardCharsets.UTF_8));
					DataUtil.writeCfgValue(CONFIG_PATH + "/" + configName, "Info", "weixin", "0000000");
					DataUtil.writeFile(CONFIG_PATH, configName, "[Socket]".getBytes(StandardCharsets.UTF_8));
					DataUtil.writeCfgValue(CONFIG_PATH + "/" + configName, "Socket", "capacity",
							Display.info.getCapacity() + "");
					DataUtil.writeCfgValue(CONFIG_PATH + "/" + configName, "Socket", "localIp",
							Display.info.getLocalIp());
					DataUtil.writeCfgValue(CONFIG_PATH + "/" + configName, "Socket", "localPort",
							Display.info.getLocalPort() + "");
					DataUtil.writeCfgValue(CONFIG_PATH + "/" + configName, "Socket", "remoteIp",
							Display.info.getRemoteIp());
					DataUtil.writeCfgValue(CONFIG_PATH + "/" + configName, "Socket", "remotePort",
							Display.info.getRemotPort() + "");
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
				DataUtil.writeFile(CONFIG_PATH, configName, "[Batch]".getBytes(StandardCharsets.UTF_8));
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static void wireteInit(String CONFIG_PATH,ConnectInfo info) {

			// 保存连接配置
			try {
				DataUtil.writeCfgValue(CONFIG_PATH + "/" + configName, "Socket", "capacity",
						info.getCapacity() + "");
				DataUtil.writeCfgValue(CONFIG_PATH + "/" + configName, "Socket", "localIp",
						info.getLocalIp());
				DataUtil.writeCfgValue(CONFIG_PATH + "/" + configName, "Socket", "localPort",
						info.getLocalPort() + "");
				DataUtil.writeCfgValue(CONFIG_PATH + "/" + configName, "Socket", "remoteIp",
						info.getRemoteIp());
				DataUtil.writeCfgValue(CONFIG_PATH + "/" + configName, "Socket", "remotePort",
						info.getRemotPort() + "");

			} catch (IOException ex) {
				ex.printStackTrace();
			}
	}

	public static void about(JTextArea about) {

		about.append("更新地址:https://updates-one.example/tcp/ 或 https://updates-two.example 或 https://updates-three.example \n");
		about.append("1. 支持TCP和UDP协议，支持 TCP Server、TCP Client、UDP单播、UDP组播四种工作模式;\n");
		about.append("2. 支持ASCII/Hex发送,发送和接收的数据可以在16进制和ASCII码之间任意转换，支持发送和显示汉字;\n");
		about.append("3. 支持文件发送, 支持接收数据存储文件,dat数据类型与txt文本文件;\n");
		about.append("4. 支持周期时间发送;\n");
		about.append("5. 支持快捷与批量发送;\n");
		about.append("6. 支持远程地址ping功能;\n");
		about.append("7. 支持自动回传,收到信息自动返回;\n");
		about.append("8. 支持检查在线更新;\n");
		about.append("9. 支持发送数据内容区回退、前进快捷键操作;\n");
		about.append("10. 支持文本转十六进制存储文件功能,发送设置ascii码文件发送,按十六进制数据发送,文本文件以空格区分字节不足字节前0填充,接收端接收设置hex十六进制文件存储;\n");
		about.append("11. 支持单次最大发送数据N字节设置,非周期默认一次发送全部数据,周期发送按设置字节数发送;\n");
		about.append("11. 支持发送数据区~分割周期发送,通过勾选周期时间循环发送，如11~22~AABBCCDD;\n");
		about.append("其他问题联系微信:demo_user\n");
	}

}

package velvebex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 数据工具类: 时间、配置文件读写、文件读写、十六进制转换
 */
public class DataUtil {

	/**
	 * 当前时间,日志行首
	 * @return
	 */
	public static String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	/**
	 * 读取ini配置 [section] 下 key=value 的值
	 * @param file 配置文件
	 * @param section 节
	 * @param key 键
	 * @param defaultValue 无此键时的默认值
	 * @return
	 * @throws IOException 文件不存在
	 */
	public static String readCfgValue(String file, String section, String key, String defaultValue) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			boolean inSection = false;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (sectionOf(line) != null) {
					inSection = sectionOf(line).equals(section);
				} else if (inSection && isKey(line, key)) {
					return line.substring(line.indexOf('=') + 1).trim();
				}
			}
			return defaultValue;
		} finally {
			in.close();
		}
	}

	/**
	 * 写入ini配置 [section] 下 key=value,已有则替换,否则加在该节末尾
	 * @param file 配置文件
	 * @param section 节
	 * @param key 键
	 * @param value 值
	 * @throws IOException
	 */
	public static void writeCfgValue(String file, String section, String key, String value) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		int insert = -1;
		boolean inSection = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (sectionOf(line) != null) {
				inSection = sectionOf(line).equals(section);
				if (inSection) {
					insert = i + 1;
				}
			} else if (inSection && isKey(line, key)) {
				lines.set(i, key + "=" + value);
				insert = -2;
				break;
			} else if (inSection && !line.isEmpty()) {
				insert = i + 1;
			}
		}
		if (insert == -1) {
			lines.add("[" + section + "]");
			lines.add(key + "=" + value);
		} else if (insert >= 0) {
			lines.add(insert, key + "=" + value);
		}
		Files.write(Paths.get(file), lines, StandardCharsets.UTF_8);
	}

	/**
	 * ini行 "[name]" 的节名,其他行为 null
	 */
	private static String sectionOf(String line) {
		return line.startsWith("[") && line.endsWith("]") ? line.substring(1, line.length() - 1).trim() : null;
	}

	/**
	 * ini行是否为 key=value
	 */
	private static boolean isKey(String line, String key) {
		int i = line.indexOf('=');
		return i > 0 && line.substring(0, i).trim().equals(key);
	}

	/**
	 * 追加写入文件,末尾换行
	 * @param dir 目录
	 * @param name 文件名
	 * @param bytes 数据
	 */
	public static void writeFile(String dir, String name, byte[] bytes) {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(bytes);
			out.write(System.lineSeparator().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取文件
	 * @param path 文件路径
	 * @param hex true:dat文件原始字节; false:txt十六进制文本,空格分隔字节,不足前0填充
	 * @return 文件数据,读取失败为空数组
	 */
	public static byte[] readFile(String path, boolean hex) {
		try {
			byte[] bytes = Files.readAllBytes(Paths.get(path));
			if (hex) {
				return bytes;
			}
			byte[] data = new byte[0];
			for (String sub : new String(bytes, StandardCharsets.UTF_8).trim().split("\\s+")) {
				if (sub.length() == 0) continue;
				if (sub.length() % 2 != 0) {
					sub = "0" + sub;
				}
				data = byteMerger(data, Hex_to_Byte(sub));
			}
			return data;
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * 十六进制字符串转字节,两位一字节
	 * @param hex
	 * @return
	 */
	public static byte[] Hex_to_Byte(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * 字节转十六进制字符串,两位大写一字节,无分隔
	 * @param bytes
	 * @return
	 */
	public static String Byte_to_Hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length << 1);
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 字符串(UTF-8)转十六进制字符串
	 * @param str
	 * @return
	 */
	public static String str2HexStr(String str) {
		return Byte_to_Hex(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 十六进制字符串转字符串(UTF-8)
	 * @param hex
	 * @return
	 */
	public static String hexStr2Str(String hex) {
		return new String(Hex_to_Byte(hex), StandardCharsets.UTF_8);
	}

	/**
	 * 字节转十六进制字符串,每n字节后加空格
	 * @param bytes
	 * @param n
	 * @return
	 */
	public static String Bytes2Format(byte[] bytes, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(String.format("%02X", bytes[i] & 0xFF));
			if ((i + 1) % n == 0) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * 十进制字符串转十六进制字符串
	 * @param dec
	 * @return
	 */
	public static String Dec_to_Hex(String dec) {
		return Integer.toHexString(Integer.parseInt(dec)).toUpperCase();
	}

	/**
	 * 合并两个字节数组
	 * @param a
	 * @param b
	 * @return
	 */
	public static byte[] byteMerger(byte[] a, byte[] b) {
		byte[] bytes = new byte[a.length + b.length];
		System.arraycopy(a, 0, bytes, 0, a.length);
		System.arraycopy(b, 0, bytes, a.length, b.length);
		return bytes;
	}

	/**
	 * 截取字节数组
	 * @param src 源数组
	 * @param begin 起始位置
	 * @param count 长度
	 * @return
	 */
	public static byte[] subBytes(byte[] src, int begin, int count) {
		byte[] bytes = new byte[count];
		System.arraycopy(src, begin, bytes, 0, count);
		return bytes;
	}
}

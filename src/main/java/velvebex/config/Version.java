/*
 * Checks a remote text file for the program's version string and, if it differs from VERSION,
 * offers to download and open a zip of the newer build. update first asks getCompare for a
 * download URL from the primary address, then from the mirror. getCompare fills NEW_VERSION, which
 * update then reuses for the saved file name. The download gathers the whole body in one byte
 * array, which it then writes under CacheConfig.CONFIG_PATH before launching it through the
 * Windows shell.
 */
package velvebex.config;

import velvebex.component.MyLog;
import velvebex.util.DataUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

public class Version {
    public static String VERSION = "v1.5.2";
    public static String TITLE = "网络调试助手 " + VERSION + " build-202604";
    /**
     * Primary version-file address; getCompare(false) overwrites it with WWW1, so later calls keep
     * using the mirror.
     */
    static String WWW = "https://updates.example/tcp/version.txt";
    static String WWW1 = "https://mirror.example/tcp/version.txt";
    /**
     * Set by getCompare when a differing version is found and read by update to name the zip, so
     * getCompare must succeed before the download starts.
     */
    static String NEW_VERSION = "";

    public static void update() {
        // Only a non-null URL means a newer version was found; null covers both "same version" and
        // any failure, which triggers the mirror attempt.
        String downLoadUrl = getCompare(true);

        if (downLoadUrl == null) {
            downLoadUrl = getCompare(false);
        }

        if (downLoadUrl != null) {
            int option = JOptionPane.showConfirmDialog(null, "发现新版本是否下载?", "更新提示", JOptionPane.YES_NO_OPTION);
            // 0 is JOptionPane.YES_OPTION; any other answer or closing the dialog skips the
            // download.
            if (option == 0) {
                int count = 0;
                byte[] data = null;
                try {
                    FileOutputStream fs = null;
                    HttpURLConnection con = null;
                    do {
                        URL urlObj = new URL(downLoadUrl);
                        con = (HttpURLConnection) urlObj.openConnection();
                        con.setRequestProperty("User-Agent", "NetFox");
                        // count is the number of bytes already received, so each repeated pass
                        // asks the server to resume from that offset instead of restarting.
                        con.setRequestProperty("RANGE", "bytes=" + count + "-");
                        int responseCode = con.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            System.out.println(con.getContentLength() + "----" + count);
                        }
                        con.connect();
                        // The output file and the buffer are created only on the first pass, sized
                        // from that response's Content-Length; later passes fill the same array.
                        if (count == 0) {
                            fs = new FileOutputStream(CacheConfig.CONFIG_PATH + NEW_VERSION + ".zip");
                            data = new byte[con.getContentLength()];
                        }
                        InputStream inputStream = con.getInputStream();

                        MyLog.print2("[ " + DataUtil.getTime() + " ]# 开始下载程序->" + NEW_VERSION + "版本" + "\n", 3);
                        byte[] buffer = new byte[1 << 16];
                        int byteLen = -1;
                        while ((byteLen = inputStream.read(buffer)) > -1) {
                            // Each chunk lands at offset count, so the array holds the bytes in
                            // order across passes.
                            System.arraycopy(buffer, 0, data, count, byteLen);
                            count += byteLen;
                            MyLog.print2("[ " + DataUtil.getTime() + " ]# 程序已下载->" + con.getContentLength() / 1024 + "/" + count / 1024 + "KB" + "\n", 3);
                        }
                        System.out.println(con.getResponseCode());
                    } while (data.length > count);
                    fs.write(data, 0, count);
                    fs.close();
                    MyLog.print2("[ " + DataUtil.getTime() + " ]# 下载完成存储位置->" + CacheConfig.CONFIG_PATH + "\n", 3);
                    Display.tip("下载完成", "存储位置:" + CacheConfig.CONFIG_PATH);
                    Runtime runtime = Runtime.getRuntime();
                    // Opens the saved zip with its associated Windows program via "cmd /c start".
                    runtime.exec(new String[] { "cmd", "/c", "start", CacheConfig.CONFIG_PATH + NEW_VERSION + ".zip" });
                } catch (IOException e) {
                    e.printStackTrace();
                    count = 0;
                }
            }
        }
    }

    /**
     * b selects the primary address (true) or the mirror (false). The method returns the zip URL
     * for a differing remote version, or null on a non-200 status, an error page, an equal version
     * or an exception.
     */
    static String getCompare(boolean b) {
        if (!b) {
            WWW = WWW1;
        }

        StringBuilder response = new StringBuilder();
        try {
            URL url = new URL(WWW);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // 设置请求方法为 GET
            connection.setRequestMethod("GET");

            // 设置超时时间（毫秒）
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            // 获取响应码
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                System.out.println("GET request failed with response code: " + responseCode);
                return null;
            }

            // 读取响应内容
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // Lines are joined without separators, so a version string split over lines is
                // read as one string.
                response.append(inputLine);
            }
            in.close();
            // A body that is exactly this HTML doctype line is treated as an error page, not a
            // version string.
            if ("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">".equals(response.toString())) {
                Display.tip("更新检查异常", "请联系管理QQ:10000000 !");
                return null;
            }

            // 获取新版本号
            if (response.toString() != null && !response.toString().equals(VERSION)) {
                // Keeps only the last path segment of the response. For "v1.6.0" this stays
                // "v1.6.0", giving a saved file named "v1.6.0.zip".
                NEW_VERSION = new File(response.toString()).getName();
                return WWW.substring(0, WWW.length() - 11) + response.toString() + ".zip";
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void main(String[] args) {
    }
}

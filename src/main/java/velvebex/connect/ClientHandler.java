/*
 * Serves one accepted TCP client on its own thread. The constructor registers the handler in the
 * shared link map under "ip : port" and rebuilds the client combo box on the Swing event thread.
 * run reads chunks, echoes them back when auto-reply is checked, and hands each chunk to
 * ConnectCtrl.dataLogPrint. closeLink sets the stop flag, unregisters the handler, refreshes the
 * combo box and closes the socket and stream.
 */
package velvebex.connect;

import velvebex.MainWindow;
import velvebex.component.MyLog;
import velvebex.config.Display;
import velvebex.util.DataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

public class ClientHandler implements Runnable {
    /**
     * Holds the "flag" stop marker, which closeLink sets and the read loop in run checks after
     * each read.
     */
    ConcurrentHashMap<String, Boolean> statusMap = new ConcurrentHashMap<>();
    public Socket socket = null;
    InputStream inputStream = null;

    /**
     * 客户端连接
     * @param socket 客户端
     * @param info 连接铭牌
     */
    ClientHandler(Socket socket, ConnectInfo info) {
        statusMap.put("flag", false);

        this.socket = socket;
        MyLog.print2("[ " + DataUtil.getTime() + " ]# 客户端连接成功->" + socket.toString() + "\n", 3);

        // The key format must match the one closeLink removes, or closed clients would stay
        // listed.
        Display.info.getLinkMap().put(socket.getInetAddress().getHostAddress() + " : " + socket.getPort(), this);
        //更新ComboBox数据(事件线程)
        SwingUtilities.invokeLater(() -> {
            // The list is rebuilt from scratch: a summary entry with the current map size, then
            // one "ip : port" item per handler.
            MainWindow.m.getClientCombox().removeAllItems();
            MainWindow.m.getClientCombox().addItem("All Connections (" + Display.info.getLinkMap().size() + ")");
            Display.info.getLinkMap().forEach((t, u) -> {
                MainWindow.m.getClientCombox().addItem(u.socket.getInetAddress().getHostAddress() + " : " + u.socket.getPort());
            });
        });
    }

    @Override
    public void run() {
        try {
            inputStream = socket.getInputStream();
            ConnectInfo info = new ConnectInfo();
            info.setRemoteIp(socket.getInetAddress().getHostAddress());
            info.setRemotPort(socket.getPort());
            byte[] tempBytes = new byte[1 << 16];
            int readLen;
            // The flag is checked only after a read returns, so a closed handler still waits for
            // the next read to end. A read of 0 or end of stream (-1) also stops the loop.
            while ((readLen = inputStream.read(tempBytes)) > 0 && !statusMap.get("flag")) {
                // The copy has exactly readLen bytes because tempBytes is reused and may hold
                // stale data beyond readLen.
                byte[] bytes = new byte[readLen];
                System.arraycopy(tempBytes, 0, bytes, 0, readLen);
                //TCP服务端自动回传数据
                if (MainWindow.m.getAutoCheck().isSelected() && socket.getOutputStream() != null) {
                    try {
                        socket.getOutputStream().write(bytes);
                        socket.getOutputStream().flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                ConnectCtrl.dataLogPrint(bytes, info);
            }
            // Reached when the peer closes or the flag stops the loop; closeLink then unregisters
            // the handler and closes the socket.
            closeLink("客户端关闭");
        } catch (Exception e) {
            closeLink(e.getMessage());
        }
    }

    public void closeLink(String s) {
        // Set first so the read loop in run stops even if closing the socket fails below.
        statusMap.put("flag", true);
        try {
            if (socket != null) {
                Display.info.getLinkMap().remove(socket.getInetAddress().getHostAddress() + " : " + socket.getPort());
                // With no clients left, the cycle option is turned off.
                if (Display.info.getLinkMap().size() == 0) {
                    MainWindow.m.getCycleCheck().setSelected(false);
                }
                //更新ComboBox数据(事件线程)
                SwingUtilities.invokeLater(() -> {
                    MainWindow.m.getClientCombox().removeAllItems();
                    MainWindow.m.getClientCombox().addItem("All Connections (" + Display.info.getLinkMap().size() + ")");
                    Display.info.getLinkMap().forEach((t, u) -> {
                        MainWindow.m.getClientCombox().addItem(u.socket.getInetAddress().getHostAddress() + " : " + u.socket.getPort());
                    });
                });
                MyLog.print2("[ " + DataUtil.getTime() + " ]# 客户端关闭->" + socket.toString() + "\n", 3);
                socket.close();
                // Nulling the fields makes a second closeLink call skip this cleanup.
                socket = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}

/*
 * Opens and closes one network endpoint, chosen by the capacity value in the shared Display.info:
 * TCP client (0), TCP server (1), UDP unicast (2) or UDP multicast (3). open copies ports and
 * addresses from the MainWindow text fields into Display.info, checks them, creates the matching
 * static socket and starts a background receive thread. On success it switches the open button to
 * its close label and writes the config cache. Each receive thread started here passes every
 * received chunk or datagram to dataLogPrint, which logs it as text or hex and may write it to the
 * save file, and echoes it back first when the auto-reply box is ticked. close must run while
 * Display.info still holds the capacity that open used, because it picks the socket to close by
 * that value; it also resets the button text that the UDP receive loops poll.
 */
package velvebex.connect;

import velvebex.MainWindow;
import velvebex.component.MyLog;
import velvebex.config.CacheConfig;
import velvebex.config.Display;
import velvebex.util.DataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * 连接控制类，连接/断开
 */
public class ConnectCtrl {
    /**
     * One static socket per mode; open assigns only the one for the current capacity, and close
     * closes it and sets it back to null, which the server accept loop uses as its stop signal.
     */
    public static Socket socket;
    public static ServerSocket server;
    public static DatagramSocket datagramSocket;
    public static MulticastSocket multicastSocket;

    /**
     * Returns true only when the endpoint was created and its receive thread started; every
     * validation failure shows a tip through Display.tip, leaves the switch early and keeps the
     * result false.
     */
    public static boolean open(MainWindow m) {
        // An empty or literal "null" local port field becomes 0, which lets the system pick a free
        // local port at bind time; the field text is rewritten as well because each case below
        // parses the port from the text again.
        if ("".equals(m.getLocalText().getText()) || "null".equals(m.getLocalText().getText())) {
            Display.info.setLocalPort(0);
            m.getLocalText().setText("0");
        }

        // The connected-clients pane is hidden here, and only the server case shows it again.
        m.getClientPane().setVisible(false);
        boolean connect = false;
        switch (Display.info.getCapacity()) {
            case 0:
                // 客户端
                Display.info.setLocalPort(Integer.parseInt(m.getLocalText().getText()));
                Display.info.setRemotPort(Integer.parseInt(m.getRemoteText().getText()));
                Display.info.setRemoteIp(m.getMultAddrText().getText());
                m.getClientPane().setVisible(false);
                // Both addresses must pass isValidIPAddressMore before the subnet check below
                // indexes their first three dot-separated parts.
                if (!isValidIPAddressMore(Display.info.getLocalIp()) ){
                    Display.tip("设置异常","本地IP设置异常");
                    break;
                }
                if (!isValidIPAddressMore(Display.info.getRemoteIp())){
                    Display.tip("设置异常","远程IP设置异常");
                    break;
                }
                String[] localIps = Display.info.getLocalIp().split("\\.");
                String[] remoteIps = Display.info.getRemoteIp().split("\\.");
                if (!localIps[0].equals(remoteIps[0]) || !localIps[1].equals(remoteIps[1]) || !localIps[2].equals(remoteIps[2])) {
                    Display.tip("设置异常","本地与远程IP段设置异常");
                    break;
                }
                //判断端口
                else if (Display.info.getLocalPort() <= -1 || Display.info.getRemotPort() <= -1) {
                    Display.tip("设置异常", "端口设置异常");
                    break;
                }
                // Binding before connecting fixes the local address and port, so a port of 0
                // becomes a system-chosen port; the connect waits at most 2000 ms, and any
                // failure, a timeout included, is reported by the catch below.
                socket = new Socket();
                try {
                    // socket.bind 本地, connect 对端
                    socket.bind(new InetSocketAddress(Display.info.getLocalIp(), Display.info.getLocalPort()));
                    socket.connect(new InetSocketAddress(Display.info.getRemoteIp(), Display.info.getRemotPort()), 2000);//设置超时时间
                    socket.setTcpNoDelay(true);  //关闭tcp的nagle算法，发送数据时立即发出
                    socket.setReuseAddress(true);//设置该socket支持端口复用
                    socket.setSoLinger(true,1);//关闭连接时最多等待1秒

                    connect = true;
                    //连接成功，按钮改为关闭连接
                    m.getOpenBtn().setText("关闭连接");
                    MyLog.print2("[ " + DataUtil.getTime() + " ]# " + "客户端连接成功->" + socket.toString() + "\n", 3);

                    // Reader thread: each read fills up to 64 KiB and only the reLen bytes
                    // actually read are copied out, so the echo and the log see exactly what
                    // arrived. The loop ends when the peer closes the stream and read returns -1,
                    // or when close shuts the socket and read throws, which is swallowed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            InputStream inputStream = null;
                            try {
                                inputStream = socket.getInputStream();
                                byte[] tempBytes = new byte[64 * 1024];
                                int reLen = -1;
                                while ((reLen = inputStream.read(tempBytes)) > 0) {
                                    byte[] bytes = new byte[reLen];
                                    System.arraycopy(tempBytes, 0, bytes, 0, reLen);
                                    //判断自动回复
                                    if (!MainWindow.m.getAutoCheck().isSelected()) {

                                    } else if (socket.getOutputStream() != null) {
                                        //自动回复收到的数据
                                        try {
                                            // Auto-reply path: the received bytes go straight back
                                            // over the same connection and are flushed at once; a
                                            // write failure is ignored so the chunk is still
                                            // logged.
                                            socket.getOutputStream().write(bytes);
                                            socket.getOutputStream().flush();
                                        } catch (IOException ignore) {

                                        }
                                    }
                                    // Runs for every chunk after any echo, whether auto-reply is
                                    // on or off.
                                    dataLogPrint(bytes, Display.info);
                                    tempBytes = new byte[64 * 1024];
                                }

                            } catch (IOException ignore) {

                            }

                        }
                    }).start();
                } catch (IOException o) {
                    Display.tip("连接异常", o.getMessage());
                }
                break;
            case 1:
                //服务端
                Display.info.setLocalPort(Integer.parseInt(m.getLocalText().getText()));
                // The server is the only mode that shows the client pane; every other case hides
                // it.
                m.getClientPane().setVisible(true);
                m.getClienLable().setText("       客户端:  ");
                // Only a negative port is refused; 0 makes the server listen on a port chosen by
                // the system.
                if (Display.info.getLocalPort() <= -1) {
                    Display.tip("设置异常", "本地端口设置异常");
                } else {
                    InetSocketAddress socketAddress = new InetSocketAddress(Display.info.getLocalIp(), Display.info.getLocalPort());
                    try {
                        // Listens only on the configured local IP, with a backlog of 20 pending
                        // connections.
                        server = new ServerSocket(Display.info.getLocalPort(), 20, socketAddress.getAddress());
                        server.setReuseAddress(true);
                        MyLog.print2("[ " + DataUtil.getTime() + " ]# " + "服务端启动成功->" + server.toString() + "\n", 3);
                        connect = true;

                        //连接成功，按钮改为关闭连接
                        m.getOpenBtn().setText("关闭连接");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Accept loop: runs until close sets server to null. Closing the
                                // server makes accept throw with a "socket closed" message, which
                                // stays silent; any other accept failure is shown as a tip, and
                                // both cases end the loop.
                                while (server != null) {
                                    Socket client = null;
                                    try {
                                        //等待客户端连接，没有连接前会一直阻塞
                                        client = server.accept();
                                        // Each accepted client gets its own thread running a
                                        // ClientHandler that receives Display.info; close later
                                        // reaches these handlers through the link map in
                                        // Display.info.
                                        new Thread(new ClientHandler(client, Display.info)).start();
                                    } catch (IOException e) {
                                        if (!e.getMessage().equalsIgnoreCase("socket closed")){
                                            Display.tip("连接异常", e.getMessage());
                                        }
                                        break;
                                    }
                                }
                            }
                        }).start();
                    } catch (IOException o) {
                        Display.tip("连接异常", o.getMessage());
                    }
                }
                break;
            case 2:
                try {
                    Display.info.setLocalPort(Integer.parseInt(m.getLocalText().getText()));
                    Display.info.setRemotPort(Integer.parseInt(m.getRemoteText().getText()));
                    Display.info.setRemoteIp(m.getMultAddrText().getText());
                    if (!isValidIPAddressMore(Display.info.getLocalIp()) ){
                        Display.tip("设置异常","本地IP设置异常");
                        break;
                    }
                    if (!isValidIPAddressMore(Display.info.getRemoteIp())){
                        Display.tip("设置异常","远程IP设置异常");
                        break;
                    }
                    String[] localIps1 = Display.info.getLocalIp().split("\\.");
                    String[] remoteIps1 = Display.info.getRemoteIp().split("\\.");
                    if (!localIps1[0].equals(remoteIps1[0]) || !localIps1[1].equals(remoteIps1[1]) || !localIps1[2].equals(remoteIps1[2])) {
                        Display.tip("设置异常","本地与远程IP段设置异常");
                        break;
                    }else if (Display.info.getLocalPort() <= -1 || Display.info.getRemotPort() <= -1) {
                        Display.tip("设置异常", "端口设置异常");
                        break;
                    }
                    // Bound to the local IP and port with no connection made; the remote address
                    // is used only as the destination of auto-replies. A break inside this try
                    // still leaves the switch, so any failed check skips socket creation.
                    datagramSocket = new DatagramSocket(new InetSocketAddress(Display.info.getLocalIp(), Display.info.getLocalPort()));
                    datagramSocket.setReuseAddress(true);
                    MyLog.print2("[ " + DataUtil.getTime() + " ]# " + "单播启动成功->" + Display.info.toString() + "\n", 3);
                    connect = true;
                    //连接成功，按钮改为关闭连接
                    m.getOpenBtn().setText("关闭连接");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The loop polls the open button text, so it stops once close sets
                                // the text back; close also closes the socket, which makes a
                                // blocked receive throw and ends the thread through the outer
                                // catch.
                                while (m.getOpenBtn().getText().equals("关闭连接")) {
                                    // A 64 KiB buffer holds the largest possible UDP payload, so
                                    // no datagram is cut short.
                                    byte[] tempBytes = new byte[64 * 1024];
                                    //创建一个数据包对象用于接收数据
                                    DatagramPacket recvPacket = new DatagramPacket(tempBytes, tempBytes.length);
                                    //接收一个数据报
                                    datagramSocket.receive(recvPacket);
                                    // Only getLength bytes are kept: a 10-byte datagram yields a
                                    // 10-byte array rather than the whole 65536-byte buffer.
                                    byte[] bytes = new byte[recvPacket.getLength()];
                                    System.arraycopy(tempBytes, 0, bytes, 0, recvPacket.getLength());
                                    //判断自动回复
                                    if (!MainWindow.m.getAutoCheck().isSelected()) {

                                    } else if (datagramSocket != null) {
                                        //自动回复收到的数据
                                        try {
                                            // The reply goes to the configured remote IP and port,
                                            // not to the sender address carried in recvPacket.
                                            InetSocketAddress socketAddress = new InetSocketAddress(Display.info.getRemoteIp(), Display.info.getRemotPort());
                                            //创建一个用于发送数据的数据包对象
                                            DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, socketAddress);
                                            //发送数据
                                            datagramSocket.send(datagramPacket);
                                        } catch (IOException ignore) {

                                        }
                                    }
                                    dataLogPrint(bytes, Display.info);
                                }

                            } catch (IOException ignore) {

                            }
                        }
                    }).start();
                } catch (SocketException s) {
                    // Only SocketException is caught here, which covers a failed bind of the
                    // datagram socket.
                    Display.tip("连接异常", s.getMessage());
                }
                break;
            case 3:
                try {
                    Display.info.setLocalPort(Integer.parseInt(m.getLocalText().getText()));
                    Display.info.setRemotPort(Integer.parseInt(m.getRemoteText().getText()));
                    Display.info.setRemoteIp(m.getMultAddrText().getText());
                    if (!isValidIPAddressMore(Display.info.getLocalIp()) ){
                        Display.tip("设置异常","本地IP设置异常!");
                        break;
                    }
                    if (!isValidIPAddressMore(Display.info.getRemoteIp())){
                        Display.tip("设置异常","组播地址设置异常!");
                        break;
                    }
                    // Unlike unicast there is no subnet check, since the remote address here is a
                    // multicast group rather than a peer on the local network.
                    if (Display.info.getLocalPort() <= -1 || Display.info.getRemotPort() <= -1) {
                        Display.tip("设置异常", "端口设置异常");
                        break;
                    }
                    // Created unbound so that address reuse is set before binding; it is then
                    // bound to the wildcard address at the local port, and the local IP is used
                    // only to pick the interface below. Sent datagrams, auto-replies included, get
                    // a time-to-live of 2.
                    multicastSocket = new MulticastSocket(null);
                    multicastSocket.setTimeToLive(2);
                    multicastSocket.setReuseAddress(true);
                    //绑定本地端口
                    multicastSocket.bind(new InetSocketAddress(Display.info.getLocalPort()));
                    //启用本地回环
                    multicastSocket.setLoopbackMode(false);

                    // Searches every interface for one that carries the configured local IP,
                    // compared as text; the first match is used both for outgoing multicast and
                    // for joining the group. If no interface matches, connect stays false and open
                    // returns false without a tip.
                    Enumeration<NetworkInterface> interfs = NetworkInterface.getNetworkInterfaces();//获得所有的网络接口
                    if (interfs != null) {
                        while (interfs.hasMoreElements()) {
                            NetworkInterface interf = interfs.nextElement();
                            //得到该网络接口对应的所有IP地址
                            Enumeration<InetAddress> addres = interf.getInetAddresses();
                            while (addres.hasMoreElements()) {
                                InetAddress in = addres.nextElement();
                                if (Display.info.getLocalIp().equals(in.getHostAddress())) {
                                    multicastSocket.setNetworkInterface(interf);
                                    // Joining the group on the matching interface is what lets
                                    // traffic sent to the group reach this socket.
                                    multicastSocket.joinGroup(new InetSocketAddress(Display.info.getRemoteIp(), Display.info.getRemotPort()), interf);
                                    connect = true;
                                    //连接成功，按钮改为关闭连接
                                    m.getOpenBtn().setText("关闭连接");
                                    MyLog.print2("[ " + DataUtil.getTime() + " ]# " + "组播启动成功->" + Display.info.toString() + "\n", 3);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Same stop rule as unicast: close resets the button
                                            // text before closing the socket, so the error from
                                            // receive is printed once and the loop then ends on
                                            // its next check.
                                            while (m.getOpenBtn().getText().equals("关闭连接")) {
                                                byte[] tempBytes = new byte[64 * 1024];
                                                //创建一个数据包对象用于接收数据
                                                DatagramPacket recvPacket = new DatagramPacket(tempBytes, tempBytes.length);
                                                //接收一个数据报
                                                try {
                                                    multicastSocket.receive(recvPacket);
                                                    byte[] bytes = new byte[recvPacket.getLength()];
                                                    System.arraycopy(tempBytes, 0, bytes, 0, recvPacket.getLength());
                                                    //判断自动回复
                                                    if (!MainWindow.m.getAutoCheck().isSelected()) {

                                                    } else if (multicastSocket != null) {
                                                        //自动回复收到的数据
                                                        try {
                                                            InetSocketAddress socketAddress = new InetSocketAddress(Display.info.getRemoteIp(), Display.info.getRemotPort());
                                                            //创建一个用于发送数据的数据包对象
                                                            DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, socketAddress);
                                                            //发送数据
                                                            multicastSocket.send(datagramPacket);
                                                        } catch (IOException ignore) {

                                                        }
                                                    }
                                                    dataLogPrint(bytes, Display.info);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        }
                                    }).start();
                                    // Leaves the address loop; the connect check below then leaves
                                    // the interface loop, so at most one interface joins the group
                                    // and only one receive thread starts.
                                    break;
                                }
                            }

                            if (connect) {
                                break;
                            }
                        }
                    } else {
                        Display.tip("检查","检查本地网口连接");
                    }
                } catch (IOException e) {
                    Display.tip("连接异常", e.getMessage());
                }
                break;
            default:
                break;
        }

        // Settings are saved to CONFIG_PATH only after a successful open, so rejected input is
        // never written to the cache file.
        if (connect){
            CacheConfig.wireteInit(CacheConfig.CONFIG_PATH,Display.info);
        }
        return connect;
    }

    /**
     * Logs one received chunk in the format chosen by the receive checkbox, writes it to
     * Display.SAVEFILE when saving is ticked and the file is open, and adds its size to
     * MainWindow.recBytes. Each receive thread started by open calls it.
     */
    public static void dataLogPrint(byte[] data,ConnectInfo info) {
        int length = data.length;
        // ASCII mode decodes the bytes as UTF-8. When saving, the text goes only to the file and
        // the log gets just the header with the length; otherwise chunks over 65535 bytes are also
        // kept out of the log, so a 70000-byte chunk logs only its header ending in "-70000字符".
        if (MainWindow.m.getRecAscii().isSelected()) {
            String titleStr = "[ " + DataUtil.getTime() + " ]# " + "RECV ASCII->";
            try {
                if (MainWindow.m.getSaveData().isSelected() && Display.SAVEFILE != null) {
                    Display.SAVEFILE.write((titleStr + new String(data, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8));
                    Display.SAVEFILE.flush();
                    MyLog.print2(titleStr + info.toString() + "-" + length + "字符\n", 1);
                } else {
                    if (length > 65535) {
                        MyLog.print2(titleStr + info.toString() + "-" + length + "字符\n", 1);
                    } else {
                        MyLog.print2(titleStr + info.toString() + "-" + length + "字符\n" + new String(data, StandardCharsets.UTF_8) + "\n", 1);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // In hex mode the header already carries the connection info and the byte count, for
            // example "-3字节" for a three-byte chunk.
            String titleStr = "[ " + DataUtil.getTime() + " ]# " + "RECV HEX->" + info.toString() + "-" + length + "字节\n";
            if (MainWindow.m.getSaveData().isSelected() && Display.SAVEFILE != null) {
                try {
                    // The file format follows the extension: a path ending in upper-case ".TXT"
                    // receives the header and formatted text, and any other path receives only the
                    // raw bytes, so such a file holds exactly the received stream.
                    if (Display.REC_FILEPATH.endsWith(".TXT")) {
                        Display.SAVEFILE.write((titleStr + DataUtil.Bytes2Format(data, 1) + "\n").getBytes(StandardCharsets.UTF_8));
                        Display.SAVEFILE.flush();
                    } else {
                        Display.SAVEFILE.write(data);
                        Display.SAVEFILE.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // While saving, the log gets only the header, whatever the file format.
                MyLog.print2(titleStr, 1);
            } else {
                if (length > 65535) {
                    MyLog.print2(titleStr, 1);
                } else {
                    MyLog.print2(titleStr + DataUtil.Byte_to_Hex(data) + "\n", 1);
                }
            }
        }
        // Every chunk is counted, in both modes, whether it was logged in full, shortened or
        // saved.
        MainWindow.recBytes += length;
    }

    /**
     * Closes the socket for the current capacity, which also ends its receive thread, then empties
     * the cached and queued data. Each case skips a socket that is already null, so calling it
     * twice does no harm.
     */
    public static void close(MainWindow m) {
        MainWindow.m.getBatchSend().setEnabled(true);
        // The button text is reset before any socket is closed, because the UDP receive loops test
        // this text and must see it changed once their receive fails.
        m.getOpenBtn().setText("打开连接");
        switch (Display.info.getCapacity()) {
            case 0:
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Logged in finally so the close is recorded even if close throws; the
                        // field is nulled afterwards so a later close skips this case.
                        MyLog.print2("[ " + DataUtil.getTime() + " ]# " + "客户端关闭->" + socket.toString() + "\n", 3);
                        socket = null;
                    }
                }
                break;
            case 1:
                if (server != null) {
                    try {
                        // Closing the server first ends the accept loop through its silent "socket
                        // closed" path before the existing client links are closed.
                        server.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            MyLog.print2("[ " + DataUtil.getTime() + " ]# " + "服务端关闭->" + server.toString() + "\n", 3);
                            // Each open client link is closed with a reason text, then the map is
                            // emptied so the next server starts without old handlers.
                            Iterator<ClientHandler> iterator = Display.info.getLinkMap().values().iterator();
                            while (iterator.hasNext()){
                                ClientHandler o = iterator.next();
                                o.closeLink("服务端关闭");
                            }
                            Display.info.getLinkMap().clear();
                            // 排在客户端关闭的列表更新之后
                            SwingUtilities.invokeLater(MainWindow.m.getClientCombox()::removeAllItems);
                            // With server null, the accept loop's while condition also stays
                            // false.
                            server = null;
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 2:
                if (datagramSocket != null) {
                    try {
                        // DatagramSocket.close declares no checked exception, so only finally is
                        // needed; closing makes the blocked receive throw and ends the unicast
                        // thread.
                        datagramSocket.close();
                    }finally {
                        MyLog.print2("[ " + DataUtil.getTime() + " ]# " + "单播关闭->" + Display.info.toString() + "\n", 3);
                        datagramSocket = null;
                    }
                }
                break;
            case 3:
                if (multicastSocket != null) {
                    try {
                        // Closing makes the blocked receive fail; since the button text was
                        // already reset, the multicast loop prints that error and then stops.
                        multicastSocket.close();
                    }finally {
                        MyLog.print2("[ " + DataUtil.getTime() + " ]# " + "组播关闭->" + Display.info.toString() + "\n", 3);
                        multicastSocket = null;
                    }
                }
                break;
            default:
                break;
        }

        // Cached and queued data are cleared whatever the mode, so nothing from this connection
        // remains in them at the next open.
        if (Display.CACHEDATA != null) {
            Display.CACHEDATA = null;
        }
        Display.CacheDataQUE.clear();
        Display.TempDataQUE.clear();
    }

    public static boolean isValidIPAddressMore(String ipList) {
        if (ipList == null || "".equals(ipList)) {
            return false;
        }
        String[] ips = ipList.split(",");
        for (String ipAddress : ips) {
            if (!Pattern.matches("^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$", ipAddress)) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Replacement for the socksshttp tunnel library: a local SOCKS5 server that carries each
 * connection through an HTTP proxy's CONNECT method. The boolean after the port means: listen on
 * the loopback address only.
 */
package socksshttp;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CServer implements Runnable {
    private Log log = LogFactory.getLog(CServer.class);

    private int         port;
    private boolean     localOnly;
    private String      proxyHost;
    private int         proxyPort;
    private String      proxyUser = "";
    private String      proxyPass = "";
    private ServerSocket listener;
    private Set<Socket> open = ConcurrentHashMap.newKeySet();
    private Thread      acceptor = new Thread(this);

    public CServer(int port, boolean localOnly, String proxyHost, int proxyPort) {
        this.port       = port;
        this.localOnly  = localOnly;
        this.proxyHost  = proxyHost;
        this.proxyPort  = proxyPort;
    }

    public void setProxyUser(String user) {
        proxyUser = user;
    }

    public void setProxyPass(String pass) {
        proxyPass = pass;
    }

    public void start() {
        try {
            listener = new ServerSocket(port, 50, localOnly ? InetAddress.getLoopbackAddress() : null);
            acceptor.start();
        } catch (IOException e) {
            log.fatal("Unable to listen on port " + port + ": " + e.getMessage());
        }
    }

    public void stop() {
        close(listener);
        for (Socket s : open)
            close(s);
        try {
            acceptor.join(); // the port is free only once accept has returned
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void run() {
        try {
            while (true) {
                Socket client = listener.accept();
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            // closed by stop
        }
    }

    private void serve(Socket client) {
        open.add(client);
        Socket proxy = new Socket(Proxy.NO_PROXY);
        open.add(proxy);
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();

            // greeting: version, methods; we take "no authentication"
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0});

            // request: version, command, reserved, address type, address, port
            byte[] req = new byte[4];
            in.readFully(req);
            String host;
            if (req[3] == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.ISO_8859_1);
            } else {
                byte[] addr = new byte[req[3] == 4 ? 16 : 4];
                in.readFully(addr);
                host = InetAddress.getByAddress(addr).getHostAddress();
                if (addr.length == 16)
                    host = "[" + host + "]";
            }
            String target = host + ":" + in.readUnsignedShort();
            if (req[1] != 1)
                throw new IOException("unsupported SOCKS command " + req[1]);

            proxy.connect(new InetSocketAddress(proxyHost, proxyPort));
            String connect = "CONNECT " + target + " HTTP/1.0\r\n";
            if (proxyUser.length() > 0)
                connect += "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(
                    (proxyUser + ":" + proxyPass).getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
            proxy.getOutputStream().write((connect + "\r\n").getBytes(StandardCharsets.ISO_8859_1));

            InputStream pin = proxy.getInputStream();
            String status = readLine(pin);
            for (String line = status; line.length() > 0; line = readLine(pin))
                ; // skip the answer's headers
            if (!status.matches("HTTP/\\S+ 2\\d\\d.*"))
                throw new IOException("proxy refused " + target + ": " + status);

            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            log.info("Tunnel opened to " + target);
            new Thread(() -> copy(client, proxy)).start();
            copy(proxy, client);
        } catch (IOException e) {
            log.warn("Tunnel failed: " + e.getMessage());
            try {
                client.getOutputStream().write(new byte[] {5, 1, 0, 1, 0, 0, 0, 0, 0, 0});
            } catch (IOException e2) {
                // the client is gone already
            }
            close(client);
            close(proxy);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1)
                throw new IOException("proxy closed the connection");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    private void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // either side closed
        }
        close(from);
        close(to);
    }

    private void close(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            // already closed
        }
        open.remove(c);
    }
}

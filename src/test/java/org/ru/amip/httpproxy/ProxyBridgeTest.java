package org.ru.amip.httpproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.LogFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rero.config.ClientState;
import rero.gui.KeyBindings;
import sleep.interfaces.Function;
import sleep.runtime.Scalar;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

/** Drives the plug-in as a host script does: through the functions that ProxyBridge registers. */
public class ProxyBridgeTest {
    /**
     * Each test writes its properties files here, and they are removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ScriptInstance script;
    /**
     * The upstream proxy on an ephemeral loopback port; the failure tests change its answer or
     * close its server.
     */
    private Responder responder;

    /**
     * The Responder is started here so its port is known before a test writes proxyport into a
     * file.
     */
    @Before
    public void load() throws IOException {
        script = new ScriptInstance();
        new ProxyBridge().scriptLoaded(script);
        responder = new Responder();
    }

    /**
     * &proxy_uninit runs first so the next test can bind 58888 again, as uninitStopsTheTunnel
     * checks. The windows are disposed inside invokeAndWait so this finishes before the next test
     * scans Frame.getFrames.
     */
    @After
    public void unload() throws Exception {
        call("&proxy_uninit");
        responder.server.close();
        SwingUtilities.invokeAndWait(() -> {
            // getFrames also lists hidden frames, so every ProxySettings frame is disposed to keep
            // openWindow and showingWindows from finding leftovers.
            for (Frame f : Frame.getFrames())
                if (f instanceof ProxySettings)
                    f.dispose();
        });
    }

    @Test
    public void loadingRegistersTheThreeFunctions() {
        // The table is keyed with the & sigil, as scripts call the functions.
        for (String name : new String[] {"&proxy_init", "&proxy_set", "&proxy_uninit"})
            assertTrue(name, script.getScriptEnvironment().getEnvironment().get(name) instanceof Function);
    }

    @Test
    public void initWithoutFileTakesDefaultsStartsNothingAndKeepsItsInstance() throws IOException {
        // The file does not exist, and the test expects defaults rather than a failure.
        ProxyInstance proxy = init(new File(tmp.getRoot(), "missing.properties"));

        assertEquals("3128", proxy.getProp().getProperty("proxyport"));
        // With logging off, the default level of commons-logging SimpleLog is expected to be
        // fatal.
        assertEquals("fatal", System.getProperty("org.apache.commons.logging.simplelog.defaultlog"));
        // 58888 being free shows that no tunnel was started.
        assertEquals(58888, ProxyInstance.findFreePort());
        // A second &proxy_init, even with enabled=true, must return the same instance and ignore
        // the new file, so 58888 stays free.
        assertSame(proxy, init(props("enabled=true", "proxyhost=127.0.0.1", "proxyport=1")));
        assertEquals(58888, ProxyInstance.findFreePort());
    }

    @Test
    public void initEnabledPointsTheClientAtTheFirstFreePort() throws IOException {
        // Holding 58888 on loopback pushes the port search to 58889. The socket closes after init,
        // but the options keep the port chosen then.
        try (ServerSocket busy = new ServerSocket(58888, 50, InetAddress.getLoopbackAddress())) {
            // no port, user or password: their defaults apply
            init(props("enabled=true", "proxyhost=127.0.0.1", "proxyport=" + responder.port(), "log=true"));
        }
        // The stub ClientState is one shared instance, so these values only prove something
        // because this init overwrote them.
        ClientState client = ClientState.getClientState();

        assertEquals("info", System.getProperty("org.apache.commons.logging.simplelog.defaultlog"));
        assertEquals("true", client.getString("proxy.enabled", null));
        assertEquals("127.0.0.1", client.getString("proxy.server", null));
        // 58888 was busy, so 58889 is expected both in the client option and in socksProxyPort.
        assertEquals("58889", client.getString("proxy.port", null));
        // socksProxyHost and socksProxyPort are JVM-wide settings that java.net reads for sockets
        // made without an explicit Proxy.
        assertEquals("127.0.0.1", System.getProperty("socksProxyHost"));
        assertEquals("58889", System.getProperty("socksProxyPort"));
    }

    @Test
    public void tunnelCarriesEachAddressTypeThroughConnectWithBasicAuthorization() throws IOException {
        // With port=0 the tests still reach the tunnel on 58888.
        init(props("enabled=true", "proxyhost=127.0.0.1", "proxyport=" + responder.port(), "port=0",
            "proxyuser=user", "proxypass=secret"));

        // The three targets cover the SOCKS5 address types. They are IPv4, an unresolved name that
        // Java's SOCKS client sends as a domain, and IPv6. Each one returns "ping" only if the
        // Responder answered 200 and echoed.
        assertEquals("ping", echo(58888, new InetSocketAddress("127.0.0.1", 6667)));
        assertEquals("ping", echo(58888, InetSocketAddress.createUnresolved("irc.example.org", 6697)));
        assertEquals("ping", echo(58888, new InetSocketAddress("::1", 7000)));
        // The Responder records header lines only up to the blank line, so each connection adds
        // two entries. The IPv6 host appears bracketed and in the full form that getHostAddress
        // gives.
        assertEquals(List.of(
            "CONNECT 127.0.0.1:6667 HTTP/1.0", "Proxy-Authorization: Basic dXNlcjpzZWNyZXQ=",
            "CONNECT irc.example.org:6697 HTTP/1.0", "Proxy-Authorization: Basic dXNlcjpzZWNyZXQ=",
            "CONNECT [0:0:0:0:0:0:0:1]:7000 HTTP/1.0", "Proxy-Authorization: Basic dXNlcjpzZWNyZXQ="),
            responder.requests);
    }

    @Test
    public void refusedOrUnreachableProxyFailsTheSocksConnection() throws IOException {
        // A non-2xx answer, after which the Responder closes without echoing.
        responder.answer = "HTTP/1.0 403 Forbidden";
        init(props("enabled=true", "proxyhost=127.0.0.1", "proxyport=" + responder.port(), "port=0"));

        assertSocksFails(new InetSocketAddress("127.0.0.1", 25));
        // The CONNECT still reached the proxy, so the failure comes from the refusal, not from the
        // connection.
        assertEquals(List.of("CONNECT 127.0.0.1:25 HTTP/1.0"), responder.requests);

        // With the server closed the proxy is unreachable, which is the second failing case.
        responder.server.close();
        assertSocksFails(new InetSocketAddress("127.0.0.1", 6667));
    }

    @Test
    public void proxySetOpensTheWindowWithTheFileValuesOnce() throws Exception {
        // enabled=false means no tunnel runs, yet the window must still show every value from the
        // file.
        init(props("enabled=false", "proxyhost=proxy.example.org", "proxyport=8080", "port=0", "log=true",
            "proxyuser=user", "proxypass=secret"));
        ProxySettings window = openWindow();

        assertEquals("HTTP Proxy Settings", window.getTitle());
        assertTrue(KeyBindings.is_dialog_active);
        assertFalse(this.<AbstractButton>field(window, "enabled").isSelected());
        assertTrue(this.<AbstractButton>field(window, "logging").isSelected());
        assertEquals("proxy.example.org", text(window, "proxyhost"));
        assertEquals("8080", text(window, "proxyport"));
        assertEquals("user", text(window, "proxyuser"));
        assertEquals("secret", text(window, "proxypass"));
        assertEquals("0", text(window, "port"));
        // The host field stays disabled until the enabled box is ticked.
        assertFalse(this.<JTextField>field(window, "proxyhost").isEnabled());
        click(window, "enabled");
        assertTrue(this.<JTextField>field(window, "proxyhost").isEnabled());
        assertTrue(this.<JTextField>field(window, "port").isEnabled());

        // A second &proxy_set while the window is open. The sleep gives a duplicate window time to
        // appear, and the count must stay 1.
        call("&proxy_set");
        Thread.sleep(500);
        assertEquals(1, showingWindows());
    }

    @Test
    public void okWritesChangedValuesAndRestartsTheTunnelOrOnlyClosesWhenUnchanged() throws Exception {
        // The first OK keeps every value, the second changes only the port.
        File file = props("enabled=true", "proxyhost=127.0.0.1", "proxyport=" + responder.port(), "port=0");
        byte[] before = Files.readAllBytes(file.toPath());
        ProxyInstance proxy = init(file);
        ClientState.getClientState().setOption("proxy.enabled", false);

        click(openWindow(), "buttonOK");
        assertEquals(0, showingWindows());
        // Identical bytes mean an unchanged OK wrote nothing.
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        assertEquals("false", ClientState.getClientState().getString("proxy.enabled", null));

        ProxySettings window = openWindow();
        // Swing components are changed only on the event thread, hence invokeAndWait.
        SwingUtilities.invokeAndWait(() -> this.<JTextField>field(window, "port").setText("58890"));
        click(window, "buttonOK");

        assertEquals(0, showingWindows());
        assertFalse(proxy.optionShown);
        assertFalse(KeyBindings.is_dialog_active);
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("port=58890"));
        assertEquals("true", ClientState.getClientState().getString("proxy.enabled", null));
        // The restarted tunnel listens on the new port 58890, and the SOCKS properties follow it.
        assertEquals("58890", System.getProperty("socksProxyPort"));
        assertEquals("ping", echo(58890, new InetSocketAddress("127.0.0.1", 6667)));
        // This bind throws if the old listener on 58888 was not released by the restart.
        new ServerSocket(58888, 50, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    public void cancelEscapeAndTheCloseBoxChangeNothing() throws Exception {
        // An empty file, so every key takes its default.
        File file = props();
        byte[] before = Files.readAllBytes(file.toPath());
        init(file);

        // way 0 clicks Cancel, way 1 runs the Escape binding of the content pane, and way 2 sends
        // the WINDOW_CLOSING event that the close box sends.
        for (int way = 0; way < 3; way++) {
            ProxySettings window = openWindow();
            SwingUtilities.invokeAndWait(() -> this.<JTextField>field(window, "proxyhost").setText("changed.example.org"));
            if (way == 0)
                click(window, "buttonCancel");
            else if (way == 1) {
                // contentPane here is a field declared by ProxySettings itself, read by
                // reflection.
                JComponent content = field(window, "contentPane");
                SwingUtilities.invokeAndWait(() ->
                    content.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)).actionPerformed(null));
            } else
                SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
            assertEquals(0, showingWindows());
            assertFalse(KeyBindings.is_dialog_active);
            assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void uninitStopsTheTunnelAndSaysFalseWithoutAnInstance() throws IOException {
        // Before any init, %GLOBAL["PROXY_INSTANCE"] is empty, and uninit answers false.
        assertEquals(false, call("&proxy_uninit").objectValue());
        init(props("enabled=true", "proxyhost=127.0.0.1", "proxyport=" + responder.port(), "port=0"));

        assertEquals(true, call("&proxy_uninit").objectValue());
        new ServerSocket(58888, 50, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    public void logSwitchShowsTheTunnelsInfoMessagesOnlyWhenOn() throws Exception {
        // releaseAll drops the cached loggers, so the level is read anew from the cleared
        // property.
        LogFactory.releaseAll(); // as in a host that has just started
        System.clearProperty("org.apache.commons.logging.simplelog.defaultlog");
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // SimpleLog writes to System.err, so its output lands in console.
        System.setErr(new PrintStream(console, true));
        try {
            init(props("enabled=true", "proxyhost=127.0.0.1", "proxyport=" + responder.port(), "port=0"));
            echo(58888, new InetSocketAddress("127.0.0.1", 6667));
            // Nothing is printed while log is off, not even the tunnel's info line.
            assertEquals("", console.toString());

            ProxySettings window = openWindow();
            click(window, "logging");
            click(window, "buttonOK");
            echo(58888, new InetSocketAddress("127.0.0.1", 6667));
            // After logging is ticked and OK restarts the tunnel on 58888, the info line from the
            // tunnel appears.
            assertTrue(console.toString(), console.toString().contains("Tunnel opened to 127.0.0.1:6667"));
        } finally {
            System.setErr(err);
        }
    }

    /**
     * Each argument is wrapped and pushed in order, and the function pops its one argument. A name
     * that is not registered gives null from the table and a NullPointerException here.
     */
    private Scalar call(String name, Object... args) {
        Stack<Scalar> stack = new Stack<Scalar>();
        for (Object arg : args)
            stack.push(SleepUtils.getScalar(arg));
        return ((Function) script.getScriptEnvironment().getEnvironment().get(name)).evaluate(name, script, stack);
    }

    /** &proxy_init, stored in %GLOBAL["PROXY_INSTANCE"] as the host script does */
    private ProxyInstance init(File config) {
        Scalar proxy = call("&proxy_init", config.getPath());
        // getAt creates the PROXY_INSTANCE entry if it is missing, and setValue copies the
        // returned value into it.
        script.getScriptVariables().getGlobalVariables().getScalar("%GLOBAL").getHash()
            .getAt(SleepUtils.getScalar("PROXY_INSTANCE")).setValue(proxy);
        return (ProxyInstance) proxy.objectValue();
    }

    /** a properties file of the given lines; the keys it lacks take their defaults */
    private File props(String... lines) throws IOException {
        File file = tmp.newFile();
        // Files.write puts each given line on its own line in UTF-8, so an empty array gives an
        // empty file.
        Files.write(file.toPath(), List.of(lines));
        return file;
    }

    private Socket socks(int port, InetSocketAddress target) throws IOException {
        // The explicit SOCKS Proxy makes the test independent of the socksProxy system properties
        // that init sets.
        Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port)));
        // Both timeouts make a stalled tunnel fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        socket.connect(target, 5000);
        return socket;
    }

    private String echo(int port, InetSocketAddress target) throws IOException {
        try (Socket socket = socks(port, target)) {
            socket.getOutputStream().write("ping\n".getBytes());
            // The line comes back without its newline, or as null if the tunnel closed without
            // echoing.
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    private void assertSocksFails(InetSocketAddress target) {
        try {
            // fail is reached only if the SOCKS handshake succeeded.
            socks(58888, target).close();
            fail("connected to " + target);
        } catch (IOException expected) {
        }
    }

    private ProxySettings openWindow() throws InterruptedException {
        call("&proxy_set");
        // Polls up to 100 times, sleeping 50 ms after each miss, so about five seconds in all.
        for (int i = 0; i < 100; i++, Thread.sleep(50))
            for (Frame f : Frame.getFrames())
                if (f instanceof ProxySettings && f.isShowing() && f.isValid()) // valid: packed, so built
                    return (ProxySettings) f;
        throw new AssertionError("no settings window");
    }

    /**
     * Counts only showing windows, because disposed ones stay listed by getFrames.
     */
    private int showingWindows() {
        int n = 0;
        for (Frame f : Frame.getFrames())
            if (f instanceof ProxySettings && f.isShowing())
                n++;
        return n;
    }

    @SuppressWarnings("unchecked")
    private <T> T field(ProxySettings window, String name) {
        try {
            Field f = ProxySettings.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(window);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String text(ProxySettings window, String name) {
        return this.<JTextField>field(window, name).getText();
    }

    private void click(ProxySettings window, String button) throws Exception {
        // doClick runs the button's listeners synchronously on the event thread, so their effects
        // are done when invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> this.<AbstractButton>field(window, button).doClick());
    }

    /** An HTTP proxy's CONNECT on loopback: keeps the request lines, then echoes after a 2xx answer. */
    static class Responder extends Thread {
        /**
         * Bound in the field initializer, which runs before the constructor starts the thread, so
         * port() is valid at once.
         */
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Written by the Responder thread and read by the test thread.
         */
        List<String> requests = new CopyOnWriteArrayList<String>();
        /**
         * volatile so that a test's change before init is seen by the running thread.
         */
        volatile String answer = "HTTP/1.0 200 Connection established";

        Responder() throws IOException {
            // As a daemon it cannot keep the JVM alive if a test leaves it running.
            setDaemon(true);
            start();
        }

        int port() {
            return server.getLocalPort();
        }

        public void run() {
            try {
                // Connections are served one at a time, so a new CONNECT waits until the previous
                // echo ends.
                while (true)
                    try (Socket s = server.accept()) {
                        // ISO-8859-1 maps each byte to one char, so headers survive unchanged.
                        BufferedReader in = new BufferedReader(
                            new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                        // Header lines are recorded up to the blank line that ends the request, or
                        // up to EOF.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                            requests.add(line);
                        // The blank line after the status ends the answer's headers.
                        s.getOutputStream().write((answer + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        // Only a 200 answer echoes, byte by byte, until the client closes. Any
                        // other answer closes the socket right away.
                        if (answer.contains(" 200 "))
                            for (int c = in.read(); c != -1; c = in.read())
                                s.getOutputStream().write(c);
                    }
            } catch (IOException e) {
                // closed by the test
            }
        }
    }
}

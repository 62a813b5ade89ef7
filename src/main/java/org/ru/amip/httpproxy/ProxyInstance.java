/*
 * Loads the proxy settings file over built-in defaults, sets the commons-logging level from it,
 * and runs a local tunnel server (CServer) that forwards through the configured HTTP proxy. init
 * must run first because it creates prop, which startProxy reads and the ProxySettings dialog
 * edits in place before calling stop and start. The running flag keeps start from launching a
 * second server and stop from stopping one never made.
 */
package org.ru.amip.httpproxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rero.gui.GlobalCapabilities;

import socksshttp.CServer;

public class ProxyInstance {
    private Log log = LogFactory.getLog(ProxyInstance.class);

    private Properties  prop;
    private CServer     server;
	private String      config;
    private boolean     running;
    public boolean      optionShown;

    private static final int PORT_MIN = 58888;
    private static final int PORT_MAX = 60000;

    public String getConfig() {
        return config;
    }

    public Properties getProp() {
        return prop;
    }

	public ProxyInstance init(String config) {
        Properties def = new Properties();

        def.setProperty("enabled", "false");
        def.setProperty("proxyhost", "");
        def.setProperty("proxyport", "3128");
        def.setProperty("port", "0");  // 0 - pick a free local port automatically
        def.setProperty("log", "false");
        def.setProperty("proxyuser", "");
        def.setProperty("proxypass", "");

		this.config         = config;
		// Chained defaults: a key absent from the file falls back to def, so a file holding only
		// proxyhost still yields proxyport 3128.
		prop                = new Properties(def);

        try (FileInputStream in = new FileInputStream(config)) {
    		prop.load(in);
        } catch (IOException e) {
            // A missing or unreadable file replaces the whole property set with the defaults
            // above; a file that is read takes them for the keys it lacks.
            prop = def;
        }
		if (prop.getProperty("log").equalsIgnoreCase("true"))
			System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "info");
		else
			System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "fatal");
		// Dropping the cached factories makes the next getLog honour the level just set, which is
		// why log is fetched again.
		LogFactory.releaseAll();
		log = LogFactory.getLog(ProxyInstance.class);

        startProxy();

		return this;
	}

    /**
     * Probes ports 58888 to 59999 (PORT_MAX excluded) by binding and closing a ServerSocket; the
     * first that binds is returned, or -1 if none does.
     */
    public static int findFreePort() {
        for (int i = PORT_MIN; i < PORT_MAX; i++)
            try {
                ServerSocket socket = new ServerSocket(i);
                socket.close();
                return i;
            } catch (IOException e) {
                // port is busy, try the next one
            }
        return -1;
    }

    private void startProxy() {
        boolean enabled = prop.getProperty("enabled").equalsIgnoreCase("true");

        if (!enabled || running)
            return;

        String  phost = prop.getProperty("proxyhost");
        // A non-numeric proxyport or port value throws NumberFormatException out of this method.
        int     pport = Integer.parseInt(prop.getProperty("proxyport"));
        int     port  = Integer.parseInt(prop.getProperty("port"));

        if (phost.length() == 0 || pport == 0)
            return; // no proxy data, nothing to start

        if (port == 0) {
            port = findFreePort();
            // The value is logged before the -1 check, so a failed scan logs -1.
            log.info("Found free port for local tunnel: " + port);
            if (port == -1)
                return;
        }

        ProxySettings.updateJIRCIISettings(String.valueOf(port), true);

        String  user    = prop.getProperty("proxyuser");
        String  pass    = prop.getProperty("proxypass");

        server = new CServer(port, true, phost, pport);
        server.setProxyUser(user);
        server.setProxyPass(pass);

        server.start();
        running = true;
    }

	public boolean uninit() {
        stop();

		return true;
	}

	public void configure() {
		// optionShown is set by the ProxySettings constructor and cleared by its OK or Cancel, so
		// a call while that dialog is open does nothing.
		if (optionShown)
            return;

		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
                    ProxySettings dialog = new ProxySettings(ProxyInstance.this);
                    dialog.pack();
                    dialog.setLocationRelativeTo(GlobalCapabilities.frame);
                    dialog.setVisible(true);
				}
			}
        );
	}

    public void start() {
        startProxy();
    }

    public void stop() {
        if (running)
            server.stop();
        running = false;
    }
}

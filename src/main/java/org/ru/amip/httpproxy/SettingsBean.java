/*
 * Holds the seven proxy settings edited by ProxySettings. The dialog fills it from the properties,
 * compares it with its fields to tell whether anything changed, and only then copies the fields
 * back into it. Ports are kept as strings, as in the properties file, and nothing is checked or
 * defaulted here, so the string fields stay null until set.
 */
package org.ru.amip.httpproxy;

public class SettingsBean {
    private boolean ourEnabled;
    private boolean ourLogging;
    private String ourProxyHost;
    private String ourProxyPort;
    private String ourProxyUser;
    private String ourProxyPass;
    private String ourPort;

    public boolean isEnabled() {
        return ourEnabled;
    }

    public void setEnabled(boolean enabled) {
        ourEnabled = enabled;
    }

    public String getProxyHost() {
        return ourProxyHost;
    }

    public void setProxyHost(String proxyHost) {
        ourProxyHost = proxyHost;
    }

    public String getProxyPort() {
        return ourProxyPort;
    }

    public void setProxyPort(String proxyPort) {
        ourProxyPort = proxyPort;
    }

    public String getProxyUser() {
        return ourProxyUser;
    }

    public void setProxyUser(String proxyUser) {
        ourProxyUser = proxyUser;
    }

    public String getProxyPass() {
        return ourProxyPass;
    }

    public void setProxyPass(String proxyPass) {
        ourProxyPass = proxyPass;
    }

    public String getPort() {
        return ourPort;
    }

    public void setPort(String port) {
        ourPort = port;
    }

    public boolean isLogging() {
        return ourLogging;
    }

    public void setLogging(boolean logging) {
        ourLogging = logging;
    }
}

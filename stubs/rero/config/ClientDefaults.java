/* Stand-in for the host IRC client's option defaults. */
package rero.config;

public class ClientDefaults {
    public static final String proxy_server = "";
    public static final String proxy_port = "1080";
}

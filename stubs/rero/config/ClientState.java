/* Stand-in for the host IRC client's options: one shared instance keeping them in memory. */
package rero.config;

import java.util.Hashtable;

public class ClientState {
    private static ClientState state = new ClientState();
    private Hashtable<String, String> options = new Hashtable<String, String>();

    public static ClientState getClientState() {
        return state;
    }

    public void setOption(String name, boolean value) {
        options.put(name, String.valueOf(value));
    }

    public void setInteger(String name, int value) {
        options.put(name, String.valueOf(value));
    }

    public void setString(String name, String value) {
        options.put(name, value);
    }

    public String getString(String name, String defaultValue) {
        return options.getOrDefault(name, defaultValue);
    }

    /* the host tells its listeners of a changed option; the stand-in has none */
    public void fireChange(String name) {
    }

    /* the host writes its options to disk; the stand-in keeps them in memory */
    public void sync() {
    }
}

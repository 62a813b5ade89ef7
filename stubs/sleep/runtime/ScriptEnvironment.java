/* Stand-in for the Sleep engine's script environment: the table of the script's functions. */
package sleep.runtime;

import java.util.Hashtable;

public class ScriptEnvironment {
    private Hashtable environment = new Hashtable();

    public Hashtable getEnvironment() {
        return environment;
    }
}

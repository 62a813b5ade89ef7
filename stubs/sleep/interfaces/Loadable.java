/* Stand-in for the Sleep engine's bridge interface: a bridge registers its functions when loaded. */
package sleep.interfaces;

import sleep.runtime.ScriptInstance;

public interface Loadable {
    boolean scriptLoaded(ScriptInstance script);

    boolean scriptUnloaded(ScriptInstance script);
}

/* Stand-in for the Sleep engine's script variables: the globals start with an empty %GLOBAL hash. */
package sleep.runtime;

import sleep.interfaces.Variable;

public class ScriptVariables {
    private Variable global = new Variable();

    public ScriptVariables() {
        global.putScalar("%GLOBAL", SleepUtils.getHashScalar());
    }

    public Variable getGlobalVariables() {
        return global;
    }
}

/* Stand-in for the Sleep engine's loaded script: its function table and its variables. */
package sleep.runtime;

public class ScriptInstance {
    private ScriptEnvironment environment = new ScriptEnvironment();
    private ScriptVariables variables = new ScriptVariables();

    public ScriptEnvironment getScriptEnvironment() {
        return environment;
    }

    public ScriptVariables getScriptVariables() {
        return variables;
    }
}

/* Stand-in for the Sleep engine's function interface: what a script's &name call runs. */
package sleep.interfaces;

import java.util.Stack;

import sleep.runtime.Scalar;
import sleep.runtime.ScriptInstance;

public interface Function {
    Scalar evaluate(String functionName, ScriptInstance anInstance, Stack passedInLocals);
}

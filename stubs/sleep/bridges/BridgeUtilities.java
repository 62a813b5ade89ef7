/* Stand-in for the Sleep engine's argument helpers. */
package sleep.bridges;

import java.util.Stack;

import sleep.runtime.Scalar;

public class BridgeUtilities {
    /** Takes the next argument off the stack, or gives the default when there is none. */
    public static String getString(Stack arguments, String defaultValue) {
        if (arguments.isEmpty())
            return defaultValue;
        return ((Scalar) arguments.pop()).toString();
    }
}

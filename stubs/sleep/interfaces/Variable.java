/* Stand-in for the Sleep engine's variable store: named scalars such as %GLOBAL. */
package sleep.interfaces;

import java.util.Hashtable;

import sleep.runtime.Scalar;

public class Variable {
    private Hashtable<String, Scalar> values = new Hashtable<String, Scalar>();

    public Scalar getScalar(String name) {
        return values.get(name);
    }

    public void putScalar(String name, Scalar value) {
        values.put(name, value);
    }
}

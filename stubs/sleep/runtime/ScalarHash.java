/* Stand-in for the Sleep engine's hash: reading a missing key adds an empty scalar under it. */
package sleep.runtime;

import java.util.Hashtable;

public class ScalarHash {
    private Hashtable<String, Scalar> values = new Hashtable<String, Scalar>();

    public Scalar getAt(Scalar key) {
        return values.computeIfAbsent(key.toString(), k -> SleepUtils.getEmptyScalar());
    }
}

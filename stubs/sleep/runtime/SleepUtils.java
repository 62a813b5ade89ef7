/* Stand-in for the Sleep engine's scalar factory. */
package sleep.runtime;

public class SleepUtils {
    public static Scalar getScalar(Object value) {
        return new Scalar(value, null);
    }

    public static Scalar getEmptyScalar() {
        return new Scalar(null, null);
    }

    public static Scalar getHashScalar() {
        return new Scalar(null, new ScalarHash());
    }
}

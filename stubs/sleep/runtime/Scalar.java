/* Stand-in for the Sleep engine's value: an object, or a hash of further scalars. */
package sleep.runtime;

public class Scalar {
    private Object value;
    private ScalarHash hash;

    Scalar(Object value, ScalarHash hash) {
        this.value = value;
        this.hash = hash;
    }

    public Object objectValue() {
        return value;
    }

    public ScalarHash getHash() {
        return hash;
    }

    public void setValue(Scalar other) {
        value = other.value;
        hash = other.hash;
    }

    public String toString() {
        return String.valueOf(value);
    }
}

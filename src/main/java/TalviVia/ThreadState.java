package TalviVia;

/**
 * A value a host attaches to the thread that serves a request.
 */
public class ThreadState {
    private Object value;

    public ThreadState(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}

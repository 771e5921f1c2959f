package TalviVia;

/**
 * The state of the current thread, or null when it has none.
 */
public class ThreadStates {
    private static final ThreadLocal<ThreadState> current = new ThreadLocal<>();

    public static ThreadState getCurrent() {
        return current.get();
    }

    public static void setCurrent(ThreadState state) {
        current.set(state);
    }
}

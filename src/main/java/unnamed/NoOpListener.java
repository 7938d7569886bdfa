package unnamed;

/**
 * A dummy Logger implementation, that just discards messages logged to it.
 */
public final class NoOpListener implements Logger {
    private static NoOpListener me = null;

    private NoOpListener() {}

    public static NoOpListener getInstance() {
        if (me == null) {
            me = new NoOpListener();
        }
        return me;
    }

    public final void log(String string) {
    }

    public final void clear() {
    }

}

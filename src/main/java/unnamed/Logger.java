package unnamed;

/**
 * The utility interface for logging/debugging.
 */
public interface Logger
{
    /**
     * Logs a message.
     *
     * @param s message to be logged
     */
    public abstract void log(String s);


    /**
     * Clears the log.
     */
    public abstract void clear();
}

package unnamed;

/**
 * Receives the result code of a background job: login, library or feed sync, download.
 */
public interface ProgressListener
{
    /**
     * @param code 0 or more on success, a negative error code on failure
     */
    public abstract void handleEvent(int code);
}

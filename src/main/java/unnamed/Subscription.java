/*
 * Extends BookInfo with subscription settings: feed address, issue list, last check time, issue
 * limit and flags.
 */
package unnamed;

public final class Subscription extends BookInfo {
    public boolean enabled = false;
    public String feedUrl = "";
    public Category[] issues;
    public long lastCheckTime = 0L;
    public int maxIssues = 5;
    public String formatName;
    public boolean paused = false;
    public boolean autoDownload = false;
}

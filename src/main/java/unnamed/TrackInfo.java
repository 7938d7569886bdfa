/*
 * Holds account and track settings as public fields with no logic.
 */
package unnamed;

public final class TrackInfo
{

    /**
     * password and accountGroupId start empty, but title and language start null, so readers must
     * handle null for those two.
     */
    public TrackInfo()
    {
        vacationMode = false;
        title = null;
        password = accountGroupId = "";
        startTime = endTime = sampleCount = width = height = depth = 0;
        language = null;
    }

    public boolean vacationMode;
    public String title;
    public String password;
    public String accountGroupId;
    public int startTime;
    public int endTime;
    public int sampleCount;
    public int width;
    public int height;
    public int depth;
    public String language;
}

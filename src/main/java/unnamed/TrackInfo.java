package unnamed;

public final class TrackInfo
{

    public TrackInfo()
    {
        enabled = false;
        title = null;
        author = subtitle = "";
        startTime = endTime = sampleCount = width = height = depth = 0;
        url = null;
    }

    public boolean enabled;
    public String title;
    public String author;
    public String subtitle;
    public int startTime;
    public int endTime;
    public int sampleCount;
    public int width;
    public int height;
    public int depth;
    public String url;
}

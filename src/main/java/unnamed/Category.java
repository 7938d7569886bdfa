package unnamed;

/**
 * One issue, part or chapter of a subscription or title.
 */
public final class Category {
    public String key = "";
    public String productId = "";
    public String title = "";
    public String description = "";
    public String releaseDate = "";
    public String link = "";
    public String url = "";
    public String path = "";
    public String format = "";
    public int duration;
    public String durationText = "";
    public int enclosureLength;
    public long position;
    public long fileSize;
    public boolean downloaded;
    public boolean played;
    public boolean freeContent;
}

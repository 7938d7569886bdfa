/*
 * Holds one audiobook's metadata and playback state in public fields that callers read and write
 * directly. The constructor gives every field a non-null starting value, and position is the only
 * field with a setter that checks its input.
 */
package unnamed;

public class BookInfo {
    public String title;
    public String author;
    public String narrator;
    public String publisher;
    public long durationMillis;
    public String coverUrl;
    public String description;
    public long startTime;
    public long endTime;
    public long position;
    public long fileSize;
    public String language;
    public int rating;
    public String genre;
    public String series;
    public String asin;
    public int trackCount;
    public int currentTrack;
    public boolean isPurchased;
    public boolean isDownloaded;
    public boolean isSample;
    public boolean isFavorite;

    /**
     * Starts every text field as an empty string, every number at zero and every flag as false, so
     * reading a field never returns null.
     */
    public BookInfo() {
        this.title = "";
        this.author = "";
        this.narrator = "";
        this.publisher = "";
        this.durationMillis = 0L;
        this.coverUrl = "";
        this.description = "";
        this.startTime = 0L;
        this.endTime = 0L;
        this.position = 0L;
        this.fileSize = 0L;
        this.language = "";
        this.rating = 0;
        this.genre = "";
        this.series = "";
        this.asin = "";
        this.trackCount = 0;
        this.currentTrack = 0;
        this.isPurchased = false;
        this.isDownloaded = false;
        this.isSample = false;
        this.isFavorite = false;
    }

    /**
     * Clamps negative positions to zero, so -500 is stored as 0, while 1200 is stored unchanged.
     */
    public final void setPosition(long pos) {
        if (pos < 0) {
            pos = 0;
        }
        this.position = pos;
    }
}

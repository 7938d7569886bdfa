package unnamed;

public final class PlaybackState {
	
	public BookInfo book;
	public Category section;
	public int index;
	public String rate = "4";
	public long lastUpdated;
	public String title;
	public long downloadId = -1;
	
}

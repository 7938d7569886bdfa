/*
 * Plain mutable holder for one playback's book, section, position and rate.
 */
package unnamed;

public final class PlaybackState {
	
	public BookInfo book;
	public Category section;
	public int partSeconds;
	public String rate = "4";
	public long startSecond;
	public String title;
	public long downloadId = -1;
	
}

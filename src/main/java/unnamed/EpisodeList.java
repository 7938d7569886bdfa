package unnamed;

import java.util.Vector;

/**
 * A list of episodes.
 */
public final class EpisodeList extends TextCanvas {
    /**
     * The episode list.
     */
    private Vector episodes = new Vector();

    /**
     * Constructs a new EpisodeList object with a specified title.
     *
     * @param title title of the canvas
     */
    public EpisodeList(String title) {
        super(title);
    }

    /**
     * Adds an episode to the list.
     *
     * @param podcast a podcast
     */
    public final void addEpisode(Subscription podcast) {
        // The line and the episode are added together, so selectedLine indexes both.
        addLine(podcast.author);
        episodes.addElement(podcast);
    }

    /**
     * Returns the currently selected podcast.
     *
     * @return the currently selected podcast
     */
    public final Subscription getCurrent() {
        // selectedLine must lie within episodes. On an empty list elementAt throws
        // ArrayIndexOutOfBoundsException.
        return (Subscription) episodes.elementAt(selectedLine);
    }

    /**
     * Sets the title.
     *
     * @param title the title
     */
    public final void setHeading(String title) {
        topText = title;
    }
}

package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import nanoxml.kXMLElement;

/**
 * The &lt;channel&gt; of an RSS 2.0 feed.
 */
public final class Channel {
    /**
     * has the elements RSS 2.0 requires of a channel (title, link,
     * description)?
     */
    public boolean valid = false;

    /** the items of the channel */
    private Vector items = new Vector();

    public Channel(kXMLElement channelElem) {
        boolean hasTitle = false;
        boolean hasLink = false;
        boolean hasDescription = false;

        Enumeration children = channelElem.enumerateChildren();
        while (children.hasMoreElements()) {
            kXMLElement child = (kXMLElement) children.nextElement();
            if (child.tagName.equals("title")) {
                hasTitle = true;
            } else if (child.tagName.equals("link")) {
                hasLink = true;
            } else if (child.tagName.equals("description")) {
                hasDescription = true;
            } else if (child.tagName.equals("item")) {
                items.addElement(new RssItem(child));
            }
        }
        valid = hasTitle && hasLink && hasDescription;
    }

    /**
     * Returns an Enumeration of the items in the channel.
     *
     * @return an Enumeration of RssItem objects
     */
    public final Enumeration getItems() {
        return items.elements();
    }
}

package unnamed;

import com.renvovia.Audible;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import nanoxml.kXMLElement;

/**
 * Class that represents a podcast RSS feed.
 */
public final class RssFeed {
    /**
     * The channels in the feed.
     */
    private Vector channels;
    /**
     * is valid feed file?
     */
    public boolean valid = true;

    /**
     * Construct a new RSS feed object using the specified source InputStream.
     *
     * @param source an InputStream
     * @throws IOException if an error has occurred
     */
    public RssFeed(InputStream source)
            throws IOException {
        // create object representation of the XML hierachy
        kXMLElement root = new kXMLElement();
        // The feed is always read as UTF-8.
        InputStreamReader reader = new InputStreamReader(source, "UTF-8");
        // streamからのxml解析
        root.parseFromReader(reader);

        // rootは<rss version="2.0">
        // is this a supported RSS file?
        String versionAttr = root.getAttribute("version");
        // Only a root "rss" tag with version exactly "2.0" is accepted. Otherwise channels stays
        // null.
        if (!root.tagName.equals("rss") || versionAttr == null || !versionAttr.equals("2.0")) {
            valid = false;
            return;  // return immediately
        }

        // instantiate
        channels = new Vector(1); // each feed has one channel

        // parse channel data
        Enumeration rootEnum = root.enumerateChildren();
        // The first child that is not a channel, or a channel that is not valid, rejects the whole
        // feed.
        while (rootEnum.hasMoreElements()) {
            // add channel to channels vector
            kXMLElement channelElem = (kXMLElement) rootEnum.nextElement();
            // verify channel
            if (channelElem.tagName.equals("channel")) {
                Channel c = new Channel(channelElem);
                if (c.valid) {
                    channels.addElement(c);
                } else {
                    // podcast番組ではない
                    Audible.log("channel not valid");
                    valid = false;
                    return;
                }
            } else {    // channelではないのでinvalid
                valid = false;
                return;
            }
        }
    }

    /**
     * Returns an Enumeration of the channels in the feed.
     *
     * @return an Enumeration of Channel objects
     */
    public final Enumeration getChannels() {
        // Only usable when valid; a root rejected above leaves channels null.
        return channels.elements();
    }
}

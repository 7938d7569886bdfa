/*
 * Parses XML data into model objects in three ways. parseBookInfo and parseOpml build a
 * kXMLElement tree and walk it with findChildElement, a case-insensitive search of direct children
 * only. parseRssItems delegates to RssFeed and turns each valid item into a Category.
 * parseBookItems instead streams characters to cut out each <item> block, and parseBookItem pulls
 * fields from that block by string search, using unescapeXml and parseDuration. The only instance
 * state is feedTitle, which parseOpml sets.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import nanoxml.kXMLElement;
import nanoxml.kXMLParseException;

/**
 * For parsing RSS and podcast feeds, OPML subscription files, and SOAP data.
 */
public final class FeedParser {


    /**
     * Parse a SOAP response to a getBookInfo request.
     * 
     * @param is Inputstream that contains SOAP response body
     */
    public final BookInfo parseBookInfo(InputStream is) throws IOException,
            kXMLParseException {
        kXMLElement doc = new kXMLElement();
        // The input is decoded as UTF-8 and fully parsed before any lookup.
        doc.parseFromReader(new InputStreamReader(is, "UTF-8"));
        // Each level is found among the direct children of the previous one, case-insensitively; a
        // missing level throws kXMLParseException, so no partial BookInfo is returned.
        kXMLElement body = findChildElement(doc, "SOAP-ENV:BODY");
        if (body == null) {
            throw new kXMLParseException("SOAP-ENV:BODY", "Tag missing");
        }

        kXMLElement responseElem = findChildElement(body, "NS1:GETBOOKINFORESPONSE");
        if (responseElem == null) {
            throw new kXMLParseException("NS1:GETSUBSCRIPTIONSRESPONSE", "Tag missing");
        }
        kXMLElement returnElem = findChildElement(responseElem, "RETURN");
        if (returnElem == null) {
            throw new kXMLParseException("RETURN", "Tag missing");
        }

        BookInfo bookInfo = new BookInfo();

        kXMLElement elem = findChildElement(returnElem, "LONGDESC");
        if (elem == null) {
            throw new kXMLParseException("LONGDESC", "Tag missing");
        }

        // The LONGDESC text is stored in series, and below the IMAGEURL text is stored in asin.
        bookInfo.series = elem.textContent;

        kXMLElement asinElem = findChildElement(returnElem, "IMAGEURL");
        if (asinElem == null) {
            throw new kXMLParseException("IMAGEURL", "Tag missing");
        }
        bookInfo.asin = asinElem.textContent;

        return bookInfo;
    }

    /** title from the HEAD of the last parsed OPML file */
    public String feedTitle = null;

    /**
     * Parse an OPML file (list of podcasts).
     * 
     * @param isr reader over the OPML file
     */
    public final Subscription[] parseOpml(InputStreamReader isr)
            throws IOException, kXMLParseException {
        Audible.log("parseOPML");
        try {
            // Any exception in this block, including the missing-BODY exception thrown below, is
            // caught and turned into a null return, so callers get null rather than the declared
            // exceptions.
            Vector subscriptions = new Vector();
            kXMLElement doc = new kXMLElement();
            doc.parseFromReader(isr);

            kXMLElement headElem = findChildElement(doc, "HEAD");
            if (headElem != null) {
                Audible.log("HEAD elem found");
                Vector childs = headElem.getChildren();
                Audible.log("num childs: " + childs.size());
                for (int i = 0; i < childs.size(); i++) {
                    Audible.log(((kXMLElement) childs.elementAt(i)).tagName);
                }

                // The lowercase name still matches "TITLE" because findChildElement compares names
                // in upper case. feedTitle keeps its previous value when HEAD or its title is
                // missing.
                kXMLElement titleElem = findChildElement(headElem, "title");
                if (titleElem != null) {
                    Audible.log("TITLE elem found");
                    feedTitle = titleElem.textContent;
                    Audible.log(feedTitle);
                }
            }

            kXMLElement bodyElem = findChildElement(doc, "BODY");
            if (bodyElem != null) {
                addSubscriptionsFromOpml(subscriptions, bodyElem);
            } else {
                throw new kXMLParseException("BODY", "Tag missing");
            }
            // Returns an empty array when BODY holds no OUTLINE children.
            Subscription[] array = new Subscription[subscriptions.size()];
            subscriptions.copyInto(array);
            return array;
        } catch (Exception e) {
            e.printStackTrace();
            String n = "" + e.toString();
            Audible.log(n);
            return null;
        }
    }

    /**
     * Returns the first direct child whose tag name equals name ignoring case, or null;
     * grandchildren are never searched.
     */
    private static kXMLElement findChildElement(kXMLElement node, String name) {
        Enumeration en = node.enumerateChildren();
        for (; en.hasMoreElements();) {
            kXMLElement n = (kXMLElement) en.nextElement();
            if (n.tagName.toUpperCase().equals(name.toUpperCase())) {
                return n;
            }
        }

        return null;
    }

    /**
     * Only direct OUTLINE children of BODY are read, so outlines nested inside other outlines are
     * not added. An exception stops the loop, but the subscriptions added before it stay in the
     * vector.
     */
    private static void addSubscriptionsFromOpml(Vector subscriptions,
            kXMLElement bodyElem) {
        Audible.log("addSubsDataFromOPML");
        try {
            for (Enumeration en = bodyElem.enumerateChildren(); en.hasMoreElements();) {
                kXMLElement outlineElem = (kXMLElement) en
                        .nextElement();
                if (outlineElem.tagName.toUpperCase().equals("OUTLINE")) {
                    Subscription subs = new Subscription();
                    // Missing attributes become "", so every Subscription field is non-null.
                    subs.author = outlineElem.getAttribute("title", "");
                    subs.feedUrl = outlineElem.getAttribute("xmlUrl", "");
                    String type = outlineElem.getAttribute("type", "");
                    subs.description = outlineElem.getAttribute("description", "");
                    subs.formatName = outlineElem.getAttribute("format", "");
                    String active = outlineElem.getAttribute("active", "false");
                    subs.enabled = active.equals("true") ? false : true;
                    subscriptions.addElement(subs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Audible.log(e.getMessage());
        }
    }

    /**
     * Parse an RSS feed into categories.
     * 
     * @param is Inputstream that contains RSS data
     */
    public static Category[] parseRssItems(InputStream is) throws IOException,
            kXMLParseException {
        // Never returns null: an invalid feed, channel or item is logged and skipped, so the
        // result may be an empty array.
        RssFeed feed = new RssFeed(is);
        Vector vCats = new Vector();

        if (feed.valid) {
            Enumeration allChans = feed.getChannels();
            Channel chan = null;
            for (; allChans.hasMoreElements();) {
                chan = (Channel) allChans.nextElement();

                if (chan.valid) {
                    Enumeration allItems = chan.getItems();
                    RssItem item = null;
                    Category cat = null;
                    for (; allItems.hasMoreElements();) {
                        // create a category and add it to the list
                        item = (RssItem) allItems.nextElement();
                        if (item.valid) {
                            cat = new Category();
                            // The item's guid serves as both key and productId.
                            cat.key = item.guid;
                            cat.productId = item.guid;

                            cat.title = item.getValue("title");
                            cat.link = item.getValue("link");
                            cat.description = item.getValue("description");
                            cat.releaseDate = item.getValue("pubDate");
                            // request the mp332 format instead of acelp
                            String url = item.enclosureUrl;
                            // Rewrites the enclosure URL so that either acelp16 or acelp85 becomes
                            // mp332; other URLs pass through unchanged.
                            url = StringUtil.replaceAll(url, "acelp16",
                                    "mp332");
                            url = StringUtil.replaceAll(url, "acelp85",
                                    "mp332");
                            cat.url = url;
                            cat.enclosureLength = item.enclosureLength;

                            // add the cat to the collection
                            vCats.addElement(cat);
                        } else {
                            Audible.log("item not valid");
                        }
                    }
                } else {
                    Audible.log("channel not valid");
                }
            }
        } else {
            Audible.log("feed not valid");
        }

        Category[] ret = new Category[vCats.size()];
        vCats.copyInto(ret);
        return ret;
    }

    /** Tag markers used when scanning book items */
    public static String tagOpen = "<";

    /**
     * These are public, non-final and read by parseBookItems on every call. itemEndTag is built
     * once when the class is initialised, so assigning itemTag later does not change it.
     */
    public static String tagClose = ">";

    public static String itemTag = "item";

    public static String itemEndTag = "</" + itemTag;

    /** Parses an h:mm:ss running time into milliseconds. */
    private static long parseDuration(String duration) {
        // Example: "1:02:03" gives 3600 + 120 + 3 = 3723 seconds, so 3723000 ms. If any part fails
        // to parse or is missing, the catch still sums whatever fields were parsed before the
        // failure.
        long millis = 0;
        int hour = 0;
        int min = 0;
        int seconds = 0;
        String[] data = null;

        try {
            data = StringUtil.split(duration, ':');
            hour = Integer.parseInt(data[0]);
            min = Integer.parseInt(data[1]);
            seconds = Integer.parseInt(data[2]);

            millis = (hour * 3600) + (min * 60) + seconds;
            millis *= 1000;
        } catch (Exception e) {
            millis = (hour * 3600) + (min * 60) + seconds;
            millis *= 1000;
        }
        return millis;
    }

    /** Removes line breaks and decodes the basic XML entities. */
    private static String unescapeXml(String str) {
        // strip CR and LF
        str = StringUtil.replaceAll(str, "\r", "");
        // "&amp;" is decoded last, so "&amp;lt;" becomes the literal text "&lt;" rather than "<".
        str = StringUtil.replaceAll(str, "\n", "");
        str = StringUtil.replaceAll(str, "&lt;", "<");
        str = StringUtil.replaceAll(str, "&gt;", ">");
        str = StringUtil.replaceAll(str, "&quot;", "\"");
        str = StringUtil.replaceAll(str, "&apos;", "'");
        str = StringUtil.replaceAll(str, "&amp;", "&");
        return str;
    }

    /**
     * Parse the book items of a SOAP response.
     * 
     * @param is Inputstream that contains all books
     */
    public final BookInfo[] parseBookItems(InputStream is) throws IOException {
        // Scans character by character instead of building a tree. For each '<' it reads the tag
        // name up to '>', and when the name starts with itemTag it collects text until the buffer
        // ends with itemEndTag. The '>' of that end tag is left unread and skipped by the outer
        // loop. If the stream ends before the end tag, the partial text is still parsed as an
        // item.
        Audible.log("parseBookData2");
        Vector v = new Vector();
        try {
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            StringBuffer sb = new StringBuffer();
            int ch = 0;
            while ((ch = isr.read()) != -1) {
                if (tagOpen.indexOf(ch) != -1) {
                    // found tag opening
                    sb.setLength(0);
                    // read until closing tag
                    while ((ch = isr.read()) != -1 && tagClose.indexOf(ch) == -1) {
                        sb.append((char) ch);
                    }
                    if (sb.toString().startsWith(itemTag)) {
                        // it's an item tag, add the contents
                        sb.setLength(0);
                        while ((ch = isr.read()) != -1) {
                            sb.append((char) ch);
                            if (sb.toString().endsWith(itemEndTag)) {
                                // reached the end of item, trim tag from end of
                                // builder
                                sb.setLength(sb.length() - itemEndTag.length());
                                break;
                            }
                        }
                        v.addElement(parseBookItem(sb.toString()));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Read errors are rethrown after logging; no partial array is returned.
            throw e;
        }
        BookInfo[] book = new BookInfo[v.size()];
        v.copyInto(book);
        Audible.log("parsing done");
        return book;

    }

    /** Parses a single book item; self-closing tags are skipped. */
    private BookInfo parseBookItem(String str) {
        // Walks from one '<' to the next. A tag is recognised by prefix right after '<', so
        // closing tags (which start with '/') fall into the last branch. Example: for
        // "<Title>Foo</Title>", c becomes 7, the '<' at 10 ends the text, author is "Foo", and the
        // search resumes after position 10.
        BookInfo book = new BookInfo();

        int hour = 0;
        int min = 0;
        int seconds = 0;
        int y;
        int r = 0;
        int c = str.indexOf("<");
        int end = str.length();
        // start at '<'
        while (c != -1 && c < end) {
            if (str.startsWith("ProductID", c + 1)) {
                // Product ID tag
                c = str.indexOf(">", c) + 1;
                // r points at the character before '>'; a '/' there marks a self-closing tag,
                // which is skipped without setting a field.
                r = c - 2;
                if (str.substring(r, r + 1).equals("/")) {
                    c = str.indexOf("<", c);
                    continue;
                }
                y = str.indexOf("<", c);
                // The ProductID text is stored in title, Title in author, Author in narrator, Date
                // in publisher, RunningTime in durationMillis and Codec in language; only the
                // first three are unescaped.
                book.title = unescapeXml(str.substring(c, y));
                c = str.indexOf("<", y + 1);
            } else if (str.startsWith("Title", c + 1)) {
                // Title tag
                c = str.indexOf(">", c) + 1;
                r = c - 2;
                if (str.substring(r, r + 1).equals("/")) {
                    c = str.indexOf("<", c);
                    continue;
                }
                y = str.indexOf("<", c);
                book.author = unescapeXml(str.substring(c, y));
                c = str.indexOf("<", y + 1);
            } else if (str.startsWith("Author", c + 1)) {
                c = str.indexOf(">", c) + 1;
                r = c - 2;
                if (str.substring(r, r + 1).equals("/")) {
                    c = str.indexOf("<", c);
                    continue;
                }
                y = str.indexOf("<", c);
                // Author tag
                book.narrator = unescapeXml(str.substring(c, y));
                c = str.indexOf("<", y + 1);
            } else if (str.startsWith("Date", c + 1)) {
                c = str.indexOf(">", c) + 1;
                r = c - 2;
                if (str.substring(r, r + 1).equals("/")) {
                    c = str.indexOf("<", c);
                    continue;
                }
                y = str.indexOf("<", c);
                // Date tag
                book.publisher = str.substring(c, y);
                c = str.indexOf("<", y + 1);
            } else if (str.startsWith("RunningTime", c + 1)) {
                c = str.indexOf(">", c) + 1;
                r = c - 2;
                if (str.substring(r, r + 1).equals("/")) {
                    c = str.indexOf("<", c);
                    continue;
                }
                y = str.indexOf("<", c);
                book.durationMillis = parseDuration(str.substring(c, y));
                c = str.indexOf("<", y + 1);
            } else if (str.startsWith("Codec", c + 1)) {
                c = str.indexOf(">", c) + 1;
                r = c - 2;
                if (str.substring(r, r + 1).equals("/")) {
                    c = str.indexOf("<", c);
                    continue;
                }
                y = str.indexOf("<", c);
                book.language = str.substring(c, y);
                c = str.indexOf("<", y + 1);
            } else {
                // Any other tag is skipped. c jumps past its text and the '<' that ends it,
                // landing on the tag after that.
                c = str.indexOf(">", c) + 1;
                r = c - 2;
                if (str.substring(r, r + 1).equals("/")) {
                    c = str.indexOf("<", c);
                    continue;
                }
                y = str.indexOf("<", c);
                c = str.indexOf("<", y + 1);
            }
        }
        // Fields whose tags are absent keep the defaults that new BookInfo gives them.
        return book;
    }
}

/*
 * Parses one feed item element into a per-tag text table plus enclosure and guid fields. The
 * constructor walks the children once, and a title or description marks the item valid. An
 * enclosure without its url or type attribute, or any tag outside the known set, marks the item
 * invalid and stops the walk, so that invalid state is final. The text of each child read before
 * any stop is stored under its tag name, and a repeated tag keeps its last text.
 */
package unnamed;

import com.renvovia.Audible;

import java.util.Enumeration;
import java.util.Hashtable;

import nanoxml.kXMLElement;

public final class RssItem {
    /**
     * Tags accepted without special handling. Any other tag not matched by name in the constructor
     * invalidates the whole item.
     */
    private static final String[] processedTags = {"title", "link", "description", "author", "pubDate", "comments", "category"};

    private Hashtable values = new Hashtable(5);
    public boolean valid = false;
    public String enclosureUrl = null;
    /**
     * Stays -1 when the item has no enclosure child.
     */
    public int enclosureLength = -1;
    public String guid;

    public RssItem(kXMLElement element) {
        Enumeration children = element.enumerateChildren();

        while (children.hasMoreElements()) {
            kXMLElement child = (kXMLElement) children.nextElement();

            if (child.tagName.equals("title") || child.tagName.equals("description")) {
                valid = true;
            }

            if (child.tagName.equals("source")) {
                child.getAttribute("url");
            } else if (child.tagName.equals("enclosure")) {
                enclosureUrl = child.getAttribute("url");
                if (enclosureUrl == null) {
                    // Breaking here also skips storing this enclosure's text and every later
                    // child.
                    valid = false;
                    Audible.log("enclosure url not valid");
                    break;
                }

                String type = child.getAttribute("type");
                if (type == null) {
                    valid = false;
                    Audible.log("enclosure type not valid");
                    break;
                }

                enclosureLength = child.getAttribute("length", 0);
            } else {
                if (child.tagName.equals("category")) {
                    child.getAttribute("domain");
                } else if (child.tagName.equals("guid")) {
                    guid = child.textContent;
                    child.getAttribute("isPermaLink", "true", "false", true);
                } else {
                    if (!ArrayUtil.contains(child.tagName, processedTags)) {
                        Audible.log(child.tagName + " not in UNPROCESSED_ELEMENTS");
                        valid = false;
                        break;
                    }
                }
            }

            if (child.textContent != null) {
                // Children without text content are left out of the table, so getValue returns
                // null for them.
                values.put(child.tagName, child.textContent);
            }
        }

        return;
    }

    /**
     * Returns null for tags the item did not contain or that had no text.
     */
    public final String getValue(String key) {
        return (String)values.get(key);
    }
}

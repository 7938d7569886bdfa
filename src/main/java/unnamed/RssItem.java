package unnamed;

import com.renvovia.Audible;

import java.util.Enumeration;
import java.util.Hashtable;

import nanoxml.kXMLElement;

public final class RssItem {
    private static final String[] processedTags = {"title", "link", "description", "author", "pubDate", "comments", "category"};

    private Hashtable values = new Hashtable(5);
    public boolean valid = false;
    public String enclosureUrl = null;
    public int enclosureLength = -1;
    public String guid;

    public RssItem(kXMLElement element) {
        Enumeration children = element.a_2();

        while (children.hasMoreElements()) {
            kXMLElement child = (kXMLElement) children.nextElement();

            if (child.a_3.equals("title") || child.a_3.equals("description")) {
                valid = true;
            }

            if (child.a_3.equals("source")) {
                child.a("url");
            } else if (child.a_3.equals("enclosure")) {
                enclosureUrl = child.a("url");
                if (enclosureUrl == null) {
                    valid = false;
                    Audible.log("enclosure url not valid");
                    break;
                }

                String type = child.a("type");
                if (type == null) {
                    valid = false;
                    Audible.log("enclosure type not valid");
                    break;
                }

                enclosureLength = child.a("length", 0);
            } else {
                if (child.a_3.equals("category")) {
                    child.a("domain");
                } else if (child.a_3.equals("guid")) {
                    guid = child.b;
                    child.a("isPermaLink", "true", "false", true);
                } else {
                    if (!ArrayUtil.contains(child.a_3, processedTags)) {
                        Audible.log(child.a_3 + " not in UNPROCESSED_ELEMENTS");
                        valid = false;
                        break;
                    }
                }
            }

            if (child.b != null) {
                values.put(child.a_3, child.b);
            }
        }

        return;
    }

    public final String getValue(String key) {
        return (String)values.get(key);
    }
}

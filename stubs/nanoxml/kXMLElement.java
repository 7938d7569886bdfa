package nanoxml;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for NanoXML-for-KVM's kXMLElement (the library is not served by
 * any package registry): a small non-validating XML parser building a tree of
 * elements, with the members the app calls. Handles the XML
 * declaration, comments, processing instructions, DOCTYPE, CDATA sections,
 * the five predefined entities and character references.
 */
public class kXMLElement {

    /** tag name, with its namespace prefix (e.g. "SOAP-ENV:Body") */
    public String tagName;

    /** character data of the element, trimmed; null if there is none */
    public String textContent;

    private Vector children = new Vector();

    private Hashtable attributes = new Hashtable();

    /** the document being parsed and the read position in it */
    private static final class Source {
        String text;
        int pos;
    }

    /**
     * Parses a whole document; this element becomes its root element.
     * 
     * @param reader the document
     */
    public void parseFromReader(Reader reader) throws IOException, kXMLParseException {
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[1024];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        Source src = new Source();
        src.text = sb.toString();
        src.pos = 0;
        if (src.text.length() > 0 && src.text.charAt(0) == '\uFEFF') {
            src.pos = 1; // byte order mark
        }
        // prolog: declaration, comments, processing instructions, DOCTYPE
        while (true) {
            skipWhitespace(src);
            if (src.text.startsWith("<?", src.pos)) {
                skipPast(src, "?>", null);
            } else if (src.text.startsWith("<!--", src.pos)) {
                skipPast(src, "-->", null);
            } else if (src.text.startsWith("<!DOCTYPE", src.pos)) {
                skipDoctype(src);
            } else if (src.text.startsWith("<", src.pos)) {
                break;
            } else {
                throw new kXMLParseException(null, "no root element");
            }
        }
        parseElement(src, this);
    }

    /**
     * @return the child elements (kXMLElement) in document order
     */
    public Enumeration enumerateChildren() {
        return children.elements();
    }

    /**
     * @return the Vector of child elements (kXMLElement)
     */
    public Vector getChildren() {
        return children;
    }

    /**
     * @param name attribute name
     * @return the attribute value, or null if the attribute is absent
     */
    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    /**
     * @param name attribute name
     * @param defaultValue returned if the attribute is absent
     */
    public String getAttribute(String name, String defaultValue) {
        String value = getAttribute(name);
        return value == null ? defaultValue : value;
    }

    /**
     * @param name attribute name
     * @param defaultValue returned if the attribute is absent
     * @throws kXMLParseException if the value is not a decimal integer
     */
    public int getAttribute(String name, int defaultValue) {
        String value = getAttribute(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new kXMLParseException(tagName, "attribute " + name
                    + " is not an integer: " + value);
        }
    }

    /**
     * @param name attribute name
     * @param trueValue value meaning true
     * @param falseValue value meaning false
     * @param defaultValue returned if the attribute is absent or has
     *            another value
     */
    public boolean getAttribute(String name, String trueValue, String falseValue,
            boolean defaultValue) {
        String value = getAttribute(name);
        if (trueValue.equals(value)) {
            return true;
        }
        if (falseValue.equals(value)) {
            return false;
        }
        return defaultValue;
    }

    /** Parses the element starting at the '<' at src.pos into elem. */
    private static void parseElement(Source src, kXMLElement elem) {
        src.pos++; // '<'
        elem.tagName = readName(src, null);
        // attributes
        while (true) {
            skipWhitespace(src);
            char ch = charAt(src, elem.tagName);
            if (ch == '/') {
                src.pos++;
                if (charAt(src, elem.tagName) != '>') {
                    throw new kXMLParseException(elem.tagName, "'>' expected after '/'");
                }
                src.pos++;
                return; // empty element
            }
            if (ch == '>') {
                src.pos++;
                break;
            }
            String name = readName(src, elem.tagName);
            skipWhitespace(src);
            if (charAt(src, elem.tagName) != '=') {
                throw new kXMLParseException(elem.tagName, "'=' expected after " + name);
            }
            src.pos++;
            skipWhitespace(src);
            char quote = charAt(src, elem.tagName);
            if (quote != '"' && quote != '\'') {
                throw new kXMLParseException(elem.tagName, "quote expected for " + name);
            }
            int end = src.text.indexOf(quote, src.pos + 1);
            if (end == -1) {
                throw new kXMLParseException(elem.tagName, "unterminated value of " + name);
            }
            elem.attributes.put(name, decode(src.text.substring(src.pos + 1, end)));
            src.pos = end + 1;
        }
        // content
        StringBuffer text = new StringBuffer();
        while (true) {
            int lt = src.text.indexOf('<', src.pos);
            if (lt == -1) {
                throw new kXMLParseException(elem.tagName, "end tag missing");
            }
            text.append(decode(src.text.substring(src.pos, lt)));
            src.pos = lt;
            if (src.text.startsWith("</", src.pos)) {
                src.pos += 2;
                String name = readName(src, elem.tagName);
                if (!name.equals(elem.tagName)) {
                    throw new kXMLParseException(elem.tagName, "end tag </" + name
                            + "> does not match");
                }
                skipWhitespace(src);
                if (charAt(src, elem.tagName) != '>') {
                    throw new kXMLParseException(elem.tagName, "'>' expected");
                }
                src.pos++;
                break;
            } else if (src.text.startsWith("<![CDATA[", src.pos)) {
                int start = src.pos + 9;
                skipPast(src, "]]>", elem.tagName);
                text.append(src.text.substring(start, src.pos - 3));
            } else if (src.text.startsWith("<!--", src.pos)) {
                skipPast(src, "-->", elem.tagName);
            } else if (src.text.startsWith("<?", src.pos)) {
                skipPast(src, "?>", elem.tagName);
            } else {
                kXMLElement child = new kXMLElement();
                parseElement(src, child);
                elem.children.addElement(child);
            }
        }
        String s = text.toString().trim();
        elem.textContent = s.length() == 0 ? null : s;
    }

    /** Reads a tag or attribute name: up to whitespace, '/', '>' or '='. */
    private static String readName(Source src, String tag) {
        int start = src.pos;
        while (src.pos < src.text.length()) {
            char ch = src.text.charAt(src.pos);
            if (ch <= ' ' || ch == '/' || ch == '>' || ch == '=') {
                break;
            }
            src.pos++;
        }
        if (src.pos == start) {
            throw new kXMLParseException(tag, "name expected");
        }
        return src.text.substring(start, src.pos);
    }

    private static char charAt(Source src, String tag) {
        if (src.pos >= src.text.length()) {
            throw new kXMLParseException(tag, "unexpected end of document");
        }
        return src.text.charAt(src.pos);
    }

    private static void skipWhitespace(Source src) {
        while (src.pos < src.text.length() && src.text.charAt(src.pos) <= ' ') {
            src.pos++;
        }
    }

    /** Moves src.pos behind the next occurrence of end. */
    private static void skipPast(Source src, String end, String tag) {
        int i = src.text.indexOf(end, src.pos);
        if (i == -1) {
            throw new kXMLParseException(tag, "'" + end + "' missing");
        }
        src.pos = i + end.length();
    }

    /** Skips a DOCTYPE declaration, including an internal subset in [...]. */
    private static void skipDoctype(Source src) {
        int depth = 0;
        while (true) {
            char ch = charAt(src, null);
            src.pos++;
            if (ch == '[') {
                depth++;
            } else if (ch == ']') {
                depth--;
            } else if (ch == '>' && depth == 0) {
                return;
            }
        }
    }

    /**
     * Replaces the predefined entities and character references; other
     * entity references are kept as they are.
     */
    private static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (amp != -1) {
            int semi = s.indexOf(';', amp);
            if (semi == -1) {
                break;
            }
            sb.append(s.substring(pos, amp));
            String name = s.substring(amp + 1, semi);
            if (name.equals("lt")) {
                sb.append('<');
            } else if (name.equals("gt")) {
                sb.append('>');
            } else if (name.equals("amp")) {
                sb.append('&');
            } else if (name.equals("quot")) {
                sb.append('"');
            } else if (name.equals("apos")) {
                sb.append('\'');
            } else if (name.startsWith("#")) {
                try {
                    if (name.startsWith("#x") || name.startsWith("#X")) {
                        sb.append((char) Integer.parseInt(name.substring(2), 16));
                    } else {
                        sb.append((char) Integer.parseInt(name.substring(1)));
                    }
                } catch (NumberFormatException e) {
                    throw new kXMLParseException(null, "bad character reference &" + name + ";");
                }
            } else {
                sb.append('&').append(name).append(';');
            }
            pos = semi + 1;
            amp = s.indexOf('&', pos);
        }
        sb.append(s.substring(pos));
        return sb.toString();
    }
}

package nanoxml;

/**
 * Stand-in for NanoXML-for-KVM's kXMLParseException (the library is not served
 * by any package registry): a malformed or unexpected XML document.
 */
public class kXMLParseException extends RuntimeException {

    /**
     * @param tag name of the element concerned, or null
     * @param message what is wrong
     */
    public kXMLParseException(String tag, String message) {
        super(tag == null ? message : tag + ": " + message);
    }
}

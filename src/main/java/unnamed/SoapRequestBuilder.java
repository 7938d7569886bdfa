package unnamed;

/**
 * Builds the SOAP 1.1 (RPC style) request bodies POSTed to the rpcrouter.
 * <p>
 * Both requests use the envelope
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;SOAP-ENV:Envelope xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/"
 *     xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
 *     xmlns:xsd="http://www.w3.org/2001/XMLSchema"&gt;
 * &lt;SOAP-ENV:Body&gt;
 * &lt;ns1:METHOD xmlns:ns1="urn:BookService"
 *     SOAP-ENV:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"&gt;
 * &lt;NAME xsi:type="xsd:string"&gt;VALUE&lt;/NAME&gt; ... (one per parameter, XML-escaped)
 * &lt;/ns1:METHOD&gt;
 * &lt;/SOAP-ENV:Body&gt;
 * &lt;/SOAP-ENV:Envelope&gt;
 * </pre>
 * METHOD getLibrary, parameters username, password, filter (All, New or
 * Archive); the answer lists the titles as &lt;item&gt; elements with the
 * children ProductID, Title, Author, Date, RunningTime (h:mm:ss), Codec
 * (read by FeedParser.parseBookItems).
 * METHOD getBookInfo, parameter productId; the answer is
 * SOAP-ENV:Body/ns1:getBookInfoResponse/return with the children LONGDESC
 * and IMAGEURL (read by FeedParser.parseBookInfo).
 */
public final class SoapRequestBuilder {

    private static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n"
            + "<SOAP-ENV:Body>\r\n";

    private static final String ENVELOPE_END = "</SOAP-ENV:Body>\r\n"
            + "</SOAP-ENV:Envelope>\r\n";

    /**
     * Request for the titles in the user's library.
     * 
     * @param user account name
     * @param password account password
     * @param filter "All", "New" or "Archive"
     */
    public static String buildLibraryRequest(String user, String password,
            String filter) {
        StringBuffer sb = startCall("getLibrary");
        addParameter(sb, "username", user);
        addParameter(sb, "password", password);
        addParameter(sb, "filter", filter);
        return endCall(sb, "getLibrary");
    }

    /**
     * Request for the long description and cover image URL of a title.
     * 
     * @param productId product id of the title
     */
    public static String buildBookDetailsRequest(String productId) {
        StringBuffer sb = startCall("getBookInfo");
        addParameter(sb, "productId", productId);
        return endCall(sb, "getBookInfo");
    }

    private static StringBuffer startCall(String method) {
        StringBuffer sb = new StringBuffer(ENVELOPE_START);
        sb.append("<ns1:").append(method).append(
                " xmlns:ns1=\"urn:BookService\""
                + " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n");
        return sb;
    }

    private static String endCall(StringBuffer sb, String method) {
        sb.append("</ns1:").append(method).append(">\r\n");
        sb.append(ENVELOPE_END);
        return sb.toString();
    }

    private static void addParameter(StringBuffer sb, String name, String value) {
        sb.append('<').append(name).append(" xsi:type=\"xsd:string\">");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '&') {
                sb.append("&amp;");
            } else if (ch == '<') {
                sb.append("&lt;");
            } else if (ch == '>') {
                sb.append("&gt;");
            } else if (ch == '"') {
                sb.append("&quot;");
            } else {
                sb.append(ch);
            }
        }
        sb.append("</").append(name).append(">\r\n");
    }
}

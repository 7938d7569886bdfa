package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.junit.Test;

import nanoxml.kXMLParseException;

public class FeedParserTest {

    private static InputStream utf8(String s) throws Exception {
        return new ByteArrayInputStream(s.getBytes("UTF-8"));
    }

    @Test
    public void libraryAnswerGivesTitles() throws Exception {
        String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body><ns1:getLibraryResponse xmlns:ns1=\"urn:BookService\"><return>\n"
                + "<item><ProductID>BK_0001</ProductID><Title>War &amp; Peace</Title>"
                + "<Author>Leo Tolstoy</Author><Date>01/02/08</Date>"
                + "<RunningTime>1:02:03</RunningTime><Codec>mp332</Codec></item>\n"
                + "<item><ProductID>BK_0002</ProductID><Title>Emma</Title>"
                + "<Author>Jane Austen</Author><Date>03/04/08</Date>"
                + "<RunningTime>0:10:00</RunningTime><Codec>mp332</Codec></item>\n"
                + "</return></ns1:getLibraryResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>";

        BookInfo[] books = new FeedParser().parseBookItems(utf8(answer));

        assertEquals(2, books.length);
        assertEquals("BK_0001", books[0].title);
        assertEquals("War & Peace", books[0].author);
        assertEquals("Leo Tolstoy", books[0].narrator);
        assertEquals("01/02/08", books[0].publisher);
        assertEquals(3723000L, books[0].durationMillis);
        assertEquals("mp332", books[0].language);
        assertEquals("Emma", books[1].author);
    }

    @Test
    public void emptyFieldsOfABookAreSkipped() throws Exception {
        String answer = "<return>\r\n<item>\r\n<ProductID>BK_0003</ProductID>\r\n<Title>Emma</Title>\r\n"
                + "<Author/>\r\n<Date>03/04/08</Date>\r\n<RunningTime>0:10:00</RunningTime>\r\n<Codec/>\r\n</item>\r\n</return>";

        BookInfo[] books = new FeedParser().parseBookItems(utf8(answer));

        assertEquals(1, books.length);
        assertEquals("Emma", books[0].author);
        assertEquals("", books[0].narrator);
        assertEquals("03/04/08", books[0].publisher);
        assertEquals(600000L, books[0].durationMillis);
        assertEquals("", books[0].language);
    }

    @Test
    public void bookInfoWithoutImageElementIsAParseError() throws Exception {
        String answer = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<ns1:getBookInfoResponse xmlns:ns1=\"urn:BookService\"><return><LONGDESC>Three lectures</LONGDESC>"
                + "</return></ns1:getBookInfoResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>";

        assertThrows(kXMLParseException.class, () -> new FeedParser().parseBookInfo(utf8(answer)));
    }

    @Test
    public void opmlGivesSubscriptionsAndMarksExpired() throws Exception {
        String opml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"1.1\">\n"
                + "<head><title>My subscriptions</title></head>\n<body>\n"
                + "<outline title=\"Daily News\" xmlUrl=\"http://feeds.example/news.xml\" type=\"rss\""
                + " description=\"News\" format=\"MP3\" active=\"true\"/>\n"
                + "<outline title=\"Old Show\" xmlUrl=\"http://feeds.example/old.xml\" type=\"rss\""
                + " description=\"Gone\" format=\"MP3\" active=\"false\"/>\n"
                + "</body>\n</opml>";
        FeedParser parser = new FeedParser();

        Subscription[] subs = parser.parseOpml(new InputStreamReader(utf8(opml), "UTF-8"));

        assertEquals("My subscriptions", parser.feedTitle);
        assertEquals(2, subs.length);
        assertEquals("Daily News", subs[0].author);
        assertEquals("http://feeds.example/news.xml", subs[0].feedUrl);
        assertEquals("MP3", subs[0].formatName);
        assertFalse(subs[0].enabled);
        assertTrue(subs[1].enabled); // expired
    }

    @Test
    public void rss2FeedGivesIssues() throws Exception {
        String rss = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel>\n"
                + "<title>Daily News</title><link>http://feeds.example/</link>"
                + "<description>News</description>\n"
                + "<item><title>Monday</title><description><![CDATA[<b>Mon</b> news]]></description>"
                + "<pubDate>Mon, 07 Jan 2008 06:00:00 GMT</pubDate><guid isPermaLink=\"false\">n-1</guid>"
                + "<enclosure url=\"http://cdl.example/n1.aa?codec=acelp16\" type=\"audio/audible\""
                + " length=\"12345\"/></item>\n"
                // an element the player does not know: the item is left out
                + "<item><title>Tuesday</title><itunes:duration>5:00</itunes:duration></item>\n"
                + "</channel></rss>";

        Category[] issues = FeedParser.parseRssItems(utf8(rss));

        assertEquals(1, issues.length);
        assertEquals("n-1", issues[0].key);
        assertEquals("Monday", issues[0].title);
        assertEquals("<b>Mon</b> news", issues[0].description);
        assertEquals("Mon, 07 Jan 2008 06:00:00 GMT", issues[0].releaseDate);
        assertEquals("http://cdl.example/n1.aa?codec=mp332", issues[0].url);
        assertEquals(12345, issues[0].enclosureLength);
    }

    @Test
    public void feedThatIsNotRss2IsRefused() throws Exception {
        String rss = "<rss version=\"0.91\"><channel><title>Old</title><link>http://o.example/</link>"
                + "<description>Old</description><item><title>One</title></item></channel></rss>";

        assertEquals(0, FeedParser.parseRssItems(utf8(rss)).length);
    }
}

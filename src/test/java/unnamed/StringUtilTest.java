package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void replaceFirstFillsSuccessivePlaceholders() {
        // as the player fills SECTION and ON_DEVICE
        String section = StringUtil.replaceFirst(StringUtil.replaceFirst("Section %d of %d", "%d", "2"), "%d", "5");
        assertEquals("Section 2 of 5", section);
        String onDevice = StringUtil.replaceFirst("On device: %S of %S", "%S", "00:05:00");
        assertEquals("On device: 00:05:00 of %S", onDevice);
        assertEquals("no placeholder", StringUtil.replaceFirst("no placeholder", "%S", "x"));
    }

    @Test(timeout = 10000)
    public void replaceAllReplacesEachPlaceOnce() {
        assertEquals("1 - 2 - 3", StringUtil.replaceAll("1-2-3", "-", " - "));
    }

    @Test
    public void removeBetweenRemovesLinksNextToEachOther() {
        // as the details screen strips the links of a description
        assertEquals("See  now.", StringUtil.removeBetween("See <a href=\"a\">one</a><a href=\"b\">two</a> now.",
                "<a href", "</a>"));
    }
}

package com.renvovia;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.LogScreen2;
import unnamed.Phone;
import unnamed.TextCanvas;

/** Starts the MIDlet in MicroEmulator, as the README's start command does, without its window. */
public class AudibleStartTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @AfterClass
    public static void stop() {
        Phone.stopServers();
    }

    @Test
    public void firstStartAsksForTheLanguageThenGoesOnInEnglish() throws Exception {
        Phone.start(tmp.getRoot());
        TextCanvas chooser = Phone.waitFor(TextCanvas.class);
        assertEquals("English", chooser.lines.elementAt(0));
        assertEquals(5, chooser.getLineCount());

        Phone.press("SELECT");
        Phone.waitFor(LogScreen2.class);
        assertEquals("Language", Audible.getString2("LANGUAGE"));
    }
}

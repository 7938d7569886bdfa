package com.renvovia;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.LogScreen2;
import unnamed.TextCanvas;
import unnamed.TrackListCanvas;

/** Starts the MIDlet in MicroEmulator, as the README's start command does, without its window. */
public class AudibleStartTest {

    @Rule
    public TemporaryFolder phone = new TemporaryFolder();

    @Test
    public void firstStartAsksForTheLanguageThenGoesOnInEnglish() throws Exception {
        new File(phone.getRoot(), ".microemulator/filesystem/c:").mkdirs();
        System.setProperty("user.home", phone.getRoot().getPath());
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "Audible.jad",
                "--impl", "org.microemu.cldc.file.FileSystem", "com.renvovia.Audible" });

        TextCanvas chooser = (TextCanvas) waitFor(TextCanvas.class, TextCanvas.class);
        assertEquals("English", chooser.lines.elementAt(0));
        assertEquals(5, chooser.getLineCount());

        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(chooser.getKeyCode(Canvas.FIRE));
        waitFor(LogScreen2.class, TrackListCanvas.class);
        assertEquals("Language", Audible.getString2("LANGUAGE"));
    }

    /** the first shown screen of one of the two types */
    private static Displayable waitFor(Class one, Class other) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (MIDletBridge.getCurrentMIDlet() != null) {
                Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                if (one.isInstance(current) || other.isInstance(current)) {
                    return current;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + one.getName() + " or " + other.getName() + " shown");
    }
}

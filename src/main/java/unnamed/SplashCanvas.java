/*
 * Draws a full-screen splash with a centered image over a solid background and a progress bar that
 * setProgress moves on a 0 to 100 scale. It passes short presses of key code -11 to the Audible
 * object's backPressed handler.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    private Audible audible;
    private Image splashImage;
    private int maxProgress;
    private int progress;
    private long keyDownTime = 0l;
    public boolean showProgress = true;

    public SplashCanvas(Audible audible) {
        setTitle("Audible");
        maxProgress = 100;
        progress = 0;
        setFullScreenMode(true);
        this.audible = audible;
        try {
            this.splashImage = Image.createImage("/Splash.jpg");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // If loading fails, the image stays null and paint draws only the background and the
            // bar.
            splashImage = null;
        }
    }

    public final void paint(final Graphics g) {
        final int canvasWidth = this.getWidth();
        final int canvasHeight = this.getHeight();
        g.setColor(0x8EA54D);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        if (this.splashImage != null) {
            g.drawImage(this.splashImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (this.showProgress) {
            // The bar sits two thirds of the way down, is one third of the width and is half a
            // font line tall. For example, with a width of 240 the bar is 80 pixels, and progress
            // 50 fills 80 * 50 / 100 = 40 pixels.
            int barY = (canvasHeight * 2) / 3;
            int barWidth = canvasWidth / 3;
            int barX = (canvasWidth - barWidth) / 2;
            int barFill = barWidth * this.progress / this.maxProgress;
            g.setColor(0xFFFFFF);
            g.fillRect(barX, barY, barWidth, Fonts.plainFont.getHeight() / 2);
            g.setColor(0x45AC);
            g.fillRect(barX, barY, barFill, Fonts.plainFont.getHeight() / 2);
            g.setColor(0);
            g.drawRect(barX, barY, barWidth, Fonts.plainFont.getHeight() / 2);
        }
    }

    public final void setProgress(final int progress) {
        this.progress = progress;
        this.repaint();
    }

    public final void keyPressed(final int keyCode) {
        if (keyCode == -11) {
            // The press time is recorded so that keyReleased can measure how long the key was
            // held.
            keyDownTime = System.currentTimeMillis();
        }
    }

    public final void keyReleased(final int keyCode) {
        if (keyCode == -11) {
            // only a short press (under half a second) is passed on
            long keyHoldTime = System.currentTimeMillis() - keyDownTime;
            // If a release arrives without a recorded press, keyDownTime is still 0, the hold time
            // is very large and the key is ignored.
            if (keyHoldTime < 500l) {
                audible.backPressed(this);
            }
        }
    }

    public final void releaseImage() {
        // After this, paint skips the image and draws only the background.
        splashImage = null;
    }
}

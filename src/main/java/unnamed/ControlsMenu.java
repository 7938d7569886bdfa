package unnamed;

import com.renvovia.Audible;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// menu for mapped key actions
public final class ControlsMenu extends Canvas {

    // labels
    /**
     * The key label to be displayed.
     */
    public String[] labels;

    /**
     * Index of the selected key, 0 to 11, laid out row-major in a 3 by 4 grid: the row is index /
     * 3 and the column is index % 3. It indexes labels and picks where the frame is drawn.
     */
    public int selectedIndex = 0;

    /**
     * The 0th key image.
     */
    private Image jumpImage;

    /**
     * The 1st key image.
     */
    private Image volumeUpImage;

    /**
     * The 2nd key image.
     */
    private Image libraryImage;

    /**
     * The 3rd key image.
     */
    private Image rewindImage;

    /**
     * The 4th key image.
     */
    private Image playPauseImage;

    /**
     * The 5th key image.
     */
    private Image ffImage;

    /**
     * The 6th key image.
     */
    private Image prevSectionImage;

    /**
     * The 7th key image.
     */
    private Image volumeDownImage;

    /**
     * The 8th key image.
     */
    private Image nextSectionImage;

    /**
     * The 9th key image.
     */
    private Image prevTitleImage;

    /**
     * The 10th key image.
     */
    private Image bookmarkImage;

    /**
     * The 11th key image.
     */
    private Image nextTitleImage;

    /**
     * Top-level Audible object.
     */
    private Audible audible;
    /**
     * Set when key -11 is pressed and checked on release. A release within 500 ms counts as a
     * short tap.
     */
    public long keyPressTime;

    /**
     * Constructor for the Controls options menu.
     *
     * @param audible Top-level Audible object
     */
    public ControlsMenu(Audible audible) {
        setTitle(Audible.localize("CONTROLS_SUB_MENU"));
        this.audible = audible;
        try {
            // Images load in grid order. An IOException on any of them skips the loads after it,
            // and those fields stay null.
            jumpImage = Image.createImage("/" + Audible.resolution + "/" + "01_jump.png");
            volumeUpImage = Image.createImage("/" + Audible.resolution + "/" + "02_volume_up.png");
            libraryImage = Image.createImage("/" + Audible.resolution + "/" + "03_mylibrary.png");
            rewindImage = Image.createImage("/" + Audible.resolution + "/" + "04_rewind.png");
            playPauseImage = Image.createImage("/" + Audible.resolution + "/" + "05_play_pause.png");
            ffImage = Image.createImage("/" + Audible.resolution + "/" + "06_FF.png");
            prevSectionImage = Image.createImage("/" + Audible.resolution + "/" + "07_Prev_Section.png");
            volumeDownImage = Image.createImage("/" + Audible.resolution + "/" + "08_volume_up.png");
            nextSectionImage = Image.createImage("/" + Audible.resolution + "/" + "09_next_section.png");
            prevTitleImage = Image.createImage("/" + Audible.resolution + "/" + "star_prev_title.png");
            bookmarkImage = Image.createImage("/" + Audible.resolution + "/" + "00_bookmark.png");
            nextTitleImage = Image.createImage("/" + Audible.resolution + "/" + "pound_next_title.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Order must match the image grid order above, since labels[selectedIndex] names the
        // framed image.
        labels = new String[]{Audible.localize("JUMP_BACK"), Audible.localize("VOLUME_UP"), Audible.localize("MY_LIBRARY"), Audible.localize("RW"), Audible.localize("PLAY_PAUSE"), Audible.localize("FF"), Audible.localize("PREV_SECTION_SHORT"), Audible.localize("VOLUME_DOWN"), Audible.localize("NEXT_SECTION_SHORT"), Audible.localize("PREV_TITLE_SHORT"), Audible.localize("BOOKMARK"), Audible.localize("NEXT_TITLE")};
    }

    /**
     * Paints the key menu.
     *
     * @param g a Graphics object
     */
    public final void paint(Graphics g) {
        drawMenu(g);
    }

    /**
     * Draws the key menu.
     *
     * @param g a Graphics object
     */
    private void drawMenu(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        int imageHeightPadding = 5;
        // All twelve images are taken to share jumpImage's size. imageHeight is its height less 5
        // and serves as the row step, and the frame adds the 5 back.
        int imageHeight = jumpImage.getHeight() - imageHeightPadding;
        int imageWidth = jumpImage.getWidth();
        int imageWidthPadding = 5;
        int imageMiddleX = w / 2;
        // Column centres, for example w = 240 and imageWidth = 60: middle 120, left (120 - 30) / 2
        // - 5 = 40, right 240 - 40 + 5 = 205.
        int imageLeftX = (imageMiddleX - imageWidth / 2) / 2 - imageWidthPadding;
        int imageRightX = w - imageLeftX + imageWidthPadding;

        // bg
        g.setColor(0xB6CB64);
        g.fillRect(0, 0, w, h);

        // image rows
        g.setColor(0x000000);
        g.setFont(Fonts.plainFont);
        int fontHeight = g.getFont().getHeight();
        // The selected key's label sits above the grid. Rows start one font line below it, plus
        // half a line at resolution 240.
        int topPadding = Audible.resolution < 240? 1 : 2;
        g.drawString(labels[selectedIndex], imageMiddleX, topPadding, Graphics.HCENTER| Graphics.TOP);

        topPadding += fontHeight;
        if (Audible.resolution == 240) {
            topPadding += fontHeight / 2;
        }
        g.drawImage(jumpImage, imageLeftX, topPadding, Graphics.HCENTER| Graphics.TOP);
        g.drawImage(volumeUpImage, imageMiddleX, topPadding,
                Graphics.HCENTER| Graphics.TOP);
        g.drawImage(libraryImage, imageRightX, topPadding,
                Graphics.HCENTER| Graphics.TOP);

        // Row step is imageHeight plus half a font line, 1 px less below resolution 240. The
        // selection frame below repeats this step.
        topPadding += imageHeight + fontHeight / 2 - (Audible.resolution < 240? 1 : 0);
        g.drawImage(rewindImage, imageLeftX, topPadding, Graphics.HCENTER| Graphics.TOP);
        g.drawImage(playPauseImage, imageMiddleX, topPadding,
                Graphics.HCENTER| Graphics.TOP);
        g.drawImage(ffImage, imageRightX,
                topPadding, Graphics.HCENTER| Graphics.TOP);

        topPadding += imageHeight + fontHeight / 2 - (Audible.resolution < 240? 1 : 0);
        g.drawImage(prevSectionImage, imageLeftX, topPadding,
                Graphics.HCENTER| Graphics.TOP);
        g.drawImage(volumeDownImage, imageMiddleX, topPadding,
                Graphics.HCENTER| Graphics.TOP);
        g.drawImage(nextSectionImage,
                imageRightX, topPadding, Graphics.HCENTER| Graphics.TOP);

        topPadding += imageHeight + fontHeight / 2 - (Audible.resolution < 240? 1 : 0);
        g.drawImage(prevTitleImage, imageLeftX, topPadding,
                Graphics.HCENTER| Graphics.TOP);
        g.drawImage(bookmarkImage, imageMiddleX, topPadding,
                Graphics.HCENTER| Graphics.TOP);
        g.drawImage(nextTitleImage,
                imageRightX, topPadding, Graphics.HCENTER| Graphics.TOP);

        // back to the y of the first image row
        topPadding =(topPadding - imageHeight * 3) - fontHeight / 2 * 3 + (Audible.resolution < 240? 3 : 0);
        // Rows by index: 3-5 are the second row, 6-8 the third, 9-11 the fourth. Each adds one row
        // step to the first row's y.
        if (selectedIndex > 2 && selectedIndex < 6) {
            topPadding += imageHeight +fontHeight / 2 - (Audible.resolution < 240? 1 : 0);
        } else if (selectedIndex > 5 && selectedIndex < 9) {
            topPadding += imageHeight * 2 + fontHeight / 2 * 2 - (Audible.resolution < 240? 2 : 0);
        } else if (selectedIndex > 8){
            topPadding += imageHeight * 3 + fontHeight / 2 * 3 - (Audible.resolution < 240? 3 : 0);
        }
        int leftX = imageLeftX;
        
        // The column comes from index % 3: 1 is the middle column and 2 the right column.
        if(selectedIndex == 1 || selectedIndex == 4 || selectedIndex == 7 || selectedIndex == 10) {
            leftX = imageMiddleX;
        } else if(selectedIndex == 2 || selectedIndex == 5 || selectedIndex == 8 || selectedIndex == 11) {
            leftX = imageRightX;
        }
        // The frame sits 2 px outside the image's left and top edges, and its height is the full
        // image height.
        g.drawRect(leftX - imageWidth / 2 - 2, topPadding - 2, imageWidth + 4, imageHeight + imageHeightPadding);
    }

    /**
     * Called when a key is pressed.
     *
     * @param keyCode a key code
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode); // get mapped game action, if possible

        // actions to handle are up/down/left/right navigation
        // key -11 pressed?
        if (keyCode == -11) {
            // A press of -11 only records the time. keyReleased decides whether it was a short
            // tap.
            keyPressTime = System.currentTimeMillis();
            return;  // return
        }

        // up pressed?
        boolean doRepaint = true;
        // Up moves one row; from the top row it wraps to the same column in the bottom row (0 ->
        // 9). Down is the reverse.
        if (action == Canvas.UP) {
            if (selectedIndex == 0) {
                selectedIndex = 9;
            } else if (selectedIndex == 1) {
                selectedIndex = 10;
            } else if (selectedIndex == 2) {
                selectedIndex = 11;
            } else {
                selectedIndex -= 3;
            }
        } else if (action == Canvas.DOWN) { // down pressed?
            if (selectedIndex == 9) {
                selectedIndex = 0;
            } else if (selectedIndex == 10) {
                selectedIndex = 1;
            } else if (selectedIndex == 11) {
                selectedIndex = 2;
            } else {
                selectedIndex += 3;
            }
        } else if (action == Canvas.LEFT) { // left pressed?
            // Left and right step through the index linearly, so they cross row ends, and wrap
            // between 0 and 11.
            if (selectedIndex == 0) {
                selectedIndex = 11;
            } else {
                selectedIndex -= 1;
            }
        } else if (action == Canvas.RIGHT) { // right pressed?
            if (selectedIndex == 11) {
                selectedIndex = 0;
            } else {
                selectedIndex += 1;
            }
        } else {  // other key pressed -- no repaint
            // Other keys leave the selection unchanged, so no repaint is made.
            doRepaint = false;
        }

        if (doRepaint) {
            repaint();  // repaint key menu
        }
    }

    /**
     * Called when a key is released.
     *
     * @param keyCode a key code
     */
    public final void keyReleased(int keyCode) {
        // a short tap of key -11 goes back to the player screen
        if (keyCode == -11 && System.currentTimeMillis() - keyPressTime < 500) {
            // A hold of 500 ms or more does nothing here.
            audible.showHelpMenu();  // return to player screen
        }
    }
}

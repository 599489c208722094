import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font support, for small images containing a sequence of character
 * glyphs.
 * <p>
 * Methods do not perform any error checking, and should be called at the
 * right time.
 */
public final class BitmapFont {

    /** Character sequence matching the font glyphs. */
    private String charset = null;

    /**
     * true if text is to be automatically converted uppercase during text
     * drawing.
     */
    boolean upperCase = false;

    //
    // Glyph data
    //

    /**
     * Image index of the glyph sheet.
     */
    private int imageId = -1;

    /**
     * Width of the glyph sheet.
     */
    private int imageWidth;

    /**
     * Height of the glyph sheet.
     */
    private int imageHeight;

    /**
     * Origin X-coordinate where to render text.
     */
    private int drawX;

    /**
     * Origin Y-coordinate where to render text.
     */
    private int drawY;

    /**
     * Width of one glyph.
     */
    private int charWidth;

    /**
     * Height of one glyph.
     */
    public int charHeight;

    //
    // Control data
    //

    /**
     * Number of columns used by the image.
     */
    private int columns;

    /**
     * Number of rows used by the image.
     */
    private int rows;

    /**
     * Glyph X coordinate parameter.
     */
    private int srcX;

    /**
     * Glyph Y coordinate parameter.
     */
    private int srcY;

    /**
     * Zero-based index of the current glyph.
     */
    private int glyphIndex;

    /**
     * Number of glyphs stored in the image.
     */
    private int glyphCount;

    // /////////////
    // Init code //
    // /////////////

    public BitmapFont()
    {
        // Clear character set
        this.imageId = -1;
    }

    /**
     * Release all resources used by this font, so they can be garbage
     * collected.
     */
    public final void dispose()
    {
        // Release character set
        if (this.charset != null) {
            this.charset = null;
        }
        this.imageId = -1;
    }

    /**
     * Initialize the font from a loaded image.
     * <p>
     * This method always returns true.
     * 
     * @param index Image number of the glyph.
     * @param text String containing a character for each glyph. This parameter
     * defines the charset to use when drawing text.
     * @param columns Number of columns used (i.e. column count).
     * @param rows Not used; the font always has a single row.
     * @return A value indicating whether font loading was successful.
     */
    public final boolean init(int index, String text, int columns, int rows)
    {
        //
        // Load the requested image portion
        //

        // Set font information and image
        this.charset = text;
        this.imageId = index;
        this.imageWidth = AdvBrainTrainer.imageWidth(this.imageId);
        this.imageHeight = AdvBrainTrainer.imageHeight(this.imageId);
        this.columns = columns;
        this.rows = 1;

        // Set glyph sizes (real size of a cell, in the image)
        this.charWidth = this.imageWidth / this.columns;
        this.charHeight = this.imageHeight / this.rows;
        this.glyphCount = this.columns * this.rows;

        // Select first glyph and origin position
        selectGlyph(0);
        setOrigin(0, 0);

        // Everything was loaded correctly
        return true;
    }

    //
    // Set font drawing parameters
    //

    /**
     * Select the glyph to draw.
     * 
     * @param glyph Zero-based index of the selected glyph in the charset
     * string.
     */
    private void selectGlyph(int glyph)
    {
        // Set parameters
        if ((glyph >= 0) && (glyph < this.glyphCount)) {
            this.glyphIndex = glyph;
            this.srcX = (((this.glyphIndex % this.columns) * this.imageWidth) / this.columns);
            this.srcY = (((this.glyphIndex / this.columns) * this.imageHeight) / this.rows);
        }
    }

    /**
     * Set the origin X and Y coordinates where to draw the glyph.
     * 
     * @param x X offset on the canvas.
     * @param y Y offset on the canvas.
     */
    private void setOrigin(int x, int y)
    {
        // Set parameters
        this.drawX = x;
        this.drawY = y;
    }

    /**
     * Render a text string using this font.
     * 
     * @param graphics Pointer to the graphics context.
     * @param text String text to draw.
     * @param dx X offset on the canvas.
     * @param dy Y offset on the canvas.
     * @param charmax Maximum number of characters to draw, or -1 to render the
     * whole text.
     */
    public final void drawText(Graphics graphics, String text, int dx, int dy, int charmax)
    {
        // Nothing to draw for a missing text
        if (text == null) {
            return;
        }

        // Process all the input string
        for (int index = 0, drawnCount = 0; (index < text.length()) && ((charmax < 0) || (drawnCount < charmax)); index++, drawnCount++) {
            // Retrieve the character at the current position and try to match it
            // with a supported character (unsupported characters are skipped).
            char ch = text.charAt(index);
            if (this.upperCase && (ch >= 'a') && (ch <= 'z')) {
                // This only folds a-z; other characters are matched as they are.
                ch -= 'a' - 'A';
            }
            int entry;
            for (entry = 0; entry < this.charset.length(); entry++) {
                // Check character code
                if (this.charset.charAt(entry) == ch) {
                    break;
                }
            }

            // Render the character (if the character is not missing)
            if (entry < this.charset.length()) {
                // Prepare the glyph for drawing
                setOrigin(dx, dy);
                selectGlyph(entry);

                // Draw the glyph
                AdvBrainTrainer.drawImageTransformed(graphics, this.imageId, this.drawX, this.drawY, this.srcX, this.srcY, this.charWidth,
                        this.charHeight, 0);
            }

            // Update indexes
            dx += this.charWidth;
        }
    }

    /**
     * Render a horizontally centered text string using this font.
     * 
     * @param graphics Pointer to the graphics context.
     * @param text String text to draw.
     * @param dy Y offset on the canvas.
     */
    public final void drawCentered(Graphics graphics, String text, int dy)
    {
        // Display the string centered on the screen
        drawText(graphics, text, GameCore.centerX - (measureWidth(text) >> 1), dy, -1);
    }

    /**
     * Returns the width of a text drawn with this font.
     */
    public final int measureWidth(String text)
    {
        // A missing text has no width
        if (text == null) {
            return 0;
        }

        // Evaluate the string (all characters are mono spaced)
        return text.length() * this.charWidth;
    }

}

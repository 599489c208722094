/*
 * Runs the MIDlet lifecycle around a single GameCore canvas held in GameCore.game, and offers
 * static helpers for the rest of the game. The helpers read numbered classpath resources whose
 * first four bytes give a length, and they save a fixed 127-byte settings record in a record
 * store. They keep a reference-counted image cache in which frames from 47 up are rows of
 * GameData.spriteTable cut from base images. They also draw outlined text, wrap text into lines,
 * and run one scrolling text box and one selectable list through static fields. Each box or list
 * must be set up before it is drawn or updated, and closed afterwards to release what the setup
 * took.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * startApp builds and starts a new GameCore when none exists and resumes the existing one
 * otherwise. closeScreen and quit shut it down, and closeScreen also clears GameCore.game so that
 * the next startApp builds a fresh one.
 */
public class AdvBrainTrainer extends MIDlet {

    /**
     * Nulling GameCore.game here is what sends the next startApp down its create branch instead of
     * its resume branch.
     */
    public final void closeScreen() {
        if (GameCore.game != null) { GameCore.game.shutdown(); Display.getDisplay(this).setCurrent(null); GameCore.game = null; }
    }

    public void startApp() {
        if (GameCore.game == null) {
            // Clears the quit guard so that a newly created game can be quit again.
            exiting = false;
            GameCore.game = new GameCore( this );
            Display.getDisplay(this).setCurrent( GameCore.game );
            GameCore.game.start();
        } else {
            Display.getDisplay(this).setCurrent( GameCore.game );
            GameCore.game.resume();
        }
    }

    /**
     * Pauses the game if one exists, then reports the paused state to the application manager
     * through notifyPaused.
     */
    public void pauseApp() { if (GameCore.game != null) GameCore.game.pause(); this.notifyPaused(); }

    public void destroyApp( boolean unconditional ) {
    }

    /**
     * Guard for quit, shared by every instance because it is static and reset only in startApp's
     * create branch.
     */
    private static boolean exiting;
    public final void quit() {
        // The flag makes quit run only once, even if it is called again while shutting down.
        if (!exiting) {
            exiting = true;
            // The game is shut down before the display is cleared and destroyApp is called.
            GameCore.game.shutdown();
            Display.getDisplay( this ).setCurrent( null );
            destroyApp( true );
            WRAPPER.launch( this );
        }
    }

    /**
     * RGB triples, one row per colour index, each component in the range 0 to 255, giving 21
     * colours in all.
     */
    public  static  int[][] palette = {
        { 0, 0, 0 }, { 255, 255, 255 }, { 255, 0, 0 }, { 0, 255, 0 }, { 0, 0, 255 }, { 255, 255, 0 },
        { 255, 0, 255 }, { 0, 255, 255 }, { 255, 126, 0 }, { 255, 211, 0 }, { 252, 95, 28 },
        { 0, 120, 62 }, { 41, 214, 168 }, { 255, 158, 158 }, { 171, 0, 135 }, { 5, 150, 0 },
        { 94, 235, 145 }, { 13, 211, 255 }, { 30, 91, 247 }, { 255, 225, 0 }, { 255, 81, 0 }
    };

    /**
     * Holds 21 entries. A -1 passed as a frame to loadImage, drawImage or the size methods is
     * skipped, because they all ignore negative frames, and the other values are at least 47, so
     * they resolve through GameData.spriteTable.
     */
    public  static  int[]   exerciseImageIds = {   -1,  -1,  -1,  73,  72,  -1,  75,  -1,  74,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1 };

    /**
     * Outline colour used by drawText when style bit 1 is set; setFrameColor assigns it.
     */
    private static  int         colorRed;
    private static  int         colorGreen;
    private static  int         colorBlue;

    /**
     * Only one resource can be open at a time: openResource replaces this stream and closeStream
     * closes it and sets it to null.
     */
    private static  InputStream resourceStream;
    /**
     * Counts the bytes consumed after the four-byte length header; openResource resets it to 0.
     */
    private static  int         readOffset;
    private static  int         sectionLength;
    /**
     * Shared two-byte buffer for readString's length prefix, so two reads must not overlap.
     */
    private static  byte[]      scratch             = new byte[4];

    private static  RecordStore recordStore;

    /**
     * Seeded from the clock at class load, so each run gives a different sequence.
     */
    private static  Random      random              = new Random( System.currentTimeMillis() );

    /**
     * Arrow size and gap in pixels, used to place and size the scroll triangles in drawTextBox and
     * drawMenu.
     */
    private static  int         scrollArrowSize;
    private static  int         scrollMargin;
    private static  int         backgroundRed;
    private static  int         backgroundGreen;
    private static  int         backgroundBlue;
    private static  int         trackRed;
    private static  int         trackGreen;
    private static  int         trackBlue;
    private static  int         lineSpacing;
    private static  int         selectedRed;
    private static  int         selectedGreen;
    private static  int         selectedBlue;
    private static  int         focusRed;
    private static  int         focusGreen;
    private static  int         focusBlue;

    /**
     * Colour for disabled rows in drawMenu. The fields are public so that callers set them
     * directly.
     */
    public  static  int         disabledRed;
    public  static  int         disabledGreen;
    public  static  int         disabledBlue;
    /**
     * When true, updateMenu in multi-row mode steps over rows marked in itemDisabled as well as
     * null rows.
     */
    private static  boolean     skipDisabled;
    /**
     * When true, both wrap methods count spaces as zero width and join words with no space between
     * them.
     */
    public  static  boolean     tightWrap;

    /**
     * Extra top margin added to every list row position and to the bounds used for auto-scroll;
     * setTextTopMargin sets it.
     */
    private static  int         listOffset;

    /**
     * State of the one scrolling text box, filled by setupTextBox, read by drawTextBox and
     * updateTextBox, and partly cleared by closeTextBox.
     */
    private static  String[]    menuItems;
    private static  int         menuLeft;
    private static  int         menuTop;
    private static  int         menuWidth;
    private static  int         menuHeight;
    private static  int         menuFlags;

    private static  Font        menuFont;
    private static  int         menuStyle;
    private static  int         menuBlue;
    private static  int         menuGreen;
    private static  int         menuRed;

    /**
     * Vertical pixel shift of the text box lines. It starts at a centring offset of 0 or more and
     * goes down toward scrollLimit as the text scrolls.
     */
    private static  int         scrollOffset;
    private static  int         scrollLimit;
    /**
     * advanceBlink flips blinkOn every 500 ms. Up arrows are drawn in the on phase and down arrows
     * in the off phase, so the two alternate.
     */
    private static  boolean     blinkOn;
    private static  int         blinkTimer;
    private static  boolean     scrolling;

    /**
     * State of the one list, filled by setupList and cleared by closeMenu. A null entry in items
     * is neither drawn nor selectable, and the icon and disabled arrays are indexed by item index.
     */
    private static  String[]    items;
    private static  short[]     selectedIcons;
    private static  short[]     itemIcons;
    private static  short       checkIcon;
    private static  boolean[]   itemDisabled;

    private static  int         listX;
    private static  int         listY;
    private static  int         listWidth;
    private static  int         listHeight;
    private static  int         listFlags;

    private static  Font        listFont;
    private static  int         listStyle;
    private static  int         itemRed;
    private static  int         itemGreen;
    private static  int         itemBlue;

    /**
     * Pixel shift added to every row in multi-row mode. drawMenu and setMenuSelection move it to
     * bring the selected row into view.
     */
    private static  int         listScroll;
    private static  int         selectedIndex;
    /**
     * Index drawn in the focus colour when it is not the selected row; -1 means no mark.
     */
    private static  int         markedIndex;

    public  static  void setFrameColor( int r, int g, int b ) { colorRed = r; colorGreen = g; colorBlue = b; }

    /**
     * Repeats read until len bytes have arrived or a read returns no bytes. An IOException ends
     * the loop silently and leaves the rest of b unchanged.
     */
    private static void readFully( InputStream in, byte[] b, int off, int len ) {
        try { int n = 0; int count; do { count = in.read( b, n + off, len - n ); n += count; } while ((count > 0) & (n < len)); } catch (IOException e) { }
    }

    /**
     * Opens the resource named "/" followed by the decimal id, so id 39 opens "/39". The first
     * four bytes, decoded by GameData.readInt, are returned as the section length, and the caller
     * then reads that many bytes and calls closeStream.
     */
    public  static  int openResource( int resourceId ) {
        resourceStream = new DataInputStream( GameCore.game.getClass().getResourceAsStream( "/" + resourceId ) );
        byte[] b = new byte[ 4 ];
        readFully( resourceStream, b, 0, 4 );
        // The header bytes are not counted in readOffset, so the offset measures the body only.
        readOffset = 0; sectionLength = GameData.readInt( b, 0 );
        return sectionLength;
    }

    public  static  void closeStream() { try { resourceStream.close(); } catch (IOException e) { } resourceStream = null; }

    /**
     * Reads len bytes from the open resource and adds len to readOffset, whether or not that many
     * arrived.
     */
    private static  void readBytes( byte[] b, int off, int len  ) { readFully( resourceStream, b, 0, len ); readOffset += len; }

    /**
     * Reads a two-byte length prefix and then that many bytes as UTF-8; for example the prefix
     * 0x0003 followed by three ASCII bytes gives a three-character string. A resource must be
     * open, and the result is null if decoding throws.
     */
    public  static  String readString() {
        String retval = null;
        int len;
        // Masking makes the length unsigned, so a prefix of 0xFFFF means 65535 bytes instead of
        // -1.
        readFully( resourceStream, scratch, 0, 2 ); readOffset += 2; len = GameData.readShort( scratch, 0 ) & 0x0000ffff;
        byte[] b = new byte[ len ]; readBytes( b, 0, len );
        try { retval = new String( b, "UTF-8" ); } catch (IOException e) { }
        return retval;
    }

    /**
     * Opens the existing store without creating it and reads record 1, closing the store in the
     * finally block. Only a record of at least 127 bytes is decoded. A short record or any
     * RecordStoreException, such as a missing store, resets GameData to defaults. Returns true
     * only when saved settings were decoded.
     */
    public  static  boolean loadSettings() {
        boolean failed = false;
        try {
            recordStore = RecordStore.openRecordStore( "BrainTrainer", false );
            byte[] data;
            try { data = recordStore.getRecord( 1 ); } finally { recordStore.closeRecordStore(); }
            if (data.length >= 127) GameData.decodeSettings( data ); else failed = true;
        } catch (RecordStoreException e) { failed = true; }
        if (failed) GameData.resetSettings();
        return !failed;
    }

    /**
     * Deletes the store, encodes the settings into a fresh 127-byte array and writes it. In a
     * newly created store getNumRecords is 0, so addRecord is used and gives id 1, which
     * loadSettings reads. The setRecord branch covers a store that deleteStore could not remove. A
     * full store sets GameCore's error flag and message and returns false, and any other store
     * error only returns false.
     */
    public  static  boolean saveSettings() {
        deleteStore();
        byte[] data = new byte[ 127 ];
        GameData.encodeSettings( data );
        try {
            recordStore = RecordStore.openRecordStore( "BrainTrainer", true );
            try { if (recordStore.getNumRecords() == 0) recordStore.addRecord( data, 0, data.length ); else recordStore.setRecord( 1, data, 0, data.length ); }
            finally { recordStore.closeRecordStore(); }
        } catch (RecordStoreFullException e) { GameCore.errorShown = true; GameCore.errorMessage = GameData.errorText; return false; }
        catch (RecordStoreException e) { return false; }
        return true;
    }

    /**
     * Returns false if the store could not be deleted, for example because it did not exist.
     * saveSettings ignores the result.
     */
    private static  boolean deleteStore() {
        try { RecordStore.deleteRecordStore( "BrainTrainer" ); } catch (RecordStoreException e) { return false; }
        return true;
    }

    /**
     * Clearing the top four bits keeps the result in 0 to 268435455, so it is never negative and a
     * remainder taken from it is never negative either.
     */
    public  static  int nextRandom() { return random.nextInt() & 0x0fffffff; }

    public  static  String getText( String chars ) { return chars; }

    public  static  int fontHeight( Font font ) { return font.getHeight(); }

    public  static  void drawText( Graphics g, String text, int x, int y, int red, int green, int blue, int style ) {
        // Style bit 1 draws an outline in the colour from setFrameColor before the text. With bit 2 as
        // well it is drawn at four one-pixel offsets; otherwise there is one copy up and to the
        // left.
        boolean outlined = (style & 1) != 0;
        boolean fat = (style & 2) != 0;
        if (outlined) {
            g.setColor( colorRed, colorGreen, colorBlue );
            if (fat) { g.drawString( text, x - 1, y, 0 ); g.drawString( text, x, y - 1, 0 ); g.drawString( text, x + 1, y, 0 ); g.drawString( text, x, y + 1, 0 ); }
            else { g.drawString( text, x - 1, y - 1, 0 ); }
        }
        // The main text is drawn last so that it sits over the outline copies. Anchor 0 places the
        // top-left corner of the text at x, y.
        g.setColor( red, green, blue );
        g.drawString( text, x, y, 0 );
    }

    /**
     * Uses the font already set on g to move x left by half the string width; a 41-pixel string
     * drawn at x 100 starts at 80. The caller must set the font first for the centring to match
     * what is drawn.
     */
    public  static  void drawTextCentered( Graphics g, String text, int x, int y, int red, int green, int blue, int style ) {
        Font font = g.getFont();
        x -= font.stringWidth( text ) >> 1;
        drawText( g, text, x, y, red, green, blue, style );
    }

    public  static  void setColor( Graphics g, int color ) { g.setColor( color ); }

    public  static  void setColorRgb( Graphics g, int red, int green, int blue ) { g.setColor( red, green, blue ); }

    public  static  void fillRect( Graphics g, int x, int y, int width, int height ) { g.fillRect( x, y, width, height ); }

    /**
     * A sprite frame (47 or more) is mapped to its base image through column 0 of its spriteTable
     * row; frame 50, for example, uses spriteTable[3][0]. Only base images below 39 are
     * reference-counted and loaded, from the resource "/" followed by the frame number. A failed
     * load leaves the cache slot null. Every call with a non-negative frame steps the progress
     * display, even when the image was already cached.
     */
    public  static  void loadImage( int frame ) {
        if (frame >= 0) {
            if (frame >= 47) frame = GameData.spriteTable[ frame - 47 ][ 0 ];
            if (frame < 39) {
                GameData.imageRefs[ frame ]++;
                // Only the first reference creates the Image; later calls just raise the count.
                if (GameData.imageRefs[ frame ] == 1) {
                    try {
                        GameData.imageCache[ frame ] = Image.createImage( "/" + frame );
                    } catch (IOException e) { }
                }
            }
            if (GameCore.showProgress) GameCore.stepProgress();
        }
    }

    /**
     * Reverses loadImage: it lowers the count, never below zero, and drops the cached Image when
     * the count reaches zero. Each loadImage needs one matching release, or the image stays cached
     * or is dropped too early.
     */
    public  static  void releaseImage( int frame ) {
        if (frame >= 0) {
            if (frame >= 47) frame = GameData.spriteTable[ frame - 47 ][ 0 ];
            if (GameData.imageRefs[ frame ] > 0) GameData.imageRefs[ frame ]--;
            if (GameData.imageRefs[ frame ] == 0) GameData.imageCache[ frame ] = null;
        }
    }

    /**
     * A spriteTable row holds the base image, source x, source y, width, height and flip flags,
     * with optional x and y anchor offsets in columns 6 and 7 that are subtracted from the target
     * position. A width or height of -1 means the full size of the base image. A plain frame is
     * drawn whole with its top-left corner at x, y, and its image must be cached.
     */
    public  static  void drawImage( Graphics g, int frame, int x, int y ) {
        if (frame >= 0) {
            if (frame >= 47) {
                int index = frame - 47;
                short sourceFrame = GameData.spriteTable[ index ][ 0 ];
                short sourceX = GameData.spriteTable[ index ][ 1 ];
                short sourceY = GameData.spriteTable[ index ][ 2 ];
                int width = GameData.spriteTable[ index ][ 3 ];
                int height = GameData.spriteTable[ index ][ 4 ];
                int flip = GameData.spriteTable[ index ][ 5 ];
                // Rows may have 6, 7 or 8 columns, so each offset is read only when its column
                // exists.
                if (GameData.spriteTable[ index ].length >= 7) x -= GameData.spriteTable[ index ][ 6 ];
                if (GameData.spriteTable[ index ].length >= 8) y -= GameData.spriteTable[ index ][ 7 ];
                if (width == -1) width = imageWidth( sourceFrame );
                if (height == -1) height = imageHeight( sourceFrame );
                drawImageTransformed( g, sourceFrame, x, y, sourceX, sourceY, width, height, flip );
            } else {
                g.drawImage( GameData.imageCache[ frame ], x, y, 0 );
            }
        }
    }

    /**
     * Same lookup as drawImage, except that the flip flags come from the caller instead of column
     * 5 of the row.
     */
    public  static  void drawSprite( Graphics g, int frame, int x, int y, int flip ) {
        if (frame >= 0) {
            if (frame >= 47) {
                int index = frame - 47;
                short sourceFrame = GameData.spriteTable[ index ][ 0 ];
                short sourceX = GameData.spriteTable[ index ][ 1 ];
                short sourceY = GameData.spriteTable[ index ][ 2 ];
                int width = GameData.spriteTable[ index ][ 3 ];
                int height = GameData.spriteTable[ index ][ 4 ];
                if (GameData.spriteTable[ index ].length >= 7) x -= GameData.spriteTable[ index ][ 6 ];
                if (GameData.spriteTable[ index ].length >= 8) y -= GameData.spriteTable[ index ][ 7 ];
                if (width == -1) width = imageWidth( sourceFrame );
                if (height == -1) height = imageHeight( sourceFrame );
                drawImageTransformed( g, sourceFrame, x, y, sourceX, sourceY, width, height, flip );
            } else {
                // Whole images also go through the transform path, so the flip flags
                // apply to them.
                drawImageTransformed( g, frame, x, y, 0, 0, imageWidth( frame ), imageHeight( frame ), flip );
            }
        }
    }

    /**
     * Returns 0 for a negative frame. A sprite with an explicit width answers from the table
     * without its image. Otherwise the cached base image is measured, so it must already be
     * loaded.
     */
    public  static  int imageWidth( int frame ) {
        if (frame < 0) return 0;
        if (frame >= 47) {
            int width;
            int index = frame - 47;
            frame = GameData.spriteTable[ index ][ 0 ];
            if ((width = GameData.spriteTable[ index ][ 3 ]) != -1) return width;
        }
        return GameData.imageCache[ frame ].getWidth();
    }

    /**
     * Same rules as imageWidth, using column 4 of the row and the image height.
     */
    public  static  int imageHeight( int frame ) {
        if (frame < 0) return 0;
        if (frame >= 47) {
            int height;
            int index = frame - 47;
            frame = GameData.spriteTable[ index ][ 0 ];
            if ((height = GameData.spriteTable[ index ][ 4 ]) != -1) return height;
        }
        return GameData.imageCache[ frame ].getHeight();
    }

    /**
     * Each edge of the rectangle replaces the matching edge of the current clip only if it falls
     * inside that clip, so a rectangle that overlaps the clip is cut down to the overlap. For
     * example, with a clip spanning x 0 to 100 and a rectangle at x -10 with width 30, the new
     * clip spans 0 to 20. When the result has no area, the clip becomes one pixel at x, y and the
     * method returns false.
     */
    public  static  boolean clipTo( Graphics g, int x, int y, int width, int height ) {
        int right = x + width;
        int bottom = y + height;
        int clipLeft = g.getClipX();
        int clipTop = g.getClipY();
        int clipRight = clipLeft + g.getClipWidth();
        int clipBottom = clipTop + g.getClipHeight();
        int newLeft = clipLeft;
        int newTop = clipTop;
        int newRight = clipRight;
        int newBottom = clipBottom;
        if (x >= clipLeft && x < clipRight) newLeft = x;
        if (right >= clipLeft && right < clipRight) newRight = right;
        if (y >= clipTop && y < clipBottom) newTop = y;
        if (bottom >= clipTop && bottom < clipBottom) newBottom = bottom;
        width = newRight - newLeft;
        height = newBottom - newTop;
        if (width > 0 && height > 0) { g.setClip( newLeft, newTop, width, height ); return true; }
        g.setClip( x, y, 1, 1 );
        return false;
    }

    /**
     * Draws the region sourceX, sourceY, width by height of a base image with its top-left corner
     * at x, y, by clipping and shifting the whole image. Nothing is drawn unless the target
     * rectangle overlaps the current clip; with width 20 and a clip starting at 0, x must be above
     * -20. Flip bit 1 takes priority, so when both bits are set only the horizontal flip happens.
     */
    public  static  void drawImageTransformed( Graphics g, int frame, int x, int y, int sourceX, int sourceY, int width, int height, int flip ) {
        if (frame >= 47) frame = GameData.spriteTable[ frame - 47 ][ 0 ];
        if (x > g.getClipX() - width && y > g.getClipY() - height && x < g.getClipX() + g.getClipWidth() && y < g.getClipY() + g.getClipHeight()) {
            // Mirrors the image one column at a time, using one clip and one drawImage per column.
            // Column ix shows source column sourceX + width - 1 - ix: with width 3 and sourceX 0,
            // column 0 shows source column 2 because the image is drawn at x - 2.
            if ((flip & 1) != 0) { // Horizontal flip.
                if (frame >= 47) frame = GameData.spriteTable[ frame - 47 ][ 0 ];
                for (int ix = 0; ix < width; ix++) {
                    int clipX1 = g.getClipX();
                    int clipY1 = g.getClipY();
                    int clipW1 = g.getClipWidth();
                    int clipH1 = g.getClipHeight();
                    clipTo( g, x + ix, y, 1, height );
                    // Columns outside the saved clip are skipped, so they cost no drawImage call.
                    if (x + ix >= clipX1 && x + ix < clipX1 + clipW1) {
                        g.drawImage( GameData.imageCache[ frame ], (x + ix) - (sourceX + width - 1 - ix), y - sourceY, 0 );
                    }
                    // The clip is restored after every column, so the next column is clipped from
                    // the caller's clip and not from this one-pixel strip.
                    g.setClip( clipX1, clipY1, clipW1, clipH1 );
                }
            } else if ((flip & 2) != 0) { // Vertical flip.
                if (frame >= 47) frame = GameData.spriteTable[ frame - 47 ][ 0 ];
                // Mirrors the image one row at a time: row iy shows source row sourceY + height -
                // 1 - iy, in the same way as the columns above.
                for (int iy = 0; iy < height; iy++) {
                    int clipX1 = g.getClipX();
                    int clipY1 = g.getClipY();
                    int clipW1 = g.getClipWidth();
                    int clipH1 = g.getClipHeight();
                    clipTo( g, x, y + iy, width, 1 );
                    if (y + iy >= clipY1 && y + iy < clipY1 + clipH1) {
                        g.drawImage( GameData.imageCache[ frame ], x - sourceX, (y + iy) - (sourceY + height - 1 - iy), 0 );
                    }
                    g.setClip( clipX1, clipY1, clipW1, clipH1 );
                }
            } else {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                // The clip limits the drawing to the target rectangle, and shifting the image by
                // the source offset lines up the wanted region with x, y.
                clipTo( g, x, y, width, height );
                g.drawImage( GameData.imageCache[ frame ], x - sourceX, y - sourceY, 0 );
                g.setClip( clipX, clipY, clipW, clipH );
            }
        }
    }

    public  static  void loadMusic( int index ) {
        // Always loads resource 39 whatever index is given. The bytes stay cached until
        // unloadMusic clears them.
        if (GameData.music[ 39 ] == null) {
            // The length from the resource header sizes the buffer, so the whole body is read in a
            // single call.
            byte[] input = new byte[ openResource( 39 ) ];
            readBytes( input, 0, input.length );
            closeStream();
            GameData.music[ 39 ] = input;
        }
    }

    /**
     * Clears slot 39 whatever index is given, matching the one slot that loadMusic fills.
     */
    public  static  void unloadMusic( int index ) {
        GameData.music[ 39 ] = null;
    }

    /**
     * Resets the current-track and loop state before releasing the player. Stop, deallocate and
     * close run in that order, any exception they throw is ignored, and the player is set to null
     * either way.
     */
    public  static  void stopMusic() {
        GameCore.currentMusic = -1;
        GameCore.musicLoop = false;
        if (GameCore.player != null) {
            try {
                GameCore.player.stop();
                GameCore.player.deallocate();
                GameCore.player.close();
            } catch (Exception e) { }
        }
        GameCore.player = null;
    }

    public  static  void setBackgroundColor( int red, int green, int blue ) { backgroundRed = 255; backgroundGreen = 255; backgroundBlue = 255; }

    public  static  void setTrackColor( int red, int green, int blue ) { trackRed = 100; trackGreen = 100; trackBlue = 100; }

    public  static  void setScrollSizes( int margin, int arrowSize ) { scrollMargin = 5; scrollArrowSize = 8; }

    /**
     * Colour of the selected row in drawMenu's multi-row mode.
     */
    public  static  void setHighlightColor( int red, int green, int blue ) { selectedRed = red; selectedGreen = green; selectedBlue = blue; }

    public  static  void setFocusColor( int red, int green, int blue ) { focusRed = 255; focusGreen = 255; focusBlue = 0; }

    /**
     * Extra pixels added to the font height to give the line pitch of both the text box and the
     * list.
     */
    public  static  void setLineSpacing( int n ) { lineSpacing = n; }

    /**
     * Returns the same array when it already holds count or fewer slots. Otherwise it copies the
     * first count strings into an exact-size array and clears them in the source.
     */
    private static  String[] trimArray( String[] array, int count ) {
        if (count >= array.length) return array;
        String[] output = new String[ count ];
        for (int i = 0; i < count; i++) { output[ i ] = array[ i ]; array[ i ] = null; }
        return output;
    }

    /**
     * Doubles the array when count reaches its length, for example from 8 to 16 to 32, clears the
     * old slots and requests a collection. The line is stored at index count. The caller
     * increments count and must keep the returned array, which may be new.
     */
    private static  String[] appendLine( String[] lines, String line, int count ) {
        if (count >= lines.length) {
            String[] input = lines;
            int oldLength = lines.length;
            lines = new String[ oldLength << 1 ];
            for (int i = 0; i < oldLength; i++) {
                lines[ i ] = input[ i ];
                input[ i ] = null;
            }
            System.gc();
        }
        lines[ count ] = line;
        return lines;
    }

    /**
     * Splits on spaces and on '=', where '=' forces a line break after the word before it. A word
     * goes on the current line unless the line width plus one space plus the word width would
     * reach wrapWidth; in that case the line is emitted and the word starts a new one, even when
     * the word alone is wider than wrapWidth. An empty string gives an array of length zero.
     */
    public  static  String[] wrapText( String str, int wrapWidth, Font font ) {
        String[] lines = new String[ 8 ];
        int count = 0;
        StringBuffer word = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int spaceWidth = tightWrap ? 0 : font.stringWidth( " " );
        for (int i = 0; i < str.length(); i++) {
            boolean end = i == str.length() - 1;
            char c = str.charAt( i );
            if (c == ' ' || c == '=' || end) {
                // The last character belongs to the word only when it is not a separator, because
                // reaching the end flushes the word in the same step.
                if (c == '=' || c == ' ' || !end) { } else word.append( c );
                String wordStr = word.toString();
                int wordWidth = font.stringWidth( wordStr );
                if (font.stringWidth( line.toString() ) + spaceWidth + wordWidth >= wrapWidth) {
                    if (line.length() > 0) {
                        lines = appendLine( lines, line.toString(), count++ );
                        line.delete( 0, line.length() );
                    }
                    line.append( wordStr );
                } else {
                    if (!tightWrap && line.length() > 0) line.append( ' ' );
                    line.append( wordStr );
                }
                // The line is emitted after the word is added, so two '=' in a row produce a blank
                // line.
                if (c == '=') {
                    lines = appendLine( lines, line.toString(), count++ );
                    line.delete( 0, line.length() );
                }
                word.delete( 0, word.length() );
            } else {
                word.append( c );
            }
        }
        // Emits whatever text is left on the last line after the loop.
        if (line.length() > 0) {
            lines = appendLine( lines, line.toString(), count++ );
            line.delete( 0, line.length() );
        }
        return trimArray( lines, count );
    }

    /**
     * Applies the same wrapping rules as wrapText, measured with the BitmapFont instead of a
     * device Font, and requests a collection after each emitted line and at the end.
     */
    public  static  String[] wrapTextMeasured( String str, int wrapWidth, BitmapFont font ) {
        String[] lines = new String[ 8 ];
        int count = 0;
        StringBuffer word = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int spaceWidth = tightWrap ? 0 : font.measureWidth( " " );
        for (int i = 0; i < str.length(); i++) {
            boolean end = i == str.length() - 1;
            char c = str.charAt( i );
            if (c == ' ' || c == '=' || end) {
                if (c == '=' || c == ' ' || !end) { } else word.append( c );
                String wordStr = word.toString();
                int wordWidth = font.measureWidth( wordStr );
                if (font.measureWidth( line.toString() ) + spaceWidth + wordWidth >= wrapWidth) {
                    if (line.length() > 0) {
                        lines = appendLine( lines, line.toString(), count++ );
                        System.gc();
                        line.delete( 0, line.length() );
                    }
                    line.append( wordStr );
                } else {
                    if (!tightWrap && line.length() > 0) line.append( ' ' );
                    line.append( wordStr );
                }
                if (c == '=') {
                    lines = appendLine( lines, line.toString(), count++ );
                    System.gc();
                    line.delete( 0, line.length() );
                }
                word.delete( 0, word.length() );
            } else {
                word.append( c );
            }
        }
        if (line.length() > 0) {
            lines = appendLine( lines, line.toString(), count++ );
            System.gc();
            line.delete( 0, line.length() );
        }
        String[] result = trimArray( lines, count );
        System.gc();
        return result;
    }

    /**
     * Replaces only the first '$' and copies later ones as they are; "Score: $ of $" with "7"
     * gives "Score: 7 of $". A string with no '$' comes back unchanged.
     */
    public  static  String replaceDollar( String str, String value ) {
        char[] chars = str.toCharArray();
        StringBuffer buf = new StringBuffer();
        boolean done = false;
        for (int i = 0; i < chars.length; i++) {
            if (done || chars[ i ] != '$') buf.append( chars[ i ] );
            else {
                done = true;
                buf.append( value );
            }
        }
        return buf.toString();
    }

    /**
     * Turns value into decimal text and puts it in place of the first '$', so "Level $" with 3
     * gives "Level 3".
     */
    public  static  String formatNumber( String str, int value ) {
        return replaceDollar( str, "" + value );
    }

    private static  int menuLineHeight() { return menuFont.getHeight() + lineSpacing; }

    public  static  void setupTextBox( String[] items, int x, int y, int width, int height, int rows, Font menuFont, int align, int red, int green, int blue, boolean tight ) {
        // Keeps 18 pixels free at the bottom of the box.
        height -= 18;
        AdvBrainTrainer.menuItems = items;
        AdvBrainTrainer.menuLeft = x;
        AdvBrainTrainer.menuTop = y;
        AdvBrainTrainer.menuWidth = width;
        AdvBrainTrainer.menuHeight = height;
        // Centered lines, vertically centered block, scroll arrows.
        AdvBrainTrainer.menuFlags = 1 | 2 | 4;
        AdvBrainTrainer.menuFont = menuFont;
        AdvBrainTrainer.menuRed = 255;
        AdvBrainTrainer.menuGreen = 255;
        AdvBrainTrainer.menuBlue = 255;
        AdvBrainTrainer.menuStyle = 0;
        // Centres the block using the bare font height without lineSpacing. With a height of 82
        // after the 18-pixel cut, a 12-pixel font and 4 lines, (82 - 48) >> 1 gives 17. The
        // subtraction happens before the shift.
        AdvBrainTrainer.scrollOffset = (AdvBrainTrainer.menuFlags & 2) != 0 ? (AdvBrainTrainer.menuHeight - (AdvBrainTrainer.menuFont.getHeight() * AdvBrainTrainer.menuItems.length) >> 1) : 0;
        // Text taller than the box starts at the top instead of at a negative offset.
        if (AdvBrainTrainer.scrollOffset < 0) AdvBrainTrainer.scrollOffset = 0;
        AdvBrainTrainer.scrolling = false;
        // Lowest allowed scrollOffset, at which the last line touches the bottom; 10 lines of 14
        // pixels in an 82-pixel box give -58. A value of 0 or more means nothing can scroll down.
        AdvBrainTrainer.scrollLimit = -AdvBrainTrainer.menuItems.length * menuLineHeight() + AdvBrainTrainer.menuHeight;
    }

    /**
     * Drops the box's lines and font. drawTextBox and updateTextBox need a new setupTextBox after
     * this.
     */
    public  static  void closeTextBox() {
        AdvBrainTrainer.menuItems = null;
        AdvBrainTrainer.menuFont = null;
    }

    /**
     * Clips to the box, draws the lines from the scrolled top one line pitch apart, and stops at
     * the first line that starts below the box. Lines entirely above the top are skipped but still
     * advance the position. The caller's clip is saved first and restored at the end.
     */
    public  static  void drawTextBox( Graphics g ) {
        int itemTop = AdvBrainTrainer.menuTop + AdvBrainTrainer.scrollOffset;
        int i = 0;
        int numItems = AdvBrainTrainer.menuItems.length;
        int lineHeight = AdvBrainTrainer.menuLineHeight();
        boolean centered = (AdvBrainTrainer.menuFlags & 1) != 0;
        g.setFont( AdvBrainTrainer.menuFont );
        int clipLeftSaved = g.getClipX();
        int clipTopSaved = g.getClipY();
        int clipWidthSaved = g.getClipWidth();
        int clipHeightSaved = g.getClipHeight();
        g.setClip( AdvBrainTrainer.menuLeft, AdvBrainTrainer.menuTop, AdvBrainTrainer.menuWidth + (AdvBrainTrainer.scrolling ? AdvBrainTrainer.scrollArrowSize << 1 : 0), AdvBrainTrainer.menuHeight );
        while (i < numItems && itemTop < AdvBrainTrainer.menuTop + AdvBrainTrainer.menuHeight) {
            if (itemTop + lineHeight > AdvBrainTrainer.menuTop) {
                if (centered) drawTextCentered( g, AdvBrainTrainer.menuItems[ i ], AdvBrainTrainer.menuLeft + (AdvBrainTrainer.menuWidth / 2), itemTop, AdvBrainTrainer.menuRed, AdvBrainTrainer.menuGreen, AdvBrainTrainer.menuBlue, AdvBrainTrainer.menuStyle );
                else drawText( g, AdvBrainTrainer.menuItems[ i ], AdvBrainTrainer.menuLeft, itemTop, AdvBrainTrainer.menuRed, AdvBrainTrainer.menuGreen, AdvBrainTrainer.menuBlue, AdvBrainTrainer.menuStyle );
            }
            i++;
            itemTop += lineHeight;
        }
        if ((AdvBrainTrainer.menuFlags & 4) != 0) {
            // When not scrolling, the arrows sit inside the right edge of the box, moved in by the
            // arrow size plus the margin.
            int arrowX = AdvBrainTrainer.menuLeft + AdvBrainTrainer.menuWidth + (AdvBrainTrainer.scrolling ? AdvBrainTrainer.scrollArrowSize : -AdvBrainTrainer.scrollArrowSize - AdvBrainTrainer.scrollMargin);
            // Each arrow is a track-coloured triangle with a smaller background-coloured triangle
            // drawn one pixel inward, which leaves an outline.
            if (AdvBrainTrainer.scrollOffset < 0 && AdvBrainTrainer.blinkOn) {
                int arrowY = AdvBrainTrainer.menuTop + AdvBrainTrainer.scrollMargin;
                g.setColor( AdvBrainTrainer.trackRed, AdvBrainTrainer.trackGreen, AdvBrainTrainer.trackBlue );
                drawTriangle( g, arrowX, arrowY, AdvBrainTrainer.scrollArrowSize, 0 );
                g.setColor( AdvBrainTrainer.backgroundRed, AdvBrainTrainer.backgroundGreen, AdvBrainTrainer.backgroundBlue );
                drawTriangle( g, arrowX, arrowY + 1, AdvBrainTrainer.scrollArrowSize - 2, 0 );
            }
            // The down arrow appears in the off blink phase whenever the text can still scroll
            // further down.
            if (AdvBrainTrainer.scrollOffset > AdvBrainTrainer.scrollLimit && !AdvBrainTrainer.blinkOn) {
                int arrowY = (AdvBrainTrainer.menuTop + AdvBrainTrainer.menuHeight) - 1 - AdvBrainTrainer.scrollMargin;
                g.setColor( AdvBrainTrainer.trackRed, AdvBrainTrainer.trackGreen, AdvBrainTrainer.trackBlue );
                drawTriangle( g, arrowX, arrowY, AdvBrainTrainer.scrollArrowSize, 1 );
                g.setColor( AdvBrainTrainer.backgroundRed, AdvBrainTrainer.backgroundGreen, AdvBrainTrainer.backgroundBlue );
                drawTriangle( g, arrowX, arrowY - 1, AdvBrainTrainer.scrollArrowSize - 2, 1 );
            }
        }
        g.setClip( clipLeftSaved, clipTopSaved, clipWidthSaved, clipHeightSaved );
    }

    /**
     * Pad bit 1 moves the text one line pitch toward its start, stopping at 0, and bit 2 moves it
     * toward scrollLimit. Only one direction applies per call and bit 1 wins. With a 14-pixel
     * pitch and an offset of -10, bit 1 gives 4, which is clamped to 0. The blink timer advances
     * on every call.
     */
    public  static  void updateTextBox( int pad, int deltaTime ) {
        int lineHeight = AdvBrainTrainer.menuLineHeight();
        if ((AdvBrainTrainer.menuFlags & 4) != 0) {
            if ((pad & 1) != 0 && AdvBrainTrainer.scrollOffset < 0) {
                AdvBrainTrainer.scrollOffset += lineHeight;
                if (AdvBrainTrainer.scrollOffset > 0) AdvBrainTrainer.scrollOffset = 0;
            } else if ((pad & 2) != 0 && AdvBrainTrainer.scrollOffset > AdvBrainTrainer.scrollLimit) {
                AdvBrainTrainer.scrollOffset -= lineHeight;
                if (AdvBrainTrainer.scrollOffset < AdvBrainTrainer.scrollLimit) AdvBrainTrainer.scrollOffset = AdvBrainTrainer.scrollLimit;
            }
        }
        advanceBlink( deltaTime );
    }

    /**
     * Draws size lines from the tip at x, y, each one pixel longer at both ends than the last, so
     * size 8 gives a 15-pixel base. Side 0 points up, 1 down, 2 left and 3 right; any other value
     * draws nothing.
     */
    private static  void drawTriangle( Graphics g, int x, int y, int size, int side ) {
        int i = 0;
        while (i < size) {
            switch (side) {
                case 0: g.drawLine( x - i, y + i, x + i, y + i ); break;
                case 1: g.drawLine( x - i, y - i, x + i, y - i ); break;
                case 2: g.drawLine( x + i, y - i, x + i, y + i ); break;
                case 3: g.drawLine( x - i, y - i, x - i, y + i ); break;
            }
            i++;
        }
    }

    /**
     * Once 500 ms have built up, the timer goes back to 0 and any extra time is dropped, so each
     * phase lasts at least half a second.
     */
    private static  void advanceBlink( int deltaTime ) {
        AdvBrainTrainer.blinkTimer += deltaTime;
        if (AdvBrainTrainer.blinkTimer >= 500) {
            AdvBrainTrainer.blinkTimer = 0;
            AdvBrainTrainer.blinkOn = !AdvBrainTrainer.blinkOn;
        }
    }

    private static  int listLineHeight() { return listFont.getHeight() + lineSpacing; }

    /**
     * Builds a list through setupList with flags 5, which selects centred rows and wrap-around
     * selection with multi-row layout because bit 2 is clear. The list has no icons, white text
     * and the 18-pixel height reduction.
     */
    public  static  void setupMenuSimple( String[] items, int x, int y, int width, int height, int rows, Font menuFont, int align, int red, int green, int blue, boolean tight ) {
        setupList( items, null, null, null, (short) -1, true, x, y, width, height, 5, menuFont, 255, 255, 255, 0, true );
    }

    /**
     * Flag bit 1 centres the rows, bit 2 shows a single item with left and right arrows instead of
     * rows, and bit 4 lets the selection wrap from one end to the other. When reduced is true, 18
     * pixels come off the height. items must hold at least one non-null entry.
     */
    public  static  void setupList( String[] items, short[] selectedIcons, short[] itemIcons, boolean[] disabled, short checkIcon, boolean skipDisabled, int x, int y, int width, int height, int listFlags, Font listFont, int red, int green, int blue, int style, boolean reduced ) {
        if (reduced) height -= 18;
        AdvBrainTrainer.checkIcon = -1;
        AdvBrainTrainer.itemDisabled = disabled;
        AdvBrainTrainer.skipDisabled = skipDisabled;
        AdvBrainTrainer.selectedIcons = selectedIcons;
        AdvBrainTrainer.itemIcons = itemIcons;
        int i;
        // Icons are loaded here and released in closeMenu, so each setupList needs a matching
        // closeMenu to keep the counts balanced.
        if (AdvBrainTrainer.selectedIcons != null) { for (i = 0; i < AdvBrainTrainer.selectedIcons.length; i++) GameCore.loadAnimation( AdvBrainTrainer.selectedIcons[ i ] ); }
        if (AdvBrainTrainer.itemIcons != null) { for (i = 0; i < AdvBrainTrainer.itemIcons.length; i++) GameCore.loadAnimation( AdvBrainTrainer.itemIcons[ i ] ); }
        AdvBrainTrainer.items = items;
        AdvBrainTrainer.listX = x;
        AdvBrainTrainer.listY = y;
        AdvBrainTrainer.listWidth = width;
        AdvBrainTrainer.listHeight = height;
        AdvBrainTrainer.listFlags = listFlags;
        AdvBrainTrainer.listFont = listFont;
        AdvBrainTrainer.itemRed = red;
        AdvBrainTrainer.itemGreen = green;
        AdvBrainTrainer.itemBlue = blue;
        AdvBrainTrainer.listStyle = style;
        AdvBrainTrainer.selectedIndex = 0;
        i = 0;
        // The selection starts on the first non-null item. Disabled items are not skipped here, so
        // it can start on one.
        while (AdvBrainTrainer.items[ AdvBrainTrainer.selectedIndex ] == null) {
            i++;
            AdvBrainTrainer.selectedIndex = i;
        }
        // In multi-row mode the non-null rows are centred; a height of 100, a 16-pixel pitch and 4
        // rows give (100 - 64) >> 1 = 18. A list taller than the area starts at 0. Single-row mode
        // keeps the listScroll it had before.
        if ((AdvBrainTrainer.listFlags & 2) == 0) {
            int itemCount = 0;
            for (i = 0; i < AdvBrainTrainer.items.length; i++) {
                if (items[ i ] != null) itemCount++;
            }
            int lineHeight = listLineHeight();
            AdvBrainTrainer.listScroll = AdvBrainTrainer.listHeight - (lineHeight * itemCount) >> 1;
            if (AdvBrainTrainer.listScroll < 0) AdvBrainTrainer.listScroll = 0;
        }
        AdvBrainTrainer.markedIndex = -1;
    }

    /**
     * Unloads the same icon arrays that setupList loaded, plus checkIcon when it is not negative,
     * then drops the list's references. drawMenu and updateMenu need a new setupList after this.
     */
    public  static  void closeMenu() {
        int i;
        if (selectedIcons != null) { for (i = 0; i < selectedIcons.length; i++) GameCore.unloadAnimation( selectedIcons[ i ] ); }
        if (itemIcons != null) { for (i = 0; i < itemIcons.length; i++) GameCore.unloadAnimation( itemIcons[ i ] ); }
        if (checkIcon >= 0) GameCore.unloadAnimation( checkIcon );
        AdvBrainTrainer.selectedIcons = null;
        AdvBrainTrainer.itemIcons = null;
        AdvBrainTrainer.itemDisabled = null;
        AdvBrainTrainer.items = null;
        AdvBrainTrainer.listFont = null;
    }

    /**
     * In multi-row mode this finds the row position of index by counting only the non-null items
     * before it. When that row would fall below the last full line slot, listScroll is set so that
     * it sits just above that slot. With listY 0, no margin, a height of 80, a 16-pixel pitch and
     * index 6, itemY is 96, listScroll becomes 64 - 96 - 1 = -33, and the row draws at 63. A row
     * that already fits leaves listScroll unchanged.
     */
    public  static  void setMenuSelection( int index ) {
        int startY = AdvBrainTrainer.listY + AdvBrainTrainer.listOffset;
        if ((listFlags & 2) == 0) {
            int lineHeight = listLineHeight();
            int itemY = startY;
            // Counts only non-null items, matching how drawMenu lays out the rows.
            for (int i = 0; i < index; i++) {
                if (AdvBrainTrainer.items[ i ] != null) itemY += lineHeight;
            }
            if (itemY < startY) AdvBrainTrainer.listScroll = startY - itemY;
            else if (itemY >= (startY + AdvBrainTrainer.listHeight) - lineHeight) AdvBrainTrainer.listScroll = ((AdvBrainTrainer.listY + AdvBrainTrainer.listHeight) - lineHeight) - itemY - 1;
        }
        AdvBrainTrainer.selectedIndex = index;
    }

    /**
     * Sets the margin added to each row's y and to the top bound that drawMenu uses for
     * auto-scroll.
     */
    public  static  void setTextTopMargin( int listOffset ) {
        AdvBrainTrainer.listOffset = listOffset;
    }

    /**
     * The marked row is drawn in the focus colour unless it is also selected; -1 clears the mark.
     */
    public  static  void setMenuMark( int index ) {
        AdvBrainTrainer.markedIndex = index;
    }

    /**
     * Single-row mode shows only the selected item, with blinking side arrows where a non-null
     * item exists further left or right, without regard to wrap-around. Multi-row mode draws each
     * non-null item one line pitch apart, shifted by listScroll, and also nudges listScroll toward
     * the selected row. Scrolling therefore advances only while drawMenu is called each frame. The
     * caller's clip is restored at the end.
     */
    public  static  void drawMenu( Graphics g ) {
        boolean singleSelect = (AdvBrainTrainer.listFlags & 2) != 0;
        int clipLeftSaved = g.getClipX();
        int clipTopSaved = g.getClipY();
        int clipWidthSaved = g.getClipWidth();
        int clipHeightSaved = g.getClipHeight();
        g.setClip( AdvBrainTrainer.listX, AdvBrainTrainer.listY, AdvBrainTrainer.listWidth, AdvBrainTrainer.listHeight );
        int offsetY = AdvBrainTrainer.listY + AdvBrainTrainer.listOffset;
        int i;
        boolean centered = (AdvBrainTrainer.listFlags & 1) != 0;
        if (singleSelect) {
            String item = AdvBrainTrainer.items[ AdvBrainTrainer.selectedIndex ];
            int itemWidth = AdvBrainTrainer.listFont.stringWidth( item );
            // The side arrows are placed on the first line, raised by the arrow size from its
            // bottom.
            int arrowY = AdvBrainTrainer.listY + (listLineHeight() - AdvBrainTrainer.scrollArrowSize);
            int arrowRightX;
            int arrowLeftX;
            if (centered) {
                int itemX = AdvBrainTrainer.listX + (AdvBrainTrainer.listWidth / 2);
                // The icon is drawn before the text, at the middle height of the current font, so
                // the text appears over it.
                if (AdvBrainTrainer.selectedIcons != null) GameCore.drawAnimation( g, GameCore.frameDelta, AdvBrainTrainer.selectedIcons[ AdvBrainTrainer.selectedIndex ], itemX, offsetY + (g.getFont().getHeight() >> 1), 0L, true);
                drawTextCentered( g, item, itemX, offsetY - 2, AdvBrainTrainer.itemRed, AdvBrainTrainer.itemGreen, AdvBrainTrainer.itemBlue, AdvBrainTrainer.listStyle );
                itemX = AdvBrainTrainer.listX + ((AdvBrainTrainer.listWidth - itemWidth) >> 1);
                arrowRightX = itemX + itemWidth + AdvBrainTrainer.scrollMargin;
                arrowLeftX = itemX - (AdvBrainTrainer.scrollArrowSize + AdvBrainTrainer.scrollMargin);
            } else {
                int itemX = AdvBrainTrainer.listX + AdvBrainTrainer.scrollArrowSize + AdvBrainTrainer.scrollMargin;
                if (AdvBrainTrainer.selectedIcons != null) GameCore.drawAnimation( g, GameCore.frameDelta, AdvBrainTrainer.selectedIcons[ AdvBrainTrainer.selectedIndex ], itemX, offsetY + (g.getFont().getHeight() >> 1), 0L, true );
                drawText( g, item, itemX, offsetY - 2, AdvBrainTrainer.itemRed, AdvBrainTrainer.itemGreen, AdvBrainTrainer.itemBlue, AdvBrainTrainer.listStyle );
                arrowLeftX = AdvBrainTrainer.listX;
                arrowRightX = AdvBrainTrainer.listX + itemWidth + (AdvBrainTrainer.scrollMargin << 1) + AdvBrainTrainer.scrollArrowSize;
            }
            if (AdvBrainTrainer.blinkOn) {
                boolean itemToLeft = false;
                i = AdvBrainTrainer.selectedIndex;
                // Searches left for any non-null item; a null-only run up to index 0 means no left
                // arrow.
                while (i > 0) { i--; if (i >= 0 && AdvBrainTrainer.items[ i ] != null) { itemToLeft = true; break; } }
                boolean itemToRight = false;
                i = AdvBrainTrainer.selectedIndex;
                while (i < AdvBrainTrainer.items.length - 1) { i++; if (i <= AdvBrainTrainer.items.length - 1 && AdvBrainTrainer.items[ i ] != null) { itemToRight = true; break; } }
                if (itemToLeft) { g.setColor( AdvBrainTrainer.trackRed, AdvBrainTrainer.trackGreen, AdvBrainTrainer.trackBlue ); drawTriangle( g, arrowLeftX, arrowY, AdvBrainTrainer.scrollArrowSize, 2 ); g.setColor( AdvBrainTrainer.backgroundRed, AdvBrainTrainer.backgroundGreen, AdvBrainTrainer.backgroundBlue ); drawTriangle( g, arrowLeftX + 1, arrowY, AdvBrainTrainer.scrollArrowSize - 2, 2 ); }
                if (itemToRight) { g.setColor( AdvBrainTrainer.trackRed, AdvBrainTrainer.trackGreen, AdvBrainTrainer.trackBlue ); drawTriangle( g, arrowRightX + AdvBrainTrainer.scrollArrowSize, arrowY, AdvBrainTrainer.scrollArrowSize, 3 ); g.setColor( AdvBrainTrainer.backgroundRed, AdvBrainTrainer.backgroundGreen, AdvBrainTrainer.backgroundBlue ); drawTriangle( g, (arrowRightX + AdvBrainTrainer.scrollArrowSize) - 1, arrowY, AdvBrainTrainer.scrollArrowSize - 2, 3 );  }
            }
        } else {
            offsetY += AdvBrainTrainer.listScroll;
            i = 0;
            int n = AdvBrainTrainer.items.length;
            int lineHeight = listLineHeight();
            g.setFont( AdvBrainTrainer.listFont );
            int scroll = 0;
            int moreBelow = 0;
            while (i < n) {
                int icon = -1;
                // The selected row takes its icon from selectedIcons and every other row from
                // itemIcons, at the same index.
                if (i == AdvBrainTrainer.selectedIndex)  { if (AdvBrainTrainer.selectedIcons != null) icon = AdvBrainTrainer.selectedIcons[ i ]; }
                else { if (itemIcons != null) icon = itemIcons[ i ]; }
                String item = AdvBrainTrainer.items[ i ];
                if (item != null) {
                    int itemRed, itemGreen, itemBlue;
                    if (i == AdvBrainTrainer.selectedIndex) {
                        itemRed = AdvBrainTrainer.selectedRed; itemGreen = AdvBrainTrainer.selectedGreen; itemBlue = AdvBrainTrainer.selectedBlue;
                        // Records whether the selected row lies above the top bound or at or past
                        // the last full slot, so that listScroll can be moved after the loop.
                        if (offsetY < AdvBrainTrainer.listY + AdvBrainTrainer.listOffset) scroll = 1;
                        else if (offsetY >= (AdvBrainTrainer.listY + AdvBrainTrainer.listHeight) - lineHeight) scroll = 2;
                    } else {
                        // Any other row at or past the last full slot means more rows lie below,
                        // which turns on the down arrow.
                        if (offsetY >= (AdvBrainTrainer.listY + AdvBrainTrainer.listHeight) - lineHeight) moreBelow = 1;
                        if (i == AdvBrainTrainer.markedIndex) {
                            itemRed = AdvBrainTrainer.focusRed; itemGreen = AdvBrainTrainer.focusGreen; itemBlue = AdvBrainTrainer.focusBlue;
                        } else {
                            itemRed = AdvBrainTrainer.itemRed; itemGreen = AdvBrainTrainer.itemGreen; itemBlue = AdvBrainTrainer.itemBlue;
                        }
                    }
                    // The disabled colour overrides both the selected and the marked colour.
                    if (itemDisabled != null && itemDisabled[ i ]) {
                        itemRed = AdvBrainTrainer.disabledRed;
                        itemGreen = AdvBrainTrainer.disabledGreen;
                        itemBlue = 0;
                    }
                    if (centered) {
                        int itemX = AdvBrainTrainer.listX + (AdvBrainTrainer.listWidth / 2);
                        if (icon >= 0) GameCore.drawAnimation( g, GameCore.frameDelta, icon, itemX, offsetY + (g.getFont().getHeight() >> 1), 0L, true );
                        drawTextCentered( g, item, itemX, offsetY - 2, itemRed, itemGreen, itemBlue, AdvBrainTrainer.listStyle );
                        if (AdvBrainTrainer.itemDisabled != null && AdvBrainTrainer.itemDisabled[ i ] && AdvBrainTrainer.checkIcon >= 0) GameCore.drawAnimation( g, GameCore.frameDelta, AdvBrainTrainer.checkIcon, itemX, offsetY + (g.getFont().getHeight() >> 1), 0L, true );
                    } else {
                        int itemX = AdvBrainTrainer.listX;
                        if (icon >= 0) GameCore.drawAnimation( g, GameCore.frameDelta, icon, itemX, offsetY + (g.getFont().getHeight() >> 1), 0L, true );
                        drawText( g, item, AdvBrainTrainer.listX, offsetY - 2, itemRed, itemGreen, itemBlue, AdvBrainTrainer.listStyle );
                        if (AdvBrainTrainer.itemDisabled != null && AdvBrainTrainer.itemDisabled[ i ] && AdvBrainTrainer.checkIcon >= 0) GameCore.drawAnimation( g, GameCore.frameDelta, AdvBrainTrainer.checkIcon, itemX, offsetY + (g.getFont().getHeight() >> 1), 0L, true );
                    }
                    offsetY += lineHeight;
                }
                i++;
            }
            // The list moves half a line pitch per draw toward the selected row, at least 1 pixel;
            // a 16-pixel pitch moves 8 pixels per frame.
            int scrollAmount = lineHeight >> 1;
            if (scrollAmount <= 0) scrollAmount = 1;
            switch (scroll) {
                case 1: AdvBrainTrainer.listScroll += scrollAmount; break;
                case 2: AdvBrainTrainer.listScroll -= scrollAmount; break;
            }
            int arrowX = (AdvBrainTrainer.listX + AdvBrainTrainer.listWidth) - AdvBrainTrainer.scrollArrowSize - 1;
            // An up arrow appears in the on blink phase whenever the rows have been shifted
            // upward.
            if (AdvBrainTrainer.listScroll < 0 && AdvBrainTrainer.blinkOn) {
                int arrowY = AdvBrainTrainer.listY + 1;
                g.setColor( AdvBrainTrainer.trackRed, AdvBrainTrainer.trackGreen, AdvBrainTrainer.trackBlue );
                drawTriangle( g, arrowX, arrowY, AdvBrainTrainer.scrollArrowSize, 0 );
                g.setColor( AdvBrainTrainer.backgroundRed, AdvBrainTrainer.backgroundGreen, AdvBrainTrainer.backgroundBlue );
                drawTriangle( g, arrowX, arrowY + 1, AdvBrainTrainer.scrollArrowSize - 2, 0 );
            }
            if (moreBelow != 0 && !AdvBrainTrainer.blinkOn) {
                int arrowY = (AdvBrainTrainer.listY + AdvBrainTrainer.listHeight) - 2;
                g.setColor( AdvBrainTrainer.trackRed, AdvBrainTrainer.trackGreen, AdvBrainTrainer.trackBlue );
                drawTriangle( g, arrowX, arrowY, AdvBrainTrainer.scrollArrowSize, 1 );
                g.setColor( AdvBrainTrainer.backgroundRed, AdvBrainTrainer.backgroundGreen, AdvBrainTrainer.backgroundBlue );
                drawTriangle( g, arrowX, arrowY - 1, AdvBrainTrainer.scrollArrowSize - 2, 1 );
            }
        }
        g.setClip( clipLeftSaved, clipTopSaved, clipWidthSaved, clipHeightSaved );
    }

    /**
     * Single-row mode moves with pad bits 4 and 8 and multi-row mode with bits 1 and 2, stepping
     * over null items and, in multi-row mode with skipDisabled, over disabled ones too. With items
     * A, null, C and A selected, one step forward lands on C. Pad bit 16 or 32 returns the current
     * index after any move, without advancing the blink; otherwise the blink advances and the
     * result is -1. Callers must supply at least one selectable item so that the search stops.
     */
    public  static  int updateMenu( int pad, int deltaTime ) {
        int prevIndex = AdvBrainTrainer.selectedIndex;
        boolean singleSelect = (AdvBrainTrainer.listFlags & 2) != 0;
        if (singleSelect) {
            if ((pad & 4) != 0) {
                do {
                    AdvBrainTrainer.selectedIndex--;
                    if (AdvBrainTrainer.selectedIndex >= 0) continue;
                    // Without wrap-around, running off the start stops on item 0 if it is
                    // selectable and otherwise goes back to the index held before the call.
                    if ((AdvBrainTrainer.listFlags & 4) == 0) { AdvBrainTrainer.selectedIndex = AdvBrainTrainer.items[ AdvBrainTrainer.selectedIndex + 1 ] == null ? prevIndex : 0; break; }
                    AdvBrainTrainer.selectedIndex = AdvBrainTrainer.items.length - 1;
                } while (AdvBrainTrainer.items[ AdvBrainTrainer.selectedIndex ] == null);
            } else if ((pad & 8) != 0) {
                do {
                    AdvBrainTrainer.selectedIndex++;
                    if (AdvBrainTrainer.selectedIndex < AdvBrainTrainer.items.length) continue;
                    // Without wrap-around, running off the end stops on the last item if it is
                    // selectable and otherwise goes back to the index held before the call. With
                    // wrap-around the search carries on from index 0.
                    if ((AdvBrainTrainer.listFlags & 4) == 0) { AdvBrainTrainer.selectedIndex = AdvBrainTrainer.items[ AdvBrainTrainer.selectedIndex - 1 ] == null ? prevIndex : AdvBrainTrainer.items.length - 1; break; }
                    AdvBrainTrainer.selectedIndex = 0;
                } while (AdvBrainTrainer.items[ AdvBrainTrainer.selectedIndex ] == null);
            }
        } else {
            if ((pad & 1) != 0) {
                do {
                    AdvBrainTrainer.selectedIndex--;
                    if (AdvBrainTrainer.selectedIndex >= 0) continue;
                    // Same end rule as single-row mode, except that a disabled first item also
                    // counts as unselectable when skipDisabled is on.
                    if ((AdvBrainTrainer.listFlags & 4) == 0) { AdvBrainTrainer.selectedIndex = AdvBrainTrainer.items[ AdvBrainTrainer.selectedIndex + 1 ] == null || (AdvBrainTrainer.itemDisabled != null && AdvBrainTrainer.skipDisabled && AdvBrainTrainer.itemDisabled[ AdvBrainTrainer.selectedIndex + 1 ]) ? prevIndex : 0; break; }
                    AdvBrainTrainer.selectedIndex = AdvBrainTrainer.items.length - 1;
                } while (AdvBrainTrainer.items[ AdvBrainTrainer.selectedIndex ] == null || (AdvBrainTrainer.itemDisabled != null && AdvBrainTrainer.skipDisabled && AdvBrainTrainer.itemDisabled[ AdvBrainTrainer.selectedIndex ]));
            } else if ((pad & 2) != 0) {
                do {
                    AdvBrainTrainer.selectedIndex++;
                    if (AdvBrainTrainer.selectedIndex < AdvBrainTrainer.items.length) continue;
                    // At the end of the list, a last item that is null, or disabled while
                    // skipDisabled is on, sends the selection back to the index held before the
                    // call.
                    if ((AdvBrainTrainer.listFlags & 4) == 0) { AdvBrainTrainer.selectedIndex = AdvBrainTrainer.items[ AdvBrainTrainer.selectedIndex - 1 ] == null || (AdvBrainTrainer.itemDisabled != null && AdvBrainTrainer.skipDisabled && AdvBrainTrainer.itemDisabled[ AdvBrainTrainer.selectedIndex - 1 ]) ? prevIndex : AdvBrainTrainer.items.length - 1; break; }
                    AdvBrainTrainer.selectedIndex = 0;
                } while (AdvBrainTrainer.items[ AdvBrainTrainer.selectedIndex ] == null || (AdvBrainTrainer.itemDisabled != null && AdvBrainTrainer.skipDisabled && AdvBrainTrainer.itemDisabled[ AdvBrainTrainer.selectedIndex ]));
            }
        }
        // A move and a confirmation in the same pad value both apply, so the index that comes back
        // is the one just reached.
        if ((pad & 32) != 0 || (pad & 16) != 0) return AdvBrainTrainer.selectedIndex;
        advanceBlink( deltaTime );
        return -1;
    }

}

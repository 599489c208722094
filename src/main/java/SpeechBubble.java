/*
 * Reveals wrapped text a few characters at a time, one page of lines at a time. setText wraps the
 * text and resets all progress. update moves the reveal forward by elapsed time, and draw renders
 * the revealed characters. Once a page is done, draw also shows a bouncing arrow from image 23.
 * skip either finishes the current page or turns to the next one. The caller sets finished so the
 * arrow also shows on the last page, and after clear, setText must run again before draw or
 * update.
 */
import javax.microedition.lcdui.Graphics;

public final class SpeechBubble {
    private String[] pages;
    private BitmapFont renderer;
    private int textWidth;
    private int textHeight;
    private int linesPerPage;
    private int totalPages;
    private int totalLines;
    // Characters revealed on the current line, in 8.8 fixed point
    private int charProgress;
    private int lineIndex;
    private int pageNumber;
    private boolean pageComplete;
    private int scrollRate;
    // Bounce offset of the "more" arrow, in 8.8 fixed point
    private int arrowTimer;
    public boolean finished = false;

    public SpeechBubble() {
        this.pages = null;
        this.renderer = null;
        this.linesPerPage = 0;
        // In 8.8 fixed point, 5120 is 20 characters per 1024 delta units.
        this.scrollRate = 5120;
    }

    public final void clear() {
        AdvBrainTrainer.releaseImage(23);
        if (this.pages != null) {
            for (int index = 0; index < this.pages.length; index++) {
                if (this.pages[index] != null) {
                    this.pages[index] = null;
                }
            }
            this.pages = null;
        }
        this.renderer = null;
    }

    public final void setText(String text, BitmapFont renderer, int width, int height) {
        this.renderer = renderer;
        AdvBrainTrainer.loadImage(23);
        this.textWidth = width;
        // The height of image 23 is kept free at the bottom for the arrow, so lines only fill what
        // remains.
        this.textHeight = height - AdvBrainTrainer.imageHeight(23);
        this.pages = AdvBrainTrainer.wrapTextMeasured(text, this.textWidth, this.renderer);
        this.totalLines = this.pages.length;
        // Each line takes charHeight plus a one pixel gap; for example, 40 pixels with charHeight
        // 9 gives 40 / 10 = 4 lines per page.
        this.linesPerPage = this.textHeight / (this.renderer.charHeight + 1);
        // This is ceiling division: 7 lines at 3 per page gives 1 + 2 = 3 pages, while 6 lines
        // gives 3, then the zero remainder drops it to 2.
        this.totalPages = 1 + this.totalLines / this.linesPerPage;
        if (this.totalLines % this.linesPerPage == 0) {
            this.totalPages--;
        }
        this.charProgress = 0;
        this.lineIndex = 0;
        this.pageNumber = 1;
        this.pageComplete = false;
        this.arrowTimer = 0;
        this.finished = false;
    }

    public final void draw(Graphics g, int x, int y) {
        int firstLine = (this.pageNumber - 1) * this.linesPerPage;
        int lastLine = firstLine + this.linesPerPage;
        if (lastLine >= this.totalLines) {
            lastLine = this.totalLines;
        }
        int line;
        // Lines before lineIndex are fully revealed and are drawn with -1 as the count. After the
        // loop, line points at the line still being revealed.
        for (line = firstLine; line < firstLine + this.lineIndex; line++) {
            this.renderer.drawText(g, this.pages[line], x, y + (line - firstLine) * (this.renderer.charHeight + 1), -1);
        }
        if (firstLine + this.lineIndex < lastLine) {
            this.renderer.drawText(g, this.pages[line], x, y + (line - firstLine) * (this.renderer.charHeight + 1), this.charProgress >> 8);
        }
        // The arrow appears only on a complete page that has a next page, or on the last page once
        // finished is set.
        if (this.pageComplete && (this.pageNumber < this.totalPages || this.finished)) {
            AdvBrainTrainer.drawImage(g, 23, x + this.textWidth - AdvBrainTrainer.imageWidth(23) - 3, y + this.textHeight - (this.arrowTimer >> 8));
        }
    }

    public final void update(int delta) {
        int firstLine = (this.pageNumber - 1) * this.linesPerPage;
        int lastLine = firstLine + this.linesPerPage;
        if (lastLine >= this.totalLines) {
            lastLine = this.totalLines;
        }
        if (firstLine + this.lineIndex < lastLine) {
            // A delta of 1024 adds 5120, which is 20 whole characters.
            this.charProgress += this.scrollRate * delta / 1024;
            if (this.charProgress >> 8 >= this.pages[firstLine + this.lineIndex].length()) {
                this.lineIndex++;
                this.charProgress = 0;
                // When lineIndex reaches linesPerPage the page is complete, and the guard above
                // stops further progress on it.
                if (this.lineIndex < this.linesPerPage) {
                    if (firstLine + this.lineIndex >= this.totalLines) {
                        // Past the end of the text, clamp to the final line and mark it fully
                        // revealed so draw still draws it whole.
                        this.lineIndex = this.totalLines - firstLine - 1;
                        this.charProgress = this.pages[firstLine + this.lineIndex].length() << 8;
                        this.pageComplete = true;
                    }
                } else {
                    this.pageComplete = true;
                }
            }
        }
        // The arrow climbs 10 pixels per 1024 delta units and wraps back to zero at 3 pixels.
        this.arrowTimer += delta * 2560 / 1024;
        if (this.arrowTimer >> 8 >= 3) {
            this.arrowTimer = 0;
        }
    }

    public final void skip() {
        // Once the last page is complete, skip does nothing.
        if (this.pages != null && !isLastPage()) {
            if (this.pageComplete) {
                this.pageNumber++;
                this.lineIndex = 0;
                this.charProgress = 0;
                this.pageComplete = false;
                return;
            }
            // Reveal the rest of the current page at once
            int firstLine = (this.pageNumber - 1) * this.linesPerPage;
            // A full lineIndex makes draw render every line of the page whole.
            this.lineIndex = this.linesPerPage;
            if (firstLine + this.lineIndex >= this.totalLines) {
                this.lineIndex = this.totalLines - firstLine - 1;
                this.charProgress = this.pages[firstLine + this.lineIndex].length() << 8;
            }
            this.pageComplete = true;
        }
    }

    public final boolean isTalking() {
        return !this.pageComplete;
    }

    public final boolean isLastPage() {
        return this.pageComplete && this.pageNumber >= this.totalPages;
    }
}

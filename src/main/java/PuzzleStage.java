/*
 * Runs a grid memory exercise: each stage lays its tokens out three to a row, and the player must
 * pick the cells listed in the stage's sequence. prepareQuestion builds fresh stages and calls the
 * onStage hook to fill them, setSequence sizes the target list and its match flags, and update
 * drives phase time, a slide-in offset and a blink toggle. selectCell records picks during phase 1
 * and calls advancePhase when the sequence is complete or a pick misses; advancePhase also runs
 * when a phase's time runs out, and after phase 2 it moves on to the next stage. drawGrid,
 * drawText and drawMarks render the current stage from the shared revealed array and sequence. The
 * constructor loads the images and release frees them.
 */
import javax.microedition.lcdui.Graphics;

public class PuzzleStage {
    public String text;
    /**
     * Phase counter moved on by advancePhase: picks count only in phase 1, the countdown bar shows
     * only in phase 1, and leaving phase 2 moves to the next stage.
     */
    public int phase;
    /**
     * Milliseconds spent in the current phase. It grows only after the slide finishes or when
     * phaseDuration is 0, and advancePhase resets it.
     */
    public int phaseTime;
    /**
     * update calls advancePhase once phaseTime reaches this value.
     */
    public int phaseDuration;
    /**
     * drawGrid compares this with phaseTime to show the countdown bar over the last 3000 ms before
     * it.
     */
    public int timeLimit;
    public int resultTime;
    public int percent;
    /**
     * Offset from the draw origin to the top-left of cell 0. It starts at -1 until set.
     */
    public int gridX;
    public int gridY;
    public int accumulator;
    /**
     * Units added to accumulator per 1024 ms.
     */
    public int rate;
    public boolean slideDone;
    public boolean enabled;
    public boolean showKeyHint;
    public Question[] stages;
    public BitmapFont font;
    public int maxStages;
    public int stageCount;
    public int stageIndex;
    /**
     * One flag per entry of the current stage's sequence, set by selectCell when that entry is
     * picked.
     */
    public boolean[] matched;
    /**
     * One flag per token cell of the current stage. A true flag blocks picking that cell again and
     * switches its drawing.
     */
    public boolean[] revealed;
    /**
     * Number of sequence entries matched so far in the current stage.
     */
    public int matchCount;
    public boolean stageCleared;
    /**
     * Two image ids. Index 0 marks a revealed cell that is in the sequence, and index 1 marks any
     * other revealed cell.
     */
    private int[] markerIcons;
    /**
     * Alternates between 0 and 1 and selects the blink image and the marker frame.
     */
    public int blinkPhase;
    public int blinkTimer;
    /**
     * Stages left with stageCleared set. setSequence resets it.
     */
    public int correctCount;

    /**
     * Starts with one stage allowed and loads fifteen image ids; release frees the same fifteen.
     */
    public PuzzleStage() {
        this.markerIcons = new int[]{0, 0};
        this.text = null;
        this.phase = 0;
        this.phaseTime = 0;
        this.percent = 0;
        this.stages = null;
        this.font = null;
        this.maxStages = 1;
        this.stageCount = 1;
        this.stageIndex = 0;
        this.matched = null;
        this.revealed = null;
        this.gridY = -1;
        this.gridX = -1;
        this.blinkPhase = 0;
        this.blinkTimer = 0;
        this.slideDone = false;
        this.enabled = true;
        this.showKeyHint = false;
        // Slide-in offset in 8.8 fixed point, moving up to zero
        this.accumulator = -GameCore.areaWidth << 8;
        // 256000 over 1024 ms adds 250 units per ms, about one pixel per ms in 8.8 fixed point.
        // With an areaWidth of 240, the start offset of -61440 takes about 246 ms to pass zero.
        this.rate = 256000;
        AdvBrainTrainer.loadImage(1);
        AdvBrainTrainer.loadImage(78);
        AdvBrainTrainer.loadImage(79);
        AdvBrainTrainer.loadImage(33);
        AdvBrainTrainer.loadImage(38);
        AdvBrainTrainer.loadImage(88);
        AdvBrainTrainer.loadImage(82);
        AdvBrainTrainer.loadImage(87);
        AdvBrainTrainer.loadImage(84);
        AdvBrainTrainer.loadImage(37);
        AdvBrainTrainer.loadImage(98);
        AdvBrainTrainer.loadImage(97);
        AdvBrainTrainer.loadImage(76);
        AdvBrainTrainer.loadImage(77);
        AdvBrainTrainer.loadImage(90);
        this.markerIcons[0] = 33;
        this.markerIcons[1] = 38;
        GameCore.livesEnabled = true;
    }

    /**
     * Images released here must match the set loaded in the constructor, and livesEnabled is
     * cleared to pair with the set in the constructor.
     */
    public void release() {
        if (this.stages != null) {
            // The first pass drops text, tokens and sequence for the first stageCount entries. The
            // second pass walks every slot of the array, so entries beyond stageCount still get
            // clear().
            for (int i = 0; i < this.stageCount; i++) {
                clearStageText(i);
                if (this.stages[i].tokens != null) {
                    for (int j = 0; j < this.stages[i].tokenCount; j++) {
                        if (this.stages[i].tokens[j] != null) {
                            this.stages[i].tokens[j] = null;
                        }
                    }
                    this.stages[i].tokens = null;
                    this.stages[i].tokenCount = 0;
                }
                if (this.stages[i].sequence != null) {
                    this.stages[i].sequence = null;
                }
            }
            for (int i = 0; i < this.stages.length; i++) {
                if (this.stages[i] != null) {
                    this.stages[i].clear();
                    this.stages[i] = null;
                }
            }
            this.stages = null;
        }
        if (this.matched != null) {
            this.matched = null;
        }
        if (this.revealed != null) {
            this.revealed = null;
        }
        AdvBrainTrainer.releaseImage(1);
        AdvBrainTrainer.releaseImage(78);
        AdvBrainTrainer.releaseImage(79);
        AdvBrainTrainer.releaseImage(33);
        AdvBrainTrainer.releaseImage(38);
        AdvBrainTrainer.releaseImage(88);
        AdvBrainTrainer.releaseImage(82);
        AdvBrainTrainer.releaseImage(87);
        AdvBrainTrainer.releaseImage(84);
        AdvBrainTrainer.releaseImage(37);
        AdvBrainTrainer.releaseImage(98);
        AdvBrainTrainer.releaseImage(97);
        AdvBrainTrainer.releaseImage(76);
        AdvBrainTrainer.releaseImage(77);
        AdvBrainTrainer.releaseImage(90);
        GameCore.livesEnabled = false;
    }

    /**
     * Does nothing before stages exist or when i is at or beyond stageCount. A negative i still
     * indexes the array and throws.
     */
    public final void clearStageText(int i) {
        if (this.stages != null && i < this.stageCount) {
            if (this.stages[i].text != null) {
                this.stages[i].text = null;
            }
            if (this.stages[i].label != null) {
                this.stages[i].label = null;
            }
        }
    }

    /**
     * Reads stages without a null check, so prepareQuestion must have run first. The loop uses the
     * old stageCount, which is reset to 1 only afterwards.
     */
    public final void newRound() {
        this.phase = 0;
        this.phaseTime = 0;
        this.blinkPhase = 0;
        this.blinkTimer = 0;
        this.slideDone = false;
        this.accumulator = -GameCore.areaWidth << 8;
        this.rate = 256000;
        // Only tokens and the sequence are dropped; text and label stay until clearStageText runs.
        for (int i = 0; i < this.stageCount; i++) {
            this.stages[i].type = 0;
            if (this.stages[i].tokens != null) {
                for (int j = 0; j < this.stages[i].tokenCount; j++) {
                    if (this.stages[i].tokens[j] != null) {
                        this.stages[i].tokens[j] = null;
                    }
                }
                this.stages[i].tokens = null;
                this.stages[i].tokenCount = 0;
            }
            if (this.stages[i].sequence != null) {
                this.stages[i].sequence = null;
            }
        }
        this.stageCount = 1;
        this.stageIndex = 0;
    }

    /**
     * Rebuilds stages as empty Questions, lets onStage fill them, then sizes revealed from the
     * current stage's tokenCount. onStage must run before clearRevealed, or revealed would be
     * sized for zero tokens. stageIndex must already be below stageCount, which newRound ensures.
     */
    public final void prepareQuestion(int level, int count) {
        this.stageCount = 1;
        if (this.stageCount > this.maxStages) {
            this.stageCount = this.maxStages;
        }
        if (this.stages != null) {
            for (int i = 0; i < this.stageCount; i++) {
                clearStageText(i);
                if (this.stages[i].tokens != null) {
                    for (int j = 0; j < this.stages[i].tokenCount; j++) {
                        if (this.stages[i].tokens[j] != null) {
                            this.stages[i].tokens[j] = null;
                        }
                    }
                    this.stages[i].tokens = null;
                    this.stages[i].tokenCount = 0;
                }
            }
            // This pass covers the whole array, not just the first stageCount entries.
            for (int i = 0; i < this.stages.length; i++) {
                if (this.stages[i] != null) {
                    this.stages[i].clear();
                    this.stages[i] = null;
                }
            }
            this.stages = null;
        }
        this.stages = new Question[this.stageCount];
        for (int i = 0; i < this.stageCount; i++) {
            this.stages[i] = new Question();
            this.stages[i].type = 0;
            this.stages[i].text = null;
            this.stages[i].label = null;
            this.stages[i].tokens = null;
            this.stages[i].tokenCount = 0;
            this.stages[i].sequence = null;
            this.stages[i].sequenceLength = 0;
        }
        onStage(level);
        clearRevealed();
    }

    /**
     * Clamps to the range 0 to 100: 150 becomes 100 and -5 becomes 0.
     */
    public final void setDifficulty(int value) {
        this.percent = value;
        if (this.percent < 0) {
            this.percent = 0;
        } else if (this.percent > 100) {
            this.percent = 100;
        }
    }

    /**
     * These hooks are empty here. Neither the class nor the methods are final, so a subclass can
     * supply the behaviour.
     */
    public void onStart() {
    }

    public void drawOverlay(Graphics graphics, int x, int y) {
    }

    /**
     * Called by prepareQuestion after the empty Questions exist and before revealed is sized. This
     * is where tokens, tokenCount and text get set.
     */
    public void onStage(int level) {
    }

    /**
     * Draws the prompt text first, then image 1 and the cells, so cells cover any text they
     * overlap.
     */
    public final void drawGrid(Graphics graphics, int x, int y) {
        drawText(graphics, x, y);
        AdvBrainTrainer.drawImage(graphics, 1, x + 33, y + 158);
        for (int cell = 0; cell < this.stages[this.stageIndex].tokenCount; cell++) {
            // Three cells per row: cell 4 gives col 1, row 1, and cell 7 gives col 1, row 2.
            int col = cell % 3;
            int row = cell / 3;
            // Revealed cells use image 79 and the others image 78, each stepped by its own size.
            if (this.revealed[cell]) {
                AdvBrainTrainer.drawImage(graphics, 79, x + this.gridX + (AdvBrainTrainer.imageWidth(79) * col), y + this.gridY + (AdvBrainTrainer.imageHeight(79) * row));
            } else {
                AdvBrainTrainer.drawImage(graphics, 78, x + this.gridX + (AdvBrainTrainer.imageWidth(78) * col), y + this.gridY + (AdvBrainTrainer.imageHeight(78) * row));
            }
            if (this.stages[this.stageIndex].tokens[cell] != null) {
                Token token = this.stages[this.stageIndex].tokens[cell];
                // Token centres are computed from image 78's size, whichever background was drawn.
                int centerX = x + this.gridX + (AdvBrainTrainer.imageWidth(78) * col) + (AdvBrainTrainer.imageWidth(78) >> 1);
                int centerY = y + this.gridY + (AdvBrainTrainer.imageHeight(78) * row) + (AdvBrainTrainer.imageHeight(78) >> 1);
                // Kind 0 draws a centred image, kinds 1 to 3 draw themselves at the centre, and
                // kind 4 draws a sprite 4 pixels in from the cell's top-left, since +100-96 and
                // +145-141 each come to 4. Any other kind draws nothing.
                switch (token.kind) {
                    case 0:
                        int image = GameCore.exerciseImages[token.value];
                        AdvBrainTrainer.drawImage(graphics, image, centerX - (AdvBrainTrainer.imageWidth(image) >> 1), centerY - (AdvBrainTrainer.imageHeight(image) >> 1));
                        break;
                    case 1:
                        token.draw(graphics, centerX, centerY);
                        break;
                    case 2:
                        token.draw(graphics, centerX, centerY);
                        break;
                    case 3:
                        token.draw(graphics, centerX, centerY);
                        break;
                    case 4:
                        AdvBrainTrainer.drawSprite(graphics, GridMemoryScreen.cueIds[token.value], (centerX - (AdvBrainTrainer.imageWidth(78) / 2)) + 100 + (-96), (centerY - (AdvBrainTrainer.imageHeight(78) / 2)) + 145 + (-141), 0);
                        break;
                }
            }
        }
        int remaining = this.timeLimit - this.phaseTime;
        // The bar is drawn only in phase 1 and only while remaining is from 0 up to, not including,
        // 3000 ms; outside that window nothing is drawn.
        if (remaining >= 0 && remaining < 3000 && this.phase == 1) {
            // Countdown bar: one of nine frames over the last three seconds before the time limit
            int frame = (((remaining * 100) / 3000) * 9) / 100;
            // Image 37 holds nine equal frames side by side. The chosen frame is cut at
            // frame*frameWidth and centred on x+120, y+150.
            int frameWidth = AdvBrainTrainer.imageWidth(37) / 9;
            AdvBrainTrainer.drawImageTransformed(graphics, 37, x + 60 + 60 + (-(frameWidth >> 1)), y + 150 + (-(AdvBrainTrainer.imageHeight(37) >> 1)), frame * frameWidth, 0, frameWidth, AdvBrainTrainer.imageHeight(37), 0);
        }
    }

    /**
     * Falls back to GameCore.titleFont when no font is set and centres on x+120, y+98. Without a
     * label, the text is centred vertically; with one, the text takes the line above centreY and
     * the label the line starting at centreY. A null text draws nothing, even when a label is set.
     */
    public void drawText(Graphics graphics, int x, int y) {
        BitmapFont bitmapFont = this.font == null ? GameCore.titleFont : this.font;
        int centerX = x + 60 + 60;
        int centerY = y + 98;
        if (this.stages[this.stageIndex].text != null) {
            if (this.stages[this.stageIndex].label == null) {
                bitmapFont.drawText(graphics, this.stages[this.stageIndex].text, centerX - (bitmapFont.measureWidth(this.stages[this.stageIndex].text) >> 1), centerY - (bitmapFont.charHeight >> 1), -1);
                return;
            }
            bitmapFont.drawText(graphics, this.stages[this.stageIndex].text, centerX - (bitmapFont.measureWidth(this.stages[this.stageIndex].text) >> 1), centerY - bitmapFont.charHeight, -1);
            bitmapFont.drawText(graphics, this.stages[this.stageIndex].label, centerX - (bitmapFont.measureWidth(this.stages[this.stageIndex].label) >> 1), centerY, -1);
        }
    }

    /**
     * Draws the grid at vertical origin 0 and places every mark without adding y, so the marks
     * stay aligned with that grid.
     */
    public final void drawMarks(Graphics graphics, int x, int y) {
        drawGrid(graphics, x, 0);
        for (int cell = 0; cell < this.stages[this.stageIndex].tokenCount; cell++) {
            int col = cell % 3;
            int row = cell / 3;
            boolean outsideSequence = true;
            int k = 0;
            // Linear search: outsideSequence stays true unless some sequence entry equals cell.
            while (true) {
                if (k >= this.stages[this.stageIndex].sequenceLength) {
                    break;
                } else if (this.stages[this.stageIndex].sequence[k] == cell) {
                    outsideSequence = false;
                    break;
                } else {
                    k++;
                }
            }
            // Sequence cells not yet picked blink between two images every 80 ms.
            if (!outsideSequence && !this.revealed[cell]) {
                int blinkImage = this.blinkPhase == 0 ? 76 : 77;
                // The blink image is centred in the cell using image 76's size for both frames.
                AdvBrainTrainer.drawImage(graphics, blinkImage, (x + this.gridX + (AdvBrainTrainer.imageWidth(78) * col) + (AdvBrainTrainer.imageWidth(78) >> 1)) - (AdvBrainTrainer.imageWidth(76) >> 1), (this.gridY + (AdvBrainTrainer.imageHeight(79) * row) + (AdvBrainTrainer.imageHeight(78) >> 1)) - (AdvBrainTrainer.imageHeight(76) >> 1));
            }
            if (this.revealed[cell]) {
                // The marker image holds two frames side by side, and blinkPhase picks the left or
                // right half. Subtracting a quarter of the strip width centres the half-width
                // frame on the cell horizontally. Subtracting half its height centres it on the
                // cell's top edge.
                AdvBrainTrainer.drawImageTransformed(graphics, this.markerIcons[outsideSequence ? 1 : 0], (((x + this.gridX + (AdvBrainTrainer.imageWidth(78) * col)) + (AdvBrainTrainer.imageWidth(78) >> 1)) - (AdvBrainTrainer.imageWidth(this.markerIcons[outsideSequence ? 1 : 0]) >> 2)) + 0, (this.gridY + (AdvBrainTrainer.imageHeight(79) * row)) - (AdvBrainTrainer.imageHeight(this.markerIcons[outsideSequence ? 1 : 0]) >> 1), 0 + (this.blinkPhase * (AdvBrainTrainer.imageWidth(this.markerIcons[outsideSequence ? 1 : 0]) >> 1)), 0, AdvBrainTrainer.imageWidth(this.markerIcons[outsideSequence ? 1 : 0]) >> 1, AdvBrainTrainer.imageHeight(this.markerIcons[outsideSequence ? 1 : 0]), 0);
            }
        }
    }

    public void update(int delta) {
        // With a phaseDuration of 0, the first update advances the phase even before the slide
        // finishes.
        if (this.slideDone || this.phaseDuration == 0) {
            this.phaseTime += delta;
            if (this.phaseTime >= this.phaseDuration) {
                advancePhase();
            }
        } else {
            // 256000*16/1024 = 4000 units, about 15.6 pixels, for a 16 ms update. rate*delta must
            // fit in an int, so delta must stay under about 8388 ms at rate 256000 and about 5592
            // ms at rate 384000.
            this.accumulator += (this.rate * delta) / 1024;
            // The slide is done only once the whole-pixel part turns positive, so an offset that
            // reaches exactly zero keeps sliding for one more update.
            if (this.accumulator >> 8 > 0) {
                // Within this class, only the constructor and newRound set slideDone to false, so
                // the slide runs once per round. The accumulator and rate that advancePhase sets
                // later do not restart it.
                this.slideDone = true;
                this.accumulator = 0;
            }
        }
        this.blinkTimer += delta;
        // The timer restarts at 0 instead of carrying the overshoot, so each toggle waits at least
        // 500 ms.
        if (this.blinkTimer >= 500) {
            this.blinkTimer = 0;
            this.blinkPhase = (this.blinkPhase + 1) % 2;
        }
    }

    /**
     * Allocates count sequence entries, all 0, plus a matching matched array, and resets
     * stageCleared, matchCount and correctCount; callers fill in cell indices afterwards. A count
     * of 0 gives empty arrays, and a negative count throws NegativeArraySizeException.
     */
    public final void setSequence(int stage, int count) {
        if (this.stages[stage].sequence != null) {
            this.stages[stage].sequence = null;
        }
        if (this.matched != null) {
            this.matched = null;
        }
        this.stageCleared = false;
        this.stages[stage].sequenceLength = count;
        this.matchCount = 0;
        this.correctCount = 0;
        this.stages[stage].sequence = new int[this.stages[stage].sequenceLength];
        this.matched = new boolean[this.stages[stage].sequenceLength];
        for (int k = 0; k < this.stages[stage].sequenceLength; k++) {
            this.stages[stage].sequence[k] = 0;
            this.matched[k] = false;
        }
    }

    /**
     * Sizes revealed to the current stage's tokenCount, so it must run after tokens are set and
     * again whenever stageIndex changes.
     */
    private void clearRevealed() {
        if (this.revealed != null) {
            this.revealed = null;
        }
        this.revealed = new boolean[this.stages[this.stageIndex].tokenCount];
        for (int i = 0; i < this.stages[this.stageIndex].tokenCount; i++) {
            this.revealed[i] = false;
        }
    }

    /**
     * These defaults return null or 0 unless a subclass overrides them.
     */
    public String getTitle() {
        return null;
    }

    public int getMistakePenalty() {
        return 0;
    }

    public int getTimeFactor() {
        return 0;
    }

    public int getExcludedTime() {
        return 0;
    }

    /**
     * Acts only in phase 1 on an in-range, unrevealed cell that holds a token. Every unmatched
     * sequence entry equal to cell is matched, so a cell listed twice counts twice.
     */
    public final void selectCell(int cell) {
        if (this.phase == 1 && cell >= 0 && cell < this.stages[this.stageIndex].tokenCount && !this.revealed[cell] && this.stages[this.stageIndex].tokens[cell] != null) {
            this.revealed[cell] = true;
            boolean hit = false;
            for (int k = 0; k < this.stages[this.stageIndex].sequenceLength; k++) {
                if (!this.matched[k] && this.stages[this.stageIndex].sequence[k] == cell) {
                    this.matched[k] = true;
                    hit = true;
                    this.matchCount++;
                }
            }
            // With sequence {2,5}, picking 2 matches one entry and stays in phase 1. Picking 5
            // then brings matchCount to 2 and clears the stage, while picking 4 instead misses and
            // ends the stage uncleared.
            if (this.matchCount == this.stages[this.stageIndex].sequenceLength) {
                this.stageCleared = true;
                advancePhase();
            }
            // With an empty sequence, both branches run: stageCleared is set, then cleared, and
            // advancePhase runs twice.
            if (!hit) {
                this.stageCleared = false;
                advancePhase();
            }
        }
    }

    public final void advancePhase() {
        // Resets the slide accumulator and picks the rate for the next phase. Leaving phase 1 uses
        // 384000, one and a half times the other rate.
        switch (this.phase) {
            case 0:
                this.accumulator = 0;
                this.rate = 256000;
                break;
            case 1:
                this.accumulator = 0;
                this.rate = 384000;
                break;
            case 2:
                this.accumulator = 0;
                this.rate = 256000;
                break;
        }
        this.phaseTime = 0;
        this.blinkTimer = 0;
        this.phase++;
        // Leaving phase 2 counts stageCleared and moves to the next stage. If stages remain, the
        // phase returns to 1, skipping 0, with fresh matched and revealed arrays. After the last
        // stage, the phase stays above 2 and stageIndex reaches stageCount.
        if (this.phase > 2) {
            this.stageIndex++;
            if (this.stageCleared) {
                this.correctCount++;
            }
            if (this.stageIndex < this.stageCount) {
                this.phase = 1;
                if (this.matched != null) {
                    this.matched = null;
                }
                this.stageCleared = false;
                this.matchCount = 0;
                this.matched = new boolean[this.stages[this.stageIndex].sequenceLength];
                for (int i = 0; i < this.stages[this.stageIndex].sequenceLength; i++) {
                    this.matched[i] = false;
                }
                clearRevealed();
            }
        }
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * The shape match exercise: pick which of four rows of shapes copies the samples.
 */
public final class PuzzleScreen2 extends PuzzleStage {
    /** Color pairs used by the tokens (two RGB triplets per row). */
    private static int[][] tokenColors = new int[][] { { 255, 211, 0, 252, 95, 28 }, { 0, 120, 62, 41, 214, 168 },
        { 255, 158, 158, 171, 0, 135 } };

    /** Horizontal origin of the token area. */
    private int originX;

    /** Vertical origin of the token area. */
    private int originY;

    /** Width of the token area. */
    private int tokenAreaWidth;

    /** Height of the token area. */
    private int tokenAreaHeight;

    /** Token grid (four choices of three tokens each). */
    private Token[] grid;

    /**
     * Tokens shown in the 1st phase of the stage, used as samples of the correct
     * pattern.
     */
    private Token[] samples;

    /** Index of the color pair used by the samples. */
    private int baseColor;

    /** Flags telling which color pairs are already in use. */
    private int[] colorUsed;

    /** Size of the tokens. */
    private int tokenSize;

    /** Index of the correct choice [0-3]. */
    private int answer;

    /** Alteration applied to each of the four choices. */
    private int choices[];

    /** Alterations picked for the first choice in the last two runs. */
    private int lastChoices[];

    /** Decides where the second sample is shown. */
    private int sampleLayout;

    /** Difficulty level [0-2]. */
    private int level;

    /** 0 while the samples are shown, 1 while the choices are shown. */
    private int viewMode;

    /** Caption text displayed over the samples. */
    private String titleText;

    /** Caption text displayed over the choices. */
    private String subtitleText;

    /**
     * Default constructor.
     * <p>
     * This method allocates all the necessary resources needed by this exercise.
     */
    public PuzzleScreen2() {
        // Initialize parent members
        super();

        // Initialize instruction text
        this.text = AdvBrainTrainer.getText(GameData.txtFastRampHint);

        // Initialize various members, preload images
        this.tokenSize = 76;
        AdvBrainTrainer.loadImage(36);
        AdvBrainTrainer.loadImage(32);
        // Forty-eight slots are allocated, but onStage only fills the first twelve (four choices
        // of three tokens), and drawOverlay reads no further than index 11.
        this.grid = new Token[48];
        this.samples = new Token[6];
        this.enabled = false;
        this.showKeyHint = true;
        this.viewMode = 0;

        // Initialize other members
        this.tokenAreaWidth = 132;
        this.tokenAreaHeight = 121;
        this.titleText = AdvBrainTrainer.getText(GameData.txtFastRampSamplesCaption);
        this.subtitleText = AdvBrainTrainer.getText(GameData.txtFastRampChoicesCaption);
        this.choices = new int[4];
        this.colorUsed = new int[3];
        this.lastChoices = new int[2];

        // Initialize last choices
        for (int index = 0; index < 2; index++) {
            // -1 is not a valid alteration (0-3), so the first run is not restricted by earlier
            // runs.
            this.lastChoices[index] = -1;
        }
    }

    /**
     * Release resources used by this stage, so they can be garbage collected.
     */
    public final void release()
    {
        // Allow the parent class to release its resources first
        super.release();

        // Unload images
        AdvBrainTrainer.releaseImage(36);
        AdvBrainTrainer.releaseImage(32);

        // Unload the caption text(s)
        this.titleText = null;
        this.subtitleText = null;
    }

    /**
     * Gets the title string for the stage.
     * 
     * @return Stage title string.
     */
    public final String getTitle()
    {
        return AdvBrainTrainer.getText(GameData.txtFastRampExercise);
    }

    /**
     * Returns the points a mistake costs in this stage.
     * 
     * @return Points per mistake.
     */
    public final int getMistakePenalty()
    {
        return 7;
    }

    /**
     * Gives the token a random shape in the range [2-4], optionally different
     * from its current shape.
     * 
     * @param token The token.
     * @param avoidOld a value indicating whether the current shape must change.
     */
    private static void randomizeShape(Token token, boolean avoidOld) {
        // Make a new token at random
        int newShape = AdvBrainTrainer.nextRandom() % 3 + 2;

        // Pick again while the shape is unchanged, if needed
        if (avoidOld) {
            // Shapes only span 2-4, so this loop has two other values to land on and ends with
            // probability 1, as long as the token already holds a shape in that range.
            while (newShape == token.value) {
                newShape = AdvBrainTrainer.nextRandom() % 3 + 2;
            }
        }

        // Update the token
        token.setValue(newShape);
    }

    /**
     * Computes the token sizes of a row, each size depending on the shape and
     * size of the token before it.
     * 
     * @param array Reference to the array of tokens.
     * @param min Index of the first token of the row.
     * @param max Index after the last token of the row.
     */
    private void layoutCells(Token[] array, int min, int max) {
        // Shape of the token before in the row
        int previousShape = 3;

        // Size of the token before in the row
        int previousSize = this.tokenSize;
        // Sizes chain left to right, so a token's size depends on every earlier one in the row;
        // re-run this after any shape change, or the sizes will no longer match the shapes.
        for (int index = min; index < max; index++) {
            // Retrieve previous and current shape
            previousShape = (index == min) ? (3) : (array[index - 1].value);
            previousSize = (index == min) ? (this.tokenSize) : (array[index - 1].size);
            int currentShape = array[index].value;

            // Depending on the previous cell, decide the size of the current
            // one
            switch (previousShape) {
            case 2:
                switch (currentShape) {
                case 2: array[index].size = previousSize - 9; break;
                case 3: array[index].size = previousSize; break;
                case 4: array[index].size = previousSize; break;
                }
                break;

            case 3:
                switch (currentShape) {
                case 2: array[index].size = previousSize / 2 - 5; break;
                // A shape 3 directly after a shape 3 shrinks by 19, except at the row start where
                // it keeps full size, e.g. 76 then 57.
                case 3: array[index].size = ((index == min) ? (previousSize) : (previousSize - 19)); break;
                case 4: array[index].size = previousSize / 2; break;
                }
                break;

            case 4:
                switch (currentShape) {
                // Integer math: from 38 a shape 2 gets 38*3/5 = 22 (22.8 truncated).
                case 2: array[index].size = (previousSize * 3) / 5; break;
                case 3: array[index].size = previousSize; break;
                case 4: array[index].size = previousSize - 9; break;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Initialize the current phase (set the phase duration and reset text and
     * graphics).
     * 
     * @param difficulty The difficulty for this stage.
     */
    public final void onStage(int difficulty)
    {
        // Initialize choice list
        for (int index = 0; index < 4; index++) {
            this.choices[index] = -1;
        }

        // Randomly decide where the second sample is shown
        this.sampleLayout = AdvBrainTrainer.nextRandom() % 2;

        // Load instruction text
        clearStageText(this.stageIndex);
        setSequence(this.stageIndex, 1);
        this.stages[this.stageIndex].type = 0;
        this.stages[this.stageIndex].text = AdvBrainTrainer.getText(GameData.txtFastRampPrompt);
        this.stages[this.stageIndex].label = AdvBrainTrainer.getText(GameData.txtFastRampPrompt2);

        // Set timers
        this.phaseDuration = 15000;
        // The time limit is 7000 and the phase lasts 15000; onStart shortens phaseDuration by
        // however much of the first 5000 ms of samples view was skipped.
        this.timeLimit = 7000;
        this.resultTime = 2000;

        // Determine difficulty level
        this.level = (this.percent < 30 ? 0 : (this.percent < 80 ? 1 : 2));

        // Select colors for tokens (choose base color)
        for (int index = 0; index < 3; index++) {
            this.colorUsed[index] = 0;
        }
        // The base pair is marked as used so the easy "other color pair" alteration can never pick
        // the samples' own colors.
        this.baseColor = AdvBrainTrainer.nextRandom() % 3;
        this.colorUsed[this.baseColor] = 1;

        // Generate sample tokens (1st phase)
        this.samples[0] = new Token(2);
        // Use colors for token
        this.samples[0].setColor(tokenColors[this.baseColor][0], tokenColors[this.baseColor][1], tokenColors[this.baseColor][2]);
        this.samples[0].size = this.tokenSize;
        randomizeShape(this.samples[0], false); // Select one random shape for the
        // token
        this.samples[1] = new Token(2);
        // Use colors for token
        this.samples[1].setColor(tokenColors[this.baseColor][3], tokenColors[this.baseColor][4], tokenColors[this.baseColor][5]);
        this.samples[1].size = this.tokenSize;
        randomizeShape(this.samples[1], false); // Select one random shape for the
        // token
        this.samples[2] = new Token(2);
        // Use colors for token
        this.samples[2].setColor(tokenColors[this.baseColor][0], tokenColors[this.baseColor][1], tokenColors[this.baseColor][2]);
        this.samples[2].size = this.tokenSize;
        randomizeShape(this.samples[2], false); // Select one random shape for the
        // token
        layoutCells(this.samples, 0, 3);

        // Give each of the four choices a distinct alteration [0-3]
        boolean avoidLoop = false;
        for (int index = 0; index < 4; index++) {
            avoidLoop = true;
            while (avoidLoop) {
                // Only the first choice loops. Because of the && it is rejected only when it
                // equals both of the last two first-choice values, which means only when those two
                // were equal, so one value cannot lead three runs in a row.
                do {
                    // Choose a possible alteration
                    this.choices[index] = AdvBrainTrainer.nextRandom() % 4;

                    // Only the first choice is checked against the last runs
                    if (index != 0) {
                        break;
                    }
                }

                while ((this.choices[index] == this.lastChoices[0]) && (this.choices[index] == this.lastChoices[1]));

                // Pick again when an earlier choice already uses this
                // alteration
                avoidLoop = false;
                // Retry until the value differs from every earlier choice, so the four choices end
                // up a permutation of 0-3 and exactly one of them is 0, the answer.
                for (int count = 0; count <= index; count++) {
                    if ((this.choices[count] == this.choices[index]) && (count != index)) {
                        avoidLoop = true;
                    }
                }
            }
        }

        // Update last choices
        this.lastChoices[0] = this.lastChoices[1];
        this.lastChoices[1] = this.choices[0];

        // Generate puzzle (token list)
        for (int index = 0; index < 4 * 3; index++) {
            // The loop runs through all 12 indices, but only every third one starts a row of
            // three.
            if ((index % 3) == 0) {
                // First copy the three samples
                for (int count = 0; count < 3; count++) {
                    this.grid[index + count] = new Token(2);
                    this.grid[index + count].setColor(this.samples[count].red, this.samples[count].green, this.samples[count].blue);
                    this.grid[index + count].size = this.samples[count].size;
                    this.grid[index + count].setValue(this.samples[count].value);
                }

                // Then alter them, or leave them untouched (this selection
                // has been made for us by the choice list)
                switch (this.level) {
                case 0: // Easy
                    switch (this.choices[index / 3]) {
                    case 0: // Untouched copy: this is the answer
                        this.answer = index / 3;
                        break;
                    case 1: // Use another, not yet used, color pair
                    {
                        // Only one choice has alteration 1 and the base pair is already marked
                        // used, so a free pair always exists here; color 0 is only a fallback.
                        int color = 0;
                        for (int count = 0; count < 3; count++) {
                            if (this.colorUsed[count] == 0) {
                                this.colorUsed[count] = 1;
                                color = count;
                                break;
                            }
                        }
                        this.grid[index + 0].setColor(tokenColors[color][0], tokenColors[color][1], tokenColors[color][2]);
                        this.grid[index + 1].setColor(tokenColors[color][3], tokenColors[color][4], tokenColors[color][5]);
                        this.grid[index + 2].setColor(tokenColors[color][0], tokenColors[color][1], tokenColors[color][2]);
                        break;
                    }
                    case 2: // Change the first and the third token to another
                            // shape
                        randomizeShape(this.grid[index + 0], true);
                        randomizeShape(this.grid[index + 2], true);
                        break;
                    case 3: // Change the second token to another shape
                        randomizeShape(this.grid[index + 1], true);
                        break;
                    default:
                    }
                    break;
                case 1: // Medium
                    switch (this.choices[index / 3]) {
                    case 0: // Untouched copy: this is the answer
                        this.answer = index / 3;
                        break;
                    case 1: // Change the first token or the third token to
                            // another shape
                        if ((AdvBrainTrainer.nextRandom() % 2) == 0) {
                            randomizeShape(this.grid[index + 0], true);
                        } else {
                            randomizeShape(this.grid[index + 2], true);
                        }
                        break;
                    case 2: // Change the second token to another shape
                        randomizeShape(this.grid[index + 1], true);
                        break;
                    // Reversing the pair order inside the row keeps the shapes and changes only the
                    // colors.
                    case 3: // Swap the two colors of the pair
                        this.grid[index + 0].setColor(tokenColors[this.baseColor][3], tokenColors[this.baseColor][4], tokenColors[this.baseColor][5]);
                        this.grid[index + 1].setColor(tokenColors[this.baseColor][0], tokenColors[this.baseColor][1], tokenColors[this.baseColor][2]);
                        this.grid[index + 2].setColor(tokenColors[this.baseColor][3], tokenColors[this.baseColor][4], tokenColors[this.baseColor][5]);
                        break;
                    default:
                    }
                    break;
                case 2: // Hard
                    switch (this.choices[index / 3]) {
                    case 0: // Untouched copy: this is the answer
                        this.answer = index / 3;
                        break;
                    case 1: // Swap the two colors of the pair
                        this.grid[index + 0].setColor(tokenColors[this.baseColor][3], tokenColors[this.baseColor][4], tokenColors[this.baseColor][5]);
                        this.grid[index + 1].setColor(tokenColors[this.baseColor][0], tokenColors[this.baseColor][1], tokenColors[this.baseColor][2]);
                        this.grid[index + 2].setColor(tokenColors[this.baseColor][3], tokenColors[this.baseColor][4], tokenColors[this.baseColor][5]);
                        break;
                    case 2: // Change the second token to another shape
                        randomizeShape(this.grid[index + 1], true);
                        break;
                    case 3: // Change the second token to another shape and swap
                            // the two colors of the pair
                        randomizeShape(this.grid[index + 1], true);
                        this.grid[index + 0].setColor(tokenColors[this.baseColor][3], tokenColors[this.baseColor][4], tokenColors[this.baseColor][5]);
                        this.grid[index + 1].setColor(tokenColors[this.baseColor][0], tokenColors[this.baseColor][1], tokenColors[this.baseColor][2]);
                        this.grid[index + 2].setColor(tokenColors[this.baseColor][3], tokenColors[this.baseColor][4], tokenColors[this.baseColor][5]);
                        break;
                    default:
                    }
                    break;
                }

                // Layout the choice
                layoutCells(this.grid, index + 0, index + 3);
            }
        }

        // Prepare the answer grid
        this.stages[this.stageIndex].tokenCount = 9;
        this.stages[this.stageIndex].tokens = new Token[this.stages[this.stageIndex].tokenCount];

        // One answer cell
        this.stages[this.stageIndex].sequenceLength = 1;
        // This default is overwritten in the loop below, because exactly one choice is alteration
        // 0.
        this.stages[this.stageIndex].sequence[0] = 1;

        // Only the four corners of the 3x3 grid hold an entry
        int tokenNum = 0;
        for (int index = 0; index < 9; index++) {
            // Choices 0-3 map to cells 0, 2, 6 and 8, labelled 1-4.
            if ((index == 0) || (index == 2) || (index == 6) || (index == 8)) {
                // Remember the cell of the correct choice
                if (tokenNum == this.answer) {
                    this.stages[this.stageIndex].sequence[0] = index;
                }

                // Compose value
                this.stages[this.stageIndex].tokens[index] = new Token(1);
                this.stages[this.stageIndex].tokens[index].setValue(tokenNum + 1);
                this.stages[this.stageIndex].tokens[index].loadColor(1);
                tokenNum++;
            } else {
                // Clean the cell (no result)
                this.stages[this.stageIndex].tokens[index] = null;
            }
        }
    }

    /**
     * Renders the gameplay/puzzle overlay.
     * 
     * @param graphics Pointer to the graphics context.
     * @param dx Horizontal scrolling offset.
     * @param dy Vertical scrolling offset.
     */
    public final void drawOverlay(Graphics graphics, int dx, int dy)
    {
        // Number of tokens to draw
        int size = 3;
        if (this.viewMode == 1) {
            size = 4 * 3;
        }
        this.originX = dx + 53;
        this.originY = dy + 112;
        AdvBrainTrainer.drawImage(graphics, 36, dx + 34, dy + 71);

        // Render the marker
        int th = dy;
        int progress = 0;
        if (this.phase == 0) {
            // Compose the marker position (slides in from the top)
            if (this.phaseTime < 800) {
                th -= AdvBrainTrainer.imageHeight(32);
            } else {
                progress = (this.phaseTime < 1100 ? (this.phaseTime - 800) : 300);
                th -= AdvBrainTrainer.imageHeight(32);
                th += ((AdvBrainTrainer.imageHeight(32) + 75) * progress) / 300;
            }
        } else {
            th = dy + 75;
        }

        // Render the caption
        AdvBrainTrainer.drawImage(graphics, 32, dx + (GameCore.centerX - (AdvBrainTrainer.imageWidth(32) / 2)), th);

        // Display caption text (centered on the screen, without the
        // horizontal offset)
        if (this.phase == 0) {
            // Captions different in the beginning
            if (this.viewMode == 0) {
                // Wrapped text draws only its first two lines, 8 pixels apart around the vertical
                // center of the image; any further lines are dropped.
                if (AdvBrainTrainer.imageWidth(32) <= GameCore.titleFont.measureWidth(this.titleText)) {
                    // Wrap long text to the caption image width
                    String set[] = AdvBrainTrainer.wrapTextMeasured(this.titleText,
                            AdvBrainTrainer.imageWidth(32), GameCore.titleFont);

                    // Draw two text lines
                    if (set.length >= 2) {
                        GameCore.titleFont.drawCentered(graphics, set[0], (th - 4)
                                + (AdvBrainTrainer.imageHeight(32) - GameCore.titleFont.charHeight)
                                / 2);
                        GameCore.titleFont.drawCentered(graphics, set[1], (th + 4)
                                + (AdvBrainTrainer.imageHeight(32) - GameCore.titleFont.charHeight)
                                / 2);
                    } else {
                        GameCore.titleFont.drawCentered(graphics, this.titleText, th
                                + (AdvBrainTrainer.imageHeight(32) - GameCore.titleFont.charHeight) / 2);
                    }
                } else {
                    GameCore.titleFont.drawCentered(graphics, this.titleText, th
                            + (AdvBrainTrainer.imageHeight(32) - GameCore.titleFont.charHeight) / 2);
                }
            } else {
                if (AdvBrainTrainer.imageWidth(32) <= GameCore.titleFont.measureWidth(this.subtitleText)) {
                    // Wrap long text to the caption image width
                    String set[] = AdvBrainTrainer.wrapTextMeasured(this.subtitleText,
                            AdvBrainTrainer.imageWidth(32), GameCore.titleFont);

                    // Draw two text lines
                    if (set.length >= 2) {
                        GameCore.titleFont.drawCentered(graphics, set[0], (th - 4)
                                + (AdvBrainTrainer.imageHeight(32) - GameCore.titleFont.charHeight)
                                / 2);
                        GameCore.titleFont.drawCentered(graphics, set[1], (th + 4)
                                + (AdvBrainTrainer.imageHeight(32) - GameCore.titleFont.charHeight)
                                / 2);
                    } else {
                        GameCore.titleFont.drawCentered(graphics, this.subtitleText, th
                                + (AdvBrainTrainer.imageHeight(32) - GameCore.titleFont.charHeight) / 2);
                    }
                } else {
                    GameCore.titleFont.drawCentered(graphics, this.subtitleText, th
                            + (AdvBrainTrainer.imageHeight(32) - GameCore.titleFont.charHeight) / 2);
                }
            }
        }

        for (int index = 0; index < size; index++) {
            // Token to draw and the quadrant it is placed in
            Token token;
            int quadrant;

            // In the samples view, token 0 is shown at position 2 (B), token 2 at position 1 (A),
            // and token 1 follows sampleLayout: B when it is nonzero, A otherwise.
            if (this.viewMode == 0) {
                quadrant = 0;
                switch (index) {
                case 0:
                    quadrant = 1;
                    break;
                case 1:
                    if (this.sampleLayout != 0) {
                        quadrant = 1;
                        break;
                    }
                    // fall through
                case 2:
                    quadrant = 0;
                    break;
                }
                token = this.samples[index];
            } else {
                token = this.grid[index];
                // In the choices view each row of three tokens shares one quadrant, and all of
                // them are drawn at that quadrant's center.
                quadrant = index / 3;
            }

            String caption = ("");
            int x = this.originX;
            int y = this.originY;
            switch (quadrant) {
            case 0: // Pos 1
                caption = ("1");
                x += this.tokenAreaWidth / 4;
                y += (this.viewMode == 0) ? (this.tokenAreaHeight / 2) : (this.tokenAreaHeight / 4);
                break;
            case 1: // Pos 2
                caption = ("2");
                x += 3 * this.tokenAreaWidth / 4;
                y += (this.viewMode == 0) ? (this.tokenAreaHeight / 2) : (this.tokenAreaHeight / 4);
                break;
            case 2: // Pos 3
                caption = ("3");
                x += this.tokenAreaWidth / 4;
                y += (this.viewMode == 0) ? (this.tokenAreaHeight / 2) : (3 * this.tokenAreaHeight / 4);
                break;
            case 3: // Pos 4
                caption = ("4");
                x += 3 * this.tokenAreaWidth / 4;
                y += 3 * this.tokenAreaHeight / 4;
                break;
            }

            token.draw(graphics, x, y);

            if (this.viewMode == 0) {
                // Render and position caption text for A B
                String comp = ("A");
                if (quadrant == 1) {
                    comp = ("B");
                }

                GameCore.titleFont.drawText(graphics, comp, x - (GameCore.titleFont.measureWidth(comp) >> 1),
                        y + (this.tokenSize >> 1), -1);
            } else {
                // Render and position caption text for 1 2 3 4
                GameCore.titleFont.drawText(graphics, caption, x - this.tokenAreaWidth / 4,
                        y - (GameCore.titleFont.charHeight >> 1) - this.tokenAreaHeight / 8, -1);
            }
        }

        // If this is taking a lot of time, just show the choices
        if (this.phaseTime > 5000)
        {
            this.viewMode = 1;
        }

        // Back to the samples view in the answer phase
        if (this.phase == 1) {
            this.viewMode = 0;
        }
    }

    /**
     * Called when the player asks to go on.
     */
    public final void onStart()
    {
        if (this.phase == 0) {
            if (this.viewMode == 0) {
                // Skip the caption animation first
                if (this.phaseTime < 800) {
                    this.phaseTime = 800;
                    return;
                }

                // Show the choices and adjust the phase duration
                this.viewMode = 1;
                // Time left in the samples view is subtracted, e.g. a press at phaseTime 2000
                // gives 15000-3000 = 12000.
                this.phaseDuration = 15000 - (5000 - this.phaseTime);
            } else {
                // A second press during the choices view ends the phase.
                advancePhase();
                this.viewMode = 0;
            }
        }
    }

    /**
     * Returns the time of this stage left out of the timed total.
     * 
     * @return Excluded time.
     */
    public final int getExcludedTime()
    {
        return 4000;
    }

    /**
     * Returns the factor of this stage's time penalty.
     * 
     * @return Time factor.
     */
    public final int getTimeFactor()
    {
        return 5;
    }

}

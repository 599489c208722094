/*
 * Runs a 3x3 grid memory round: coloured pieces start on slots and make several moves, and the
 * player must pick the final slots of every piece that shares the colour of a chosen one. onStage
 * builds the whole round up front: it fills each CellGrid with its path of slot positions, chooses
 * selectedIndex and stores the answer slots in the stage sequence. drawOverlay then steps
 * showPhase through showing the colours, covering them and replaying the moves before it calls
 * advancePhase. drawText draws the prompt and sets token values for revealed slots. Both draw
 * methods read the paths that onStage fills, so it must run first.
 */
import javax.microedition.lcdui.Graphics;

public final class GridMemoryScreen extends PuzzleStage {

    /**
     * Slot indices by row, where slot = x + 3 * y; a random row is the start layout for the three
     * pieces of rounds 0 and 1.
     */
    private int[][] slotGrid;
    /**
     * Four four-slot start layouts; onStage picks one with chance 4 in 5 in rounds 2 to 5.
     */
    private int[][] groupSlots;
    /**
     * Two four-slot start layouts, used with chance 2 in 4 from round 6 on.
     */
    private int[][] pairSlots;
    /**
     * Colour index per piece, which is also an index into cueIds; normal rounds use 0 to 3, and
     * special rounds use 0, 1 and 3.
     */
    private int[] pieceColors;
    private int pieceCount;
    /**
     * The first permutationCount entries are distinct move numbers below roundLength that permute
     * the pieces rather than re-place them; move number m is step m + 1.
     */
    private int[] permutationMoves;
    private int permutationCount;
    private int roundLength;
    /**
     * Two round indices drawn at round 0, one from 2 to 5 and one from 6 to 8; on these rounds
     * findLevelIndex returns 0 or 1, and onStage builds a nine-piece special round.
     */
    private int[] levelThresholds;
    /**
     * Milliseconds spent in the current showPhase, reset at each phase change and at each replayed
     * move.
     */
    private int elapsedTime;
    private int moveDuration;
    private int selectedIndex;
    /**
     * Final slots of the pieces with the selected colour; two entries are enough because at most
     * two pieces share a colour.
     */
    private int[] answers;
    private int answerCount;
    private int showPhase;
    /**
     * Replay position: 0 before the replay, then 1 to positionCount; a piece moves from position
     * replayIndex - 1 toward position replayIndex.
     */
    private int replayIndex;
    /**
     * Animation ids indexed by colour; entry 4 is drawn for any covered piece.
     */
    public static int[] cueIds;
    /**
     * One CellGrid per piece, holding its visibility, colour and path; a round uses only the first
     * pieceCount of them.
     */
    private CellGrid[] cells;

    public GridMemoryScreen() {
        answers = new int[2];
        slotGrid = new int[3][3];
        slotGrid[0][0] = 0;
        slotGrid[0][1] = 1;
        slotGrid[0][2] = 2;
        slotGrid[1][0] = 3;
        slotGrid[1][1] = 4;
        slotGrid[1][2] = 5;
        slotGrid[2][0] = 6;
        slotGrid[2][1] = 7;
        slotGrid[2][2] = 8;
        groupSlots = new int[4][4];
        groupSlots[0][0] = 0;
        groupSlots[0][1] = 2;
        groupSlots[0][2] = 6;
        groupSlots[0][3] = 8;
        groupSlots[1][0] = 1;
        groupSlots[1][1] = 3;
        groupSlots[1][2] = 5;
        groupSlots[1][3] = 7;
        groupSlots[2][0] = 1;
        groupSlots[2][1] = 2;
        groupSlots[2][2] = 4;
        groupSlots[2][3] = 5;
        groupSlots[3][0] = 0;
        groupSlots[3][1] = 1;
        groupSlots[3][2] = 3;
        groupSlots[3][3] = 8;
        pairSlots = new int[2][4];
        pairSlots[0][0] = 0;
        pairSlots[0][1] = 2;
        pairSlots[0][2] = 6;
        pairSlots[0][3] = 8;
        pairSlots[1][0] = 0;
        pairSlots[1][1] = 1;
        pairSlots[1][2] = 2;
        pairSlots[1][3] = 7;
        cueIds = new int[6];
        pieceColors = new int[9];
        permutationMoves = new int[8];
        levelThresholds = new int[2];
        cells = new CellGrid[9];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new CellGrid();
        }
        text = AdvBrainTrainer.getText(GameData.txtRampHint);
        // Loads the eight animations this screen draws; release unloads the same set.
        GameCore.loadAnimation(78);
        GameCore.loadAnimation(1);
        GameCore.loadAnimation(91);
        GameCore.loadAnimation(92);
        GameCore.loadAnimation(93);
        GameCore.loadAnimation(95);
        GameCore.loadAnimation(94);
        GameCore.loadAnimation(96);
        cueIds[0] = 93;
        cueIds[1] = 92;
        cueIds[2] = 91;
        cueIds[3] = 95;
        cueIds[4] = 96;
        cueIds[5] = 94;
        enabled = false;
    }

    public final void release() {
        super.release();
        slotGrid = null;
        groupSlots = null;
        pairSlots = null;
        cueIds = null;
        pieceColors = null;
        permutationMoves = null;
        levelThresholds = null;
        for (int i = 0; i < cells.length; i++) {
            cells[i].release();
            cells[i] = null;
        }
        cells = null;
        GameCore.unloadAnimation(78);
        GameCore.unloadAnimation(1);
        GameCore.unloadAnimation(91);
        GameCore.unloadAnimation(92);
        GameCore.unloadAnimation(93);
        GameCore.unloadAnimation(95);
        GameCore.unloadAnimation(94);
        GameCore.unloadAnimation(96);
    }

    public final String getTitle() {
        return AdvBrainTrainer.getText(GameData.txtRampExercise);
    }

    public final void onStage(int i) {
        clearStageText(stageIndex);
        if (GameCore.roundIndex == 0) {
            // Drawn once per game at round 0, so both special rounds stay fixed for the rounds
            // that follow; the two ranges never overlap.
            levelThresholds[0] = 2 + AdvBrainTrainer.nextRandom() % 4;
            levelThresholds[1] = 6 + AdvBrainTrainer.nextRandom() % 3;
        }
        int[] buf = new int[4];
        int special;
        // Special round: nine pieces fill every slot. One has colour 1, on special 1 a second has
        // colour 0, and the rest have colour 3, so the target colour is always unique.
        if ((special = findLevelIndex()) >= 0) {
            pieceCount = 9;
            pieceColors[0] = 1;
            if (special == 1) {
                pieceColors[1] = 0;
            }
            for (int step = special + 1; step < pieceCount; step++) {
                pieceColors[step] = 3;
            }
        }
        else {
            // Normal round: 3 or 4 distinct colours out of 4. From round 2 to 8 one piece copies
            // another's colour, which gives exactly one pair; for example, colours [2,0,3,1] with
            // buf [1,3] become [2,1,3,1].
            pieceCount = GameCore.roundIndex >= 2 ? 4 : 3;
            shuffleSubset(pieceColors, pieceCount, 4);
            if (GameCore.roundIndex >= 2 && GameCore.roundIndex < 9) {
                shuffleSubset(buf, 2, pieceCount);
                pieceColors[buf[0]] = pieceColors[buf[1]];
            }
        }
        // permutationCount of the roundLength moves only permute the pieces among their current
        // slots. The other moves put them on fresh random slots.
        if (GameCore.roundIndex < 2) {
            permutationCount = 4;
            roundLength = 4;
        }
        else if (GameCore.roundIndex < 5) {
            permutationCount = 5;
            roundLength = 6;
        }
        else if (GameCore.roundIndex < 9) {
            permutationCount = 4;
            roundLength = 6;
        }
        else {
            permutationCount = 0;
            roundLength = 3;
        }
        // Chooses which move numbers permute; for example, roundIndex 3 marks 5 of its 6 moves.
        shuffleSubset(permutationMoves, permutationCount, roundLength);
        for (int index = 0; index < pieceCount; index++) {
            cells[index].reset();
            // visibility 2 means the colour is visible; drawOverlay sets it to 1 to cover the
            // pieces.
            cells[index].visibility = 2;
            cells[index].color = pieceColors[index];
            // positionCount is the number of positions per piece: the start plus roundLength
            // moves. Position positionCount - 1 is the final one, which the answers use.
            cells[index].positionCount = roundLength + 1;
        }
        int[] startSlots = new int[9];
        // Start layout by round: a row for rounds 0 and 1, a group layout or random distinct slots
        // for rounds 2 to 5, and a pair layout or random slots from round 6 on; special rounds
        // always use random slots.
        if (findLevelIndex() < 0) {
            if (GameCore.roundIndex < 2) {
                int row = AdvBrainTrainer.nextRandom() % 3;
                for (int slot = 0; slot < pieceCount; slot++) {
                    startSlots[slot] = slotGrid[row][slot];
                }
            }
            else if (GameCore.roundIndex < 6) {
                int group;
                if ((group = AdvBrainTrainer.nextRandom() % 5) < 4) {
                    for (int slot = 0; slot < pieceCount; slot++) {
                        startSlots[slot] = groupSlots[group][slot];
                    }
                }
                else {
                    shuffleSubset(startSlots, pieceCount, 9);
                }
            }
            else {
                int pair;
                if ((pair = AdvBrainTrainer.nextRandom() % 4) < 2) {
                    for (int slot = 0; slot < pieceCount; slot++) {
                        startSlots[slot] = pairSlots[pair][slot];
                    }
                }
                else {
                    shuffleSubset(startSlots, pieceCount, 9);
                }
            }
        }
        else {
            shuffleSubset(startSlots, pieceCount, 9);
        }
        for (int index = 0; index < pieceCount; index++) {
            // Slot s maps to column s % 3 and row s / 3; for example, slot 7 is x 1, y 2.
            cells[index].cells[0].x = startSlots[index] % 3;
            cells[index].cells[0].y = startSlots[index] / 3;
        }
        int[] previousSlots = new int[9];
        int[] slots = new int[9];
        // Fills positions 1 to roundLength, each one built from the position before it.
        for (int step = 1; step <= roundLength; step++) {
            boolean isPermutation = false;
            for (int j = 0; j < permutationCount; j++) {
                if (permutationMoves[j] + 1 == step) {
                    isPermutation = true;
                    break;
                }
            }
            if (isPermutation) {
                for (int index = 0; index < pieceCount; index++) {
                    // Collects the current slots so that the swaps below only exchange pieces
                    // among slots that are already occupied.
                    slots[index] = cells[index].cells[step - 1].x + cells[index].cells[step - 1].y * 3;
                    previousSlots[index] = slots[index];
                }
                // Reshuffle until at least one cell has moved
                int same;
                do {
                    for (int index = 0; index < pieceCount; index++) {
                        // Each piece swaps with a random piece, possibly itself; the outer loop
                        // repeats until any slot differs from the previous one.
                        int other = AdvBrainTrainer.nextRandom() % pieceCount;
                        int tmp = slots[index];
                        slots[index] = slots[other];
                        slots[other] = tmp;
                    }
                    for (same = 0; same < pieceCount && slots[same] == previousSlots[same]; same++) {
                    }
                } while (same == pieceCount);
            }
            else {
                // A re-placing move puts the pieces on fresh distinct random slots, which may
                // include the slots they already hold.
                shuffleSubset(slots, pieceCount, 9);
            }
            for (int index = 0; index < pieceCount; index++) {
                cells[index].cells[step].x = slots[index] % 3;
                cells[index].cells[step].y = slots[index] / 3;
            }
        }
        stages[stageIndex].text = AdvBrainTrainer.getText(GameData.txtRampPrompt);
        stages[stageIndex].type = 0;
        int target;
        // In a special round the selected piece is the colour-1 piece, or on special 1 either that
        // piece or the colour-0 piece at random, so answerCount is 1.
        if ((target = findLevelIndex()) >= 0) {
            int choice = AdvBrainTrainer.nextRandom() % 2;
            for (int index = 0; index < pieceCount; index++) {
                if ((target == 0 && cells[index].color == 1) || (target == 1 && ((choice == 0 && cells[index].color == 1) || (choice == 1 && cells[index].color == 0)))) {
                    selectedIndex = index;
                    break;
                }
            }
        }
        else {
            selectedIndex = AdvBrainTrainer.nextRandom() % pieceCount;
        }
        answerCount = 0;
        // Collects the final slot of every piece with the selected colour, the selected piece
        // included, so answerCount is at least 1.
        for (int index = 0; index < pieceCount; index++) {
            if (cells[index].color == cells[selectedIndex].color) {
                answers[answerCount] = cells[index].cells[cells[index].positionCount - 1].x + cells[index].cells[cells[index].positionCount - 1].y * 3;
                answerCount++;
            }
        }
        setSequence(stageIndex, answerCount);
        stages[stageIndex].tokenCount = 9;
        stages[stageIndex].tokens = new Token[stages[stageIndex].tokenCount];
        stages[stageIndex].sequenceLength = answerCount;
        for (int index = 0; index < answerCount; index++) {
            stages[stageIndex].sequence[index] = answers[index];
        }
        // Before round 5 only the final slots get tokens and the other slots stay null; from round
        // 5 on all nine slots get one. Each token starts with value 5.
        for (int slot = 0; slot < 9; slot++) {
            if (GameCore.roundIndex >= 5 || isFinalSlot(slot)) {
                stages[stageIndex].tokens[slot] = new Token(4);
                stages[stageIndex].tokens[slot].setValue(5);
            }
            else {
                stages[stageIndex].tokens[slot] = null;
            }
        }
        elapsedTime = 0;
        // Replay speed from percent; for example, percent 50 gives 500 + 820 * 50 / 100 = 910 ms
        // per move.
        moveDuration = 500 + 820 * (100 - percent) / 100;
        showPhase = 0;
        replayIndex = 0;
        phaseDuration = 1000000;
        timeLimit = 15000;
        resultTime = 2048;
        showKeyHint = true;
    }

    /**
     * Skips ahead in the showing or covering phase by setting elapsedTime to the phase length, so
     * the next drawOverlay moves on to the next phase; other phases are left as they are.
     */
    public final void onStart() {
        switch (showPhase) {
            default:
                break;
            case 0:
                if (elapsedTime >= 6000) {
                    break;
                }
                elapsedTime = 6000;
                break;
            case 1:
                if (elapsedTime >= 1000) {
                    break;
                }
                elapsedTime = 1000;
                break;
        }
    }

    public final int getExcludedTime() {
        return 13000;
    }

    // Leaves count distinct random numbers below total, in random order, at the start of values
    private static void shuffleSubset(int[] values, int count, int total) {
        // values needs room for total entries; it is filled with 0 to total - 1.
        for (int i = 0; i < total; i++) {
            values[i] = i;
        }
        // Each pass removes the entry at a random index among the remaining total - removed
        // entries by shifting the rest left. For example, total 4, count 3 and index 1 turn
        // [0,1,2,3] into [0,2,3,3], and the first three entries are kept.
        for (int removed = 0; removed < total - count; removed++) {
            for (int pos = AdvBrainTrainer.nextRandom() % (total - removed); pos < total; pos++) {
                if (pos < total - 1) {
                    values[pos] = values[pos + 1];
                }
            }
        }
        // Swaps each kept entry with a random kept entry to mix their order; with count 0 nothing
        // is swapped.
        for (int k = 0; k < count; k++) {
            int other = AdvBrainTrainer.nextRandom() % count;
            int tmp = values[k];
            values[k] = values[other];
            values[other] = tmp;
        }
    }

    /**
     * Tells whether any piece ends its path on slot, comparing x + 3 * y of the piece's last
     * position.
     */
    private boolean isFinalSlot(int slot) {
        for (int j = 0; j < pieceCount; j++) {
            if (cells[j].cells[cells[j].positionCount - 1].x + cells[j].cells[cells[j].positionCount - 1].y * 3 == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 or 1 when the current round is one of the two special rounds, else -1; callers
     * compute it again each time rather than storing it.
     */
    private int findLevelIndex() {
        for (int i = 0; i < 2; i++) {
            if (levelThresholds[i] == GameCore.roundIndex) {
                return i;
            }
        }
        return -1;
    }

    public final void drawOverlay(Graphics g, int left, int top) {
        // Time is added before the phase check, so a transition resets it within the same frame,
        // and each replayed move starts drawing at its from position.
        elapsedTime += GameCore.frameDelta;
        // Phases: 0 shows colours for 6 s, 1 covers them for 1 s, 2 replays one move per
        // moveDuration, and 3 and 4 hand over once through advancePhase.
        switch (showPhase) {
            default:
                break;
            case 0:
                if (elapsedTime >= 6000) {
                    elapsedTime = 0;
                    showPhase++;
                    for (int i = 0; i < pieceCount; i++) {
                        cells[i].visibility = 1;
                    }
                }
                break;
            case 1:
                if (elapsedTime >= 1000) {
                    elapsedTime = 0;
                    showPhase++;
                    replayIndex = 1;
                    showKeyHint = false;
                }
                break;
            case 2:
                if (elapsedTime >= moveDuration) {
                    elapsedTime = 0;
                    // Stops after the replay has reached index positionCount, which holds the
                    // pieces on their final slots for one more interval.
                    if (replayIndex >= cells[0].positionCount) {
                        showPhase++;
                    }
                    else {
                        replayIndex++;
                    }
                }
                break;
            case 3:
                // This test is always true, so phase 3 lasts one frame.
                if (elapsedTime >= 0) {
                    elapsedTime = 0;
                    showPhase++;
                }
                break;
            case 4:
                // Runs once, because showPhase then becomes 5, which the switch ignores.
                advancePhase();
                showPhase++;
                break;
        }
        // Draws the background, then the nine grid tiles, spaced by the size of the tile
        // animation.
        GameCore.drawAnimation(g, GameCore.frameDelta, 196, left, top, 0L, false);
        for (int slot = 0; slot < 9; slot++) {
            int col = slot % 3;
            int row = slot / 3;
            GameCore.drawAnimation(g, GameCore.frameDelta, 78, left + gridX + col * GameCore.getAnimationWidth(78), top + gridY + row * GameCore.getAnimationHeight(78), 0L, false);
        }
        for (int index = 0; index < pieceCount; index++) {
            CellGrid cell = cells[index];
            int fromX;
            int fromY;
            int toX;
            int toY;
            // Before the replay, every piece stays on its start slot.
            if (replayIndex == 0) {
                fromX = cell.cells[0].x * AdvBrainTrainer.imageWidth(78);
                fromY = cell.cells[0].y * AdvBrainTrainer.imageHeight(78);
                toX = fromX;
                toY = fromY;
            }
            else {
                fromX = cell.cells[replayIndex - 1].x * AdvBrainTrainer.imageWidth(78);
                fromY = cell.cells[replayIndex - 1].y * AdvBrainTrainer.imageHeight(78);
                // At index positionCount there is no further position, so from and to both become
                // the final slot and the piece stays still.
                int toIndex = replayIndex == cell.positionCount ? cell.positionCount - 1 : replayIndex;
                toX = cell.cells[toIndex].x * AdvBrainTrainer.imageWidth(78);
                toY = cell.cells[toIndex].y * AdvBrainTrainer.imageHeight(78);
            }
            // Linear move between two slots. For example, from 0 to 40 px with elapsedTime half of
            // moveDuration gives 20 px.
            int offsetX = fromX + (toX - fromX) * elapsedTime / moveDuration;
            int offsetY = fromY + (toY - fromY) * elapsedTime / moveDuration;
            // Covered pieces all use the same image, cueIds[4], so their colours are hidden.
            if (cell.visibility == 2) {
                GameCore.drawAnimation(g, GameCore.frameDelta, cueIds[cell.color], left + gridX + 4 + offsetX, top + gridY + 4 + offsetY, 0L, false);
            }
            else {
                GameCore.drawAnimation(g, GameCore.frameDelta, cueIds[4], left + gridX + 4 + offsetX, top + gridY + 4 + offsetY, 0L, false);
            }
        }
    }

    public final void drawText(Graphics g, int x, int y) {
        int top = y + 63;
        int centerY = top + 35;
        BitmapFont font = GameCore.titleFont;
        // Centres the label-plus-icon block on centerY by placing half of charHeight + 3 + the
        // icon height above it.
        int textY = centerY - (font.charHeight + 3 + GameCore.getAnimationHeight(cueIds[0]) >> 1);
        String s = stages[stageIndex].text;
        // With two answers, a space and the count 2 are appended to the prompt.
        String suffix = answerCount == 2 ? new StringBuffer().append(" ").append(answerCount).toString() : "";
        String label = new StringBuffer().append(s).append(suffix).toString();
        font.drawText(g, label, x + (GameCore.screenWidth >> 1) - (font.measureWidth(label) >> 1), textY, -1);
        int iconY = textY + (font.charHeight + 3);
        // The icon under the label shows the selected colour.
        GameCore.drawAnimation(g, GameCore.frameDelta, cueIds[cells[selectedIndex].color], x + (GameCore.screenWidth >> 1) - (GameCore.getAnimationWidth(cueIds[0]) >> 1), iconY, 0L, false);
        for (int slot = 0; slot < 9; slot++) {
            if (!revealed[slot]) {
                continue;
            }
            int owner = -1;
            // A revealed final slot shows its owner's colour; any other revealed slot is set to 5
            // and leaves owner at -1.
            if (isFinalSlot(slot)) {
                for (owner = 0; owner < pieceCount; owner++) {
                    if (cells[owner].cells[cells[owner].positionCount - 1].x + cells[owner].cells[cells[owner].positionCount - 1].y * 3 == slot) {
                        stages[stageIndex].tokens[slot].setValue(cells[owner].color);
                        break;
                    }
                }
            }
            else {
                stages[stageIndex].tokens[slot].setValue(5);
            }
            // A wrong pick makes the unrevealed correct slots blink
            if (owner >= 0 && cells[owner].color != cells[selectedIndex].color) {
                // For each answer slot, finds the piece that ends there and makes its token blink
                // if the slot is not yet revealed.
                for (int answer = 0; answer < answerCount; answer++) {
                    for (int index = 0; index < pieceCount; index++) {
                        int target;
                        if ((target = cells[index].cells[cells[index].positionCount - 1].x + cells[index].cells[cells[index].positionCount - 1].y * 3) == stages[stageIndex].sequence[answer] && !revealed[target]) {
                            // phaseTime 300 gives 300 / 256 = 1, which is odd, so the selected
                            // colour shows; 600 gives 2, so value 5 shows.
                            stages[stageIndex].tokens[target].setValue((phaseTime / 256 & 1) != 0 ? cells[selectedIndex].color : 5);
                        }
                    }
                }
            }
        }
    }

    public final int getMistakePenalty() {
        return 10;
    }

    public final int getTimeFactor() {
        return 5;
    }
}

/**
 * Builds an arithmetic exercise: a sum or product of two numbers from 1 to 9 with one value
 * hidden, which the player picks from nine number tokens. onStage calls buildExpression to draw
 * the equation, takes the stage timings from dimensions, writes the equation text with ? at the
 * hidden place, fills and orders the tokens, then stores in sequence[0] the slot holding the
 * answer. Type 0 always asks for the result of an addition; type 1 may use multiplication and hide
 * any of the three values.
 */
public final class Puzzle extends PuzzleScreen {

    /**
     * Per type row: phase duration, time limit, result time and excluded time; both types use the
     * same values.
     */
    private static int[][] dimensions = {{0, 0, 700, 1000}, {0, 0, 700, 1000}};


    public Puzzle() {

        text = AdvBrainTrainer.getText(GameData.txtTwoStageHint);
        maxStages = 1;
        font = fonts[0];
        
        showKeyHint = false;
    }

    public final void release() {
        super.release();
        font = null;
    }

    /**
     * Unlike release, only the font reference is cleared and the superclass is not called.
     */
    public final void releaseArrays() {
        font = null;
    }

    public final String getTitle() {
        return AdvBrainTrainer.getText(GameData.txtTwoStageExercise);
    }

    /**
     * A type outside 0..1 keeps the stage's existing type; the type is set before buildExpression
     * because the operator choice reads it.
     */
    public final void onStage(int type) {

        maxOperand = 9;

        if (type >= 0 && type < 2) {
            stages[stageIndex].type = type;
        }

        buildExpression();

        for (int i = 0; i < 4; ++i) {
            symbolIndexes[i] = 0;
        }

        setSequence(stageIndex, 1);

        // Both rows of dimensions are equal, so the timings are 0, 0 and 700 whatever the type.
        phaseDuration = dimensions[stages[stageIndex].type][0];
        timeLimit = dimensions[stages[stageIndex].type][1];
        resultTime = dimensions[stages[stageIndex].type][2];

        clearStageText(stageIndex);

        // Type 0 always hides the result; type 1 may hide any of the three values, since
        // buildExpression set operandCount to 3.
        switch (stages[stageIndex].type) {
            case 0:
                selectedIndex = 2;
                break;
            case 1:
                // pick a random position of the hidden number
                selectedIndex = AdvBrainTrainer.nextRandom() % operandCount;
                break;
            default: {
            }
        }

        String str1 = "";
        String str2 = "";


        // ? marks the hidden value and $ the number passed to formatNumber; with 3 + 4 = 7,
        // position 0 gives ?+4=7, 1 gives 3+?=7 and 2 gives 3+4=?, and multiplication uses * in
        // place of +.
        switch (selectedIndex) {
            case 0:
                str1 = AdvBrainTrainer.formatNumber(0 == operators[0] ? "?+$" : "?*$", values[1]);
                str2 = AdvBrainTrainer.formatNumber("=$", values[2]);
                break;
            case 1:
                str1 = AdvBrainTrainer.formatNumber(0 == operators[0] ? "$+?=" : "$*?=", values[0]);
                str2 = AdvBrainTrainer.formatNumber("$", values[2]);
                break;
            case 2:
                str1 = AdvBrainTrainer.formatNumber(0 == operators[0] ? "$+" : "$*", values[0]);
                str2 = AdvBrainTrainer.formatNumber("$=?", values[1]);

            default: {
            }
        }

        stages[stageIndex].text = new StringBuffer().append(str1).append(str2).toString();

        stages[stageIndex].tokenCount = 9;
        stages[stageIndex].tokens = new Token[stages[stageIndex].tokenCount];

        // A hidden operand lies in 1..9, so the tokens are simply 1 to 9 in order and the answer
        // sits at index value-1; e.g. a hidden 4 is token 3.
        if (selectedIndex == 0 || selectedIndex == 1) {
            stages[stageIndex].sequence[0] = values[selectedIndex] - 1;
            for (int i = 0; i < stages[stageIndex].tokenCount; ++i) {
                stages[stageIndex].tokens[i] = new Token(1);
                stages[stageIndex].tokens[i].setValue(i + 1);
            }

        } else {
            // A hidden result gets nine distinct values: the answer at a random slot, a near miss
            // at another random slot and seven random decoys from 1..81.
            stages[stageIndex].sequence[0] = AdvBrainTrainer.nextRandom() % stages[stageIndex].tokenCount;
            stages[stageIndex].tokens[stages[stageIndex].sequence[0]] = new Token(1);
            stages[stageIndex].tokens[stages[stageIndex].sequence[0]].setValue(values[selectedIndex]);

            int nearMissSlot = stages[stageIndex].sequence[0];

            // Redraws until the near-miss slot differs from the answer's slot.
            while (nearMissSlot == stages[stageIndex].sequence[0]) {
                nearMissSlot = AdvBrainTrainer.nextRandom() % stages[stageIndex].tokenCount;
            }

            // The first pass has nearMiss = 0 and only draws a candidate; the loop repeats until
            // the near miss lies in 1..81, the range of 9*9 products.
            for (int nearMiss = 0; true; ) {

                if (nearMiss > 0 && nearMiss <= 81) {

                    stages[stageIndex].tokens[nearMissSlot] = new Token(1);
                    stages[stageIndex].tokens[nearMissSlot].setValue(nearMiss);

                    boolean placed = false;

                    // Fills every other slot with a decoy that differs from the answer, the near
                    // miss and every lower slot; the answer and near-miss slots are filled before
                    // this loop, so every lower slot already holds a token.
                    for (int i = 0; i < stages[stageIndex].tokenCount; ++i) {
                        if (i != stages[stageIndex].sequence[0] && i != nearMissSlot) {
                            while (!placed) {
                                int decoy = AdvBrainTrainer.nextRandom() % 81 + 1;
                                if (decoy != values[selectedIndex] && decoy != nearMiss) {
                                    placed = true;

                                    for (int k = 0; k < i; ++k) {
                                        if (decoy == stages[stageIndex].tokens[k].value) {
                                            placed = false;
                                        }
                                    }

                                    if (placed) {
                                        stages[stageIndex].tokens[i] = new Token(1);
                                        stages[stageIndex].tokens[i].setValue(decoy);
                                    }
                                }
                            }

                            // Reset so the while loop runs again for the next slot.
                            placed = false;
                        }
                    }

                    break;
                }

                int plusOrMinus = 1;

                if (AdvBrainTrainer.nextRandom() % 2 != 0) {
                    plusOrMinus = (-1);
                }

                nearMiss = values[selectedIndex] + plusOrMinus * (AdvBrainTrainer.nextRandom() % 3 + 1);     // +/- 1,2,3
            }

        }

        {

            // i lies in 1..100: type 0, or type 1 with i up to 40, sorts ascending; type 1 with
            // 41..80 sorts descending; with 81..100 a hidden operand's tokens are shuffled and a
            // hidden result's stay in the order they were made.
            int i = AdvBrainTrainer.nextRandom() % 100 + 1;

            if (i > 40 && stages[stageIndex].type != 0) {

                if (i <= 80) {


                    boolean swapped = true;

                    {
                        // Bubble sort that swaps values rather than Token objects, repeating
                        // passes until one makes no swap.
                        while (swapped) {
                            swapped = false;

                            for (int j = 0; j < stages[stageIndex].tokenCount - 1; ++j) {

                                if (stages[stageIndex].tokens[j].value < stages[stageIndex].tokens[j + 1].value) {
                                    int swap = stages[stageIndex].tokens[j].value;

                                    stages[stageIndex].tokens[j].setValue(stages[stageIndex].tokens[j + 1].value);
                                    stages[stageIndex].tokens[j + 1].setValue(swap);

                                    swapped = true;
                                }
                            }
                        }
                    }
                } else if (selectedIndex == 0 || selectedIndex == 1) {

                    // Random permutation: each target index redraws source indexes until one is
                    // unused, and the collected values are then written back in the new order.
                    boolean found = false;
                    boolean[] usedTokens = {false, false, false, false, false, false, false, false, false};
                    int[] tokenList = {0, 0, 0, 0, 0, 0, 0, 0, 0};

                    for (int j = 0; j < stages[stageIndex].tokenCount; ++j) {
                        found = false;

                        while (!found) {
                            int s = AdvBrainTrainer.nextRandom() % 9;

                            if (!usedTokens[s]) {
                                tokenList[j] = stages[stageIndex].tokens[s].value;
                                usedTokens[s] = true;
                                found = true;

                            }
                        }
                    }


                    for (int j = 0; j < stages[stageIndex].tokenCount; ++j) {
                        stages[stageIndex].tokens[j].setValue(tokenList[j]);
                    }

                }

            } else {
                boolean swapped = true;

                {

                    while (swapped) {
                        swapped = false;

                        for (int j = 0; j < stages[stageIndex].tokenCount - 1; ++j) {
                            if (stages[stageIndex].tokens[j].value > stages[stageIndex].tokens[j + 1].value) {
                                int k = stages[stageIndex].tokens[j].value;

                                stages[stageIndex].tokens[j].setValue(stages[stageIndex].tokens[j + 1].value);
                                stages[stageIndex].tokens[j + 1].setValue(k);

                                swapped = true;
                            }
                        }
                    }
                }

            }

        }

        // Sorting and shuffling move values between slots, so the answer's slot is found again;
        // all nine values are distinct, so the first match is the only one.
        for (int i = 0; i < stages[stageIndex].tokenCount; ++i) {
            if (stages[stageIndex].tokens[i].value == values[selectedIndex]) {
                stages[stageIndex].sequence[0] = i;

                break;
            }
        }
    }

    /**
     * Draws two operands in 1..maxOperand and computes values[2]; e.g. 3 and 4 give 7 with
     * operator 0 (addition) or 12 with operator 2 (multiplication). Type 0 always uses 0, type 1
     * flips a coin between 0 and 2. values[3], operators[1] and operators[2] are set to -1,
     * leaving one operator and three values in use.
     */
    public final void buildExpression() {

        operandCount = 3;

        comparisonMode = 0;
        comparisonIndex = 1;

        values[0] = AdvBrainTrainer.nextRandom() % maxOperand + 1;
        values[1] = AdvBrainTrainer.nextRandom() % maxOperand + 1;

        operators[0] = (stages[stageIndex].type == 0) ? 0 : (
                ((AdvBrainTrainer.nextRandom() % 2) == 0) ? 0 : 2);

        switch (operators[0]) {

            case 0: {
                values[2] = values[0] + values[1];
                break;
            }
            case 2: {
                values[2] = values[0] * values[1];
                break;
            }
        }

        values[3] = (-1);

        for (int i = 0; i < 3; ++i) {
            if (i != 0) {
                operators[i] = (-1);
            }
        }
    }

    /**
     * Sums column 3 of dimensions over the stageCount stages; each adds 1000, so one stage gives
     * 1000.
     */
    public final int getExcludedTime() {
        int limit = 0;

        for (int i = 0; i < stageCount; ++i) {
            limit += dimensions[stages[i].type][3];
        }

        return limit;
    }

    /**
     * Constant for this exercise whatever the stage type.
     */
    public final int getMistakePenalty() {
        return 5;
    }

    public final int getTimeFactor() {
        return 10;
    }
}

/*
 * Builds and draws one stage of a timed arithmetic puzzle: an expression of three or four operands
 * with one comparison sign, in which one element is hidden or questioned. onStage picks the
 * question type and calls buildExpression until the values pass its checks. It then gives each
 * operand a font and fills the current stage's answer tokens, leaving the index of the correct
 * token in sequence[0]. buildExpression writes the shared values, operators, comparisonIndex and
 * comparisonMode fields that drawOverlay later renders. The inherited percent sets the operand
 * range, the operand count and the number of answer tokens.
 */
import javax.microedition.lcdui.Graphics;

public class PuzzleScreen extends PuzzleStage
{
    // Per question type: phase duration, time limit, result time, excluded time share
    private static int[][] difficultyTable = new int[][] {
        { 6000, 9000, 700, 4000 }, { 3000, 12000, 700, 4000 }, { 5000, 10000, 700, 4000 }, { 6000, 9000, 700, 4000 }, { 5000, 10000, 700, 4000 }
    };
    
    /**
     * Operands in display order. With three operands, slot 3 is -1, and the operand on the far
     * side of the comparison from the operator is the computed result.
     */
    public int[] values;
    
    /**
     * Operator code for each gap between operands (0 +, 1 -, 2 *, 3 /), or -1 where the gap holds
     * the comparison sign or is unused.
     */
    public int[] operators;
    
    /**
     * 3 below 50 percent, otherwise 4; drawOverlay and the negative-value check only look at this
     * many slots of values.
     */
    public int operandCount;
    
    /**
     * 0 for =, 1 for >, 2 for <; a type-1 question uses these codes both as token values and as
     * the index of the correct token.
     */
    public int comparisonMode;
    
    /**
     * Gap that holds the comparison sign: 0 or 1 with three operands, always 1 with four.
     */
    public int comparisonIndex;
    
    /**
     * Font index 0..3 for drawing each operand; onStage makes equal operands share one index.
     */
    public int[] symbolIndexes;
    
    /**
     * Random operands are drawn from 1..maxOperand.
     */
    public int maxOperand;
    
    /**
     * Base of the offset (tolerance >> 1) + r % tolerance, which unbalances or falsifies
     * expressions; with tolerance 3 the offset is 1, 2 or 3.
     */
    private int tolerance;
    
    /**
     * Meaning depends on the stage type: the hidden operand for type 0, the comparison gap for
     * type 1, the hidden operator gap for type 2, the true/false flag for type 3 and the operand
     * asked about for type 4.
     */
    public int selectedIndex;
    
    /**
     * Pixel width of the whole expression, summed by the first drawOverlay pass; a negative value
     * means it has not been measured yet.
     */
    private int textWidth;
    
    /**
     * Four bitmap fonts for operands; fonts[0] also draws every sign and supplies every width used
     * for layout.
     */
    public BitmapFont[] fonts;
    
    /**
     * Value placed on a type-4 answer token for each font index. The four entries are distinct,
     * which lets the distractor check compare values instead of font indexes.
     */
    private int[] digitValues;
    
    /**
     * Allocates the per-expression arrays and loads four font images. Each font is initialised
     * from its image id with the same character set, whose length is the 21 passed alongside it.
     */
    public PuzzleScreen()
    {
        this.text = AdvBrainTrainer.getText(GameData.txtAcceleratingHint);
        
        this.values = new int[4];
        
        this.operators = new int[3];
        
        this.symbolIndexes = new int[4];
        
        this.fonts = new BitmapFont[4];
        
        for(int i = 0; i < this.fonts.length; i++)
        {
            this.fonts[i] = new BitmapFont();
        }
        
        this.digitValues = new int[4];
        
        this.showKeyHint = true;
        
        this.operandCount = 0;
        
        this.comparisonMode = 0;
        
        this.comparisonIndex = 0;
        
        this.tolerance = 0;
        
        this.selectedIndex = 0;
        
        this.maxStages = 2;
        
        AdvBrainTrainer.loadImage(24);
        
        this.fonts[0].init(24, "0123456789()+-*/>< ?=", 21, 1);
        
        AdvBrainTrainer.loadImage(26);
        
        this.fonts[1].init(26, "0123456789()+-*/>< ?=", 21, 1);
        
        AdvBrainTrainer.loadImage(25);
        
        this.fonts[2].init(25, "0123456789()+-*/>< ?=", 21, 1);
        
        AdvBrainTrainer.loadImage(27);
        
        this.fonts[3].init(27, "0123456789()+-*/>< ?=", 21, 1);
        
        this.digitValues[0] = 4;
        
        this.digitValues[1] = 8;
        
        this.digitValues[2] = 3;
        
        this.digitValues[3] = 6;
    }
    
    public void release()
    {
        // The base stage is released first; releaseArrays then drops this screen's arrays and
        // images.
        super.release();
        
        releaseArrays();
    }
    
    /**
     * Nulls every array and frees the four font images. fonts is indexed without a null check, so
     * this can run only once per instance.
     */
    public void releaseArrays()
    {
        this.values = null;
        
        this.operators = null;
        
        this.symbolIndexes = null;
        
        for(int i = 0; i < 4; i++)
        {
            this.fonts[i].dispose();
            this.fonts[i] = null;
        }
        
        this.fonts = null;
        
        this.digitValues = null;
        
        AdvBrainTrainer.releaseImage(26);
        
        AdvBrainTrainer.releaseImage(24);
        
        AdvBrainTrainer.releaseImage(25);
        
        AdvBrainTrainer.releaseImage(27);
    }
    
    public String getTitle()
    {
        return AdvBrainTrainer.getText(GameData.txtAcceleratingExercise);
    }
    
    /**
     * Prepares the current stage. A type in 0..4 is forced, while any other value picks one at
     * random. When a forced type is overridden while the expression is built, the method calls
     * itself again to rebuild the stage.
     */
    public void onStage(int type)
    {
        // A negative width makes the next draw measure the expression first
        this.textWidth = -1;
        
        // The operand range grows with percent: 10 at 0, 15 at 50, 20 at 100.
        this.maxOperand = 10 + 10 * this.percent / 100;
        
        // Evaluates to 3 for every percent because the second term is multiplied by 0.
        this.tolerance = 3 + 0 * (100 - this.percent) / 100;
        
        // Type 4 only arises from an explicit request. The random branch gives type 3 when
        // nextRandom() % 20 is 0, and otherwise type 0, 1 or 2.
        if(type >= 0 && type < 5)
        {
            this.stages[this.stageIndex].type = type;
        }
        else
        {
            if(AdvBrainTrainer.nextRandom() % 20 == 0)
            {
                this.stages[this.stageIndex].type = 3;
            }
            else
            {
                this.stages[this.stageIndex].type = AdvBrainTrainer.nextRandom() % 3;
            }
        }
        
        boolean valid = false;
        
        // Regenerate until no operand is negative, and for operator questions until neither value
        // 1 nor 3 is 1, nor value 2 with the result on the left, since an operand of 1 can leave
        // several operators correct.
        while(!valid)
        {
            // Each attempt overwrites all expression fields, including the type-3 truth flag in
            // selectedIndex, so nothing from a rejected attempt survives.
            buildExpression();
            
            valid = true;
            
            if(this.stages[this.stageIndex].type == 2 && (this.values[1] == 1 || this.values[3] == 1 || this.comparisonIndex == 0 && this.values[2] == 1))
            {
                valid = false;
            }
            
            // Only the first operandCount slots are checked, so the -1 in values[3] for three
            // operands does not force a retry. A subtraction such as 3 - 7 = -4, or an offset that
            // pushes a result below 0, does.
            for(int j = 0; j < this.operandCount; j++)
            {
                if(this.values[j] < 0)
                {
                    valid = false;
                    
                    break;
                }
            }
        }
        
        // Whenever the sign is > or <, types 0..2 become comparison questions, so hidden-number
        // and hidden-operator questions only ever show an equation; types 3 and 4 keep any sign.
        if(this.comparisonMode > 0 && this.stages[this.stageIndex].type < 3)
        {
            this.stages[this.stageIndex].type = 1;
        }
        
        // Fonts are drawn for all four slots, including the unused slot 3 of a three-operand
        // expression.
        for(int j = 0; j < 4; j++)
        {
            this.symbolIndexes[j] = AdvBrainTrainer.nextRandom() % 4;
        }
        
        // Equal values are drawn with the same font
        boolean consistent = false;
        
        // Each mismatch copies one font index onto the other and the scan repeats until no pair of
        // equal values differs. This way the font asked about in a type-4 question is the same
        // wherever that number appears.
        while(!consistent)
        {
            consistent = true;
            
            for(int j = 0; j < 4; j++)
            {
                for(int j2 = 0; j2 < 4; j2++)
                {
                    if(j != j2 && this.values[j] == this.values[j2] && this.symbolIndexes[j] != this.symbolIndexes[j2])
                    {
                        this.symbolIndexes[j] = this.symbolIndexes[j2];
                        consistent = false;
                    }
                }
            }
        }
        
        // Runs before the switch below, which writes sequence[0] for every type.
        setSequence(this.stageIndex, 1);
        
        // The timing row is read with the final type, so it reflects any change to type made
        // above.
        this.phaseDuration = difficultyTable[this.stages[this.stageIndex].type][0];
        
        this.timeLimit = difficultyTable[this.stages[this.stageIndex].type][1];
        
        this.resultTime = difficultyTable[this.stages[this.stageIndex].type][2];
        
        clearStageText(this.stageIndex);
        
        // A forced type that was overridden above rebuilds the whole stage by recursion; a
        // negative type never recurses.
        if(type >= 0 && this.stages[this.stageIndex].type != type)
        {
            onStage(type);
        }
        else
        {
            switch(this.stages[this.stageIndex].type)
            {
                case 0:
                    // Type 0 hides one operand; the correct token sits at a random slot stored in
                    // sequence[0].
                    this.selectedIndex = AdvBrainTrainer.nextRandom() % this.operandCount;
                    
                    this.stages[this.stageIndex].text = AdvBrainTrainer.getText(GameData.txtAskMissingNumber);
                    
                    // The number of choices grows with percent: 3 at 0, 6 at 50, 9 at 100.
                    this.stages[this.stageIndex].tokenCount = 3 + 6 * this.percent / 100;
                    
                    this.stages[this.stageIndex].tokens = new Token[this.stages[this.stageIndex].tokenCount];
                    
                    this.stages[this.stageIndex].sequence[0] = AdvBrainTrainer.nextRandom() % this.stages[this.stageIndex].tokenCount;
                    
                    this.stages[this.stageIndex].tokens[this.stages[this.stageIndex].sequence[0]] = new Token(1);
                    
                    this.stages[this.stageIndex].tokens[this.stages[this.stageIndex].sequence[0]].setValue(this.values[this.selectedIndex]);
                    
                    // Every other slot gets a distractor in 1..maxOperand that differs from the
                    // answer and from all lower slots. Those lower slots are already filled
                    // because the answer slot is set before this loop.
                    for(int j = 0; j < this.stages[this.stageIndex].tokenCount; j++)
                    {
                        if(j != this.stages[this.stageIndex].sequence[0])
                        {
                            valid = false;
                            
                            int distractor = 0;
                            
                            while(!valid)
                            {
                                distractor = AdvBrainTrainer.nextRandom() % this.maxOperand + 1;
                                
                                if(distractor == this.values[this.selectedIndex])
                                {
                                    valid = false;
                                }
                                else
                                {
                                    valid = true;
                                    
                                    for(int j2 = 0; j2 < j; j2++)
                                    {
                                        if(distractor == this.stages[this.stageIndex].tokens[j2].value)
                                        {
                                            valid = false;
                                        }
                                    }
                                }
                            }
                            
                            this.stages[this.stageIndex].tokens[j] = new Token(1);
                            
                            this.stages[this.stageIndex].tokens[j].setValue(distractor);
                        }
                    }
                    break;
                case 1:
                    // The comparison gap is the asked element. Tokens 0, 1 and 2 show =, > and <,
                    // so the mode code in sequence[0] is also the correct token index.
                    this.selectedIndex = this.comparisonIndex;
                    
                    this.stages[this.stageIndex].text = AdvBrainTrainer.getText(GameData.txtAskComparison);
                    
                    this.stages[this.stageIndex].tokenCount = 3;
                    
                    this.stages[this.stageIndex].tokens = new Token[3];
                    
                    this.stages[this.stageIndex].sequence[0] = this.comparisonMode;
                    
                    this.stages[this.stageIndex].tokens[0] = new Token(3);
                    
                    this.stages[this.stageIndex].tokens[0].setValue(0);
                    
                    this.stages[this.stageIndex].tokens[1] = new Token(3);
                    
                    this.stages[this.stageIndex].tokens[1].setValue(1);
                    
                    this.stages[this.stageIndex].tokens[2] = new Token(3);
                    
                    this.stages[this.stageIndex].tokens[2].setValue(2);
                    break;
                case 2:
                    // Retries until the chosen gap holds an operator: with three operands one of
                    // the two gaps is the comparison, and with four operands gap 1 is always -1.
                    valid = false;
                    
                    while(!valid)
                    {
                        this.selectedIndex = AdvBrainTrainer.nextRandom() % (this.operandCount - 1);
                        
                        if(this.operators[this.selectedIndex] >= 0)
                        {
                            valid = true;
                        }
                    }
                    
                    this.stages[this.stageIndex].text = AdvBrainTrainer.getText(GameData.txtAskOperator);
                    
                    // Tokens 0..3 show + - * / through values 3..6, so operator code k is answered
                    // by token k.
                    this.stages[this.stageIndex].tokenCount = 4;
                    
                    this.stages[this.stageIndex].tokens = new Token[4];
                    
                    this.stages[this.stageIndex].sequence[0] = this.operators[this.selectedIndex];
                    
                    this.stages[this.stageIndex].tokens[0] = new Token(3);
                    
                    this.stages[this.stageIndex].tokens[0].setValue(3);
                    
                    this.stages[this.stageIndex].tokens[1] = new Token(3);
                    
                    this.stages[this.stageIndex].tokens[1].setValue(4);
                    
                    this.stages[this.stageIndex].tokens[2] = new Token(3);
                    
                    this.stages[this.stageIndex].tokens[2].setValue(5);
                    
                    this.stages[this.stageIndex].tokens[3] = new Token(3);
                    
                    this.stages[this.stageIndex].tokens[3].setValue(6);
                    break;
                case 3:
                    this.stages[this.stageIndex].text = AdvBrainTrainer.getText(GameData.txtAskIsCorrect);
                    
                    this.stages[this.stageIndex].tokenCount = 2;
                    
                    this.stages[this.stageIndex].tokens = new Token[2];
                    
                    // sequence[0] keeps the truth flag set by buildExpression: 0 for a true
                    // statement on the Yes token, 1 for a false one on No.
                    this.stages[this.stageIndex].sequence[0] = this.selectedIndex;
                    
                    this.stages[this.stageIndex].tokens[0] = new Token(3);
                    
                    this.stages[this.stageIndex].tokens[0].setValue(7);
                    
                    this.stages[this.stageIndex].tokens[1] = new Token(3);
                    
                    this.stages[this.stageIndex].tokens[1].setValue(8);
                    break;
                case 4:
                    // Asks which font draws a given operand; the prompt embeds that operand's
                    // value.
                    this.selectedIndex = AdvBrainTrainer.nextRandom() % this.operandCount;
                    
                    // 3 choices below 100 percent and 4 at 100. Every choice needs its own font,
                    // so the loop below can only finish for counts up to the four fonts available.
                    this.stages[this.stageIndex].tokenCount = 3 + 1 * this.percent / 100;
                    
                    this.stages[this.stageIndex].tokens = new Token[this.stages[this.stageIndex].tokenCount];
                    
                    this.stages[this.stageIndex].sequence[0] = AdvBrainTrainer.nextRandom() % this.stages[this.stageIndex].tokenCount;
                    
                    this.stages[this.stageIndex].text = AdvBrainTrainer.formatNumber(AdvBrainTrainer.getText(GameData.txtAskNumberStyle), this.values[this.selectedIndex]);
                    
                    this.stages[this.stageIndex].tokens[this.stages[this.stageIndex].sequence[0]] = new Token(0);
                    
                    this.stages[this.stageIndex].tokens[this.stages[this.stageIndex].sequence[0]].setValue(this.digitValues[this.symbolIndexes[this.selectedIndex]]);
                    
                    // Distractor fonts differ from the answer's font. Because the digitValues
                    // entries are distinct, comparing values with the lower slots also keeps every
                    // font unique among the choices.
                    for(int j = 0; j < this.stages[this.stageIndex].tokenCount; j++)
                    {
                        if(j != this.stages[this.stageIndex].sequence[0])
                        {
                            valid = false;
                            
                            int fontIndex = 0;
                            
                            while(!valid)
                            {
                                fontIndex = AdvBrainTrainer.nextRandom() % 4;
                                
                                if(fontIndex == this.symbolIndexes[this.selectedIndex])
                                {
                                    valid = false;
                                }
                                else
                                {
                                    valid = true;
                                    
                                    for(int j2 = 0; j2 < j; j2++)
                                    {
                                        if(this.digitValues[fontIndex] == this.stages[this.stageIndex].tokens[j2].value)
                                        {
                                            valid = false;
                                        }
                                    }
                                }
                            }
                            
                            this.stages[this.stageIndex].tokens[j] = new Token(0);
                            
                            this.stages[this.stageIndex].tokens[j].setValue(this.digitValues[fontIndex]);
                        }
                    }
                    break;
            }
        }
    }
    
    /**
     * Fills values and operators with a random expression that satisfies comparisonMode. For type
     * 3 it then decides whether to show the statement true or falsified. Results may come out
     * negative; onStage rejects those and calls again.
     */
    public void buildExpression()
    {
        this.operandCount = this.percent >= 50 ? 4 : 3;
        
        // The sign is chosen first, and the result side is then shifted so that the sign holds.
        this.comparisonMode = AdvBrainTrainer.nextRandom() % 3;
        
        switch(this.operandCount)
        {
            case 3:
                // With comparisonIndex 0 the layout is r ? a op b (result in slot 0, operator in
                // gap 1). With 1 it is a op b ? r (result in slot 2, operator in gap 0). j2 and j3
                // are the operand slots and j4 is the result slot.
                this.comparisonIndex = AdvBrainTrainer.nextRandom() % 2;
                
                int j2;
                int j3;
                int j4;
                int operatorSlot = 0;
                
                if(this.comparisonIndex == 0)
                {
                    j2 = 1;
                    
                    j3 = 2;
                    
                    j4 = 0;
                    
                    operatorSlot = 1;
                }
                else
                {
                    j2 = 0;
                    
                    j3 = 1;
                    
                    j4 = 2;
                    
                    operatorSlot = 0;
                }
                
                // Both operands are at least 1, so the division below never divides by zero.
                this.values[j2] = AdvBrainTrainer.nextRandom() % this.maxOperand + 1;
                
                this.values[j3] = AdvBrainTrainer.nextRandom() % this.maxOperand + 1;
                
                int operatorCount = 3;
                
                // Division is only offered when it comes out even
                if(this.values[j2] > this.values[j3] && this.values[j2] % this.values[j3] == 0)
                {
                    // Requires the first operand to be strictly greater and evenly divisible: 8
                    // and 4 allow / and give 2, while 4 and 8, or 5 and 5, do not.
                    operatorCount++;
                }
                
                // Code 3 (/) can only be drawn when the divisibility check raised operatorCount to
                // 4.
                this.operators[operatorSlot] = AdvBrainTrainer.nextRandom() % operatorCount;
                
                switch(this.operators[operatorSlot])
                {
                    case 0:
                        this.values[j4] = this.values[j2] + this.values[j3];
                        break;
                    case 1:
                        this.values[j4] = this.values[j2] - this.values[j3];
                        break;
                    case 2:
                        this.values[j4] = this.values[j2] * this.values[j3];
                        break;
                    case 3:
                        this.values[j4] = this.values[j2] / this.values[j3];
                        break;
                }
                
                // For > the result side is made smaller and for < larger, by 1 to 3. For example,
                // 4 + 5 with mode 1 and the result on the right can become 9 - 2 = 7, shown as 4 +
                // 5 > 7; with the result on the left it grows instead.
                if(this.comparisonMode == 1)
                {
                    if(this.comparisonIndex != 0)
                    {
                        this.values[j4] -= (this.tolerance >> 1) + AdvBrainTrainer.nextRandom() % this.tolerance;
                    }
                    else
                    {
                        this.values[j4] += (this.tolerance >> 1) + AdvBrainTrainer.nextRandom() % this.tolerance;
                    }
                }
                else if(this.comparisonMode == 2)
                {
                    if(this.comparisonIndex == 0)
                    {
                        this.values[j4] -= (this.tolerance >> 1) + AdvBrainTrainer.nextRandom() % this.tolerance;
                    }
                    else
                    {
                        this.values[j4] += (this.tolerance >> 1) + AdvBrainTrainer.nextRandom() % this.tolerance;
                    }
                }
                
                // Slot 3 is unused with three operands. Every gap except the operator's is marked
                // -1, which the type-2 gap selection relies on.
                this.values[3] = -1;
                
                for(j2 = 0; j2 < 3; j2++)
                {
                    if(j2 != operatorSlot)
                    {
                        this.operators[j2] = -1;
                    }
                }
                
                break;
            case 4:
                // Four operands always take the form a op b ? c op d, with the sign in gap 1.
                this.comparisonIndex = 1;
                
                this.values[0] = AdvBrainTrainer.nextRandom() % this.maxOperand + 1;
                
                this.values[1] = AdvBrainTrainer.nextRandom() % this.maxOperand + 1;
                
                operatorCount = 3;
                
                if(this.values[0] > this.values[1] && this.values[0] % this.values[1] == 0)
                {
                    operatorCount++;
                }
                
                this.operators[0] = AdvBrainTrainer.nextRandom() % operatorCount;
                
                // Uses the same operand range and division rule as the three-operand case, but the
                // left-hand result is kept in target instead of a slot.
                int target = 0;
                
                switch(this.operators[0])
                {
                    case 0:
                        target = this.values[0] + this.values[1];
                        break;
                    case 1:
                        target = this.values[0] - this.values[1];
                        break;
                    case 2:
                        target = this.values[0] * this.values[1];
                        break;
                    case 3:
                        target = this.values[0] / this.values[1];
                        break;
                }
                
                // For > the right side's target is lowered and for < it is raised, by 1 to
                // maxOperand. For example, 3 * 4 = 12 with mode 2 might target 15.
                if(this.comparisonMode == 1)
                {
                    target -= AdvBrainTrainer.nextRandom() % this.maxOperand + 1;
                }
                else if(this.comparisonMode == 2)
                {
                    target += AdvBrainTrainer.nextRandom() % this.maxOperand + 1;
                }
                
                // Pick a right-hand side whose result equals the target
                boolean isvalid = false;
                
                // Each try draws c in 1..maxOperand and an operator, then solves for d so that c +
                // d, c - d, c * d or c / d equals target. For example, target 12 with c = 4 and *
                // gives d = 3.
                while(!isvalid)
                {
                    this.values[2] = AdvBrainTrainer.nextRandom() % this.maxOperand + 1;
                    
                    this.operators[2] = AdvBrainTrainer.nextRandom() % 4;
                    
                    switch(this.operators[2])
                    {
                        case 0:
                            this.values[3] = target - this.values[2];
                            break;
                        case 1:
                            this.values[3] = this.values[2] - target;
                            break;
                        case 2:
                            // The strict > keeps d at 2 or more: target 8 with c = 4 gives 2,
                            // while target 8 with c = 8 is rejected.
                            if(target > this.values[2] && target % this.values[2] == 0)
                            {
                                this.values[3] = target / this.values[2];
                            }
                            else
                            {
                                this.values[3] = 0;
                            }
                            break;
                        case 3:
                            // The zero check avoids dividing by target when the target is 0.
                            if(target != 0 && this.values[2] > target && this.values[2] % target == 0)
                            {
                                this.values[3] = this.values[2] / target;
                            }
                            else
                            {
                                this.values[3] = 0;
                            }
                            break;
                    }
                    
                    // A d of 0 marks a try with no exact solution and repeats the loop. A negative
                    // d, for example from + with c above target, is kept here and rejected later
                    // by onStage.
                    if(this.values[3] != 0)
                    {
                        isvalid = true;
                    }
                }
                
                // Gap 1 holds the comparison sign, so it has no operator.
                this.operators[1] = -1;
                
                break;
        }
        
        // Reads the stage type, so onStage must set the type before calling this method.
        if(this.stages[this.stageIndex].type == 3)
        {
            // Random truth flag, which onStage's type-3 case reads back.
            this.selectedIndex = AdvBrainTrainer.nextRandom() % 2;
            
            // Make the shown statement false
            if(this.selectedIndex == 1)
            {
                switch(this.comparisonMode)
                {
                    case 0:
                        // An equation is broken by shifting one random operand by 1 to 3 in either
                        // direction; for example 2 + 3 = 5 may become 2 + 1 = 5.
                        int j = AdvBrainTrainer.nextRandom() % this.operandCount;
                        
                        this.values[j] += (AdvBrainTrainer.nextRandom() % 2 == 0 ? 1 : -1) * ((this.tolerance >> 1) + AdvBrainTrainer.nextRandom() % this.tolerance);
                        
                        break;
                    case 1:
                        // An inequality is falsified by swapping in one of the other two signs.
                        this.comparisonMode = AdvBrainTrainer.nextRandom() % 2 == 0 ? 2 : 0;
                        break;
                    case 2:
                        this.comparisonMode = AdvBrainTrainer.nextRandom() % 2 == 0 ? 1 : 0;
                        break;
                }
            }
        }
    }
    
    /**
     * Draws the expression centred in the play area, with the asked element shown as ?. The first
     * call after onStage only sums widths into textWidth and draws nothing, so the expression
     * appears from the next call on.
     */
    public final void drawOverlay(Graphics g, int off_x, int off_y)
    {
        BitmapFont font = this.fonts[0];
        
        // The first call only measures the expression width
        boolean calc_str_width = false;
        
        if(this.textWidth < 0)
        {
            calc_str_width = true;
            
            this.textWidth = 0;
        }
        
        // Centres the expression using the stored width: with areaWidth 240 and textWidth 100, x
        // starts at off_x + 70. During the measuring pass textWidth is 0.
        int x = off_x + (GameCore.areaWidth >> 1) - (this.textWidth >> 1);
        
        // The text top sits one character height above the vertical centre of the area.
        int y = off_y + (GameCore.areaHeight >> 1) - font.charHeight;
        
        for(int i = 0; i < this.operandCount; i++)
        {
            String cell_text;
            
            if(this.stages[this.stageIndex].type == 0 && i == this.selectedIndex)
            {
                cell_text = "?";
            }
            else
            {
                // A negative value is formatted from its magnitude inside the (-$) template.
                String t = this.values[i] < 0 ? "(-$)" : "$";
                
                int i2 = this.values[i] < 0 ? -this.values[i] : this.values[i];
                
                cell_text = AdvBrainTrainer.formatNumber(t, i2);
            }
            
            if(!calc_str_width)
            {
                // Each operand is drawn in its assigned font but advances by fonts[0]'s width, so
                // the measuring pass and the drawing pass agree on positions.
                this.fonts[this.symbolIndexes[i]].drawText(g, cell_text, x, y, -1);
            }
            else
            {
                this.textWidth += font.measureWidth(cell_text);
            }
            
            x += font.measureWidth(cell_text);
            
            if(i < this.operandCount - 1)
            {
                // Gap i shows the comparison sign if it is the comparison gap, an operator if one
                // is set, and nothing otherwise. Type 1 and type 2 questions replace the asked
                // sign with ?.
                if(this.comparisonIndex == i)
                {
                    if(this.stages[this.stageIndex].type == 1)
                    {
                        cell_text = "?";
                    }
                    else
                    {
                        switch(this.comparisonMode)
                        {
                            case 0:
                                cell_text = "=";
                                break;
                            case 1:
                                cell_text = ">";
                                break;
                            case 2:
                                cell_text = "<";
                                break;
                        }
                    }
                    
                    if(!calc_str_width)
                    {
                        font.drawText(g, cell_text, x, y, -1);
                    }
                    else
                    {
                        this.textWidth += font.measureWidth(cell_text);
                    }
                    
                    x += font.measureWidth(cell_text);
                }
                else if(this.operators[i] >= 0)
                {
                    if(this.stages[this.stageIndex].type == 2 && i == this.selectedIndex)
                    {
                        cell_text = "?";
                    }
                    else
                    {
                        switch(this.operators[i])
                        {
                            case 0:
                                cell_text = "+";
                                break;
                            case 1:
                                cell_text = "-";
                                break;
                            case 2:
                                cell_text = "*";
                                break;
                            case 3:
                                cell_text = "/";
                                break;
                        }
                    }
                    
                    if(!calc_str_width)
                    {
                        font.drawText(g, cell_text, x, y, -1);
                    }
                    else
                    {
                        this.textWidth += font.measureWidth(cell_text);
                    }
                    
                    x += font.measureWidth(cell_text);
                }
            }
        }
    }
    
    public int getMistakePenalty()
    {
        return 5;
    }
    
    public int getTimeFactor()
    {
        return 6;
    }
    
    /**
     * Sums the fourth table column over the stages played. Every row holds 4000, so two stages
     * give 8000.
     */
    public int getExcludedTime()
    {
        int amount = 0;
        
        for(int i = 0; i < this.stageCount; i++)
        {
            amount += difficultyTable[this.stages[i].type][3];
        }
        
        return amount;
    }
}

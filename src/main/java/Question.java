public final class Question
{
    public int type;
    
    public String text;
    
    public String label;
    
    public Token[] tokens;
    
    public int tokenCount;
    
    public int[] sequence;
    
    public int sequenceLength;
    
    /**
     * Drops tokens and sequence; both must be rebuilt before the question is used again.
     */
    public final void clear()
    {
        if(this.tokens != null)
        {
            for(int i = 0; i < this.tokens.length; i++)
            {
                if(this.tokens[i] != null)
                {
                    this.tokens[i] = null;
                }
            }
            
            this.tokens = null;
        }
        
        this.sequence = null;
    }
}

public final class CellGrid {

    public int score;

    public int moves;

    public Point[] cells;

    public int errors;

    public CellGrid()
    {
        // Clear members (clear score)
        reset();

        // Create the nine cells
        this.cells = new Point[9];
        for (int index = 0; index < this.cells.length; index++) {
            this.cells[index] = new Point();
        }
    }

    public final void release()
    {
        for (int index = 0; index < this.cells.length; index++) {
            this.cells[index] = null;
        }
        // After release the cells array is null, so any later access to it fails.
        this.cells = null;
    }

    /**
     * Clears the counters only; the cells are left as they are.
     */
    public final void reset()
    {
        // Reset all status variables
        this.moves = 0;
        this.errors = 0;
        this.score = 0;
    }

}

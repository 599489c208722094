public final class CellGrid {

    public int color;

    public int visibility;

    public Point[] cells;

    public int positionCount;

    public CellGrid()
    {
        // Clear members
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
     * Clears the values only; the cells are left as they are.
     */
    public final void reset()
    {
        // Reset all status variables
        this.visibility = 0;
        this.positionCount = 0;
        this.color = 0;
    }

}

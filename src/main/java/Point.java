/**
 * Mutable pair of public integer coordinates, both starting at zero.
 */
public final class Point
{
    public int x;
    
    public int y;
    
    public Point()
    {
        this.y = 0;
        
        this.x = 0;
    }
}

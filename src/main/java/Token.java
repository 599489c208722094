/*
 * Holds one answer choice: an integer value whose meaning depends on kind, plus an RGB colour and
 * a size used when drawing. draw dispatches on kind: 1 prints the number, 2 fills a shape chosen
 * by value and scaled by size, 3 prints a symbol chosen by value, and 0 only sets the colour.
 * setValue stores the value for kinds 0 to 4. For kinds 3 and 4 it also loads the palette row
 * whose index is the value, so such values must be valid palette indexes.
 */
import javax.microedition.lcdui.Graphics;

public final class Token
{
    /**
     * The number shown for kind 1, the shape index for kind 2 and the symbol index for kind 3.
     * Screens compare this value when building and checking choices.
     */
    public int value;
    
    public int red;
    
    public int green;
    
    public int blue;
    
    /**
     * Full width of a kind-2 shape; most shapes are laid out from half of it around the centre.
     */
    public int size;
    
    /**
     * Selects both the drawing style in draw and the colour handling in setValue.
     */
    public int kind;
    
    /**
     * Starts as a white kind-0 token with value 0.
     */
    public Token()
    {
        this.value = 0;
        
        this.red = 255;
        
        this.green = 255;
        
        this.blue = 255;
    }
    
    /**
     * Leaves colour at 0,0,0 unless setValue or setColor sets it; kinds 3 and 4 get a palette
     * colour from setValue.
     */
    public Token(int type)
    {
        this.kind = type;
    }
    
    /**
     * Draws centred on (center_x, center_y). The text kinds subtract half the measured text width
     * and half the title font height to centre it.
     */
    public final void draw(Graphics g, int center_x, int center_y)
    {
        switch(this.kind)
        {
            case 0:
                AdvBrainTrainer.setColorRgb(g, this.red, this.green, this.blue);
                
                break;
            case 1:
                AdvBrainTrainer.setColorRgb(g, this.red, this.green, this.blue);
                
                String text = new StringBuffer().append(this.value).toString();
                
                GameCore.titleFont.drawText(g, text, center_x - (GameCore.titleFont.measureWidth(text) >> 1), center_y - (GameCore.titleFont.charHeight >> 1), -1);
                
                break;
            case 2:
                AdvBrainTrainer.setColorRgb(g, this.red, this.green, this.blue);
                
                // Shapes are laid out from half the size: value 0 is an upward triangle, 1 a
                // downward one, and 4 a diamond built from two triangles sharing the horizontal
                // centre line.
                int half = this.size >> 1;
                
                switch(this.value)
                {
                    case 0:
                        GameCore.fillTriangle(g, center_x, center_y - half, center_x - half, center_y + half, center_x + half, center_y + half);
                        
                        break;
                    case 1:
                        GameCore.fillTriangle(g, center_x, center_y + half, center_x + half, center_y - half, center_x - half, center_y - half);
                        
                        break;
                    case 2:
                        GameCore.fillCircle(g, center_x, center_y, half);
                        
                    case 3:
                        GameCore.fillRect(g, center_x - half / 2, center_y - half / 2, half, half);
                        
                        break;
                    case 4:
                        GameCore.fillTriangle(g, center_x - half, center_y, center_x, center_y - half, center_x + half, center_y);
                        GameCore.fillTriangle(g, center_x - half, center_y, center_x, center_y + half, center_x + half, center_y);
                        
                        break;
                    case 5:
                        // Three circles of radius size/4: two below the centre and one above it,
                        // offset vertically by 218/1000 of size. Size 40 gives a radius of 10 and
                        // offsets of 8.
                        int y = center_y - 218 * this.size / 1000;
                        int yy = center_y + 218 * this.size / 1000;
                        
                        int r = half / 2;
                        
                        GameCore.fillCircle(g, center_x - r, yy, r);
                        GameCore.fillCircle(g, center_x + r, yy, r);
                        GameCore.fillCircle(g, center_x, y, r);
                        
                        break;
                    case 6:
                        // Four circles of radius size/4, centred r away from the middle in each
                        // direction, at the corners of a square.
                        r = half / 2;
                        
                        int x1 = center_x - r;
                        int x2 = center_x + r;
                        
                        int y1 = center_y - r;
                        int y2 = center_y + r;
                        
                        GameCore.fillCircle(g, x1, y1, r);
                        GameCore.fillCircle(g, x1, y2, r);
                        GameCore.fillCircle(g, x2, y2, r);
                        GameCore.fillCircle(g, x2, y1, r);
                        
                        break;
                    case 7:
                        // A square of the full size, centred on the given point.
                        GameCore.fillRect(g, center_x - half, center_y - half, this.size, this.size);
                }
                
                break;
            case 3:
                // Values 0..2 follow the comparisonMode codes, 3..6 are the operator codes plus 3,
                // and 7 and 8 are Yes and No; any other value draws an empty string.
                String symbol = "";
                
                switch(this.value)
                {
                    case 0:
                        symbol = "=";
                        
                        break;
                    case 1:
                        symbol = ">";
                        
                        break;
                    case 2:
                        symbol = "<";
                        
                        break;
                    case 3:
                        symbol = "+";
                        
                        break;
                    case 4:
                        symbol = "-";
                        
                        break;
                    case 5:
                        symbol = "*";
                        
                        break;
                    case 6:
                        symbol = "/";
                        
                        break;
                    case 7:
                        symbol = "Yes";
                        
                        break;
                    case 8:
                        symbol = "No";
                        
                        break;
                    case 9:
                        symbol = "?";
                        
                        break;
                }
                
                GameCore.titleFont.drawText(g, symbol, center_x - (GameCore.titleFont.measureWidth(symbol) >> 1), center_y - (GameCore.titleFont.charHeight >> 1), -1);
        }
    }
    
    /**
     * For kinds outside 0..4 the value is left unchanged.
     */
    public final void setValue(int new_value)
    {
        switch(this.kind)
        {
            case 0:
            case 1:
            case 2:
                this.value = new_value;
                
                break;
            case 3:
            case 4:
                this.value = new_value;
                
                // The new value doubles as the palette row index.
                loadColor(this.value);
        }
    }
    
    public final void setColor(int _r, int _g, int _b)
    {
        this.red = _r;
        
        this.green = _g;
        
        this.blue = _b;
    }
    
    /**
     * Copies the red, green and blue entries of palette row index, which must lie inside the
     * palette.
     */
    public final void loadColor(int index)
    {
        this.red = AdvBrainTrainer.palette[index][0];
        
        this.green = AdvBrainTrainer.palette[index][1];
        
        this.blue = AdvBrainTrainer.palette[index][2];
    }
}

/*
 * Extends ByteArrayOutputStream to hand out its live internal buffer and count; only the first
 * getCount() bytes hold written data.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream
{
    public ExposedByteStream(final int initial_size)
    {
        super(initial_size);
    }
    
    public final byte[] getBuffer()
    {
        return this.buf;
    }
    
    public final int getCount()
    {
        return this.count;
    }
}

// Stand-in for the unavailable ad network's AdListener interface.
import java.io.InputStream;

interface AdListener {
   void deliverResponse(int rc, String msg, String contentType, InputStream in);
}

// Stand-in for the unavailable ad network's AdCallback interface.
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

interface AdCallback {
   void startCaching();

   void receiveAd(Hashtable headers, String ctype, long clen, InputStream in) throws IOException;

   void saveToc();
}

/*
 * Loads one URL through Activator.request with its cache key when startLoad runs, and passes every
 * response unchanged to the host's onResponse.
 */
import java.io.InputStream;

final class AdFetchTask extends AdTask implements AdListener {
   private final String url;
   private final String cacheKey;

   public AdFetchTask(Activator host, String url, String cacheKey) {
      super(host);
      this.url = url;
      this.cacheKey = cacheKey;
   }

   protected final void startLoad() {
      Activator.request(host, this, url, cacheKey);
   }

   public final void deliverResponse(int rc, String msg, String contentType, InputStream in) {
      host.onResponse(rc, msg, contentType, in);
   }
}

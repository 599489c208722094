// Stand-in for the unavailable ad network's AdLoaderThread class: writes one
// cached ad to its record store "AdCache<n>".
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

final class AdLoaderThread extends Thread {
   public String remaining;
   public final String transactionIds;
   public final String gamePlacement;
   public final String expiryDate;
   public final String contentType;
   public final byte[] content;

   private final String storeName;
   private final byte[] header;
   private Throwable error;

   // The context is not needed by the stand-in.
   public AdLoaderThread(String storeName, Object context, String tids, String gamePlacement,
                         String count, String expiry, String ctype, byte[] b) throws IOException {
      this.storeName = storeName;
      this.transactionIds = tids;
      this.gamePlacement = gamePlacement;
      this.remaining = count;
      this.expiryDate = expiry;
      this.contentType = ctype;

      // b: cacheHeader, UTF header pairs up to an empty key, ctype, clen, body, spare bytes.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
      for (int n = 0; n < Activator.cacheHeader.length; n++) {
         if (in.readByte() != Activator.cacheHeader[n]) {
            throw new IOException("Bad cache header");
         }
      }
      Activator.readHeaders(in, new Hashtable());
      int clen = (int) in.readLong();
      int headerLength = b.length - in.available();

      header = new byte[headerLength];
      System.arraycopy(b, 0, header, 0, headerLength);
      content = new byte[clen];
      System.arraycopy(b, headerLength, content, 0, clen);
   }

   public void run() {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore(storeName, true);

         AdCache.writeRecord(rs, 1, header);
         AdCache.writeStringRecord(rs, 2, transactionIds);
         AdCache.writeStringRecord(rs, 3, gamePlacement);
         AdCache.writeStringRecord(rs, 4, remaining);
         AdCache.writeStringRecord(rs, 5, expiryDate);
         AdCache.writeStringRecord(rs, 6, contentType);
         AdCache.writeRecord(rs, 7, content);
      } catch (Throwable t) {
         error = t;
      } finally {
         Activator.closeStore(rs);
      }
   }

   public Throwable getError() {
      return error;
   }
}

/*
 * Caches downloaded ads in MIDP record stores and later picks which ones to show. A
 * table-of-contents store, AdCacheTOC, holds numbered records: three setting strings from writeToc
 * in 1–3, the ad ID list in 4, a space-separated event log in 5, the time and server headers in
 * 6–10 and a binary menu body in 11. Each ad lives in its own store, named AdCache plus its byte
 * ID, or, for placements mx and st, in a queued loader that readAd and selectAds read from even
 * after runLoaders runs it. A caching round calls startCaching, then receiveAd for each response,
 * then saveToc; deliverAds and readAd use the result when ads are due.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCache implements AdCallback, Callback {

   /**
    * Appends one key=value@millis entry to the log in TOC record 5, with a space before it if the
    * log is not empty; e.g. a log "a=0@1000" plus ('a', "0") at time 2000 becomes "a=0@1000
    * a=0@2000". The TOC store is opened without creating it, so before any saveToc the not-found
    * exception is swallowed and nothing is written.
    */
   public static void appendTocEntry(char key, String value) {
      if (value == null) {
         return;
      }

      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("AdCacheTOC", false);

         StringBuffer sb = new StringBuffer(readStringRecord(rs, 5, ""));
         if (sb.length() > 0) {
            sb.append(' ');
         }
         // format: key=value@time
         sb.append(key).append('=').append(value).append('@').
                 append(new Date().getTime());

         writeStringRecord(rs, 5, sb.toString());
      } catch (RecordStoreException rse) {
      } finally {
         Activator.closeStore(rs);
      }
   }

   /**
    * True only when TOC records 1, 2 and 3 all read back non-empty; a missing store, a missing
    * record or an empty record gives false.
    */
   public static boolean hasCache() {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("AdCacheTOC", false);

         return readStringRecord(rs, 1, null) != null
                 && readStringRecord(rs, 2, null) != null
                 && readStringRecord(rs, 3, null) != null;
      } catch (RecordStoreException rse) {
      } finally {
         Activator.closeStore(rs);
      }

      return false;
   }

   /**
    * Returns TOC records 1–3 in record order; a single entry is null when its record is missing or
    * empty, and the whole result is null when the TOC store can't be opened.
    */
   public static String[] readTocFields() {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("AdCacheTOC", false);

         return new String[]{
                    readStringRecord(rs, 1, null),
                    readStringRecord(rs, 2, null),
                    readStringRecord(rs, 3, null)
                 };
      } catch (RecordStoreException rse) {
      } finally {
         Activator.closeStore(rs);
      }

      return null;
   }

   /**
    * Wraps TOC record 11, the body saved from the menu+options response, in a data stream over the
    * byte array already read; null means there is no store or no such record.
    */
   public static DataInputStream readTocStream() {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("AdCacheTOC", false);

         byte[] buf = readRecord(rs, 11, null);
         if (buf == null) {
            return null;
         }

         return new DataInputStream(new ByteArrayInputStream(buf));
      } catch (Exception e) {
      } finally {
         Activator.closeStore(rs);
      }

      return null;
   }

   /**
    * Chooses ads for a start or end point and hands their IDs to caller.showAds, returning true
    * only then. The number to show comes from TOC record 8, the ConcurrentAds header written by
    * saveToc, defaulting to 1; the candidates are the IDs in record 4.
    */
   public final boolean deliverAds(Activator caller, boolean start) {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("AdCacheTOC", false);

         int max = readIntRecord(rs, 8, 1);
         byte[] cache = readRecord(rs, 4, null);

         byte[] cacheIDs = selectAds(cache, max, start);
         // No eligible ad is left, so every per-ad store listed in record 4 is deleted before
         // returning false; selectAds also returns an empty array when record 4 is missing.
         if (cacheIDs.length == 0) {
            if (cache != null) {
               for (int n = 0; n < cache.length; n++) {
                  // remove the record store references
                  RecordStore.deleteRecordStore("AdCache" + cache[n]);
               }
            }

            return false;
         }

         caller.showAds(cacheIDs, start);
         return true;
      } catch (RecordStoreFullException rsfe) {
         // The full-store and not-found cases are caught before their superclass; a missing store,
         // meaning nothing has been cached, just gives false without a report.
         caller.reportError(rsfe);
      } catch (RecordStoreNotFoundException rsnfe) {
      } catch (RecordStoreException rse) {
         caller.reportError(rse);
      } finally {
         Activator.closeStore(rs);
      }

      return false;
   }

   /**
    * Fetches one ad for playing and uses up one of its remaining plays. A queued loader in the
    * loaders map takes priority over the store, and then the count is only updated in the loader's
    * remaining field. Returns {contentType, content}, or null when the store can't be read, so the
    * ad is not played.
    */
   public final Object[] readAd(Activator caller, String storeName) {
      AdLoaderThread queuedLoader = (AdLoaderThread) loaders.get(storeName);

      String tids, ctype;
      byte[] content;
      int limit;

      if (queuedLoader == null) {
         RecordStore rs = null;
         try {
            rs = RecordStore.openRecordStore(storeName, false);

            // The play count defaults to 1 when missing; the decremented count is written back
            // before the other records are read, so a failed write also returns null.
            limit = readIntRecord(rs, 4, 1);
            limit--;
            writeIntRecord(rs, 4, limit);

            tids = readStringRecord(rs, 2, null);
            ctype = readStringRecord(rs, 6, null);
            content = readRecord(rs, 7, null);
         } catch (RecordStoreException rse) {
            caller.reportError(rse);
            // return null here so that the ad isn't actually played.
            return null;
         } finally {
            Activator.closeStore(rs);
         }
      } else { // if (queuedLoader != null)
         limit = parseIntOr(queuedLoader.remaining, 1);
         limit--;
         queuedLoader.remaining = Integer.toString(limit);
         tids = queuedLoader.transactionIds;
         ctype = queuedLoader.contentType;
         content = queuedLoader.content;
      }

      // Picks the transaction ID that matches this play from the comma-separated list and passes
      // it, trimmed, to caller.setID.
      if (tids != null) {
         // extract proper ID from tids

         char delim = ',';

         Vector v = new Vector();
         StringBuffer sb = new StringBuffer();

         for (int n = 0; n < tids.length(); n++) {
            char ch = tids.charAt(n);
            if( ch == delim ) {
               v.addElement(sb.toString());
               sb.setLength(0);
            } else {
               sb.append(ch);
            }
         }

         v.addElement(sb.toString());

         // With the count already decremented, plays walk the list in order: for "a,b,c" and a
         // count of 3 the first play leaves 2, so index 3-2-1=0 gives a, then b, then c. A count
         // larger than the list, or one gone negative, falls back to the first ID.
         int index = v.size() - limit - 1;
         if (index >= v.size() || index < 0) {
            index = 0;
         }

         tids = (String) v.elementAt(index);

         caller.setID(tids.trim());
      }

      return new Object[] {ctype, content};
   }

   /**
    * Keeps IDs of ads with plays left and not expired that suit the point: placement st only when
    * start is true, en only when it is false, any other placement or none at both. A store that
    * can't be opened leaves the limit at 0 and drops that ad; missing records default to one play
    * and no expiry.
    */
   private byte[] selectAds(byte[] cacheIDs, int maxToUse, boolean start) {
      if (cacheIDs == null) {
         return new byte[0];
      }

      RecordStore rs = null;
      long now = new Date().getTime();

      Vector validCacheIDs = new Vector();

      for (int n = 0; n < cacheIDs.length; n++) {
         byte id = cacheIDs[n];
         String idstr = "AdCache" + id;

         AdLoaderThread queuedLoader = (AdLoaderThread) loaders.get(idstr);

         int limit = 0;
         long expire = 0L;
         String gamePlacement = null;

         if (queuedLoader == null) {
            try {
               rs = RecordStore.openRecordStore("AdCache" + id, false);

               limit = readIntRecord(rs, 4, 1);
               gamePlacement = readStringRecord(rs, 3,
                       null);
               expire = readLongRecord(rs, 5, Long.MAX_VALUE);

            } catch (RecordStoreException rse) {
            } finally {
               Activator.closeStore(rs);
            }
         } else { // if (queuedLoader != null)
            limit = parseIntOr(queuedLoader.remaining,
                    1);
            expire = parseLongOr(queuedLoader.expiryDate,
                    Long.MAX_VALUE);
            gamePlacement = queuedLoader.gamePlacement;
         }

         if (limit > 0 && expire >= now) {
            if (!"st".equals(gamePlacement) || start) {
               if (!"en".equals(gamePlacement) || !start) {
                  validCacheIDs.addElement(new Byte(id));
               }
            }
         }
      }

      // When every eligible ad fits, they are returned in record-4 order; otherwise maxToUse
      // distinct ones are drawn at random, and a maxToUse of zero or below then gives an empty
      // array.
      if (maxToUse >= validCacheIDs.size()) {
         return toByteArray(validCacheIDs);
      }

      Vector result = new Vector();
      Random rand = new Random();
      int index;
      Byte selected;

      // Redraws until the drawn ID is not yet in result; this ends because maxToUse is below the
      // number of candidates here. Byte equality compares values, so contains works on the
      // separate Byte objects.
      for (int n = 0; n < maxToUse; n++) {
         while (true) {
            index = Activator.randomInt(rand,
                    validCacheIDs.size());
            selected = (Byte) validCacheIDs.elementAt(
                    index);

            if (!result.contains(selected)) {
               result.addElement(selected);
               break;
            }
         }
      }

      return toByteArray(result);
   }

   /**
    * Returns the raw record bytes, or null when the record can't be read.
    */
   private static byte[] readRecord(RecordStore rs, int num, byte[] def) {
      byte[] b = null;

      try {
         b = rs.getRecord(num);
      } catch (Exception rse) {
         b = null;
      }

      return b;
   }

   /**
    * Reads a record holding a decimal string; a missing, empty or non-numeric record gives def.
    */
   private static int readIntRecord(RecordStore rs, int num, int def) {
      return parseIntOr(readStringRecord(rs, num, null), def);
   }

   /**
    * Any parse failure, including a null string, returns def; e.g. "12" gives 12, "x" gives def.
    */
   private static int parseIntOr(String b, int def) {
      int i = def;

      try {
         i = Integer.parseInt(b);
      } catch (Exception e) {
      }

      return i;
   }

   public static long readLongRecord(RecordStore rs, int num, long def) {
      return parseLongOr(readStringRecord(rs, num, null), def);
   }

   private static long parseLongOr(String b, long def) {
      long d = def;

      try {
         d = Long.parseLong(b);
      } catch (Exception e) {
      }

      return d;
   }

   /**
    * Decodes with the platform default charset, the same one writeStringRecord encodes with; any
    * read failure gives def.
    */
   public static String readStringRecord(
           RecordStore rs, int num, String def) {
      String s;

      try {
         s = new String(rs.getRecord(num));
      } catch (Exception rse) {
         s = def;
      }

      return s;
   }

   /**
    * Stores the three settings read by hasCache and readTocFields, creating the TOC store if
    * needed. Record 2 holds maxConcurrentRequests and record 3 concurrentAdCount, the reverse of
    * the argument order. Returns false and writes nothing if any argument is null; store errors
    * propagate after the store is closed.
    */
   public static boolean writeToc(String interval, String concurrentAdCount,
                                  String maxConcurrentRequests) throws RecordStoreException {
      if (interval == null || concurrentAdCount == null
              || maxConcurrentRequests == null) {
         return false;
      }

      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("AdCacheTOC", true);

         writeStringRecord(rs, 1, interval);
         writeStringRecord(rs, 2, maxConcurrentRequests);
         writeStringRecord(rs, 3, concurrentAdCount);
      } finally {
         Activator.closeStore(rs);
      }

      return true;
   }

   /**
    * Writes record id, creating it if needed. RMS hands out IDs in increasing order from the next
    * record ID, so an id below that is overwritten in place and a higher one is reached by adding
    * empty records first; e.g. on a new store with next ID 1, writing id 4 adds empty records 1–3
    * and then record 4. A null record is stored as empty.
    */
   public static void writeRecord(RecordStore rs, int id, byte[] record) throws RecordStoreException {
      if (record == null) {
         record = new byte[0];
      }

      if (rs.getNextRecordID() > id) {
         rs.setRecord(id, record, 0, record.length);
         return;
      }

      while (rs.getNextRecordID() < id) {
         try {
            rs.addRecord(new byte[0], 0, 0);
         } catch (RecordStoreException rse) {
            throw new RecordStoreException("Failed at addRecord part 1.\n\n" + rse);
         }
      }

      try {
         rs.addRecord(record, 0, record.length);
      } catch (RecordStoreException rse) {
         throw new RecordStoreException("Failed at addRecord part 2.\n\n" + rse);
      }
   }

   private static void writeIntRecord(RecordStore rs, int id, int value) throws RecordStoreException {
      writeStringRecord(rs, id, Integer.toString(value));
   }

   public static void writeStringRecord(
           RecordStore rs, int id, String s) throws RecordStoreException {
      // A null string is stored as an empty record; getRecord gives null for an empty record, so
      // it reads back as the caller's default.
      byte[] b = null;
      if (s != null) {
         b = s.getBytes();
      }

      writeRecord(rs, id, b);
   }

   /**
    * Unboxes a Vector of Byte objects; any other element type throws ClassCastException.
    */
   private static byte[] toByteArray(Vector v) {
      byte[] b = new byte[v.size()];
      for (int n = 0; n < b.length; n++) {
         b[n] = ((Byte) v.elementAt(n)).byteValue();
      }

      return b;
   }

   /**
    * The Activator whose context, game, error reporting and form this cache works with.
    */
   private final Activator host;

   public AdCache(Activator host) {
      this.host = host;
   }

   /**
    * This method is the AdCallback implementation.
    */
   public final void receiveAd(
           Hashtable h, String ctype, long clen, InputStream serviceStream)
           throws IOException {
      // The length must fit an int because it sizes the byte arrays below.
      if (clen < 0 || clen > Integer.MAX_VALUE) {
         throw new IOException("Invalid content length: " + clen);
      }

      // The menu+options response is not cached as an ad; its headers and body are held until
      // saveToc reads the Interval, ConcurrentAds, MaxReports and ShowAdsImmediately headers and
      // stores the body in TOC record 11.
      if (ctype.equals("application/vnd.hovr.menu+options")) {
         headers = h;
         binaryData = new byte[(int) clen];
         Activator.readFully(serviceStream, 0, binaryData);
         return;
      }

      // Only binary XHTML and image responses become ads; any other type is dropped.
      if (!ctype.equals("application/vnd.hovr.binary+xhtml")
              && !ctype.startsWith("image")) {
         return;
      }

      String count = (String) h.get("Count");
      String tids = (String) h.get("TransactionIDs");
      String gamePlacement = (String) h.get("GamePlacement");
      String expiry = (String) h.get("ExpiryDate");

      // The ad is serialised as the Activator.cacheHeader bytes, each header as a UTF key and
      // value, an empty key as terminator, then the content type and length, followed by the body
      // read from the stream; h.size()*30 is only the buffer's starting capacity.
      ExposedByteStream out = new ExposedByteStream(h.size() * 30);
      DataOutputStream dataout = new DataOutputStream(out);

      for (int n = 0; n < Activator.cacheHeader.length; n++) {
         dataout.writeByte(Activator.cacheHeader[n]);
      }

      for (Enumeration e = h.keys(); e.hasMoreElements();) {
         String key = (String) e.nextElement();
         String val = (String) h.get(key);

         dataout.writeUTF(key);
         dataout.writeUTF(val);
      }
      dataout.writeUTF("");

      dataout.writeUTF(ctype);
      dataout.writeLong(clen);

      // Keeps the int size of b from overflowing; b holds the serialised header, then clen body
      // bytes, then 64 extra bytes.
      if (clen > Integer.MAX_VALUE - 64 - out.getCount()) {
         throw new IOException("Invalid content length: " + clen);
      }

      byte[] b = new byte[out.getCount() + (int) clen + 64];

      System.arraycopy(out.getBuffer(), 0, b, 0, out.getCount());
      Activator.readFully(serviceStream, out.getCount(), b);

      // IDs start at 1 for a new AdCache; the counter is a byte, so after 127 it continues at
      // -128, giving names such as AdCache-128.
      adCounter++;
      recordIds.addElement(new Byte(adCounter));

      AdLoaderThread adLoader = new AdLoaderThread(
              "AdCache" + adCounter,
              host.getContext(),
              tids, gamePlacement, count, expiry, ctype, b);

      // mx and st ads are only queued, for runLoaders, readAd and selectAds; any other ad loads on
      // a background thread, one at a time, because waitForLoader first joins the previous loader
      // and rethrows its error.
      if ("mx".equals(gamePlacement) || "st".equals(gamePlacement)) {
         loaders.put("AdCache" + adCounter, adLoader);
      } else {
         waitForLoader();

         loader = adLoader;
         loader.start();
      }
   }

   private byte adCounter;

   /**
    * This method is the AdCallback implementation.
    */
   public final void saveToc() {
      // Joins any running loader first, so its store is complete and its error surfaces before the
      // TOC is written.
      waitForLoader();

      RecordStore rs = null;

      try {
         // Writes record 4 as this round's ID list, empties the log in 5, then 6 the save time in
         // millis, 7–9 the Interval, ConcurrentAds and MaxReports headers, 10 the integer 0 and 11
         // the menu body. headers must have come from a menu+options response; otherwise the null
         // access is rethrown as a RuntimeException.
         rs = RecordStore.openRecordStore("AdCacheTOC", true);

         writeRecord(rs, 4, toByteArray(recordIds));
         writeStringRecord(rs, 5, "");

         int n = 6;

         writeStringRecord(rs, n++, Long.toString(new Date().getTime()));
         writeStringRecord(rs, n++, (String) headers.get("Interval"));
         writeStringRecord(rs, n++, (String) headers.get("ConcurrentAds"));
         writeStringRecord(rs, n++, (String) headers.get("MaxReports"));

         writeIntRecord(rs, n++, 0);

         writeRecord(rs, n++, binaryData);

         // Decides whether onHide shows ads at once; true is the fallback passed for a missing
         // header.
         showImmediately = Activator.parseBoolean(
                 (String) headers.get("ShowAdsImmediately"), true);
      } catch (RecordStoreException rse) {
         throw new RuntimeException("Failed to create record store.\n\n" + rse.toString());
      } catch (Exception e) {
         throw new RuntimeException("Error encountered caching ads.\n\n" + e.toString());
      } finally {
         // The round's buffers are dropped even on failure, so the next round must call
         // startCaching before receiveAd adds IDs again.
         binaryData = null;
         headers = null;
         recordIds = null;

         Activator.closeStore(rs);
      }
   }

   /**
    * Stays false until a saveToc succeeds, so until then onHide resumes the game without showing
    * ads.
    */
   private boolean showImmediately;
   private Vector recordIds;
   /**
    * The single background loader started by receiveAd, or null once waitForLoader has joined it
    * and found no error.
    */
   private AdLoaderThread loader;
   /**
    * Queued mx and st loaders, keyed by their store name AdCache plus ID.
    */
   private Hashtable loaders = new Hashtable();

   /**
    * This method is the AdCallback implementation.
    */
   public final void startCaching() {
      // Starts a new round's ID list; receiveAd needs it non-null.
      recordIds = new Vector();
   }

   /**
    * This method is the Callback implementation.
    */
   public final void onShow() {
   }

   /**
    * This method is the Callback implementation.
    */
   public final void onHide() {
      // deliverAds runs only when showImmediately is set; if it is not, or no ad was shown, an a=0
      // entry is logged and the game resumes, while shown ads leave the game paused here.
      if (!showImmediately || !deliverAds(host, true)) {
         appendTocEntry('a', "0");
         host.getGame().resume();
      }
   }

   /**
    * This method is the Callback implementation.
    */
   public final void onError(Exception e) {
      // Security errors go to the host's own handler; others log a=0, get reported and replace the
      // host screen with a prompt and the Goto Game command, which needs the host to be a Form.
      if (e instanceof SecurityException) {
         host.onSecurityError();
      } else {
         appendTocEntry('a', "0");

         host.reportError(e);

         ((Form) host).deleteAll();
         ((Displayable)host).setTitle("Info");
         ((Form) host).append("Please press Goto Game to continue.");
         host.addCommand(host.gotoGameCommand);
      }
   }

   private byte[] binaryData;
   private Hashtable headers;

   /**
    * Blocks until the background loader ends; an interrupt or a loader error is rethrown as a
    * RuntimeException, and the field is cleared only after the error check passes.
    */
   private void waitForLoader() {
      // wait for loader thread, in case it isn't done yet
      if (loader != null) {
         if (loader.isAlive()) {
            try {
               loader.join();
            } catch (InterruptedException ie) {
               throw new RuntimeException(ie.toString());
            }
         }

      // check for loader errors
         Throwable t = loader.getError();
         if (t != null) {
            throw new RuntimeException(t.toString());
         }

         loader = null;
      }
   }

   /**
    * Calls each queued loader's run method directly on the calling thread, in Hashtable order; the
    * loaders stay in the map, so readAd and selectAds keep reading their in-memory fields.
    */
   public final void runLoaders() {
      for (Enumeration en = loaders.elements(); en.hasMoreElements();) {
         ((AdLoaderThread) en.nextElement()).run();
      }
   }
}

// Stand-in for the unavailable ad network's Activator class: shows cached ads on a
// Form and answers ad requests from a local source instead of the network.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Activator extends Form implements CommandListener {

   static final byte[] cacheHeader = {'A', 'D', 'C', '1'};

   private static final String XHTML = "application/vnd.hovr.binary+xhtml";

   final Command gotoGameCommand = new LabeledCommand("Goto Game", "Goto Game", Command.OK, 1);

   private final MIDlet context;
   private final AdCache cache;
   private WRAPPER midlet;
   private String appId;
   private String id;
   private boolean start;
   private boolean caching;
   private boolean done;
   private Callback pending;

   public Activator(MIDlet m) {
      super("Ads");
      context = m;
      setCommandListener(this);
      cache = new AdCache(this);
   }

   public void setAppId(String appId) {
      this.appId = appId;
   }

   public void setMidlet(WRAPPER midlet) {
      this.midlet = midlet;
   }

   public void showStart() {
      show(true);
   }

   public void showExit() {
      show(false);
   }

   private void show(boolean start) {
      this.start = start;
      Display.getDisplay(context).setCurrent(this);

      if (start && !fresh()) {
         fetch(property("Ad-Source", "/ads"), appId, cache);
      } else if (!cache.deliverAds(this, start)) {
         resume();
      }
   }

   // True while the cached ads are younger than the TOC interval (seconds); a missing TOC is
   // created first.
   private boolean fresh() {
      RecordStore rs = null;

      try {
         if (!AdCache.hasCache()) {
            AdCache.writeToc(property("Ad-Interval", "0"), property("Ad-ConcurrentAds", "1"),
                    property("Ad-MaxRequests", "1"));
            return false;
         }

         rs = RecordStore.openRecordStore("AdCacheTOC", false);
         long age = System.currentTimeMillis() - AdCache.readLongRecord(rs, 6, 0);
         return age < Long.parseLong(AdCache.readTocFields()[0]) * 1000;
      } catch (RecordStoreException rse) {
         return false;
      } finally {
         closeStore(rs);
      }
   }

   private String property(String key, String def) {
      String value = context.getAppProperty(key);
      if (value == null) {
         value = System.getProperty(key);
      }

      return value == null ? def : value;
   }

   private void fetch(String url, String key, Callback secondary) {
      caching = secondary == cache;
      pending = new ChainedCallback(this, secondary);
      pending.onShow();
      new AdFetchTask(this, url, key).startLoad();
   }

   static void request(final Activator host, final AdListener listener, final String url,
                       String cacheKey) {
      new Thread() {
         public void run() {
            try {
               byte[] body = serve(url);
               if (body == null) {
                  listener.deliverResponse(404, "Not Found", null, null);
               } else {
                  listener.deliverResponse(200, "OK", "application/octet-stream",
                          new ByteArrayInputStream(body));
               }
            } catch (Exception e) {
               host.finish(e);
            }
         }
      }.start();
   }

   // The local ad source: "/ads" gives a menu part and three ads, "/impression" an empty
   // body, anything else null (404).
   private static byte[] serve(String url) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      if ("/ads".equals(url)) {
         ByteArrayOutputStream title = new ByteArrayOutputStream();
         new DataOutputStream(title).writeUTF("Ads");

         part(out, new String[]{"ConcurrentAds", "3", "ShowAdsImmediately", "true"},
                 "application/vnd.hovr.menu+options", title.toByteArray());
         part(out, new String[]{"GamePlacement", "st", "Count", "2", "TransactionIDs", "s1,s2"},
                 XHTML, "Start ad".getBytes());
         part(out, new String[]{"GamePlacement", "en", "Count", "1",
                 "ExpiryDate", "4102444800000"}, XHTML, "Exit ad".getBytes());
         part(out, new String[]{"GamePlacement", "mx", "Count", "3",
                 "TransactionIDs", "m1,m2,m3"}, XHTML, "Ad".getBytes());
      } else if (!"/impression".equals(url)) {
         return null;
      }

      return bytes.toByteArray();
   }

   private static void part(DataOutputStream out, String[] headers, String ctype, byte[] body)
           throws IOException {
      for (int n = 0; n < headers.length; n += 2) {
         out.writeUTF(headers[n]);
         out.writeUTF(headers[n + 1]);
      }
      out.writeUTF("");
      out.writeUTF(ctype);
      out.writeLong(body.length);
      out.write(body);
   }

   void onResponse(int rc, String msg, String ctype, InputStream in) {
      Exception error = null;

      try {
         if (rc != 200) {
            throw new IOException(rc + " " + msg);
         }

         if (caching) {
            DataInputStream data = new DataInputStream(in);

            cache.startCaching();
            while (data.available() > 0) {
               Hashtable h = new Hashtable();
               String type = readHeaders(data, h);
               long clen = data.readLong();
               byte[] body = new byte[(int) clen];
               data.readFully(body);

               cache.receiveAd(h, type, clen, new ByteArrayInputStream(body));
            }
            cache.saveToc();
         }
      } catch (Exception e) {
         error = e;
      }

      finish(error);
   }

   void finish(Exception e) {
      Callback callback = pending;
      pending = null;
      if (callback == null) {
         return;
      }

      if (e == null) {
         callback.onHide();
      } else {
         callback.onError(e);
      }
   }

   void showAds(byte[] ids, boolean start) {
      deleteAll();
      id = null;

      try {
         setTitle(AdCache.readTocStream().readUTF());
      } catch (Exception e) {
      }

      for (int n = 0; n < ids.length; n++) {
         Object[] ad = cache.readAd(this, "AdCache" + ids[n]);
         if (ad == null) {
            continue;
         }

         byte[] content = (byte[]) ad[1];
         if (((String) ad[0]).startsWith("image")) {
            append(Image.createImage(content, 0, content.length));
         } else {
            append(new String(content));
         }
      }

      if (id != null) {
         removeCommand(gotoGameCommand);
         fetch(property("Ad-Impression", "/impression"), id,
                 new CommandBinding(this, gotoGameCommand));
      } else {
         addCommand(gotoGameCommand);
      }
   }

   void setID(String id) {
      this.id = id;
      AdCache.appendTocEntry('i', id);
   }

   void reportError(Exception e) {
      System.err.println("Ad error: " + e);
      addCommand(gotoGameCommand);
   }

   void onSecurityError() {
      resume();
   }

   void onCallbackStarted() {
      setTicker(new Ticker("Loading..."));
   }

   void onCallbackFinished() {
      setTicker(null);
   }

   MIDlet getContext() {
      return context;
   }

   Activator getGame() {
      return this;
   }

   // Runs once only: a second call would restart the game or exit again.
   public void resume() {
      synchronized (this) {
         if (done) {
            return;
         }
         done = true;
      }

      if (start) {
         cache.runLoaders();
         midlet.restart();
      } else {
         midlet.exit2();
      }
   }

   public void commandAction(Command c, Displayable d) {
      if (c == gotoGameCommand) {
         resume();
      }
   }

   static void closeStore(RecordStore rs) {
      if (rs == null) {
         return;
      }

      try {
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   // Reads from off until b is full or the stream ends; returns the number of bytes read.
   static int readFully(InputStream in, int off, byte[] b) throws IOException {
      int n = off;
      while (n < b.length) {
         int r = in.read(b, n, b.length - n);
         if (r < 0) {
            break;
         }
         n += r;
      }

      return n - off;
   }

   static int randomInt(Random r, int n) {
      return (r.nextInt() >>> 1) % n;
   }

   static boolean parseBoolean(String s, boolean def) {
      if ("true".equals(s) || "1".equals(s) || "yes".equals(s)) {
         return true;
      }
      if ("false".equals(s) || "0".equals(s) || "no".equals(s)) {
         return false;
      }

      return def;
   }

   // Reads UTF key/value pairs up to an empty key into h and returns the UTF that follows.
   static String readHeaders(DataInputStream in, Hashtable h) throws IOException {
      for (String key = in.readUTF(); key.length() > 0; key = in.readUTF()) {
         h.put(key, in.readUTF());
      }

      return in.readUTF();
   }
}

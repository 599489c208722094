// Stand-in for the unavailable ad network's AdTask class: holds the host of a
// load and leaves the loading to the subclass.
abstract class AdTask {
   protected final Activator host;

   protected AdTask(Activator host) {
      this.host = host;
   }

   protected abstract void startLoad();
}

/**
 * Passes each event on to an optional secondary callback, but tells the activator first: onShow
 * calls onCallbackStarted, while onHide and onError call onCallbackFinished. An error goes to the
 * activator's reportError when there is no secondary callback.
 */
final class ChainedCallback implements Callback {
    private final Activator primary;
    private final Callback secondary;

    public ChainedCallback(Activator activator, Callback callback) {
        this.primary = activator;
        this.secondary = callback;
    }

    public final void onHide() {
        this.primary.onCallbackFinished();
        if (this.secondary != null) this.secondary.onHide();
    }

    public final void onError(Exception e) {
        this.primary.onCallbackFinished();
        if (this.secondary != null) this.secondary.onError(e);
        else this.primary.reportError(e);
    }

    public final void onShow() {
        this.primary.onCallbackStarted();
        if (this.secondary != null) this.secondary.onShow();
    }
}

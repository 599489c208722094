import javax.microedition.lcdui.Command;

/**
 * Callback that adds a command back to its owner and forwards errors to it.
 */
final class CommandBinding implements Callback {
    /**
     * Parent pointer.
     */
    private final Activator owner;

    /**
     * Command to set.
     */
    private final Command command;

    //
    // Constructor
    //

    /**
     * Binds the command to its owner.
     */
    public CommandBinding(
            Activator owner, Command command) {

        // Set parent and command
        this.owner = owner;
        this.command = command;
    }

    //
    // Event processing
    //

    /**
     * Adds the command to the owner again.
     */
    public final void onHide()
    {
        // Restore the command in the parent form
        this.owner.addCommand(this.command);
    }

    /**
     * Does nothing.
     */
    public final void onShow()
    {
    }

    /**
     * Forwards an error to the owner.
     * 
     * @param error The error.
     */
    public final void onError(Exception error)
    {
        // Notify our parent of the error
        this.owner.reportError(error);
    }

}

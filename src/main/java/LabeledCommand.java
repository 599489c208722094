/*
 * Extends the LCDUI Command with a long label and a short label, kept alongside the label passed
 * to Command. The four-argument constructor delegates to the six-argument one with no short label,
 * and the getters return the stored values.
 */
import javax.microedition.lcdui.Command;

final class LabeledCommand extends Command {

    private final String hint = null;
    private final String shortLabel;
    private final String longLabel;

    public LabeledCommand(String hint, int commandType, int priority, String longLabel, String shortLabel, String label) {
        super(label, commandType, priority);
        this.longLabel = longLabel;
        this.shortLabel = shortLabel;
    }

    public LabeledCommand(String longLabel, String label, int commandType, int priority) {
        this(null, commandType, priority, longLabel, null, label);
    }

    public final String getHint() {
        return hint;
    }

    public final String getShortLabel() {
        return shortLabel;
    }

    public final String getLongLabel() {
        return longLabel;
    }

}

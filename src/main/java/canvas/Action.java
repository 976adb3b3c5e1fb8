package canvas;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * Base of the editor's actions. Its name is the icon's description (the icons are blank
 * placeholders), or the text given. The subclasses set mnemonic, accelerator and toolTipText;
 * DrawPane puts them on the action when it builds the menus and toolbars.
 */
public abstract class Action extends AbstractAction {
    protected DrawPane draw = null;
    protected char mnemonic = 0;
    protected int accelerator = 0;
    protected String toolTipText = null;

    public Action(ImageIcon icon, DrawPane dp) {
        super(icon.getDescription(), icon);
        draw = dp;
    }

    public Action(String name, DrawPane dp) {
        super(name);
        draw = dp;
    }

    /**
     * Shows what the action does in the message line.
     */
    public void actionPerformed(ActionEvent ev) {
        draw.showMessage(toolTipText);
    }
}

/*
 * Keeps the anti-aliasing preference: showDialog changes it, and each later getRenderingHints call
 * turns the current setting into hints.
 */
package searchPane;

import java.awt.Component;
import java.awt.RenderingHints;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import canvas.AbstractComponent;

/**
 * 表示の設定<br>
 * The viewer's preferences: whether drawings are painted with anti-aliasing.
 */
public class ViewerOptions {
	private boolean antiAliasing = true;

	public RenderingHints getRenderingHints() {
		// New hints are built on each call, so shapes and text both follow the flag as it is now.
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
			antiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
			antiAliasing ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		return hints;
	}

	/**
	 * Shows the preferences; OK keeps the choice.
	 */
	public void showDialog(Component parent) {
		JCheckBox box = new JCheckBox(AbstractComponent.IS_JP ? "アンチエイリアシング" : "anti-aliasing", antiAliasing);
		// Cancel or closing the dialog keeps the old setting; only OK reads the box.
		if (JOptionPane.showConfirmDialog(parent, box, AbstractComponent.IS_JP ? "ユーザー設定" : "Preferences",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
			antiAliasing = box.isSelected();
	}
}

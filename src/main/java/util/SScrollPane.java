package util;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * The scroll pane of the editor's view; it repaints the view as it scrolls, since the view paints
 * differently while a scroll bar is held.
 */
public class SScrollPane extends JScrollPane {
	public SScrollPane(Component view) {
		super(view);
		getViewport().setScrollMode(javax.swing.JViewport.SIMPLE_SCROLL_MODE);
	}
}

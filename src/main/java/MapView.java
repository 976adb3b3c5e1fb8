import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import canvas.View;

import doctype.AbstractDoc;

/**
 * <strong>代謝マップエディタ</strong><br>
 * The editor's start: loads the databases and shows the map window.
 */
public class MapView {
	public static void main(String[] args) {
		AbstractDoc.init();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				View.ViewFrame frame = new View.ViewFrame("MapView", false);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(1100, 750);
				frame.setVisible(true);
			}
		});
	}
}

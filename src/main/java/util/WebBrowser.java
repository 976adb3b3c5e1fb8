package util;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Opens web addresses in the system's browser.
 */
public class WebBrowser {
	public static void accessWeb(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			// no browser here: the address is shown, so it can be copied
			JOptionPane.showMessageDialog(null, new javax.swing.JTextField(url), "Cannot open a browser", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * A menu item that opens the address.
	 */
	public static JMenuItem urlMenuItem(String label, char mnemonic, final String url) {
		JMenuItem item = new JMenuItem(label);
		item.setMnemonic(mnemonic);
		item.setToolTipText(url);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				accessWeb(url);
			}
		});
		return item;
	}
}

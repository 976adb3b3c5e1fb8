/*
 * Sets up one printer job whose Printable draws the component onto a single page, asks the user
 * through the print dialog, and shows any printer failure in an error dialog over the component.
 */
package util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;

/**
 * Prints a component on one page, shrunk to fit, through java.awt.print.
 */
public class PrintUtils {
	public static void printComponent(final Component c) {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(new Printable() {
			public int print(Graphics g, PageFormat pf, int page) {
				// Only page 0 exists, so the job stops after one page however large the component
				// is.
				if (page > 0) return NO_SUCH_PAGE;
				Graphics2D g2 = (Graphics2D) g;
				g2.translate(pf.getImageableX(), pf.getImageableY());
				// The smaller of the two ratios keeps the whole component on the page, and the cap
				// at 1 prints a small component at its own size. For example, 1000x500 on a
				// 500x700 area gives min(0.5, 1.4) = 0.5.
				double scale = Math.min(1, Math.min(pf.getImageableWidth() / c.getWidth(),
					pf.getImageableHeight() / c.getHeight()));
				g2.scale(scale, scale);
				c.printAll(g2);
				return PAGE_EXISTS;
			}
		});
		try {
			// Printing runs only when the user confirms the dialog.
			if (job.printDialog()) job.print();
		} catch (PrinterException e) {
			JOptionPane.showMessageDialog(c, "Cannot print: " + e.getMessage(), "Alert", JOptionPane.ERROR_MESSAGE);
		}
	}
}

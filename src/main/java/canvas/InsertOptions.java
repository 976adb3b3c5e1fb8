/*
 * Three static entry points each take input from the user and open a preview window. A SMILES
 * string is converted to MOL text and shown as a molecule figure. Chosen .mol files, or files
 * gathered from chosen directories, are shown together in an array figure. A reaction formula is
 * wrapped in enzyme data and previewed.
 */
package canvas;

import draw2d.SmilesFormat;

import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import metabolic.DataRepository;
import metabolic.MolFigure;

import multiView.ArrayFigure;

import util.CustomFileFilter;
import util.FileUtils;

public class InsertOptions {
		
	/**
	 * Default text for the SMILES prompt; nothing here reassigns it, so every prompt starts from
	 * this same example.
	 */
	private static String smilesInput = "C1=CC=CC=C1O";
	/**
	 * Holds the last entered reaction so the next prompt reopens with it.
	 */
	private static String reaction = "";
	public static JFileChooser chooser = null;
	
	public static void insertSmiles() {
		
		
		String input = (String)JOptionPane.showInputDialog(
				null, 
				AbstractComponent.IS_JP ? 
					"ＳＭＩＬＥＳフォーマットを入力：　（例　C1=CC=CC=C1O　）" :
					"Input SMILES Format: (e.g. C1=CC=CC=C1O )",
				"Smiles Input", 
				JOptionPane.QUESTION_MESSAGE, 
				null, null, smilesInput);
		// The dialog returns null on cancel, and nothing is opened then.
		if (input == null) return;
		SmilesFormat sf = new SmilesFormat(input);
		
		MolFigure mf = new MolFigure(null, "user input", sf.toMOLformat());
		mf.setAutoDrawing(true);
		View.PreviewFrame frame = new View.PreviewFrame();
		frame.read(	AbstractComponent.IS_JP ? "ＳＭＩＬＥＳ入力" : "SMILES input",	mf);
		frame.pack();
		frame.setVisible(true);
	}
	
	public static void insertMolFile() {
		
				
				
			// The chooser is built only on first use and reused afterwards, so its filter and last
			// directory carry over between calls.
			if (chooser == null) {
				chooser = new JFileChooser( "." );
				CustomFileFilter filter = new CustomFileFilter("mol", "MOL File");
				chooser.setFileFilter( filter );
				chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
				chooser.setMultiSelectionEnabled(true);
				
			}
			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;

			try {
				// Each chosen entry may be a directory, because the mode allows both files and
				// directories.
				File selected = chooser.getSelectedFile();
				Vector<File> files = new Vector<File>();
				// Each chosen entry is passed to FileUtils.getFileList with the ".mol" suffix, and
				// the results are appended in selection order.
				for (File each : chooser.getSelectedFiles()) files.addAll(FileUtils.getFileList(each, ".mol"));
				
				File[] fileArray = new File[files.size()];
				for (int i = 0; i < files.size(); i++) {
					fileArray[i] = files.get(i);
					System.out.println("showing " + files.get(i).getName());
				}
				// The path handed over comes from getSelectedFile, not from the collected file
				// list.
				ArrayFigure af = new ArrayFigure(fileArray, selected.getAbsolutePath());
				af.dispInitProcess();
				af.pack();
				af.setVisible(true);
			}
			catch( Exception e ) { e.printStackTrace(); }
		
	}
	
	
	public static void insertReaction() {
		
		
		String input = (String)JOptionPane.showInputDialog(
				null, AbstractComponent.IS_JP ? "酵素反応式を入力\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000" :
					"Input Reaction Formula:                                                                                ",
				AbstractComponent.IS_JP ? "酵素反応式を入力" : "Input Reaction", 
				JOptionPane.QUESTION_MESSAGE, 
				null, null, reaction);
		if (input == null) return;
		// Stored before validation, so a rejected formula reappears in the next prompt for
		// correcting.
		reaction = input;
		
		// The only check is for an '=' sign: "A + B" is rejected, while "A = B" passes on.
		if (reaction.indexOf('=') < 0) {
			JOptionPane.showMessageDialog(null, 
					AbstractComponent.IS_JP ? "反応式は\"A + B = C + D\"のように書いてください" 
							: "Write reaction as \"A + B = C + D\".",
					"Error", JOptionPane.ERROR_MESSAGE); 
			return;
		}
		
		//reaction to enzdata
		DataRepository.EnzData data = new DataRepository.EnzData(0L, 	
				AbstractComponent.IS_JP ? "不明" : "unknown", 
				AbstractComponent.IS_JP ? "不明" : "unknown", reaction, (short)-1, (short)-1);

		View.PreviewFrame frame = new View.PreviewFrame();
		frame.read(	data);
		frame.pack();
		frame.setVisible(true);
	}
}

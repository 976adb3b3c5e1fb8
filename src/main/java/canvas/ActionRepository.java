/*
 * Collects the drawing editor's user actions as static nested classes, each built around a
 * DrawPane and mostly handing its work to that pane. Each class sets an icon or text label, a
 * mnemonic, sometimes an accelerator, and a tooltip that switches to Japanese when
 * AbstractComponent.IS_JP is set. The toolbar actions share ActionPalette, which takes one of the
 * integer codes declared below and picks the pane call in a single switch; the other classes each
 * override actionPerformed themselves. Edits such as cut, paste, delete, group and ungroup call
 * store on the pane after the change. SaveAs, Open and Close catch any exception and print it to
 * the console instead of passing it on.
 */
package canvas;

import doctype.SpeciesDialog;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import util.CustomFileFilter;
import util.PrintUtils;

/**
 *	all action classes here
 */
public interface ActionRepository {

/**
 * Operation codes for ActionPalette. Because they are case labels in one switch, each must be a
 * distinct compile-time constant, and a new code needs both a constant here and a case there. As
 * interface fields they are implicitly public, static and final, so a class implementing
 * ActionRepository can use them unqualified. The drawing codes run from 0 to 26, with 23 not
 * assigned.
 */
public final static int ALIGNTOP = 0;
public final static int ALIGNBTM = 1;
public final static int ALIGNLEFT = 2;
public final static int ALIGNRIGHT = 3;
public final static int ALIGNVCTR = 4;
public final static int ALIGNHCTR = 5;
public final static int BRINGFRONT = 6;
public final static int SENDBACK = 7;
public final static int BRINGFORW = 8;
public final static int SENDBACKW = 9;
public final static int FLIPH = 10;
public final static int FLIPV = 11;
public final static int ROTATECLK = 12;
public final static int ROTATEAC = 13;
public final static int ZOOMIN = 14;
public final static int ZOOMOUT = 15;
public final static int DEFSELECT = 16;
public final static int FONTL = 17;
public final static int FONTS = 18;
public final static int FONTNORMAL = 19;
public final static int FONTBOLD = 20;
public final static int FONTITALIC = 21;
public final static int TRACE = 22;
public final static int LOCK = 24;
public final static int UNLOCK = 25;
public final static int OPTION = 26;

/**
 * The chemistry tool codes sit apart from the drawing codes, at 50 to 53; their cases call static
 * helpers instead of methods on the pane.
 */
public final static int MOLMASS = 50;
public final static int INPUTMOL = 51;
public final static int INPUTSMI = 52;
public final static int INPUTENZ = 53;

/**
 * Palette actions (draw mode), dispatched by type
 */

public static class ActionPalette extends Action {
  /**
   * Starts at -1, which matches no case in the switch; the constructor overwrites it with the code
   * it is given.
   */
  int type = -1;
  
  public ActionPalette (DrawPane dp, ImageIcon ii, char mne, String ttt, int i) {
    super(ii, dp);
    mnemonic = mne;
    toolTipText = ttt;
    type = i;
  }
  
  /**
   * Runs the superclass handler first, then branches on type. The alignment codes are passed on as
   * the argument, so the pane's align methods must recognize them. Top, bottom and horizontal
   * centre go to alignSelectedHorizontally, while left, right and vertical centre go to
   * alignSelectedVertically. A code with no case does nothing after the superclass call.
   */
  public void actionPerformed(ActionEvent ev) {
    super.actionPerformed(ev);
    switch (type) {
    case ALIGNTOP			: draw.alignSelectedHorizontally(ALIGNTOP); break;
    case ALIGNBTM			: draw.alignSelectedHorizontally(ALIGNBTM); break;
    case ALIGNLEFT		: draw.alignSelectedVertically(ALIGNLEFT); break;
    case ALIGNRIGHT		: draw.alignSelectedVertically(ALIGNRIGHT); break;
    case ALIGNVCTR		: draw.alignSelectedVertically(ALIGNVCTR); break;
    case ALIGNHCTR		: draw.alignSelectedHorizontally(ALIGNHCTR); break;
    // 6
    case BRINGFRONT		: draw.bringToFront(); break;
    case SENDBACK		: draw.sendToBack(); break;
    case BRINGFORW		: draw.bringForward(); break;
    case SENDBACKW		: draw.sendBackward(); break;
    case FLIPH			: draw.flipHorizontal(); break;
    case FLIPV			: draw.flipVertical(); break;
    case ROTATECLK		: draw.rotateClock(); break;
    case ROTATEAC		: draw.rotateAntiClock(); break;
    // The zoom factors are reciprocals, since 1.25 × 0.8 = 1.0, so one zoom in followed by one
    // zoom out returns to the starting scale, up to float rounding.
    case ZOOMIN			: draw.resizeViewFrame(1.25f); break;
    case ZOOMOUT		: draw.resizeViewFrame(0.8f); break;
    case DEFSELECT		: draw.defaultSelection(); break;
    // 17
    case FONTL			: draw.changeSelectedFonts(1.2f, -1); break;
    case FONTS			: draw.changeSelectedFonts(0.8f, -1); break;
    case FONTNORMAL		: draw.changeSelectedFonts(1.0f, Font.PLAIN); break;
    case FONTBOLD		: draw.changeSelectedFonts(1.0f, Font.BOLD); break;
    case FONTITALIC		: draw.changeSelectedFonts(1.0f, Font.ITALIC); break;
    case LOCK			: draw.lockSymbols(true); break;
    case UNLOCK			: draw.lockSymbols(false); break;
    case OPTION			: draw.showOptions(); break;
    
    // These four cases call static helpers in util.MolMass and InsertOptions and do not touch the
    // pane field.
    case MOLMASS		: util.MolMass.showPanel(); break;
    case INPUTMOL		: InsertOptions.insertMolFile(); break;
    case INPUTSMI		: InsertOptions.insertSmiles(); break;
    case INPUTENZ		: InsertOptions.insertReaction(); break;
    }
  }  
}

/**
 * Each subclass from here on only fixes the icon, mnemonic, bilingual tooltip and code for
 * ActionPalette; all of its behaviour lives in the switch above.
 */
public static final class BringToFront extends ActionPalette {
  public BringToFront (DrawPane dp) {
    super(dp, IconRepository.BRINGFRONT_ICON, 't',
	AbstractComponent.IS_JP ? "最前面に移動" : "bring selected symbols to front", BRINGFRONT);
  }
}

public static final class SendToBack extends ActionPalette {
  public SendToBack (DrawPane dp) {
    super(dp, IconRepository.SENDBACK_ICON, 'k',
	AbstractComponent.IS_JP ? "最背面に移動" : "send selected symbols to back", SENDBACK);
  }
}

public static final class BringForward extends ActionPalette {
  public BringForward (DrawPane dp) {
    super(dp, IconRepository.BRINGFORW_ICON, 'f',
	AbstractComponent.IS_JP ? "前面に移動" : "bring selected symbols one-step forward", BRINGFORW);
  }
}

public static final class SendBackward extends ActionPalette {
  public SendBackward (DrawPane dp) {
    super(dp, IconRepository.SENDBACKW_ICON, 'b',
	AbstractComponent.IS_JP ? "背面に移動" : "send selected symbols one-step backward", SENDBACKW);
  }
}

public static final class FlipHorizontal extends ActionPalette {
  public FlipHorizontal (DrawPane dp) {
    super(dp, IconRepository.FLIPH_ICON, 'h',
	AbstractComponent.IS_JP ? "左右方向に反転" : "flip selected symbols horizontally", FLIPH);
  }
}

public static final class FlipVertical extends ActionPalette {
  public FlipVertical (DrawPane dp) {
    super(dp, IconRepository.FLIPV_ICON, 'v',
	AbstractComponent.IS_JP ? "上下方向に反転" : "flip selected symbols vertically", FLIPV);
  }
}

public static final class RotateClock extends ActionPalette {
  public RotateClock (DrawPane dp) {
    super(dp, IconRepository.ROTATEC_ICON, 'r',
	AbstractComponent.IS_JP ? "時計回りに回転" : "rotate selected symbols clockwise", ROTATECLK);
  }
}

public static final class RotateAntiClock extends ActionPalette {
  public RotateAntiClock (DrawPane dp) {
    super(dp, IconRepository.ROTATEAC_ICON, 'l',
	AbstractComponent.IS_JP ? "反時計回りに回転" : "rotate selected symbols anti-clockwise", ROTATEAC);
  }
}

public static final class AlignTop extends ActionPalette {
  public AlignTop (DrawPane dp) {
    super(dp, IconRepository.ALIGNTOP_ICON, 't', 
	AbstractComponent.IS_JP ? "上側を揃えて整列" : "align selected symbols at top" , ALIGNTOP);
  }
}

public static final class AlignBottom extends ActionPalette {
  public AlignBottom (DrawPane dp) {
    super(dp, IconRepository.ALIGNBOTTOM_ICON, 'b', 
	AbstractComponent.IS_JP ? "下側を揃えて整列" : "align selected symbols at bottom", ALIGNBTM);
  }
}

public static final class AlignLeft extends ActionPalette {
  public AlignLeft (DrawPane dp) {
    super(dp, IconRepository.ALIGNLEFT_ICON, 'l', 
	AbstractComponent.IS_JP ? "左側に寄せて整列" : "align selected symbols at left", ALIGNLEFT);
  }
}

public static final class AlignRight extends ActionPalette {
  public AlignRight (DrawPane dp) {
    super(dp, IconRepository.ALIGNRIGHT_ICON, 'r',
	AbstractComponent.IS_JP ? "右側に寄せて整列" : "align selected symbols at right", ALIGNRIGHT);
  }
}

public static final class AlignVertical extends ActionPalette {
  public AlignVertical (DrawPane dp) {
    super(dp, IconRepository.ALIGNVERTICAL_ICON, 'v',
	AbstractComponent.IS_JP ? "中央揃えで縦に整列" : "align selected symbols at vertical center", ALIGNVCTR);
  }
}

public static final class AlignHorizontal extends ActionPalette {
  public AlignHorizontal (DrawPane dp) {
    super(dp, IconRepository.ALIGNHORIZONTAL_ICON, 'h',
	AbstractComponent.IS_JP ? "中央揃えで横に整列" : "align selected symbols at horizontal center", ALIGNHCTR);
  }
}

public static final class ZoomIn extends ActionPalette {
  public ZoomIn (DrawPane dp) {
    super(dp, IconRepository.ZOOMIN_ICON, (char) KeyEvent.VK_PLUS, 
	AbstractComponent.IS_JP ? "ズームイン" : "zoom in", ZOOMIN);
  }
}

public static final class ZoomOut extends ActionPalette {
  public ZoomOut (DrawPane dp) {
    super(dp, IconRepository.ZOOMOUT_ICON, '-',
	AbstractComponent.IS_JP ? "ズームアウト" : "zoom out", ZOOMOUT);
  }
}

public static final class Default extends ActionPalette {
  public Default (DrawPane dp) {
    super(dp, IconRepository.DEFAULT_ICON, 'x',
	AbstractComponent.IS_JP ? "画面編集モード" : "edit mode", DEFSELECT);
  }
}

public static final class ViewOptions extends ActionPalette {
  public ViewOptions (DrawPane dp) {
    super(dp, IconRepository.OPTIONS_ICON, 'r',
	AbstractComponent.IS_JP ? "<HTML>ユーザー設定<BR>画面のエイリアシング</HTML>" : "shows program preferences", OPTION);
  }
}

public static final class Lock extends ActionPalette {
  public Lock (DrawPane dp) {
    super(dp, IconRepository.LOCK_ICON, 'l',
	AbstractComponent.IS_JP ? "選択したオブジェクトを画面上に固定" : "lock selected symbols", LOCK);
    // This is the only palette action that sets an accelerator. It is assigned after the super
    // call, so it replaces whatever value the base constructor left.
    accelerator = 'L';
  }
}

public static final class Unlock extends ActionPalette {
  public Unlock (DrawPane dp) {
    super(dp, IconRepository.UNLOCK_ICON, 'u',
	AbstractComponent.IS_JP ? "画面上への固定を解除" : "unlock all symbols", UNLOCK);
  }
}

public static final class FontLarger extends ActionPalette {
  public FontLarger (DrawPane dp) {
    super(dp, IconRepository.FONTL_ICON, 'l',
	AbstractComponent.IS_JP ? "フォント拡大" : "enlarge text font", FONTL);
  }
}

public static final class FontSmaller extends ActionPalette {
  public FontSmaller (DrawPane dp) {
    super(dp, IconRepository.FONTS_ICON, 's',
	AbstractComponent.IS_JP ? "フォント縮小" : "reduce text font", FONTS);
  }
}

public static final class FontNormal extends ActionPalette {
  public FontNormal (DrawPane dp) {
    super(dp, IconRepository.NORMAL_ICON, 'n',
	AbstractComponent.IS_JP ? "通常のフォント" : "normal font face", FONTNORMAL);
  }
}

public static final class FontBold extends ActionPalette {
  public FontBold (DrawPane dp) {
    super(dp, IconRepository.BOLD_ICON, 'b',
	AbstractComponent.IS_JP ? "ボールド体フォント" : "bold font face", FONTBOLD);
  }
}

public static final class FontItalic extends ActionPalette {
  public FontItalic (DrawPane dp) {
    super(dp, IconRepository.ITALIC_ICON, 'i',
	AbstractComponent.IS_JP ? "イタリック体フォント" : "italic font face", FONTITALIC);
  }
}

public static final class MolMass extends ActionPalette {
  public MolMass (DrawPane dp) {
    super(dp, IconRepository.MOLECULE_ICON2, 'm',
	AbstractComponent.IS_JP ? "組成式→分子量" : "formula -> exact mass", MOLMASS);
  }
}

public static final class InputMol extends ActionPalette {
  public InputMol (DrawPane dp) {
    super(dp, IconRepository.MOLECULE_ICON, 'm',
	AbstractComponent.IS_JP ? "外部MOLファイルの読み込み" : "insert MOL format", INPUTMOL);
  }
}

public static final class InputSmi extends ActionPalette {
  public InputSmi (DrawPane dp) {
    super(dp, IconRepository.SMILE_ICON, 's',
	AbstractComponent.IS_JP ? "SMILESフォーマット読み込み" : "insert Smiles format", INPUTSMI);
  }
}

public static final class InputEnz extends ActionPalette {
  public InputEnz (DrawPane dp) {
    super(dp, IconRepository.ENZYME_ICON, 'e',
	AbstractComponent.IS_JP ? "酵素反応の入力" : "insert reaction formula", INPUTENZ);
  }
}

/**
 * Prints the current drawing
 */
public static final class Print extends Action {

  public Print (DrawPane dp) {
    super(IconRepository.PRINT_ICON, dp);
    mnemonic = 'p';
    accelerator = 'P';
    toolTipText = AbstractComponent.IS_JP ?
	"<HTML>現在の画面をプリントアウト<BR>(まだ実装中)</HTML>" :
	"<HTML>directly prints out the current drawing (not supported)</HTML>";
  }
  
  /**
   * Hands the whole pane to PrintUtils.printComponent. Unlike the palette actions, it does not
   * call super.actionPerformed first.
   */
  public void actionPerformed(ActionEvent ev) {
    util.PrintUtils.printComponent(draw);
  }
}

/**
 * Creates a new drawing...
 */
public static final class New extends Action {

  public New (DrawPane dp) {
    super(IconRepository.NEW_ICON, dp);
    mnemonic = 'n';
    accelerator = 'N';
    toolTipText = AbstractComponent.IS_JP ?
	"<HTML>新しいマップ用カンバスを用意</HTML>" :
	"<HTML>creates a new drawing</HTML>";
  }
  
  public void actionPerformed(ActionEvent ev) {
    // Asks for a name over the main frame. Only cancelling, which returns null, stops here. Any
    // typed name, blank included, goes to newDraw with false as its second argument, and the pane
    // is then repainted.
    String s = JOptionPane.showInputDialog(draw.getFrame(), "Drawing name?");
    if (s != null) {
      draw.newDraw(s, false);
      draw.repaint();
    }
  }
}

/**
 *	Saves current drawing into file
 */
public static final class Save extends Action {

  public Save (DrawPane dp) {
    super(IconRepository.SAVE_ICON, dp);
    mnemonic = 's';
    accelerator = 'S';
    toolTipText = AbstractComponent.IS_JP ?
	"<HTML>現在の画面をARMフォーマットで上書き保存<BR>" +
	"（保存画面はopenコマンドで読み出せます）</HTML>" :
	"<HTML>saves (overwrites) the current drawing</HTML>";    
  }
  
  /**
   * Delegates entirely to the pane's no-argument save, unlike SaveAs, which passes both a path and
   * an extension.
   */
  public void actionPerformed(ActionEvent ev) {
    draw.save();
  }
}

/**
 *	"Save as..." : saves into alternative name
 */

public static final class SaveAs extends Action {
  /**
   * One chooser exists per action instance and starts in the working directory, so the last folder
   * and filter chosen carry over between uses.
   */
  private JFileChooser jfc = new JFileChooser(".");

  public SaveAs (DrawPane dp) {
    super(IconRepository.SAVEAS_ICON, dp);
    mnemonic = 'a';
    toolTipText = AbstractComponent.IS_JP ?
	"<HTML>現在画面を別名で保存<BR>(PNG/JPG形式)</HTML>" : 
	"saves the drawing in PNG/JPG format";
	
    // Turning off the accept-all filter leaves only the three CustomFileFilters to choose from,
    // which is what lets actionPerformed cast getFileFilter() to CustomFileFilter.
    jfc.setAcceptAllFileFilterUsed(false);
    jfc.addChoosableFileFilter(new CustomFileFilter("png", "PNG Format"));
    jfc.addChoosableFileFilter(new CustomFileFilter("jpg", "JPEG Format"));
    jfc.addChoosableFileFilter(new CustomFileFilter("txt", "Original Format"));
  }
  
  public void actionPerformed(ActionEvent ev) {
    try {
      // Preselects a file named after the current layer's file name. Any dialog result other than
      // approve, cancel included, returns without saving. The format comes from the chosen filter,
      // not from the typed name: with the PNG filter chosen and map.jpg typed, save receives the
      // map.jpg path together with the PNG filter's extension. Any exception, from
      // getCanonicalPath or from save, is printed with its stack trace and not rethrown.
      jfc.setSelectedFile(new File(draw.getLayer().getLayerFileName()));
      if (jfc.showSaveDialog(draw) != JFileChooser.APPROVE_OPTION) return;
      File f = jfc.getSelectedFile();
      String ext = ((CustomFileFilter)jfc.getFileFilter()).getOneExtension();
      draw.save(f.getCanonicalPath(), ext);
    } catch (Exception e) {
      System.out.println("ActionRepository.SaveAs " + e);
      e.printStackTrace();
    }
  }
}

/**
 *	opens an existing drawing from file
 */

public static final class Open extends Action {
  private JFileChooser jfc = new JFileChooser(".");
  public Open (DrawPane dp) {
    super(IconRepository.OPEN_ICON, dp);
    mnemonic = 'o';
    accelerator = 'O';
    toolTipText = AbstractComponent.IS_JP ?
	"ARMフォーマットによる代謝マップを開く" : "loads a drawing from file";
    // Multi-selection is switched on, so a single use can open several files.
    jfc.setMultiSelectionEnabled(true);
  }
  
  public void actionPerformed(ActionEvent ev) {
    try {
      // Only an explicit cancel returns early. The chosen files open in array order, each with
      // both flags true. Because the try wraps the whole loop, an exception on one file skips all
      // files after it. Only the exception's message, not its stack trace, is printed.
      if (jfc.showOpenDialog(draw) == JFileChooser.CANCEL_OPTION) return;
      File[] f = jfc.getSelectedFiles();
      for (int i=0;i<f.length;i++) {
	 draw.open(f[i].getCanonicalPath(), true, true);
      }
    } catch (Exception e) {
      System.out.println("ActionRepository.Open " + e);
    }
  }
}

/**
 * 	closes the current drawing
 */

public static final class Close extends Action {

  public Close (DrawPane dp) {
    super(IconRepository.CLOSE_ICON, dp);
    mnemonic = 'c';
    toolTipText = AbstractComponent.IS_JP ? 
	"現在の代謝マップを閉じる" : "close this drawing";
  }
  
  public void actionPerformed(ActionEvent ev) {
    try {
      // Any exception from the pane's close is printed and dropped, so this action never throws to
      // its caller.
      draw.close();
    } catch (Exception e) {
      System.out.println("ActionRepository.Close " + e);
    }
  }
}
  
/**
 * 	Cuts currently selected symbols (put into clipboard)
 */
public static final class Cut extends Action {
  public Cut (DrawPane dp) {
    super(IconRepository.CUT_ICON, dp);
    mnemonic = 't';
    accelerator = 'X';
    toolTipText = AbstractComponent.IS_JP ?
	"選択範囲をカット" : "cuts the selected symbols";
  }
  
  public void actionPerformed(ActionEvent ev) {
    // The copy must come before the delete, or the selection would already be gone. The state
    // is stored after the change, as undo expects.
    draw.copySelectedSymbols(); 
    draw.deleteSelectedSymbols();
    draw.store();
  }		
}

/**
 * 	Copies currently selected symbols (put into clipboard)
 */
public static final class Copy extends Action {
  public Copy (DrawPane dp) {
    super(IconRepository.COPY_ICON, dp);
    mnemonic = 'c';
    accelerator = 'C';
    toolTipText = AbstractComponent.IS_JP ?
	"選択範囲をコピー" : "copies the selected symbols";
  }
  
  public void actionPerformed(ActionEvent ev) {
    // Only fills the clipboard and leaves the drawing unchanged, so neither store nor repaint
    // follows.
    draw.copySelectedSymbols();
  }
}
  
/**
 * 	Pastes the symbols in the clipboard
 */
public static final class Paste extends Action {
  public Paste (DrawPane dp) {
    super(IconRepository.PASTE_ICON, dp);
    mnemonic = 'p';
    accelerator = 'V';
    toolTipText = AbstractComponent.IS_JP ?
	"クリップボード上のオブジェクトを貼り付け" : "paste the symbols in clipboard";
  }
  
  public void actionPerformed(ActionEvent ev) {
    // Pastes whatever getClipboard returns, then stores the state and repaints. Store comes after
    // the paste, so the stored state already holds the pasted symbols.
    draw.pasteSymbols(draw.getClipboard());
    draw.store();
    draw.repaint();
  }
}

/**
 * 	Redoes the last step
 */
public static final class Redo extends Action {
  public Redo (DrawPane dp) {
    super(IconRepository.REDO_ICON, dp);
    mnemonic = 'r';
    accelerator = 'Y';
    toolTipText = AbstractComponent.IS_JP ?
	"最後のステップを繰り返す" : "redo the last action";
  }
  
  public void actionPerformed(ActionEvent ev) {
    // Delegates entirely to the pane's redo; its Y accelerator pairs with Z on Undo.
    draw.redo();
  }
}

/**
 * Deletes selected symbols
 */
public static final class Delete extends Action {
  public Delete (DrawPane dp) {
    super(IconRepository.DELETE_ICON, dp);
    mnemonic = 'd';
    // Uses the Delete key code as its accelerator, where the other actions use letters.
    accelerator = KeyEvent.VK_DELETE;
    
    toolTipText = AbstractComponent.IS_JP ?
	"選択範囲を削除" : "removes the selected symbols";
  }
  
  public void actionPerformed(ActionEvent ev) {
    // Deletes and then stores the state; unlike Paste, this action calls no repaint itself.
    draw.deleteSelectedSymbols();
    draw.store();

  }
}

/**
 * 	Exits the program
 */
public static final class Exit extends Action {
  public Exit (DrawPane dp) {
    super(IconRepository.EXIT_ICON, dp);
    mnemonic = 'e';
    toolTipText = AbstractComponent.IS_JP ?
	"プログラムを終了" : "exits from the program";
  }
  
  public void actionPerformed(ActionEvent ev) {
    // All shutdown steps are left to the pane's exit.
    draw.exit();
  }
}

/**
 * Undoes the last step
 */

public static final class Undo extends Action {
  public Undo (DrawPane dp) {
    super(IconRepository.UNDO_ICON, dp);
    mnemonic = 'u';
    accelerator = 'Z';
    toolTipText = AbstractComponent.IS_JP ?
	"最後のステップを元に戻す" : "undo the last action";
  }
  
  public void actionPerformed(ActionEvent ev) {
    draw.undo();
  }
}

/**
 *	shows the properties of the selected symbol
 */

public static final class Properties extends Action {
  public Properties (DrawPane dp) {
    super(IconRepository.PROPERTIES_ICON, dp);
    mnemonic = 'r';
    accelerator = 'I';
    toolTipText = AbstractComponent.IS_JP ?
	"選択したオブジェクトのプロパティ変更" : "shows the properties of the selected symbol";
  }
  
  public void actionPerformed(ActionEvent ev) {
    draw.showSelectedSymbolProperties();
  }
}

/**
 * add new symbol to drawing
 */

public static final class AddSymbol extends Action {
  /**
   * Prototype symbol. It must be set through setSymbol before the first action, because
   * actionPerformed dereferences it and neither constructor assigns it.
   */
  private AbstractComponent symbol;
  
  public AddSymbol (DrawPane dp) {
    super(IconRepository.ADD_ICON, dp);
    mnemonic = 'i';
    toolTipText = AbstractComponent.IS_JP ?
	"新しいオブジェクトの挿入" : "inserts a symbol to the draw";
  }
  
  /**
   * Builds the tooltip from the icon description, which is split at its first colon: the text
   * before it is the Japanese name and the text after it the English one. For the description
   * 楕円:ellipse, the tooltips are 楕円を挿入 and insert ellipse. Without a colon, indexOf gives -1, so
   * the Japanese branch throws from substring(0, -1) while the English branch uses the whole
   * description. This constructor sets no mnemonic.
   */
  public AddSymbol (DrawPane dp, ImageIcon ii) {
    super(ii, dp);
    String comment = ii.getDescription();
    toolTipText = AbstractComponent.IS_JP ?
      	comment.substring(0, comment.indexOf(":")) + "を挿入" :
	"insert " + comment.substring(1+comment.indexOf(":"));
  }

  /**
   * After the superclass handler runs, the pane receives the result of symbol.createNew() rather
   * than the stored prototype itself.
   */
  public void actionPerformed(ActionEvent ev) {
    super.actionPerformed(ev);
    draw.setSymbolToAdd(symbol.createNew());
  }
  
  public void setSymbol(AbstractComponent s) { symbol=s; }
}

/**
 * 	"Select All" Action
 */

public static final class SelectAll extends Action {

  public SelectAll (DrawPane dp) {
    // Uses a language-dependent text label instead of an icon.
    super(AbstractComponent.IS_JP ? "すべて選択" : "Select all", dp);
    mnemonic = 'a';
    accelerator = 'A';
    toolTipText = AbstractComponent.IS_JP ?
	"すべて選択" : "select all symbols";
  }
  
  public void actionPerformed(ActionEvent ev) {
    // Selects through the pane and repaints at once so the selection shows. The drawing itself
    // does not change, and no store follows.
    draw.selectAllSymbols();
    draw.repaint();
  }
}

public static final class Group extends Action {
  public Group (DrawPane dp) {
    super(IconRepository.GROUP_ICON, dp);
    mnemonic = 'g';
    accelerator = 'G';
    toolTipText = AbstractComponent.IS_JP ?
	"選択したオブジェクトをグループ化" : "group selected symbols";
  }	
  
  public void actionPerformed(ActionEvent ev) {
    // Calls groupSymbols with null and then store. Store comes second, so the stored state
    // includes the new grouping.
    draw.groupSymbols(null);
    draw.store();
  }
}

public static final class Ungroup extends Action {
  public Ungroup (DrawPane dp) {
    super(IconRepository.UNGROUP_ICON, dp);
    mnemonic = 'u';
    toolTipText = AbstractComponent.IS_JP ?
	"グループ化を解除" : "ungroup selected symbols";
  }
  
  public void actionPerformed(ActionEvent ev) {
    // Same order as Group: ungroupSymbols with null first, then store, so the stored state
    // reflects the ungrouping.
    draw.ungroupSymbols(null);
    draw.store();
  }
}


public static final class About extends Action {

  public About (DrawPane dp) {
    super(IconRepository.HELP_ICON, dp);
    mnemonic = 'a';
    toolTipText = AbstractComponent.IS_JP ?
	"このプログラムについて" : "about this program";
  }
  
  public void actionPerformed(ActionEvent ev) {
    // Shows an HTML-formatted, modal plain message with no icon, centred and listing the arrow and
    // page keys as shortcuts.
    JOptionPane.showMessageDialog(draw.getFrame(),
	"<HTML><CENTER>ARM PROJECT<BR>"+
	"<a href=\"http:// www.project.example/\">http:// www.project.example/</a><BR>"+
	"Key Shortcuts<BR>arrow keys ... move<BR>page up/down ... rotate<BR></CENTER></HTML>", 
	"About This Program", JOptionPane.PLAIN_MESSAGE);

  }
}

public static final class AboutMe extends Action {

  public AboutMe (DrawPane dp) {
    super(IconRepository.MAIL_ICON, dp);
    mnemonic = 'm';
    toolTipText = AbstractComponent.IS_JP ?
	"製作者情報" : "contact the author";
  }
  
  public void actionPerformed(ActionEvent ev) {
    // Shows contact details in a modal HTML message; the two-argument showMessageDialog uses the
    // information icon.
    JOptionPane.showMessageDialog( draw.getFrame(),
	"<HTML><CENTER>Author Contact:<BR>Jane Doe<BR>author@mail.example</CENTER></HTML>" );
  }
}

public static final class Trace extends Action {
  public Trace (DrawPane dp) {
    super(IconRepository.TRACE_ICON, dp);
    mnemonic = 'e';
    toolTipText = AbstractComponent.IS_JP ?
	"原子をトレース/編集(トグル)" : "trace atoms/edit (toggle switch)";
  }
  
  public void actionPerformed(ActionEvent ev) {
    // Delegates to toggleTraceMode on each use, so one button both enters and leaves the mode.
    draw.toggleTraceMode();
  }
}

public static final class Find extends Action {
  public Find (DrawPane dp) {
    super(IconRepository.FIND_ICON, dp);
    toolTipText = AbstractComponent.IS_JP ?
	"キーワード検索" : "find keywords";
  }	
  
  public void actionPerformed(ActionEvent ev) {
    // Builds a new Find dialog over the frame on every use rather than reusing one.
    new DialogRepository.Find(draw.getFrame(), draw).setVisible(true);
  }
}

public static final class FindNext extends Action {
  public FindNext (DrawPane dp) {
    super(IconRepository.FINDA_ICON, dp);
    mnemonic = 'n';
    toolTipText = AbstractComponent.IS_JP ?
	"キーワード再検索" : "find keywords again";
  }	
  
  public void actionPerformed(ActionEvent ev) {
    // Opens the same kind of dialog as Find, built fresh over the frame on every use.
    new DialogRepository.Find(draw.getFrame(), draw).setVisible(true);
  }
}

public static final class Info extends Action {
  public Info (DrawPane dp) {
    super(IconRepository.INFO_ICON, dp);
    mnemonic = 'i';
    toolTipText = AbstractComponent.IS_JP ?
	"オブジェクトの情報" : "object information";
  }	
  
  public void actionPerformed(ActionEvent ev) {
    // Builds a new Info dialog over the frame and pane on every use.
    new DialogRepository.Info(draw.getFrame(), draw).setVisible(true);
  }
}

public static final class Amount extends Action {
  List ML = null;
  int[][] timeCourse = null;
  Random R = new Random();
  Timer timer = null;
  int time = 0;
  
  public Amount (DrawPane dp) {
    super(IconRepository.GRAPH_ICON, dp);
    mnemonic = 'a';
    toolTipText = AbstractComponent.IS_JP ?
	"定量情報" : "metabolite quantities";
  }	
  
  public void actionPerformed(ActionEvent ev) {
    // Opens a new SpeciesDialog built from the pane on each use.
    new SpeciesDialog(draw).setVisible(true);
  }
}


public static final class PaperSize extends Action {
  public PaperSize (DrawPane dp) {
    super("PaperSize", dp);
  }
  
  public void actionPerformed(ActionEvent ev) {
    // The first three labels carry their sizes in text and are parsed the same way as typed input.
    // Only the exact string user input triggers the second prompt, so that label and the equals
    // check below must stay identical.
    String[] st = {"700 x 500 (default)", "700 x 1000", "1400 x 1400", "user input"};
    String o = (String)JOptionPane.showInputDialog(draw.getFrame(),
      	"Choose one", "Paper Size", JOptionPane.INFORMATION_MESSAGE, null, st, st[0]);
    if (o==null) return;
    if (o.equals("user input")) {
      o = JOptionPane.showInputDialog(draw.getFrame(), "Input size (width x height)", "Paper Size", JOptionPane.INFORMATION_MESSAGE);
      if (o==null) return;
    }
    // Splits on X, x, comma, period, colon, semicolon and space, then reads at most two integers,
    // width first and height second. 700 x 1000 gives tokens 700 and 1000. The default label gives
    // 700, 500 and (default), and the third token is ignored. A lone 800 keeps the height at 500,
    // and input with no tokens keeps 700 x 500.
    StringTokenizer st2 = new StringTokenizer(o, "Xx,.:; ");
    int h=700, v=500;
    // A token that is not an integer shows an error and returns before setPaperSize, so the paper
    // size stays unchanged.
    if (st2.hasMoreTokens()) {
      try {
	h = Integer.parseInt(st2.nextToken());
      } catch (Exception e) {
	JOptionPane.showMessageDialog(draw.getFrame(), "Width must be an integer value. Aborting.", "Alert", JOptionPane.ERROR_MESSAGE);
	return;
      }
    }
    if (st2.hasMoreTokens())	{
      try { 
	v = Integer.parseInt(st2.nextToken());
      } catch (Exception e) {
	JOptionPane.showMessageDialog(draw.getFrame(), "Height must be an integer value. Aborting.", "Alert", JOptionPane.ERROR_MESSAGE);
	return;
      }
    }
    // The width goes first, matching Dimension(width, height).
    Dimension d = new Dimension(h,v);
    draw.setPaperSize(d);
  }
}


}

/*
 * Converts MOL files named on the command line, or every file found under named directories, into
 * JPG or PNG images of their structures. main sets up the mass tables and then calls
 * convertToJPGformat. That method reads the leading "-" options into local settings and into the
 * static isAutoDraw and numbering flags, sets the component defaults, and then drains a queue of
 * files. For each file it lays out a MolFigure on a scratch DrawPane and draws it into an image.
 * The instance methods read and init are a separate path: they place a single figure in this pane
 * and resize the paper to fit it.
 */
import canvas.AbstractComponent;
import canvas.DrawPane;
import canvas.LineStroke;

import draw2d.MOLformat;
import draw2d.SmilesFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import javax.imageio.ImageIO;

import metabolic.MolFigure;

import searchPane.ViewerOptions;

import util.MolMass;

/**
 * <strong>バッチ処理プログラム</strong><br>
 * <br>
 * 
 * 構造式出力
 * <br>
 * 
 *
 */
public class MolOutput
	extends DrawPane
{
	/**
	 * Static flags are set by -a and -n in convertToJPGformat and read by both the batch path and
	 * init. By default automatic layout is on and numbering is off.
	 */
	static private boolean isAutoDraw = true;
	static private boolean numbering = false;

	// 編集中のコンポーネント
	MolFigure mf = null;

	public MolOutput() {
        super(null,null);
    }

	public void read(String title, String smiles) {
		// SMILES text is converted to MOL form first, so both read overloads end up in the same
		// init.
		SmilesFormat sformat = new SmilesFormat(smiles);
		init(title, sformat.toMOLformat() );
	}
	public void read(String title, MOLformat lformat ) {
		init(title, lformat);
	}
	/**
	 *
	 * ドキュメントの初期化を行う<br>
	 */
	private void init( String title, MOLformat lformat ) {
        mf = new MolFigure(title,"",lformat);
        mf.setAutoDrawing(isAutoDraw);
        // このコンポーネントを作画エリアに配置する
        mf.initialization(this, new Point2D.Float(0,0), 20);
        // このコンポーネントを外接する最小の長方形に制限する
        mf.setRectBound();
		// init always turns atom numbering on, whatever the numbering flag says; only the batch
		// path uses that flag.
		mf.setAtomNumbering(true);

		// newDraw must come before addNew so the figure lands on the fresh document's layer,
		// offset 5,5 from the corner; the paper size is then taken from the finished picture.
		newDraw(title, true);
		getLayer().addNew( mf, new Point2D.Float(5f,5f), 0 );

		// ドキュメントの用紙サイズを適切な大きさに変える
		setPaperSize( getPictureSize() );

		super.repaint();
	}

	private static void printHelp() {
		System.out.println("java MolOutput [options] [MOL files (.mol)]");
		System.out.println("OPTIONS");
		System.out.println(" -z  ... specify size (e.g. -z 200)");
		System.out.println(" -s  ... specify scale (5-50, default is 15)");
		System.out.println(" -f  ... specify fontsize (default is 7)");
		System.out.println(" -l  ... specify line width (1-7, default is 1)");
		System.out.println(" -o  ... specify output directory");
		System.out.println(" -p  ... output PNG format instead of JPG");
		System.out.println(" -h  ... this help");
	}

	/**
	 * molファイルを JPG ファイルに変換してファイルに出力します.
	 */
	public static void convertToJPGformat( String[] args ) {

		// vo supplies only rendering hints. paper is a scratch pane that only serves as the owner
		// of each figure during layout and is never shown.
		ViewerOptions vo = new ViewerOptions();
		DrawPane paper = new DrawPane(null,null);

		String format = "jpg";
		float mol_scale = 15.0f;
		String odir ="";
		int size = 0;
		int fcnt = 0;
		Font font = null;
		LineStroke stroke = null;

		// Options are consumed only while the next argument starts with "-", and the first other
		// argument begins the file list. A missing or unparsable value, such as "-z" as the last
		// argument (index error) or "-z abc" (number format error), reaches the catch, which
		// prints help and exits.
		while( fcnt < args.length && args[fcnt].startsWith("-") ) {
			try {
				if( args[fcnt].length() < 2 ) {
					throw new Exception("");
				} else if( args[fcnt].equals("-z") ) {
					fcnt++;
					// The value is parsed as a float and then truncated, so "-z 200.7" gives 200.
					size = (int)Float.parseFloat( args[fcnt] );
					fcnt++;
				} else if( args[fcnt].equals("-p") ) {
					fcnt++;
					format = "png";
				} else if( args[fcnt].equals("-s") ) {
					fcnt++;
					mol_scale = Float.parseFloat( args[fcnt] );
					fcnt++;
				} else if( args[fcnt].equals("-o") ) {
					fcnt++;
					odir = args[fcnt];
					fcnt++;
				} else if( args[fcnt].equals("-l") ) {
					fcnt++;
					int lw = (int)Float.parseFloat(args[fcnt]);
					// The line width is clamped to 1..7, so "-l 0" gives 1 and "-l 9" gives 7.
					if( lw <= 0 ) lw = 1;
					if( lw > 7 ) lw = 7;
					stroke = LineStroke.getStroke( lw, 0 );
					fcnt++;
				} else if( args[fcnt].equals("-f") ) {
					fcnt++;
					int ft = (int)Float.parseFloat(args[fcnt]);
					font = new Font("Dialog", Font.PLAIN, ft );
					fcnt++;
				} else if( args[fcnt].equals("-a") ) {
					isAutoDraw = false;
					fcnt++;
				} else if( args[fcnt].equals("-n") ) {
					numbering = true;
					fcnt++;
				} else {
					throw new Exception("");
				}

			} catch( Exception e ) {
				printHelp();
				System.exit(0);
			}
		}

		// Only stroke and font come from options here, and each stays null unless -l or -f was
		// given.
		AbstractComponent.setDefaultTo( null, null, stroke, null, font );

		// 変換するmol形式ファイルの一覧を取得
		Vector<File> files = new Vector<File>();
		for(int j=fcnt; j<args.length; j++) {
			files.add( new File(args[j]) );
		}

		// The vector works as a first-in, first-out queue. Directory entries are appended at the
		// end, so nested directories are expanded breadth first as they are reached.
		while( files.size() > 0 ) {
			File file = files.remove(0);

			if( file.isDirectory() ) {
				// directoryの場合は中のファイルを一覧に追加
				File[] sfiles = file.listFiles();
				for(int j=0; j<sfiles.length; j++) {
					files.add(sfiles[j]);
				}
			} else {
				String filename = file.getAbsolutePath();
				try {
					// molファイルを読み込む
					MOLformat lformat = new MOLformat();
					// try-with-resources closes the reader even when parsing fails. Any failure
					// for this file goes to the outer catch, and the loop continues with the next
					// file.
					try( BufferedReader in = new BufferedReader( new FileReader( filename ) ) ) {
						lformat.read( in );
					}

					// molファイルの内容からのMol構造式を生成
			        MolFigure mf = new MolFigure("",filename,lformat);
			        mf.setAtomNumbering(numbering);
			        mf.setAutoDrawing(isAutoDraw);

			        mf.initialization(paper, new Point2D.Float(0,0), mol_scale);
			        // With -z the figure is bound to a size-by-size square; without it, to the
			        // smallest rectangle that encloses it.
			        if( size != 0 ) {
			        	mf.setRectBound(size,size);
			        } else {
			        	// このコンポーネントを外接する最小の長方形に制限する
			        	mf.setRectBound();
			        }

			        // The image dimensions are this bounding box truncated to int.
			        Rectangle2D.Float bb = mf.getBoundingBox();

					BufferedImage bImage;
					Graphics2D g2;
					if( format.equals("jpg") ) {
						// JPG形式の場合は、透明色を設定できないので、
						// 背景を白色で塗り潰す
						bImage = new BufferedImage((int)bb.width,(int)bb.height,BufferedImage.TYPE_INT_RGB);
						g2 = (Graphics2D)bImage.getGraphics();
						g2.setColor(Color.white);
						g2.fillRect(0, 0, (int)bb.width, (int)bb.height );
					} else {
						bImage = new BufferedImage((int)bb.width,(int)bb.height,BufferedImage.TYPE_INT_ARGB);
						g2 = (Graphics2D)bImage.getGraphics();
					}
					g2.setRenderingHints(vo.getRenderingHints());

					mf.draw(g2,false);

					// 入力ファイル名の拡張子を出力形式に置き換えて出力先を決める
					int st = Math.max(0,filename.lastIndexOf("/")+1);
					int et = (filename.lastIndexOf(".") > st)? filename.lastIndexOf(".") : filename.length();
					String outf = ((odir.equals(""))? "" : odir + "/") + filename.substring(st,et) + "." + format;
					ImageIO.write(bImage,format,new File( outf ));
					g2.dispose();
					System.out.println( outf );
				} catch( Exception e ) {
					System.out.println("in processing file "+filename);
					e.printStackTrace();
				}
			}
		}

	}

	public static void main(String[] args) {

		// 物性値計算のためのテーブルを初期化
		MolMass.init();

		// exit is called explicitly once all files are handled.
		convertToJPGformat( args );

		System.exit(0);
	}

}

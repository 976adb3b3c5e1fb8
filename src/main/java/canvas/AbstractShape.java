/*
 * Base class for shapes that may carry multi-line text inside their boundary. draw fills, then
 * outlines, then writes the text. drawText splits the text on newlines, optionally rotates the
 * graphics about the shape centre, and hands each line to drawTextLine, which subclasses override,
 * for example to wrap lines. Text and alignment pass through the property dialog, with a backup
 * used by restoreProperties. They are also written as tab-separated "Text" and "Align" records by
 * bufferDataFormat and parsed back by processReadLine.
 */
package canvas;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 抽象クラス FigureComponent から派生した
 * 標準の図形クラス各種の抽象親クラス<br>
 * 矢印一つ一つの親クラスとして定義する<br>
 * 
 *
 */
abstract class AbstractShape
	extends AbstractComponent
{
	// 図形とテキストの間のマージン
	final public static int textMargin = 6;
	/**
	 * When text is null, drawText draws nothing and returns 0.
	 */
	protected String text = null;	// 図形内のテキスト　nullの時はテキストなし
	// テキストの位置（中央）
	protected float alignX = 0.5f;
	protected float alignY = 0.5f;
	// テキストを図形にあわせて回転するか
	protected boolean rotateText = true;

	// 特定のオブジェクト（Figure）用プロパティのバックアップ
	// { text, alignX, alignY, isRotate }
	private Object[] shapePropertiesBackup = new Object[4];

	/**
	 * 図形内のテキストを設定する
	 * @param s 設定するテキスト（ストリング）
	 */
	public void setText(String s) {
		text = s;
	}
	public String getText() {
		return text;
	}
	/**
	 * アラインメント（文字の整列位置）を設定する
	 * @param xa 左寄せ（0.0）中央（0.5）右寄せ（1.0）
	 * @param ya 上寄せ（0.0）中央（0.5）下寄せ（1.0）
	 */
	public void setAlignment(float xa, float ya) {
		alignX = xa;
		alignY = ya;
	}

	/**
	 * コンポーネントを指定したグラフィックに描画する<br>
	 * outline 指定されたときは構造式・記号では内部構造まで描画しない<br>
	 * （エディットモードでコンポーネントを選択したときの表示）<br>
	 */
	public void draw(Graphics2D g2, boolean outline) {
		// The fill is painted first so the outline stays visible on top of it.
		if (fillColor != null && boundary != null) {
			g2.setColor(fillColor);
			g2.fill(boundary);
		}
		// The outline is drawn only when it has a colour, a non-zero width and a boundary.
		if (lineColor != null && lineStroke.getWidth() != 0 && boundary != null) {
			g2.setColor(lineColor);
			g2.setStroke(lineStroke);
			g2.draw(boundary);
		}
		// Text is drawn only when a font colour is set.
		if (fontColor != null) {
			drawText(g2);
		}
	}
	/**
	 * テキスト情報をグラフィックに描画する
	 * @param g2 描画するグラフィック
	 */
	protected float drawText(Graphics2D g2) {
		if (text == null)
			return 0;
		Point2D.Float p = getLocation();
		g2.setFont(fontStyle);
		g2.setColor(highlighted ? defaultHighlightColor : fontColor );

		// テキストを回転
		if (rotateText )
			g2.rotate(	Math.toRadians( rotateAngle ),
						p.x+rectBound.width/2,
						p.y+rectBound.height/2);

		// テキストを改行で分割する
		String[] lines = getLines();

		// 各行を書き込む
		FontMetrics m = g2.getFontMetrics(fontStyle);
		// The whole text block's height is passed to every line so that alignY positions the block
		// as a unit.
		int totalheight = lines.length * m.getHeight();
		float py = p.y;
		for (int i = 0; i < lines.length; i++) {
			py = drawTextLine(lines[i], g2, m, py, totalheight );
		}

		// Rotates back by the same angle about the same centre, so later drawing on g2 is not
		// rotated.
		if (rotateText )
			g2.rotate(	Math.toRadians( -rotateAngle ),
						p.x+rectBound.width/2,
						p.y+rectBound.height/2);

		// Returns the height used by the drawn lines, measured from the shape's y.
		return py-p.y;
	}

	/**
	 * １行分の描画処理
	 * @param line 行文字列
	 * @param g2 描画するグラフィック
	 * @param m g から得たフォントメトリックス情報
	 * @param py 前の行の高さ
	 * @return この行の表示の高さ
	 */
	protected float drawTextLine(String line, Graphics2D g2, FontMetrics m, float py, int totalheight) {
		// デフォルトの描画処理
		py += m.getHeight();
		Point2D.Float p = getLocation();
		float sw = m.stringWidth(line);
		// For a box 106 wide with stringWidth 40 and alignX 0.5, x = p.x + 3 + (106 - 6 - 40) *
		// 0.5 = p.x + 33.
		g2.drawString(
			line,
			p.x + textMargin/2 + (rectBound.width - textMargin - sw )*alignX,
			py + (rectBound.height - textMargin - totalheight )*alignY
		);
		return py;
	}

	/**
	 * テキストを行に分けて配列にして格納する
	 * @return 分割したテキスト行の配列
	 */
	private String[] getLines() {
		// テキストを改行で分割する
		StringTokenizer st = new StringTokenizer(text, "\n");
		// StringTokenizer skips empty tokens, so "a\n\nb" yields two lines and the blank line is
		// dropped.
		String[] lines = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			lines[i++] = st.nextToken();
		}
		return lines;
	}

	/**
	 * 既存のプロパティからプロパティダイアログに同期させる
	 */
	protected void exportProperties( PropertiesDialog pdialog ) {
		// テキストプロパティの更新
		pdialog.setComponentTextProperty(text,alignX,alignY);

		// オブジェクトのプロパティをバックアップ
		shapePropertiesBackup[0] = text;
		// Backup slots are in the order text, alignX, alignY, rotateText.
		shapePropertiesBackup[1] = new Float(alignX);
		shapePropertiesBackup[2] = new Float(alignY);
		shapePropertiesBackup[3] = new Boolean(rotateText);

		super.exportProperties(pdialog);
	}

	/**
	 * 変更したプロパティをオブジェクトに適用する
	 */
	protected void importProperties( PropertiesDialog pdialog ) {
		// 個別パラメータ
		super.importProperties(pdialog);

		// Text is read back only when tab 3 is enabled; AbstractText enables it on export.
		if( pdialog.isEnabled(3) ) {
			/*
	 	 	 * シェイプのテキストフィールドが追加されている場合は表示されている
			 * テキスト情報をシェイプに反映させる
			 */

			// テキスト情報を反映
			text = pdialog.getText();
			float[] af = pdialog.getTextAlignments();
			alignX = af[0];
			alignY = af[1];
		}
	}

	public void restoreProperties() {
		super.restoreProperties();

		text       = (String ) shapePropertiesBackup[0];
		// Before any export the backup holds nulls, so text becomes null and the alignment is left
		// unchanged.
		if( shapePropertiesBackup[1] == null ) {
			// なし
			return;
		}
		alignX = ((Float)shapePropertiesBackup[1]).floatValue();
		alignY = ((Float)shapePropertiesBackup[2]).floatValue();
	}

	public void bufferDataFormat( StringBuffer sb, Map components ) {
		// COMPONENTS
		super.bufferDataFormat( sb, components );

	  	// テキスト
		if( text != null && ! text.equals("") ) {
			sb.append("Text\t");
			// Embedded quotes are escaped as \" so the reader can find the closing quote. Newlines
			// are written raw, so the record may span several lines.
			sb.append("\"").append( text.replace("\"","\\\"") ).append("\"");
			sb.append("\n");
		}
		// 文字整列
		sb.append("Align\t");
		sb.append(alignX).append(" ").append(alignY).append("\n");

	}

	/**
	 * このオブジェクトに必要なコンポーネントを読み込む<br>
	 * 次に読み込むべき文字列を返す<br>
	 */
	protected String processReadLine(BufferedReader reader) throws IOException
	{
		String line = super.processReadLine(reader);

		if (line.startsWith("Text\t")) {
			// テキスト情報（先頭の引用符も読み飛ばす）
			line = line.substring(6);
			text = "";
			// Collects lines until one ends in an unescaped quote. For example, Text\t"a followed
			// by b" gives "a\nb".
			while (!line.endsWith("\"") || line.endsWith("\\\"")) {
				text += line + "\n";
				line = reader.readLine();
			}
			text = (text + line.substring(0, line.length() - 1)).replace("\\\"", "\"");
			line = reader.readLine();
		}
		if (line.startsWith("Align\t")) {
			// テキスト整列
			String[] tk = line.split(" |\\t");
			alignX = Float.parseFloat( tk[1] );
			alignY = Float.parseFloat( tk[2] );
			line = reader.readLine();
		}
		// Returns the first line this level did not consume, for the caller to process.
		return line;
	}

}

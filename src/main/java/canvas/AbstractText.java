/*
 * Base class for text-box shapes: a rectangular boundary at least 5 by 5 and a drawTextLine that
 * wraps each line to the box width. Tab 3 of the property dialog is enabled so AbstractShape's
 * import reads the text.
 */
package canvas;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * 抽象クラス FigureComponent から派生した
 * 標準の図形クラス各種の抽象親クラス<br>
 * 矢印一つ一つの親クラスとして定義する<br>
 * 
 *
 */
abstract class AbstractText
	extends AbstractShape
{
	/**
	 * 図形のバウンダリを生成する
	 * @param w 図形の幅
	 * @param h 図形の高さ
	 * @return 図形のバウンダリ
	 */
	protected GeneralPath newBoundary(float w, float h) {
		if (w < 5)
			w = 5;
		if (h < 5)
			h = 5;
		return new GeneralPath(new Rectangle2D.Float(0, 0, w, h));
	}

	/**
	 * コンポーネントを内包する最小の矩形に切り詰める
	 */
	public void setRectBound( float width, float height ) {
		// With both sizes zero, the current size is kept and only the boundary and control points
		// are rebuilt.
		if( width != 0 || height != 0 ) {
			rectBound.setRect( rectBound.x, rectBound.y, width, height );
		}
		boundary = makeBoundary( rectBound.width, rectBound.height );
		setCtrlPoints( rectBound.width, rectBound.height, 8 );
	}

	/**
	 * テキスト描画をシェイプのバウンドサイズに合わせて自動的に折り返す<br>
	 * @param line 行文字列
	 * @param g2 描画するグラフィック
	 * @param m g から得たフォントメトリックス情報
	 * @param py 前の行の高さ
	 * @return この行の表示の高さ
	 */
	protected float drawTextLine(String line, Graphics2D g2, FontMetrics m, float py, int totalheight) {
		Point2D.Float p = getLocation();
		float h = m.getHeight();
		// マージンを除いた有効な行幅
		float lineWidth = rectBound.width - textMargin;
		float px = p.x + textMargin / 2;

		int len;
		int cpos = 0;
		while( (len = line.length() ) > 0 ) {
			// 文字幅から1行に収まる文字数を見積もる
			cpos = (int)Math.max(1,Math.min(lineWidth / m.charWidth('c'),len));

			// 見積もった位置までの文字列幅
			int swsum = m.stringWidth(line.substring(0, cpos ));

			// 行幅に満たない間は、後ろに伸ばす
			while( swsum < lineWidth && cpos < len ) {
				swsum += m.charWidth( line.charAt(cpos++) );
			}

			// swsumが行幅よりはみ出す間は前に縮める
			while( swsum > lineWidth && cpos > 1 ) {
				swsum -= m.charWidth( line.charAt(--cpos) );
			}

			// 直前の数文字に区切り文字があればそこで折り返す
			if( 5 < cpos && cpos < len ) {
				int min = Math.min(4,swsum);
				for(int j=1; j<min; j++) {
					char mc = line.charAt(cpos-j);
					if( mc ==' ' || mc ==',' || mc =='.' || mc =='-' ||
						mc =='(' || mc ==')' || mc =='[' || mc ==']' ||
						mc =='_'
						) {
						cpos = cpos - j;
						break;
					}
					//考慮できたら、"/" なども考慮
				}
			}
			py += h;
			String pre = line.substring(0, cpos);
			// Each piece is aligned within the usable width, and its baseline sits 2 pixels above
			// the line bottom.
			g2.drawString(pre, px + (lineWidth - m.stringWidth(pre))*alignX, py-2);

			line = line.substring(cpos);
		}
		return py;
	}

	/**
	 * プロパティダイアログを設定する（主にタブの有効・非有効状態）
	 * @param pdialog プロパティメインパネルのダイアログ
	 */
	protected void exportProperties(PropertiesDialog pdialog) {
		pdialog.enableTab( 3, true );
		super.exportProperties(pdialog);
	}
}

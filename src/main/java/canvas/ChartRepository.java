/*
 * Chart shapes that hold integer values. Chart copies the default colours, stroke and font on
 * initialization and picks a colour for each series index. BarChart draws one bar per value,
 * scaled so the largest fills the height. It uses the width and height recorded by newBoundary,
 * inside the shape's translated and rotated frame.
 */
package canvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * 標準の図形クラス各種の実装<br>
 * 
 *
 */
interface ChartRepository
{
	/**
	 * 図形のデータを持つチャートクラス用の親クラス
	 */
	public abstract class Chart
		extends AbstractShape
	{
		boolean showXtick = false;
		boolean showYtick = false;

		// チャートの幅と高さ
		float width = 0, height = 0;

		int[] values = null;

		/**
		 * コンポーネントを内包する最小の矩形に切り詰める
		 */
		public void setRectBound( float width, float height ) {
			if( width != 0 || height != 0 ) {
				rectBound.setRect( rectBound.x, rectBound.y, width, height );
			}
			boundary = makeBoundary( rectBound.width, rectBound.height );
			setCtrlPoints( rectBound.width, rectBound.height, 8 );
		}

		/**
		 * 初期化<br>
		 */
		public void initialization(DrawPane ps, Point2D.Float p) {
			pane = ps;
			fillColor = defaultFillColor;
			lineColor = defaultLineColor;
			lineStroke = defaultLineStroke;
			fontColor = defaultFontColor;
			fontStyle = defaultFontStyle;

			setEditing(false); // 編集モード
			setLocation(p.x, p.y);
		}

		protected Color getColor( int i ) {
			// Colours are spread by index; for example, i=1 gives (50, 194, 82).
			return new Color( i*50%256, (i+8)*50%256, (i+16)*50%256 );
		}
	}

	class BarChart
		extends Chart
	{
		/**
		 * コンストラクタ
		 */
		public BarChart( int[] val ) {
			objectLabel = "BarGraph";
			values = val;
		}

		/**
		 * オブジェクトを描画する
		 */
		public void draw(Graphics2D g2, boolean outline) {
			// Outline mode draws only the boundary, not the bars.
			if( outline ) {
				g2.setColor( lineColor );
				g2.setStroke( lineStroke );
				g2.draw(boundary);
				return;
			}

			Point2D.Float p = getLocation();
			g2.translate( p.x, p.y );
			g2.rotate( rotateAngle * Math.PI / 180, rectBound.width/2, rectBound.height/2 );
			// バーの最大値を計算
			int maxval = 0;
			for(int j=0; j<values.length; j++) {
				if( maxval < values[j] )
					maxval = values[j];
			}
			// ratio scales the largest value to the full height. With values {2,4} and height 40,
			// ratio is 10, so bar 0 is 20 high and starts at y=20.
			float ratio = height / maxval;
			float barWidth = this.width / values.length;
			for(int j=0; j<values.length; j++) {
				Rectangle2D.Float fr = new Rectangle2D.Float(barWidth*j, height-values[j]*ratio, barWidth, values[j]*ratio);
				g2.setColor( getColor(j) );
				g2.fill(fr);
				if( lineColor != null && lineStroke.getWidth() != 0 ) {
					g2.setColor( lineColor );
					g2.setStroke( lineStroke );
					g2.draw(fr);
				}
			}
			// Undoes the rotation and then the translation, in reverse order, so g2 is left as it
			// was received.
			g2.rotate( -rotateAngle * Math.PI / 180, rectBound.width/2, rectBound.height/2 );
			g2.translate( -p.x, -p.y );
		}

		protected GeneralPath newBoundary(float w, float h) {
			// Enforces at least 2 units of width per bar and a height of 20, and stores the size
			// for draw to use.
			if( w < 2*values.length )
				w = 2*values.length;
			if( h < 20 )
				h = 20;
			width  = w;
			height = h;
			GeneralPath path = new GeneralPath();
			path.append( new Rectangle2D.Float(0,0,width,height), false);
			return path;
		}

		public AbstractComponent createNew() {
			return new BarChart( values );
		}
	}
}

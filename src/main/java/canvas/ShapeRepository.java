/*
 * Builds the rectangular node symbols: a shared base that sizes and places a shape, and four
 * concrete outlines built from a width and height. setRectBound stores the size in rectBound, then
 * rebuilds boundary through makeBoundary, then rebuilds the eight control points, so the three
 * stay in step. Each subclass supplies newBoundary and a createNew that returns a fresh instance
 * with the same label.
 */
package canvas;

import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/*
    node types for rectangular symbol
 */
interface ShapeRepository {
    /**
     * Smallest side, in drawing units, that any outline here gets; each newBoundary raises smaller
     * widths and heights to it.
     */
    int minimumSize = 10;
    String RECTANGLE = "Rectangle";
    String ROUNDRECT = "RoundRect";
    String OVAL = "Oval";
    String COLUMN = "Column";

    /*-------------------------------------------------------
        object for an mathematically defined shape
     */
    abstract class AbstractRect extends AbstractShape {
        //  set  bounding rectangle (boundary: Stroke width=0) to width and height, and rect and rectPnt
        public void setRectBound(float w, float h) {
            // A zero width and a zero height together keep the current size and only rebuild the
            // outline and control points; x and y are kept either way.
            if (w != 0 || h != 0)
                rectBound.setRect(rectBound.x, rectBound.y, w, h);  //  rectBound and rect
            boundary = makeBoundary(rectBound.width, rectBound.height);     // boundary
            setCtrlPoints(rectBound.width, rectBound.height, 8);  // rectPoint
        }

        /**
         * Copies the current default colors, stroke and font style, so a new symbol takes the
         * defaults in force when it is created.
         */
        public void initialization(DrawPane pane, Point2D.Float location) {
            this.pane = pane;
            fillColor = defaultFillColor;
            lineColor = defaultLineColor;
            lineStroke = defaultLineStroke;
            fontColor = defaultFontColor;
            fontStyle = defaultFontStyle;
            setLocation(location.x, location.y);
        }
    }
    /*-------------------------------------------------------
        rectangle
     */
    class Rect extends AbstractRect {
        Rect() {
            objectLabel = RECTANGLE;
        }

        protected GeneralPath newBoundary(float w, float h) {
            if (w < minimumSize)
                w = minimumSize;
            if (h < minimumSize)
                h = minimumSize;
            return new GeneralPath(new Rectangle2D.Float(0, 0, w, h));
        }

        public AbstractComponent createNew() {
            return new Rect();
        }
    }
    /*-------------------------------------------------------
        round rect
     */
    class RoundRect extends AbstractRect {
        RoundRect() {
            objectLabel = ROUNDRECT;
        }

        protected GeneralPath newBoundary(float w, float h) {
            if (w < minimumSize)
                w = minimumSize;
            if (h < minimumSize)
                h = minimumSize;
            // Corner arcs are half the width and half the height, so a 40 by 20 box gets arcs of
            // 20 by 10 and the corners scale with the shape.
            return new GeneralPath(new RoundRectangle2D.Float(0, 0, w, h, w * 0.5f, h * 0.5f));
        }

        public AbstractComponent createNew() {
            return new RoundRect();
        }
    }
    /*-------------------------------------------------------
        oval
     */
    class Oval extends AbstractRect {
        Oval() {
            objectLabel = OVAL;
        }

        protected GeneralPath newBoundary(float w, float h) {
            if (w < minimumSize)
                w = minimumSize;
            if (h < minimumSize)
                h = minimumSize;
            return new GeneralPath(new Ellipse2D.Float(0, 0, w, h));
        }

        public AbstractComponent createNew() {
            return new Oval();
        }
    }
    /*-------------------------------------------------------
        column
     */
    class Column extends AbstractRect {
        Column() {
            objectLabel = COLUMN;
        }

        protected GeneralPath newBoundary(float w, float h) {
            if (w < minimumSize)
                w = minimumSize;
            if (h < minimumSize)
                h = minimumSize;
            // Top cap: upper half of an ellipse w wide and w/2 tall, from the right point (w, w/4)
            // round to the left point (0, w/4).
            GeneralPath shape = new GeneralPath(
                    new Arc2D.Float(0, 0, w, w / 2, 0, 180, Arc2D.OPEN));
            // Lower half of the bottom cap; connected=true adds the left side from (0, w/4) to (0,
            // h - w/4), so with w=20 and h=60 the sides run from y=5 to y=55.
            shape.append(
                    new Arc2D.Float(0, h - w / 2, w, w / 2, 180, 180, Arc2D.OPEN), true);
            // Right side, as a separate segment not joined to the arc before it.
            shape.append(
                    new Line2D.Float(w, w / 4, w, h - w / 4), false);
            // Front half of the top cap, which closes the visible rim of the column.
            shape.append(
                    new Arc2D.Float(0, 0, w, w / 2, 180, 180, Arc2D.OPEN), false);
            return shape;
        }

        public AbstractComponent createNew() {
            return new Column();
        }
    }

}

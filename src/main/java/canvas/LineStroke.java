package canvas;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * An immutable stroke chosen by two indices, as the width and pattern combo boxes list them: the
 * width index is the line width in pixels (0 draws no line), the pattern index picks a dash
 * pattern (0 solid). Both indices are saved in the drawing files.
 */
public final class LineStroke implements Stroke {
    private static final float[][] patterns = {
        null, {1, 2}, {2, 2}, {4, 2}, {6, 3}, {8, 3}, {12, 4},
        {4, 2, 1, 2}, {8, 3, 2, 3}, {12, 3, 2, 3, 2, 3}, {2, 6}, {16, 6}};
    private static final LineStroke[][] strokes = new LineStroke[patterns.length][patterns.length];

    private final int widthIndex, patternIndex;
    private final BasicStroke stroke;

    private LineStroke(int widthIndex, int patternIndex) {
        this.widthIndex = widthIndex;
        this.patternIndex = patternIndex;
        float w = getWidth(widthIndex);
        float[] dash = patterns[patternIndex];
        if (dash != null) {
            // Dashes grow with the width, so a thick dashed line keeps its look.
            dash = dash.clone();
            for (int i = 0; i < dash.length; i++)
                dash[i] *= Math.max(1, w);
        }
        stroke = new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, dash, 0);
    }

    public static synchronized LineStroke getStroke(int widthIndex, int patternIndex) {
        if (strokes[widthIndex][patternIndex] == null)
            strokes[widthIndex][patternIndex] = new LineStroke(widthIndex, patternIndex);
        return strokes[widthIndex][patternIndex];
    }

    public static float getWidth(int widthIndex) {
        return widthIndex;
    }

    public float getWidth() {
        return getWidth(widthIndex);
    }

    public int getWidthIndex() {
        return widthIndex;
    }

    public int getPatternIndex() {
        return patternIndex;
    }

    public Shape createStrokedShape(Shape s) {
        return stroke.createStrokedShape(s);
    }
}

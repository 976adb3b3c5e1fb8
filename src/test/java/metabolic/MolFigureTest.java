package metabolic;

import static org.junit.Assert.assertEquals;

import canvas.AbstractComponent;
import canvas.DrawPane;

import draw2d.Draw2D;
import draw2d.MOLformat;
import draw2d.Reactant;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * Tests of MolFigure: the atom found under a point (tracing) is the one drawn there, flipped
 * too, and a molecule saved in the drawing's text format is drawn the same when read back.
 */
public class MolFigureTest {

    /** cyclopropane: three unlabelled carbons at (0,0), (1,0), (0.5,0.866), y up */
    private static final String RING =
        "cyclopropane\n  test\n\n"
        + "  3  3  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.5000    0.8660    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n"
        + "  2  3  1  0  0  0  0\n"
        + "  3  1  1  0  0  0  0\n"
        + "M  END\n";

    @Test
    public void findsTheAtomDrawnUnderAPoint() {
        MOLformat mol = new MOLformat();
        mol.read(RING);
        MolFigure mf = new MolFigure("ring", "", mol);
        mf.initialization(null, new Point2D.Float(100, 50), 20);
        mf.setRectBound();
        // 4 px of margin; atom 2 is at the top, atoms 0 and 1 17.32 px lower
        assertEquals(2, mf.getPositionToHighlight(new Point2D.Float(114, 54)));
        assertEquals(1, mf.getPositionToHighlight(new Point2D.Float(124, 71.32f)));
        assertEquals(-1, mf.getPositionToHighlight(new Point2D.Float(114, 64)));
        mf.flip();
        mf.setRectBound();
        assertEquals(0, mf.getPositionToHighlight(new Point2D.Float(124, 71.32f)));
    }

    @Test
    public void drawsTheSameAfterSavingAndReading() throws IOException {
        DrawPane pane = new DrawPane(null, null);
        // laid out and written once, so that both figures read the same four-decimal coordinates
        Reactant alanine = new Reactant("C[C@H](N)C(=O)O");
        Draw2D.drawAutomatically(alanine);
        MOLformat mol = new MOLformat();
        mol.read(alanine.molF.toString());
        // a chosen lipid chain is longer than the symbol's three columns
        mol.atomSymbol[2] = "R=[20:4]";
        MolFigure mf = new MolFigure(null, "user input", mol);
        mf.initialization(pane, new Point2D.Float(30, 40), 25);
        mf.addAngle(90);
        mf.flip();
        mf.setAtomNumbering(true);
        mf.setRectBound();

        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        writer.print("Component\t1\n");
        mf.writeDataFormat(writer, new HashMap<AbstractComponent, Integer>());
        writer.flush();
        List<AbstractComponent> read = pane.readComponents(new BufferedReader(new StringReader(text.toString())),
                                                           new HashMap<Integer, AbstractComponent>());
        MolFigure back = (MolFigure) read.get(0);
        back.setRectBound();

        assertEquals(mf.react.molF.toString(), back.react.molF.toString());
        Rectangle2D.Float r = mf.getRectBound();
        assertEquals(r, back.getRectBound());
        BitSet found = new BitSet();
        for (float x = r.x; x < r.x + r.width; x += 2) {
            for (float y = r.y; y < r.y + r.height; y += 2) {
                Point2D.Float p = new Point2D.Float(x, y);
                int atom = mf.getPositionToHighlight(p);
                assertEquals(atom, back.getPositionToHighlight(p));
                if (atom >= 0) found.set(atom);
            }
        }
        assertEquals(mf.react.molF.numberOfNodes, found.cardinality());
    }
}

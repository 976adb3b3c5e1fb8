/*
 * Defines the line shapes drawn on a canvas: a base line with optional arrow heads at either end,
 * a free line, connectors whose ends attach to other components, and an enzyme arrow tied to graph
 * and reaction data. Vertices live in linePoints relative to rectBound's origin, and setRectBound
 * shifts them so their minimum is zero, then rebuilds ctrlPoints and the drawn boundary path. A
 * connector and a component link both ways: the component's connected list holds the connector,
 * and src/tgt hold the components, with offset spacing out parallel connectors. Saving writes
 * tab-tagged lines in bufferDataFormat, and processReadLine reads them back in the same order,
 * each subclass running its parent first.
 */
package canvas;

import alg.graph.EdgeData;
import alg.graph.GraphData;
import alg.graph.GraphEdge;
import alg.graph.GraphNode;

import doctype.AbstractDoc;
import doctype.PathDoc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import map.AtomMap;

import metabolic.DataRepository;
import metabolic.MolFigure;
import metabolic.MolecularData;

/**
 * Serves only as a container for the nested static shape classes.
 */
public interface LineRepository{

/**
 * Shared behaviour of every line shape: polyline geometry, arrow heads at both ends, mouse hit
 * tests, the node edit menu, and the Position, LineType and Property save lines.
 */
abstract static class LineBase extends AbstractShape{
	/**
	 * Head codes double as indexes into arrowHeads and arrowtypes, so each value has to equal its
	 * position; they are also saved as plain numbers in the LineType line.
	 */
	final static public int NONE = 0; // must be 0
	final static public int LINE = 1; // must be 1
	final static public int WEDGE = 2; // must be 2
	final static public int WEDGE_W = 3; // must be 3
	final static public int TRIANGLE = 4; // must be 4
	final static public int TRIANGLE_W = 5; // must be 5
	final static public int DIAMOND = 6; // must be 6
	final static public int DIAMOND_W = 7; // must be 7
	final static public int CIRCLE = 8; // must be 8
	final static public int CIRCLE_W = 9; // must be 9
	final static public int WEDGE_U = 10; // must be 10
	final static public int WEDGE_D = 11; // must be 11
	/**
	 * Boxed head codes in index order, NONE at 0 through WEDGE_D at 11.
	 */
	static final public Integer arrowtypes[]={new Integer(NONE), new Integer(LINE), new Integer(WEDGE),
						new Integer(WEDGE_W), new Integer(TRIANGLE), new Integer(TRIANGLE_W),
						new Integer(DIAMOND), new Integer(DIAMOND_W), new Integer(CIRCLE),
						new Integer(CIRCLE_W), new Integer(WEDGE_U), new Integer(WEDGE_D)};
	/**
	 * Lazily filled cache of one template path per head code; the 12 slots cover codes 0 to 11, so
	 * codes must stay in that range.
	 */
	static final GeneralPath arrowHeads[]=new GeneralPath[12];

	/**
	 * Hands out a clone of the cached template, so callers can transform it without changing the
	 * cache. Each template has its tip at the origin and its body along +x, about 8 units across.
	 * The _W codes share the shape of their filled form and differ only in how drawArrowHead
	 * paints them. NONE gets the circle template, which drawArrowHead never paints.
	 */
	static private GeneralPath createArrowHead(int ah){
		if(arrowHeads[ah] != null) return((GeneralPath)arrowHeads[ah].clone());

		GeneralPath arrow;
		switch(ah){
		case LINE:
			arrow=new GeneralPath();
			// Open chevron made of two strokes meeting at the tip; it is never closed, so it is
			// only stroked.
			arrow.moveTo( 12, 4);
			arrow.lineTo( 0, 0);
			arrow.lineTo( 12, -4);
			break;
		case WEDGE_W:
		case WEDGE:
			arrow=new GeneralPath();
			// The back point at (8,0) notches the base, giving the swept-back wedge.
			arrow.moveTo( 0, 0);
			arrow.lineTo( 12, -4);
			arrow.lineTo( 8, 0);
			arrow.lineTo( 12, 4);
			arrow.closePath();
			break;
		case TRIANGLE_W:
		case TRIANGLE:
			arrow=new GeneralPath();
			arrow.moveTo( 0, 0);
			arrow.lineTo( 10, 4);
			arrow.lineTo( 10, -4);
			arrow.closePath();
			break;
		case DIAMOND_W:
		case DIAMOND:
			arrow=new GeneralPath();
			arrow.moveTo( 0, 0);
			arrow.lineTo( 7, 4);		
			arrow.lineTo( 14, 0);		
			arrow.lineTo( 7, -4);		
			arrow.closePath();		
			break;
		// Half barb: a single stroke on the -y side for WEDGE_U, on the +y side for WEDGE_D.
		case WEDGE_U:
			arrow=new GeneralPath();
			arrow.moveTo( 0, 0);
			arrow.lineTo( 12, -4);
			break;
		case WEDGE_D:
			arrow=new GeneralPath();
			arrow.moveTo( 0, 0);
			arrow.lineTo( 12, 4);
			break;
		case NONE:
		case CIRCLE_W:
		case CIRCLE:
		default:
			arrow=new GeneralPath(new Ellipse2D.Float(0,-5,10,10));
		}
		// The stored master is never handed out, only clones of it, so it is never transformed.
		arrowHeads[ah]=arrow;
		return((GeneralPath)arrow.clone());
	}

	/**
	 * Puts the template's tip on end and turns its +x axis toward start, so the head's body lies
	 * back along the line, then scales it about the tip. Example: end (0,0) and start (10,0) give
	 * xDelta 10 and angle 0, so the body runs along +x behind the tip.
	 */
	static public void drawArrowHead(Graphics2D g, Point2D.Float end, Point2D.Float start, int ah, float scale, Color fillColor, Color lineColor){
		GeneralPath arrow=createArrowHead(ah);

		float xDelta = start.x - end.x;
		float yDelta = start.y - end.y;
		// Coincident points give no direction, so nothing is drawn.
		if( xDelta==0 && yDelta==0 ){return;}
		float length = 0;

		float angleRad = 0;
		// Deltas under 1 unit snap to exact horizontal or vertical angles. Otherwise acos gives
		// 0..pi from the x share, and the mirror step below extends it to the lower half-plane.
		// Example: xDelta 3, yDelta -4 gives acos(0.6)=0.927, mirrored to 2pi-0.927=5.356.
		if(Math.abs(yDelta) < 1){ //horizontal
			angleRad = xDelta>0 ? 0 : (float)Math.PI;
		}else if(Math.abs(xDelta) < 1){ //vertical
			angleRad = (float)Math.PI/2.0f;
		}else{
			angleRad = (float)Math.acos(xDelta/Math.sqrt(xDelta*xDelta+yDelta*yDelta));
		}
		if(yDelta < 0) angleRad = 2.0f * (float)Math.PI - angleRad;

		// Translate, rotate, scale in this order, so scaling happens in the head's own frame about
		// the tip and the tip lands exactly on end.
		AffineTransform arrowTrn = new AffineTransform();
		arrowTrn.translate(end.x,end.y);
		arrowTrn.rotate(angleRad);
		arrowTrn.scale(scale,scale);		
		arrow.transform(arrowTrn);

		// Outline codes are stroked and solid codes filled with the current colour, which draw has
		// set. The _W codes are filled with fillColor and outlined with a width-1 stroke in
		// lineColor, which leaves that stroke and colour set on the graphics context.
		switch(ah){
		case LINE:
		case WEDGE_U:
		case WEDGE_D:
			g.draw(arrow);
		break;
		case WEDGE:
		case TRIANGLE:
		case DIAMOND:
		case CIRCLE:
			g.fill(arrow);
		break;
		case WEDGE_W:
		case TRIANGLE_W:
		case DIAMOND_W:
		case CIRCLE_W:
			g.setColor(fillColor);
			g.fill(arrow);		
			g.setStroke(LineStroke.getStroke(1,0));
			g.setColor(lineColor);
			g.draw(arrow);		
		break;
		case NONE:
		default:
		break;
		}
	}

	/**
	 * When true, creation adds vertices click by click until a double click ends editing.
	 */
	protected boolean polyLine=false;

	/**
	 * A plain line ends editing here and returns null. For a poly line, the last point is the one
	 * following the mouse. If it differs from the point before it, a new point is appended via
	 * addPoint from its coordinates and becomes the moving point, and the shape returns itself so
	 * creation goes on. Example: [A,B] with B≠A gives p=1, list [A,B,B'], selectedPoint 2. At
	 * least two points must exist, which initialization provides.
	 */
	protected AbstractComponent creationEndProcess(){
		if(!polyLine){
			underEdit = false;
			return null;
		}else{
			int p=linePoints.size()-1;
			Point2D.Float pos = linePoints.get(p);
			if(!pos.equals(linePoints.get(p-1))){
				addPoint(pos.x, pos.y);
				selectedPoint = p+1;
			}
			return this;
		}
	}

	/**
	 * During creation, a double click drops the trailing point that followed the cursor, so a poly
	 * line ends at its last clicked vertex. Otherwise it opens the property view for the
	 * selection.
	 */
	protected void doubleClickProcess(){
		if(underEdit){
			linePoints.remove(linePoints.size()-1);
			underEdit=false;
		}else{
			pane.showSelectedSymbolProperties();
		}
	}

	//connection parameter
	protected boolean enabled = true;
	/**
	 * Head codes (0 to 11) and size codes for the source and target ends; size codes go through
	 * getArrowScale.
	 */
	protected int srcType=0, tgtType=0, srcSize=0, tgtSize=0;
	/**
	 * Snapshot taken by exportProperties so restoreProperties can undo dialog edits; null when no
	 * snapshot is pending.
	 */
	protected int[] propertiesBackup = null;

	/**
	 * Index of the vertex under the mouse, or -1 for none; set by processMouseEvent and creation,
	 * and read by resizing and the delete-node action.
	 */
	protected int selectedPoint = -1;
	/**
	 * Last cursor position in canvas coordinates, kept for the add-node action.
	 */
	protected Point2D.Float cursorPos = null;
	/**
	 * Peak and per-gene values set by EnzArrow.assignGene; a lineIntensity of 0 means no gene
	 * colouring.
	 */
	protected int lineIntensity = 0;
	protected int[] geneIntensities = null;
	/**
	 * Vertices in local, unrotated coordinates relative to rectBound's origin; after setRectBound
	 * the smallest x and y are zero.
	 */
	protected List<Point2D.Float> linePoints = new ArrayList<Point2D.Float>();
	protected void addPoint(float x, float y){
		linePoints.add(rotatePoint(x,y));
	}
	/**
	 * Mutates the stored point in place with no rotation, unlike addPoint. Refreshing ctrlPoints
	 * and boundary is left to a later setRectBound.
	 */
	protected void setPoint(int p, float x, float y){
		Point2D.Float point=linePoints.get(p);
		point.x=x; point.y=y;
	}
		
	/**
	 * Starts every line as the segment (0,0)-(10,10) with its far end selected, so the first drag
	 * moves that end. Vertices become hittable within 6 units, and colours and stroke come from
	 * the defaults.
	 */
	public void initialization(DrawPane pane, Point2D.Float pos){
		this.pane = pane;
		CTRL_POINT_TOLERANCE = 6;
		fillColor = Color.white;
		lineColor = defaultLineColor;
		lineStroke = defaultLineStroke;
		fontColor = defaultFontColor;
		fontStyle = defaultFontStyle;

		addPoint(0,0);
		addPoint(10,10);
		selectedPoint = 1;
		setLocation(pos.x, pos.y);
	}

	/**
	 * Both arguments are ignored; the bound comes from the points. Takes their min and max, moves
	 * rectBound's origin by the minimum, shifts every point so the minimum becomes zero, then
	 * rebuilds ctrlPoints and boundary. Example: origin (100,50) with points (5,3) and (25,13)
	 * becomes origin (105,53), size 20x10, points (0,0) and (20,10).
	 */
	public void setRectBound(float x, float y){
		float lx=Float.MAX_VALUE;
		float ly=Float.MAX_VALUE;
		float rx=Float.MIN_VALUE;
		float ry=Float.MIN_VALUE;
		for(int i=0; i<linePoints.size(); i++){
			Point2D.Float stepPoint=linePoints.get(i);
			if(lx>=stepPoint.x) lx=stepPoint.x;
			if(ly>=stepPoint.y) ly=stepPoint.y;
			if(rx<=stepPoint.x) rx=stepPoint.x;
			if(ry<=stepPoint.y) ry=stepPoint.y;
		}
		rectBound.setRect(rectBound.x+lx, rectBound.y+ly, rx-lx, ry-ly);
		for(int i=0; i<linePoints.size(); i++){
			Point2D.Float stepPoint=linePoints.get(i);
			linePoints.set(i, new Point2D.Float(stepPoint.x-lx, stepPoint.y-ly));
		}
		// ctrlPoints hold rotated copies of the vertices, used for handles, hit tests and arrow
		// heads; boundary is the drawn path.
		ctrlPoints.clear();
		for(int i=0; i<linePoints.size(); i++){
			Point2D.Float stepPoint=linePoints.get(i);
			ctrlPoints.add(rotatePoint(stepPoint.x, stepPoint.y));
		}
		boundary=makeBoundary(0,0);
	}

	/**
	 * An end with a real head (anything but NONE or LINE) is pulled inward by 1.5 stroke widths
	 * along its segment, so the stroke ends behind the head's tip. Each inner vertex is rounded:
	 * the path stops 10 widths short of it, then a quadratic curve with the vertex as control runs
	 * to 10 widths past it. Example, width 1: vertex (50,0) between (0,0) and (50,50) gives a line
	 * to (40,0), then a curve to (50,10). Fewer than two points give an empty path.
	 */
	protected GeneralPath newBoundary(float width, float height){
		GeneralPath path=new GeneralPath();
		int lastPoint=linePoints.size();
		if(lastPoint<2) return(path);
		for(int i=0; i<lastPoint; i++){
			Point2D.Float currentPos=linePoints.get(i);
			if(i==0){
				float dX=0, dY=0;
				if(srcType==NONE || srcType==LINE){
					dX=0; dY=0;
				}else{
					Point2D.Float nextPos=linePoints.get(1);
					float distance=(float)nextPos.distance(currentPos);
					float xLen=nextPos.x-currentPos.x;
					float yLen=nextPos.y-currentPos.y;
					dX=1.5f*lineStroke.getWidth()*xLen/distance;
					dY=1.5f*lineStroke.getWidth()*yLen/distance;
				}
				path.moveTo(currentPos.x+dX, currentPos.y+dY);
			}else if(i==lastPoint-1){
				float dX=0, dY=0;
				if(tgtType==NONE || tgtType==LINE){
					dX=0; dY=0;
				}else{
					Point2D.Float nextPos=linePoints.get(lastPoint-2);
					float distance=(float)nextPos.distance(currentPos);
					float xLen=nextPos.x-currentPos.x;
					float yLen=nextPos.y-currentPos.y;
					dX=1.5f*lineStroke.getWidth()*xLen/distance;
					dY=1.5f*lineStroke.getWidth()*yLen/distance;
				}
				path.lineTo(currentPos.x+dX, currentPos.y+dY);
			}else{
				Point2D.Float nextPos=linePoints.get(i-1);
				float distance=(float)nextPos.distance(currentPos);
				float xLen=10*lineStroke.getWidth()*(nextPos.x-currentPos.x)/distance;
				float yLen=10*lineStroke.getWidth()*(nextPos.y-currentPos.y)/distance;
				path.lineTo(currentPos.x+xLen, currentPos.y+yLen);
				Point2D.Float nextPos2=linePoints.get(i+1);
				float distance2=(float)nextPos2.distance(currentPos);
				float xLen2=10*lineStroke.getWidth()*(nextPos2.x-currentPos.x)/distance2;
				float yLen2=10*lineStroke.getWidth()*(nextPos2.y-currentPos.y)/distance2;
				path.quadTo(currentPos.x, currentPos.y, currentPos.x+xLen2, currentPos.y+yLen2);
			}
		}
		return(path);
	}

	/**
	 * Preview path during a drag. The selected vertex is replaced by the cursor, converted to the
	 * unrotated local frame; with no selection, the cursor is appended as an extra point. Corners
	 * stay straight here. The path is then moved to rectBound and turned by rotateAngle degrees
	 * about the bound's centre.
	 */
	protected GeneralPath getTemporaryBoundary(float x, float y, int i){
		Point2D.Float pos=rotateBackPoint(x-rectBound.x, y-rectBound.y);
		GeneralPath path=new GeneralPath();
		for(int j=0; j<linePoints.size(); j++){
			Point2D.Float p=linePoints.get(j);
			if(selectedPoint==j) p=pos;
			if(j==0){
				path.moveTo(p.x,p.y);
			}else{
				path.lineTo(p.x,p.y);
			}
		}
		if(selectedPoint==-1) path.lineTo(pos.x,pos.y);
		AffineTransform tx=new AffineTransform();
		tx.translate(rectBound.x, rectBound.y);
		tx.rotate(rotateAngle*Math.PI/180.0,rectBound.width/2,rectBound.height/2);
		path.transform(tx);
		return(path);
	}

	/**
	 * With no vertex selected, the drag delta becomes the new width and height, and each control
	 * point is scaled by delta over the old size. With a vertex selected, that vertex takes the
	 * delta converted to the unrotated frame. rectBound then shifts by the gap between that point
	 * rotated about the centroid and the raw delta, and the bound is recomputed.
	 */
	public void resizePosition(Point2D.Float pos, Point2D.Float oldPos, int selectedHandleID, AbstractComponent invoker){
		float dX=pos.x-oldPos.x;
		float dY=pos.y-oldPos.y;
		if(selectedPoint==-1){
			float xRatio=dX/rectBound.width;
			float yRatio=dY/rectBound.height;
			rectBound.width=dX;
			rectBound.height=dY;
			for(Point2D.Float p:ctrlPoints){
				p.x *= xRatio;
				p.y *= yRatio;
			}
			setRectBound();
		}else{
			Point2D.Float modPos=linePoints.get(selectedPoint);
			Point2D.Float convPos=rotateBackPoint(pos.x-oldPos.x, pos.y-oldPos.y);
			modPos.x=convPos.x;
			modPos.y=convPos.y;
			Point2D.Float rotCenter=lineCenter();
			Point2D.Float oldConvPos=rotatePoint(convPos.x,convPos.y,rotCenter.x,rotCenter.y);
			rectBound.x-=oldConvPos.x-(pos.x-oldPos.x);
			rectBound.y-=oldConvPos.y-(pos.y-oldPos.y);
			setRectBound();
		}
	}

	/**
	 * Mean of the vertices, used as the rotation centre in resizePosition; an empty list gives NaN
	 * from 0/0.
	 */
	private Point2D.Float lineCenter(){
		Point2D.Float center=new Point2D.Float(0,0);
		int lastPoint=linePoints.size();
		for(int i=0; i<lastPoint; i++){
			Point2D.Float currentPos=linePoints.get(i);
			center.x+=currentPos.x;
			center.y+=currentPos.y;
		}
		center.x/=lastPoint;
		center.y/=lastPoint;
		return(center);
	}

	/**
	 * Return codes: HAND_CURSOR for the rotation handle, SE_RESIZE_CURSOR for a vertex
	 * (selectedPoint set), MOVE_CURSOR for the body, 0 for a miss. Every call clears
	 * selectedPoint first.
	 */
	protected int processMouseEvent(MouseEvent e, Point2D.Float point2D, Point2D.Float cursorPos){
		// All hit tests below run in local coordinates relative to rectBound's origin.
		float x = cursorPos.x-rectBound.x;
		float y = cursorPos.y-rectBound.y;
		this.cursorPos=cursorPos;
		selectedPoint=-1;
		// Drags and other event kinds get 0 without any hit test, though cursorPos is still
		// recorded.
		if(e.getID()!=MouseEvent.MOUSE_MOVED && e.getID()!=MouseEvent.MOUSE_PRESSED) return(0);
		//rotCenter
		for(short i=0; i<rotPoints.size(); i++){
			Point2D.Float p = rotPoints.get(0);
			if(Point2D.distance(x,y, p.x, p.y) < ROT_POINT_TOLERANCE) return(Cursor.HAND_CURSOR);
		}
		//ctrlPoints
		for(short i=0; i<ctrlPoints.size(); i++){
			Point2D.Float p = ctrlPoints.get(i);
			if(Point2D.distance(x,y, p.x, p.y) < CTRL_POINT_TOLERANCE){
				selectedPoint=i;
				return(Cursor.SE_RESIZE_CURSOR);
			}
		}
		// The body hit uses contains, so a near miss within the tolerance box still counts.
		return contains(cursorPos) ? Cursor.MOVE_CURSOR : 0;
	}

	private float getArrowScale(int headType){

		float scale=1;
		switch(headType){
		case WEDGE:
			scale=0.75f; break;
		case LINE:
			scale=0.5f; break;
		case WEDGE_W:
			scale=1.5f; break;
		case TRIANGLE:
			scale=2; break;
		default:
		}
		if(lineStroke!=null) scale*=1+(lineStroke.getWidth()-1)/5;
		return(scale);
	}

	/**
	 * Tests a square of side 2×tolerance centred on the point against the boundary's area, with an
	 * open path treated as closed.
	 */
	public boolean contains(Point2D.Float point2D){
		return(boundary.intersects(point2D.x-CTRL_POINT_TOLERANCE, point2D.y-CTRL_POINT_TOLERANCE, 2*CTRL_POINT_TOLERANCE, 2*CTRL_POINT_TOLERANCE));
	}

	/**
	 * Disabled lines draw the stroke in defaultHiddenColor. The source head sits on the first
	 * control point and points away from the second; the target head sits on the last and points
	 * away from the second-to-last. Both are shifted to canvas coordinates on clones, so
	 * ctrlPoints stay local.
	 */
	public void draw(Graphics2D g2D, boolean isPrinting){
		g2D.setColor(enabled ? lineColor : defaultHiddenColor);
		g2D.setStroke(lineStroke);
		g2D.draw(boundary);
		// Heads need two points for a direction.
		if(ctrlPoints.size()<2) return;
		if(srcType!=NONE){
			float scale=getArrowScale(srcSize);
			Point2D.Float start=(Point2D.Float)ctrlPoints.get(0).clone();
			Point2D.Float end=(Point2D.Float)ctrlPoints.get(1).clone();
			start.x+=rectBound.x; start.y+=rectBound.y;
			end.x+=rectBound.x; end.y+=rectBound.y;
			drawArrowHead(g2D, start, end, srcType, scale, fillColor, lineColor);
		}
		if(tgtType!=NONE){
			float scale=getArrowScale(tgtSize);
			int lastPoint=ctrlPoints.size();
			Point2D.Float start=(Point2D.Float)ctrlPoints.get(lastPoint-1).clone();
			Point2D.Float end=(Point2D.Float)ctrlPoints.get(lastPoint-2).clone();
			start.x+=rectBound.x; start.y+=rectBound.y;
			end.x+=rectBound.x; end.y+=rectBound.y;
			drawArrowHead(g2D, start, end, tgtType, scale, fillColor, lineColor);
		}
		// Text is drawn only when a font colour is set.
		if(fontColor != null) drawText(g2D);
	}

	public void setArrowHeadTypes(int srcType, int tgtType){
		this.srcType = srcType;
		this.tgtType = tgtType;
	}
	/**
	 * Any head other than NONE, a plain circle included, makes that end directed.
	 */
	public boolean isSrcDirected(){ return(srcType != NONE); }
	public boolean isTgtDirected(){ return(tgtType != NONE); }

	/**
	 * Builds the node submenu, with labels chosen by IS_JP. Add walks segments in order and
	 * inserts a vertex at index i for the first segment that crosses a 2×tolerance box around the
	 * last cursor. This places it between points i-1 and i, converted back to the unrotated frame.
	 */
	protected void addLineEditMenu(List<JMenuItem> list){
		JMenu m = new JMenu(IS_JP ? "頂点の編集" : "Edit nodes" );
		list.add(m);
		JMenuItem b = new JMenuItem(IS_JP ? "追加" : "add node");
		m.add(b);
		b.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Rectangle2D.Float cursorBound = new Rectangle2D.Float(cursorPos.x-rectBound.x-CTRL_POINT_TOLERANCE, cursorPos.y-rectBound.y-CTRL_POINT_TOLERANCE, 2*CTRL_POINT_TOLERANCE, 2*CTRL_POINT_TOLERANCE);
				for(int i=1; i<ctrlPoints.size(); i++){
					Point2D.Float src = ctrlPoints.get(i-1);
					Point2D.Float tgt = ctrlPoints.get(i);
					if(cursorBound.intersectsLine(src.x, src.y, tgt.x, tgt.y)){
						Point2D.Float p = rotateBackPoint(cursorPos.x-rectBound.x, cursorPos.y-rectBound.y);
						linePoints.add(i, p);
						setRectBound();
						pane.store();
						pane.repaint();
						break;
					}
				}
			}
		});
		b = new JMenuItem(IS_JP ? "削除" : "delete node");
		m.add(b);
		// Delete is enabled only if a vertex was selected when the menu was built. The listener
		// checks again because every mouse event resets selectedPoint.
		if(selectedPoint==-1){
			b.setEnabled(false);
		}else{
			b.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					if(selectedPoint == -1) return;
					// Deleting a vertex of a two-point line deletes the whole shape instead, so
					// this action never leaves fewer than two points.
					if(linePoints.size()<3){
						pane.deleteSelectedSymbols();
					}else{
						linePoints.remove(selectedPoint);
						setRectBound();
						pane.repaint();
					}
					pane.store();
				}
			});
		}
	}
	protected List<JMenuItem> getEditMenus(DrawPane pane){
		List<JMenuItem> returnList = new ArrayList<JMenuItem>();
		addLineEditMenu(returnList);
		return returnList;
	}
	/**
	 * The dialog's array order is srcType, tgtType, srcSize, tgtSize, unlike the save line, which
	 * pairs each type with its size.
	 */
	protected void importProperties(PropertiesDialog dialog){
		super.importProperties(dialog);
		int[] arrowProp=dialog.getArrowProperties();
		srcType=arrowProp[0]; tgtType=arrowProp[1];
		srcSize=arrowProp[2]; tgtSize=arrowProp[3];
	}
	/**
	 * The four arrow values are snapshotted here so restoreProperties can undo a cancelled dialog.
	 */
	protected void exportProperties(PropertiesDialog dialog){
		super.exportProperties(dialog);
		dialog.setComponentArrowProperty(srcType, tgtType, srcSize, tgtSize);
		dialog.enableArrowOptions(true);
		propertiesBackup = new int[4];
		propertiesBackup[0] = srcType;
		propertiesBackup[1] = tgtType;
		propertiesBackup[2] = srcSize;
		propertiesBackup[3] = tgtSize;
	}
	/**
	 * Restores at most once; the backup is dropped after use, and a later call keeps the current
	 * values.
	 */
	public void restoreProperties(){
		super.restoreProperties();
		if(propertiesBackup == null) return;
		srcType = propertiesBackup[0];
		tgtType = propertiesBackup[1];
		srcSize = propertiesBackup[2];
		tgtSize = propertiesBackup[3];
		propertiesBackup = null;
	}
	/**
	 * After the parent's lines, writes Position as x y pairs truncated to int, LineType as srcType
	 * srcSize tgtType tgtSize, and Property as the polyLine flag. Example: points (0,0) and
	 * (20.7,10) give "Position\t0 0 20 10 " with a trailing space.
	 */
	public void bufferDataFormat(StringBuffer newData, Map objMap){
		super.bufferDataFormat(newData, objMap);
		newData.append("Position\t");
		for(int i=0; i<linePoints.size(); i++){
			Point2D.Float p=linePoints.get(i);
			newData.append((int)p.x); newData.append(" ");
			newData.append((int)p.y); newData.append(" ");
		}
		newData.append("\n");
		newData.append("LineType\t");
		newData.append(srcType); newData.append(" ");
		newData.append(srcSize); newData.append(" ");
		newData.append(tgtType); newData.append(" ");
		newData.append(tgtSize); newData.append("\n");
		newData.append("Property\t");
		newData.append(polyLine); newData.append("\n");
	}

	/**
	 * Each section is optional but must come in save order. A match consumes its line and reads
	 * the next, and the first unmatched line goes back to the caller. Splitting on space or tab
	 * puts the tag at index 0, and trailing empty fields are dropped. So "Position\t0 0 20 10 "
	 * yields 5 fields and (5-1)/2 = 2 pairs, added through addPoint.
	 */
	protected String processReadLine(BufferedReader br) throws IOException {
		String s = super.processReadLine(br);
		if(s.startsWith("Position\t")){
			String[] info=s.split(" |\\t");
			for(int i=0; i<(info.length-1)/2; i++){
				addPoint(Integer.parseInt(info[2*i+1]), Integer.parseInt(info[2*i+2]));
			}
			s = br.readLine();
		}
		if(s.startsWith("LineType\t")){
			String[] info=s.split(" |\\t");
			srcType = Integer.parseInt(info[1]);
			srcSize = Integer.parseInt(info[2]);
			tgtType = Integer.parseInt(info[3]);
			tgtSize = Integer.parseInt(info[4]);
			s = br.readLine();
		}
		if(s.startsWith("Property\t")){
			String[] info=s.split(" |\\t");
			polyLine = Boolean.parseBoolean(info[1]);
			s = br.readLine();
		}
		return s;
	}
}

/**
 * A free-standing line whose ends bind to nothing; createNew carries over only the target head and
 * poly-line mode.
 */
static public class Line extends LineBase{ //independent

	public Line(int tgtType, boolean polyLine){
		objectLabel = "Line";
		this.tgtType=tgtType;
		this.polyLine=polyLine;
	}

	public AbstractComponent createNew(){
		return new Line(tgtType, polyLine);
	}
}

/**
 * A line whose first and last points bind to components. src and tgt are the bound components,
 * srcPos and tgtPos the attachment points in canvas coordinates, and offset the sideways shift
 * that separates connectors joining the same pair.
 */
abstract static public class ConnectorBase extends LineBase{
	AbstractComponent src, tgt; Point2D.Float srcPos, tgtPos;
	int offset = 0;
	/**
	 * Binds the end named by selectedHandleID: 0 is the source, the last index the target, and any
	 * other index binds nothing. The connector joins the invoker's connected list once. With both
	 * ends bound, each connector in that list joining the same two components, either way round,
	 * gets an offset in steps of 10 ending at 0. Example: three such connectors count 2 and get
	 * -20, -10, 0.
	 */
	public void addConnection(Point2D.Float pos, AbstractComponent invoker, int selectedHandleID){
		if(invoker == null) return;
		if(invoker.connected == null) invoker.connected = new ArrayList<>();
		if(!invoker.connected.contains(this)) invoker.connected.add(this); // bi-directional link
		if(selectedHandleID == 0){
			src = invoker;
		}else if(selectedHandleID == linePoints.size()-1){
			tgt = invoker;
		}
		if(this.src != null && this.tgt != null){ // if both src and tgt already exist
			int numPreviousConnectors = -1;
			for(ConnectorBase connected: (ArrayList<ConnectorBase>)(ArrayList)invoker.connected)
				if((connected.src == this.src && connected.tgt == this.tgt) || (connected.src == this.tgt && connected.tgt == this.src)) numPreviousConnectors++;
			int j = 0;
			for(ConnectorBase c: (ArrayList<ConnectorBase>)(ArrayList)invoker.connected){ // re-adjust all connectors with this pair of src-tgt
				if((c.src == this.src && c.tgt == this.tgt) || (c.src == this.tgt && c.tgt == this.src)){
					c.offset = -10*numPreviousConnectors+10*j++;
				}
			}
			// for the currently moved edge, process
			if(selectedHandleID == 0){
				// The source end asks with offset and the target end with -offset, the same
				// pairing connectComponents and reconnectComponents use.
				srcPos = invoker.getNearestPosition(pos, offset);
			}else if(selectedHandleID == linePoints.size()-1){
				tgtPos = invoker.getNearestPosition(pos, -offset);
			}
		}else{
			// With an end still free, any earlier spacing is dropped.
			offset = 0;
			if(selectedHandleID == 0){
				srcPos = invoker.getNearestPosition(pos, 0);
			}else if(selectedHandleID == linePoints.size()-1){
				tgtPos = invoker.getNearestPosition(pos, 0);
			}
		}
	}
	/**
	 * Clears only this side of the link; the component's connected list is left unchanged.
	 */
	protected void removeConnection(AbstractComponent invoker){
		if(src == invoker) src = null;
		else if(tgt == invoker) tgt = null;
	}

	/**
	 * Dragging an end vertex onto a different component, or onto none, detaches the old binding
	 * and binds the new invoker, unless the invoker is this connector; a null invoker binds
	 * nothing. Staying on the same component only recomputes the attachment point. LineBase then
	 * moves the vertex itself.
	 */
	public void resizePosition(Point2D.Float pos, Point2D.Float oldPos, int selectedHandleID, AbstractComponent invoker){
		if(selectedPoint==0){
			if(invoker == null || src != invoker){ // when another component moved to override the current src edge store().
				if(src != null) clearSelectedConnection(src);
				if(invoker != this) addConnection(pos, invoker, selectedPoint);
			}else{
				srcPos = src.getNearestPosition(pos, offset);
			}
		}else if(selectedPoint==linePoints.size()-1){
			if(invoker == null || tgt != invoker){ // when another component moved to override the current tgt edge store().
				if(tgt != null) clearSelectedConnection(tgt);
				if(invoker != this) addConnection(pos, invoker, selectedPoint);
			}else{
				tgtPos = invoker.getNearestPosition(pos, -offset);
			}
		}
		super.resizePosition(pos, oldPos, selectedHandleID, invoker);
	}
	/**
	 * Two-way unlink: removes this connector from the component's list, clears whichever end held
	 * that component, and resets the spacing.
	 */
	private void clearSelectedConnection(AbstractComponent src){
		src.connected.remove(this);
		if(src == this.src) this.src = null;
		else if(src == this.tgt) this.tgt = null;
		offset = 0;
	}

	/**
	 * Clears both lists and both fields together, so neither side keeps a one-sided link.
	 */
	protected void clearAllConnectors(){
		if(src != null) src.connected.remove(this);
		if(tgt != null) tgt.connected.remove(this);
		src = tgt = null;
	}
	protected AbstractComponent getSource(){ return(src); }
	protected AbstractComponent getTarget(){ return(tgt); }

	/**
	 * End handles show their binding state, defaultHighlightColor when bound and
	 * defaultBindingColor when free; inner vertices use ctrlColor.
	 */
	protected void drawCtrls(Graphics2D g2D){
		g2D.setStroke(defaultCtrlStroke);
		int lastPoint=ctrlPoints.size();
		for(int i=0; i<lastPoint; i++){
			if(i==0) drawPoint(g2D, ctrlPoints.get(0), src==null? defaultBindingColor: defaultHighlightColor);
			else if(i==lastPoint-1) drawPoint(g2D, ctrlPoints.get(lastPoint-1), tgt==null? defaultBindingColor: defaultHighlightColor);
			else drawPoint(g2D, ctrlPoints.get(i), ctrlColor);
		}
	}

	/**
	 * For a group move: if both ends' components move with the group, the shape is kept as is. If
	 * only one bound component moves, that end is re-attached. If neither moves, the connector
	 * detaches from both.
	 */
	protected void translateConnectors(float tX, float tY, List<AbstractComponent> selectedSymbols){ // as group
		if(selectedSymbols.contains(src) && selectedSymbols.contains(tgt)){
			// both ends move together
		}else if(selectedSymbols.contains(src)){
			reconnectComponents(src);
		}else if(selectedSymbols.contains(tgt)){
			reconnectComponents(tgt);
		}else{
			clearAllConnectors();
		}
	}
	/**
	 * A straight two-point connector with both ends bound is re-aimed centre to centre: each end
	 * goes to its component's point nearest the other's centre, using ±offset. Otherwise only the
	 * moved end is re-attached, at the point nearest its neighbouring vertex, so bends stay put.
	 * conv is a live ctrlPoints entry, shifted to canvas coordinates for the lookup and shifted
	 * back afterwards.
	 */
	public void reconnectComponents(AbstractComponent invoker){
		Point2D.Float conv, tempPos = null, secondTempPos = null;
		int lastPoint=ctrlPoints.size();
		if(lastPoint == 2 && src != null && tgt != null){ // in case of directly connected edge
			tempPos = src.getNearestPosition(tgt.getCenterLocation(), offset);
			setPoint(0, tempPos.x-rectBound.x, tempPos.y-rectBound.y);
			srcPos = tempPos;
			secondTempPos = tgt.getNearestPosition(src.getCenterLocation(), -offset);
			setPoint(lastPoint-1, secondTempPos.x-rectBound.x, secondTempPos.y-rectBound.y);
			tgtPos = secondTempPos;
		}else if(invoker == src){
			conv  = ctrlPoints.get(1);
			conv.x+=rectBound.x; conv.y+=rectBound.y;
			tempPos = invoker.getNearestPosition(conv, offset);
			conv.x-=rectBound.x; conv.y-=rectBound.y;
			setPoint(0, tempPos.x-rectBound.x, tempPos.y-rectBound.y);
			srcPos = tempPos;
		}
		if(invoker == tgt){
			conv  = ctrlPoints.get(lastPoint-2);
			conv.x+=rectBound.x; conv.y+=rectBound.y;
			tempPos = invoker.getNearestPosition(conv, -offset);
			conv.x-=rectBound.x; conv.y-=rectBound.y;
			setPoint(lastPoint-1, tempPos.x-rectBound.x, tempPos.y-rectBound.y);
			tgtPos = tempPos;
		}
		setRectBound();
	}

	/**
	 * Rebuilds the connector as a straight segment from src to tgt. rectBound's origin is set to
	 * the source attachment point, so the first point is (0,0) and the second is the target point
	 * relative to it. The ends are bound with handle ids 0 and 1.
	 */
	protected void connectComponents(AbstractComponent src, AbstractComponent tgt){
		rotateAngle = 0;
		linePoints.clear();
		Point2D.Float stepPoint = src.getNearestPosition(tgt.getCenterLocation(), offset);
		setLocation(stepPoint.x, stepPoint.y);
		addPoint(0,0);
		addConnection(stepPoint, src, 0);
		stepPoint = tgt.getNearestPosition(src.getCenterLocation(), -offset);
		addPoint(stepPoint.x-rectBound.x, stepPoint.y-rectBound.y);
		addConnection(stepPoint, tgt, 1);
	}

	/**
	 * Saved object numbers of the ends, held from processReadLine until updateLinksByMap; -1 means
	 * unbound.
	 */
	int tmpSrc=-1, tmpTgt=-1;
	/**
	 * Each end is written as its number in objMap, or -1 when unbound, followed by its attachment
	 * point truncated to int, or 0 0 without one. The Offset line is written only when nonzero, so
	 * a reloaded connector without it keeps offset 0.
	 */
	public void bufferDataFormat(StringBuffer newData, Map objMap){
		super.bufferDataFormat(newData, objMap);
		newData.append("Src\t");
		newData.append(src==null ? -1 : objMap.get(src)); newData.append(" ");
		newData.append(srcPos == null ? 0 : (int)srcPos.x); newData.append(" ");
		newData.append(srcPos == null ? 0 : (int)srcPos.y);
		newData.append("\n");
		newData.append("Tgt\t");
		newData.append(tgt==null ? -1 : objMap.get(tgt)); newData.append(" ");
		newData.append(tgtPos == null ? 0 : (int)tgtPos.x); newData.append(" ");
		newData.append(tgtPos == null ? 0 : (int)tgtPos.y);
		newData.append("\n");
		if(offset != 0){
			newData.append("Offset\t");
			newData.append(offset);
			newData.append("\n");
		}
	}

	/**
	 * Same pattern as the parent: optional Src, Tgt and Offset lines, in that order.
	 */
	protected String processReadLine(BufferedReader br) throws IOException {
		String s = super.processReadLine(br);
		if(s.startsWith("Src\t")){
			String[] info=s.split(" |\\t");
			tmpSrc = Integer.parseInt(info[1]);
			float x=Float.parseFloat(info[2]);
			float y=Float.parseFloat(info[3]);
			srcPos=new Point2D.Float(x,y);
			s = br.readLine();
		}
		if(s.startsWith("Tgt\t")){
			String[] info=s.split(" |\\t");
			tmpTgt = Integer.parseInt(info[1]);
			float x=Float.parseFloat(info[2]);
			float y=Float.parseFloat(info[3]);
			tgtPos=new Point2D.Float(x,y);
			s = br.readLine();
		}
		if(s.startsWith("Offset\t")){
			String[] info=s.split(" |\\t");
			offset = Integer.parseInt(info[1]);
			s = br.readLine();
		}
		return s;
	}

	/**
	 * Second pass after loading or copying. When duplicating, objMap maps old components to their
	 * copies. When loading, it maps saved numbers to components, and each found end is re-bound
	 * through addConnection, which also restores the back link and spacing.
	 */
	protected void updateLinksByMap(Map objMap, boolean isDuplicating){
		setChain(objMap.get(chained));
		if(isDuplicating){
			src = (AbstractComponent)objMap.get(src);
			tgt = (AbstractComponent)objMap.get(tgt);
		}else{
			src=(AbstractComponent)objMap.get(new Integer(tmpSrc));
			if(src != null) addConnection(srcPos, src, 0);
			tgt=(AbstractComponent)objMap.get(new Integer(tmpTgt));
			if(tgt != null) addConnection(tgtPos, tgt, linePoints.size()-1);
		}
	}
}

/**
 * The general-purpose connector; initialization colours its vertex handles green.
 */
static public class Connector extends ConnectorBase{

	Connector(){
		objectLabel = "Connector";
	}
	Connector(int tgtType, boolean polyLine){
		objectLabel = "Connector";
		this.tgtType=tgtType;
		this.polyLine=polyLine;
	}
	public void initialization(DrawPane pane, Point2D.Float pos){
		super.initialization(pane, pos);
		ctrlColor = Color.green;
	}

	public AbstractComponent createNew(){
		return new Connector(tgtType, polyLine);
	}
}

/**
 * A connector between two molecule figures that stands for a catalysed conversion. label is the
 * atom mapping's label, data ties it to the graph edge, reactionToShow is the reaction picked from
 * the menu, and showGene marks gene colouring.
 */
static public class EnzArrow extends ConnectorBase implements MolecularData{
	String label = null, reactionToShow = null;
	DataRepository.Base data = null;
	boolean showGene = false;
	List mLink = null;

	public EnzArrow(){
		objectLabel = "EnzArrow";
	}

	/**
	 * Built from an enzyme edge. A nonzero edge dist turns on gene colouring. The mapping's
	 * direction code picks the heads: 0 puts heads at both ends, 1 only at the target, 2 only at
	 * the source. Codes 1 and 2 swap when the mapping's xID is not the source molecule's id.
	 * Example: direction 1 on such an edge becomes 2, so only the source gets a TRIANGLE.
	 */
	public void initialization(DataRepository.EnzData data, DrawPane pane, AbstractComponent srcMol, AbstractComponent tgtMol){
		initialization(pane, new Point2D.Float(0,0));
		this.pane = pane;
		this.data = data;

		lineStroke = defaultEnzArrowStroke;
		tooltiptext = "Catalytic conversion. Mouse right-click to check EC numbers.";

		EdgeData ed = (EdgeData)this.data.gData;
		if(ed.dist != 0){
			showGene = true;
			lineColor = AbstractComponent.defaultSpeciesColor;
		}

		AtomMap map = (AtomMap)ed.label;
		label = map.label();
		short direction = map.direction();
		if(!map.xID.equals(((MolFigure)srcMol).getData().id())){	//back edge
			if(direction == 2) direction = 1;
			else if(direction == 1) direction = 2;
		}
		if(direction == 0 || direction == 2) srcType = TRIANGLE;
		if(direction == 0 || direction == 1) tgtType = TRIANGLE;
		connectComponents(srcMol, tgtMol);
		underEdit = false;
	}

	protected AbstractComponent createNew(){
		return new EnzArrow();
	}

	/**
	 * Copies the reference fields onto the parent clone; data is shared with the original, not
	 * duplicated.
	 */
	public Object clone(){
		EnzArrow p = (EnzArrow)super.clone();
		p.data = data;
		p.label = label;
		p.reactionToShow = reactionToShow;
		p.showGene = showGene;
		return(p);
	}

	/**
	 * Losing an end also drops the enzyme identity: stroke, tooltip, label, reaction, data and
	 * gene state all return to plain-line values.
	 */
	protected void removeConnection(AbstractComponent invoker){
		if(src == invoker) src = null;
		else if(tgt == invoker) tgt = null;
		lineStroke = defaultLineStroke;
		tooltiptext = null;
		label = reactionToShow = null;
		data = null;
		showGene = false;
		mLink = null;
	}

	/**
	 * Uses the edge's own IDs first and falls back to a lookup by label. If both are missing, the
	 * user is told to switch modes and null is returned.
	 */
	private String getReactions(){
		String IDs = ((EdgeData)data.gData).IDs;
		if(IDs == null || IDs.length() == 0) IDs = PathDoc.mpDB.getIDs(label);
		if(IDs == null) JOptionPane.showMessageDialog(pane.getFrame(), "Choose Pathway-search mode to show EC numbers.");
		return IDs;
	}

	/**
	 * Returns null without data. Besides the node menu, builds one submenu per EC, the text before
	 * ':' in each ';'-separated id, sorted by the TreeMap. It adds a "show ECs" list whose items
	 * open the enzyme entry, and an Activate toggle. Each id becomes an item in its EC submenu;
	 * choosing it sets reactionToShow and data's id, and chains a name label placed at the arrow.
	 * It also adds a bar chart when gene values exist.
	 */
	protected List<JMenuItem> getEditMenus(final DrawPane drawPane){
		if(data == null) return(null);
		List<JMenuItem> returnList = new ArrayList<JMenuItem>();
		addLineEditMenu(returnList);
		String IDs = getReactions();
		if(IDs == null) return(returnList);
		TreeMap<String, JMenu> ECs = new TreeMap<String, JMenu>();
		JMenu subClassList = new JMenu( IS_JP ? "ＥＣ番号" : "show ECs" );
		StringTokenizer st = new StringTokenizer(IDs, ";");
		while(st.hasMoreTokens()){
			String referrence = st.nextToken().trim();
			if(referrence.length() == 0) continue;
			String ec = referrence.substring(0, referrence.indexOf(':'));
			JMenu subList = new JMenu(ec);
			// A repeated EC replaces its earlier submenu in the map; the second pass adds items
			// only to the one kept.
			ECs.put(ec, subList);
			if(showGene){
				JMenuItem geneShow = new JMenuItem( IS_JP ? "遺伝子名" : "show genes" );
				geneShow.setActionCommand(ec);
				geneShow.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						new DialogRepository.Gene(pane, EnzArrow.this, e.getActionCommand()).setVisible(true);
					}
				});
				subList.add(geneShow);
				subList.addSeparator();
			}
		}
		int counter = 0;
		for(String ec : ECs.keySet()){
			returnList.add(ECs.get(ec));
			JMenuItem b = new JMenuItem(ec);
			counter++;
			b.setActionCommand(ec);
			b.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					String cmd = e.getActionCommand();
					DataRepository.EnzData data = DataRepository.EnzData.searchEnzymeEntry(cmd, true);
					if(data != null){
						View.PreviewFrame pf = new View.PreviewFrame();
						pf.read(data);
						pf.pack();
						pf.setVisible(true);
					}else{
						JOptionPane.showMessageDialog(pane.getFrame(), "No data for " + cmd, " Alert", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
			subClassList.add(b);
		}
		// counter is the number of distinct ECs, since it runs over the map's keys.
		tooltiptext = new String("Transformation in " + counter + " EC subsubclasses.");

		st = new StringTokenizer(IDs, ";");
		while(st.hasMoreTokens()){
			String referrence = st.nextToken().trim();
			if(referrence.length() == 0) continue;
			JMenuItem b = new JMenuItem(referrence);
			b.setActionCommand(referrence);
			b.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					TextRepository.ArmName n = chained == null ? data.getTextComponent(drawPane) : (TextRepository.ArmName)chained;
					reactionToShow = e.getActionCommand();
					data.setId(reactionToShow.substring(0, reactionToShow.indexOf(':')));
					n.setRectBound(60, 0);
					setChain(n);
					drawPane.getLayer().addNew(n, getLocation(), 0);
					if(geneIntensities != null){
						ChartRepository.BarChart bar = new ChartRepository.BarChart(geneIntensities);
						bar.setRectBound(5*geneIntensities.length, 40);
						drawPane.getLayer().addNew(bar, getLocation(), 0);
					}
					drawPane.repaint();
				}
			});
			ECs.get(referrence.substring(0, referrence.indexOf(':'))).add(b);
		}
		returnList.add(subClassList);
		JCheckBoxMenuItem disableItem = new JCheckBoxMenuItem("Activate", enabled);
		disableItem.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e){
			// Flips the field directly; draw then switches between lineColor and
			// defaultHiddenColor.
			enabled = !enabled;
		}});
		returnList.add(disableItem);
		return(returnList);
	}

	/**
	 * Reads the space-separated gene entries for an EC. Entries without ':' are skipped, and
	 * entries containing ":0.0" count as 127. Others are parsed from the text after the first '-',
	 * and unparsable ones are skipped. The array is sized by the token count, so skipped entries
	 * leave trailing zeros. Finding entries sets lineColor to defaultSpeciesColor, which
	 * assignGene reads to set showGene.
	 */
	public int[] getGeneIntensities(String ec){
		String genes = AbstractDoc.geneDB.get(ec);
		if(genes == null) return(null);
		lineColor = defaultSpeciesColor;
		StringTokenizer st = new StringTokenizer(genes);
		int[] res = new int[st.countTokens()];
		int c = 0;
		while(st.hasMoreTokens()){
			String s = st.nextToken();
			try{
				if(s.indexOf(":") < 0) continue;
				int value = (s.indexOf(":0.0")>=0) ? 127 : Integer.parseInt(s.substring(s.indexOf("-")+1));
				res[c++] = value;
			}catch(NumberFormatException e){}
		}
		return(res);
	}

	/**
	 * Resets gene state. It then takes values for the shown reaction's EC or, with no reaction
	 * shown, the values with the highest peak across all the mapping's ids. The EC is the text
	 * from index 3 up to ':'. A nonzero peak sets the colour to red 255, green 255−2×peak floored
	 * at 0, and the stroke width to peak/20 by integer division. Example: peak 60 gives
	 * (255,135,0) and width 3.
	 */
	public void assignGene(){
		if(data == null) return;
		showGene = false;
		lineIntensity = 0;
		geneIntensities = null;
		lineColor = defaultLineColor;
		EdgeData gc = (EdgeData)data.gData;
		if(reactionToShow != null){
			geneIntensities = getGeneIntensities(reactionToShow.substring(3, reactionToShow.indexOf(':')));
			lineIntensity=0;
			if(geneIntensities != null) lineIntensity = maxValueOf(geneIntensities);
		}else{
			String IDs = PathDoc.mpDB.getIDs(((AtomMap)gc.label).label());
			if(IDs == null) return;
			StringTokenizer st = new StringTokenizer(IDs, ";");
			while(st.hasMoreTokens()){
				String referrence = st.nextToken().trim();
				if(referrence.length() == 0) continue;
				int[] intensity = getGeneIntensities(referrence.substring(3, referrence.indexOf(':')));
				int max = 0;
				if(intensity != null) max = maxValueOf(intensity);
				if(lineIntensity < max){
					lineIntensity = max;
					geneIntensities = intensity;
				}
			}
		}
		// lineColor differs from the default only if getGeneIntensities found entries.
		if(lineColor != defaultLineColor) showGene = true;
		if(lineIntensity != 0){
			lineColor = new Color(255, Math.max(0, 255-2*lineIntensity), 0);
			lineStroke = LineStroke.getStroke(lineIntensity/20, 0);
		}
	}

	/**
	 * Marks the arrow as a map link, with outlined triangles at both ends.
	 */
	public void setMapLink(List l){
		srcType = TRIANGLE_W;
		tgtType = TRIANGLE_W;
		mLink = l;
	}

	public void setData(DataRepository.Base data){ this.data = data; }
	public DataRepository.Base getData(){ return data; }

	/**
	 * Whole-arrow resizing is ignored; only vertex drags pass through.
	 */
	public void resizePosition(Point2D.Float pos, Point2D.Float oldPos, int selectedHandleID, AbstractComponent invoker){
		if(selectedPoint == -1) return;
		super.resizePosition(pos, oldPos, selectedHandleID, invoker);
	}
	/**
	 * Adds optional Reaction and ID lines, read back at fixed offsets: 9 is the length of
	 * "Reaction\t" and 3 that of "ID\t".
	 */
	public void bufferDataFormat(StringBuffer newData, Map objMap){
		super.bufferDataFormat(newData, objMap);
		if(reactionToShow != null){
			newData.append("Reaction\t");
			newData.append(reactionToShow);
			newData.append("\n");
		}
		if(label != null){
			newData.append("ID\t");
			newData.append(label);
			newData.append("\n");
		}
	}
	protected String processReadLine(BufferedReader br) throws IOException {
		String s = super.processReadLine(br);
		if(s.startsWith("Reaction\t")){
			reactionToShow = s.substring(9).trim();
			s = br.readLine();
		}
		if(s.startsWith("ID\t")){
			label = s.substring(3).trim();
			s = br.readLine();
		}
		return s;
	}

	protected void updateLinksByMap(Map objMap, boolean isDuplicating){
		super.updateLinksByMap(objMap, isDuplicating);
		// removeConnection clears label and data here. As a result, the lookups below run only
		// when both ends were resolved. An arrow that never had a mapping, as in an enzyme
		// figure, keeps its look.
		if((src==null || tgt == null) && label != null) removeConnection(null);
		// search data from label
		if(label != null){
			// Resolves the label to edges. The edge whose graph source is the source molecule's
			// node supplies gData, and if several match, the last one wins.
			GraphEdge eAry[] = PathDoc.MaptoEdge.get(PathDoc.mpDB.get(label));
			if(eAry == null){
				JOptionPane.showMessageDialog(null, "ERROR: Edge information for \"" + label + "\" is not found.");
				return;
			}
			data = new DataRepository.EnzData(null);
			GraphNode s = PathDoc.IDtoNode.get(((MolFigure)src).data.id());	// get node from src ID
			for(int i=0; i<eAry.length; i++) if(eAry[i] !=null && PathDoc.metG.source(eAry[i]) == s) data.gData = eAry[i].inf(); // find corresponding edge
			if(data.gData == null) JOptionPane.showMessageDialog(null, "No data for " + label, "Alert", JOptionPane.INFORMATION_MESSAGE);
			return;
		}else if(data != null){
			GraphNode s = PathDoc.IDtoNode.get(((MolFigure)src).data.id());	// get node from src ID
			GraphNode t = PathDoc.IDtoNode.get(((MolFigure)tgt).data.id());	// get node from tgt ID
			if(s == null || t == null){
				JOptionPane.showMessageDialog(null, "Nodes for mapping \"" + label + "\" are not found.");
				return;
			}
			// get edge (with the label of atom mapping)
			EdgeData gc = (EdgeData)PathDoc.metG.getEdges(s, t)[0].inf();
			data.gData = gc;
			label = ((AtomMap)gc.label).label();
		}
	}

	public GraphData getGraphData(){
		return((data == null) ? null : data.gData);
	}
	public void setGraphData(GraphData gData){
		if(data != null) data.gData = gData;
	}
	/**
	 * Needs data with gData set.
	 */
	public AtomMap getMap(){
		return((AtomMap)((EdgeData)data.gData).label);
	}
	/**
	 * Appends gene names on a new line after any existing text; null clears the text.
	 */
	public void setGeneName(String genes){
		if(genes != null){
			if(text != null) this.text = text+"\n"+genes;
			else this.text = new String(genes);
		}else{
			text = null;
		}
	}
	public void setEnabled(boolean b){ enabled = b; }
	public boolean isEnabled(){ return(enabled); }
}
}

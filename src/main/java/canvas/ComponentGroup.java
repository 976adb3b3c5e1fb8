/*
 * Bundles components so they act as one: moves, rotations, flips, connector shifts, drawing,
 * property import and link updates are passed on to each child in the group list. Hit-testing is
 * answered by the children alone. The group's bound is either rebuilt as the union of child bounds
 * or, on resize, used to scale each child's offset and size. Saving writes the group's own record,
 * a child count and then each child's record; loading reads the children back and makes the group
 * their parent.
 */
package canvas;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//=================
// GROUP
//=================

public class ComponentGroup extends AbstractComponent {

	protected float zoomScale 		= 0.0f;
	/**
	 * Children in drawing and numbering order; add sets their parent link, while the list
	 * constructor copies them without touching it.
	 */
	public ArrayList<AbstractComponent> group= new ArrayList<AbstractComponent>();

	public ComponentGroup() {
		objectLabel = "Group";
	}

	public ComponentGroup(ArrayList<AbstractComponent> list) {
		objectLabel = "Group";
		this.group.addAll(list);
	}

	//=================
	// ACCESS
	//=================

	protected void add(AbstractComponent component) {
		component.parent = this;
		group.add(component);
	}

	protected void remove(AbstractComponent component) {
		group.remove(component);
	}

	protected List<AbstractComponent> contents() {
		return group;
	}

	//========================
	// Angle Setting in Group
	//=========================

	public void addAngle(int angle) {
		super.addAngle(angle);

		for( AbstractComponent comp : group)
			comp.addAngle(angle);
	}

	//=================
	// LOCATION IN DRAWING
	//=================

	public void setLocation(float x, float y) {
		// The gap is measured from the old origin before the superclass moves it: a group at
		// (10,20) moved to (15,18) shifts every child by (5,-2).
		float xgap = x - rectBound.x;
		float ygap = y - rectBound.y;
		super.setLocation(x,y);
		for(AbstractComponent comp : group)
			comp.translateLocation(xgap, ygap);
	}

	public void translateLocation(float dx, float dy) {
		super.translateLocation(dx, dy);

		for(AbstractComponent comp : group) 
			comp.translateLocation(dx, dy);
	}

	protected void translateConnectors(float dx, float dy, List<AbstractComponent> seen) {
		// The same seen list is handed on to every child.
		super.translateConnectors(dx,dy,seen);
		for( AbstractComponent comp : group)
			comp.translateConnectors(dx, dy, seen);
	}

	/**
	 * Only the children are tested, so a point in empty space inside the group's bound misses, and
	 * an empty group contains nothing.
	 */
	public boolean contains(Point2D.Float p) {
		for( AbstractComponent comp : group) {
			if(comp.contains(p))
				return true;
		}
		return false;
	}
	 
	//===============
	// I/O
	//===============

	public Object clone() {
		// The list taken over from the superclass copy is replaced by copies of each child, each
		// parented to the new group, so the original's children are left alone.
		ComponentGroup copy = (ComponentGroup)super.clone();

		copy.group = new ArrayList<AbstractComponent>();
		for(AbstractComponent comp : this.group) {
			AbstractComponent compCopy = (AbstractComponent)comp.clone();
			compCopy.parent = copy;
			copy.group.add(compCopy);
		}
		copy.setRectBound();
		return copy;
	}

	/**
	 * Pairs this group with o, then each child with the child at the same index in o; o must be a
	 * group with matching children in the same order, as a clone made above has.
	 */
	protected void registerToMapping(AbstractComponent o, Map<AbstractComponent, AbstractComponent> m) {
		m.put(this, o);

		for(int i=0; i<this.group.size(); i++)
			this.group.get(i).registerToMapping(((ComponentGroup)o).group.get(i), m);
	}

	//===============
	// DRAW
	//===============

	public void draw(Graphics2D g2, boolean outputFlag) {
 		// Children are painted in list order, so later ones cover earlier ones.
 		for(AbstractComponent comp : group)
			comp.draw(g2, outputFlag);
	}

	public void flip() {
		super.flip();
		for(AbstractComponent comp : group) 
			comp.flip();
	}

	/**
	 * Turns a possibly negative size into a positive one whose corner shifts by the negative
	 * amount: w=-30, h=20 gives the rectangle (-30,0,30,20).
	 */
	protected GeneralPath newBoundary(float w, float h) {
		float x, y;
		if (w < 0)
			x = w;
		else
			x = 0;
		if (h < 0)
			y = h;
		else
			y = 0;
		if (w  < 0)
			w *= -1;
		if (h < 0)
			h *= -1;
		return new GeneralPath(new Rectangle2D.Float(x, y, w, h));
	}

	public void setRectBound(float width, float height) {

		// A size of 0 by 0 means rebuild the bound from the children: each child's bound is
		// refreshed, then the union taken. Children (10,10,20,20) and (40,5,10,10) give the group
		// (10,5,40,25).
		if(width==0.0f && height==0.0f) {
			float minx=Float.MAX_VALUE, miny=Float.MAX_VALUE;
			float maxx=0.0f, maxy=0.0f;

			for(AbstractComponent comp : group) {

				comp.setRectBound();

				Rectangle2D.Float r = comp.rectBound;
				if(minx >= r.x) minx = r.x;
				if(miny >= r.y) miny = r.y;
				if(maxx <= r.x+r.width) maxx = r.x+r.width;
				if(maxy <= r.y+r.height) maxy = r.y+r.height;
			}

			this.rectBound.setRect(minx, miny, maxx-minx, maxy-miny);

		} else {
			// Otherwise the group is resized: the new-to-old ratios scale each child's offset from
			// the group origin and its size. Width 100 becoming 200 with the group at x=10 moves a
			// child at x=30, width 15, to x=50, width 30.
			float widthAmp = width / this.rectBound.width;
			float heightAmp = height / this.rectBound.height;

			this.rectBound.width = width;
			this.rectBound.height = height;

			zoomScale *= widthAmp;

			for(AbstractComponent comp : group) {

				// POSITION //
				float xTransAmp=0.0f, yTransAmp=0.0f;
				float wTransAmp=0.0f,hTransAmp=0.0f;

				xTransAmp = ((comp.rectBound.x-this.rectBound.x)*widthAmp) + this.rectBound.x;
				yTransAmp = ((comp.rectBound.y-this.rectBound.y)*heightAmp)+ this.rectBound.y;

				wTransAmp= comp.rectBound.width*widthAmp;
				hTransAmp= comp.rectBound.height*heightAmp;

				comp.setLocation(xTransAmp, yTransAmp);
				comp.setRectBound(wTransAmp, hTransAmp);
			}
		}

		// Both branches end by rebuilding the outline and the 8 control points for the current
		// size.
		boundary= makeBoundary(this.rectBound.width, this.rectBound.height);
		setCtrlPoints(this.rectBound.width, this.rectBound.height, 8);
	}

	protected void drawBoundary(Graphics2D g2) {

		// Each child's own outline is drawn, not one around the whole group.
		for(AbstractComponent comp : group)
			comp.drawBoundary(g2);

	}

	//================ PROPERTY ================
	
	protected void exportProperties(PropertiesDialog dialog) {

		// These three property tabs are switched off while a group is edited.
		dialog.enableTab(1, false);
		dialog.enableTab(3, false);
		dialog.enableTab(2, false);
	}

	protected void importProperties(PropertiesDialog dialog) {
		// One dialog's values are applied to every child.
		for(AbstractComponent comp : group)
			comp.importProperties(dialog);
	}

	protected AbstractComponent createNew() { return null; }

	public void initialization(DrawPane pane, Point2D.Float p) {
		this.pane= pane;
		// A group keeps its aspect ratio when resized and starts out of editing mode; p is
		// optional.
		this.fixedRatio= true;
		this.setEditing(false);
		if(p!=null)
			this.setLocation(p.x, p.y);
	}

	//================ I/O ================

	public void writeDataFormat(PrintWriter writer, Map m) throws IOException {

		StringBuffer s= new StringBuffer();

		// Record layout: the label line, the group's own fields, a "///" line, a "Component" line
		// with the child count, then each child's full record, so nested groups nest in the file.
		s.append(objectLabel);
		s.append("\n");

		bufferDataFormat(s, m);

		s.append("///\n");
		s.append("Component\t");
		s.append(group.size());
		s.append("\n");

		// The header is printed before any child writes, so the count precedes their records.
		writer.print(s.toString());

		for(AbstractComponent comp : group)
			comp.writeDataFormat(writer, m);

	}

	public void readDataFormat(DrawPane pane, BufferedReader reader, Map<Integer, AbstractComponent> m) throws IOException {

		super.readDataFormat(pane, reader, m);
		// The group list is replaced by what the pane reads, and every loaded child gets this
		// group as parent.
		group= pane.readComponents(reader, m);

		for(int i=0; i<group.size(); i++) 
			group.get(i).parent= this;

	}

	/**
	 * The children's links are replaced too, so chains inside a copied group point at the copies.
	 */
	protected void updateLinksByMap(Map map, boolean removeMissing) {
		super.updateLinksByMap(map, removeMissing);
		for(AbstractComponent comp : group)
			comp.updateLinksByMap(map, removeMissing);
	}

	protected void makeIntLabel(Map<AbstractComponent, Integer> componentMapper) {
		// Numbers follow pre-order: the group takes the current map size, 0 on an empty map, and
		// its children are numbered after it in list order.
		componentMapper.put(this, new Integer(componentMapper.size()));

		for(AbstractComponent comp : group)
			comp.makeIntLabel(componentMapper);
	}
}

package metabolic;

import alg.graph.GraphEdge;
import alg.graph.GraphNode;

import canvas.AbstractComponent;
import canvas.ComponentGroup;
import canvas.DrawPane;
import canvas.Layer;
import canvas.LineRepository;
import canvas.TextRepository;

import doctype.AbstractDoc;
import doctype.PathDoc;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class PathFigure extends ComponentGroup {

	private DataRepository.PathData data = null;
	
	private GraphNode[] nodesToPlace = null; //compound data, can map to MolFigure
	private AbstractComponent[] placedFigures = null; //figures already on the layer or newly placed
	private GraphEdge[] necessaryEdges = null; //edges that are not present on current layer
		//n[0] n[1] n[2] ... n[n-1]
		//         e0   e1   e2   ... e(n-1)
		
	public PathFigure(DrawPane p) {
		super();
		pane = p;
	}

	public void setData(DataRepository.Base d) { //a new set of data
		data = (DataRepository.PathData)d;
		List<GraphEdge> pth = data.path();
		// A path of n edges has n+1 nodes, and edge i joins node i to node i+1. For example, 3
		// edges give 4 node slots and 3 edge slots. The path must hold at least one edge, because
		// entry 0 is read just below.
		nodesToPlace = new GraphNode[pth.size()+1];
		placedFigures = new AbstractComponent[pth.size()+1];
		necessaryEdges = new GraphEdge[pth.size()];
		Layer lyr = pane.getLayer();
		{ //fill the first entry in nodes
			GraphNode n = PathDoc.metG.source(pth.get(0));
			AbstractComponent f = lyr.getMolecularComponent(n.inf().label);
			if (f==null) { //nothing found on the current layer
				// Each node slot ends up set in exactly one array: nodesToPlace if it still needs
				// a figure, placedFigures if the layer already has one.
				nodesToPlace[0] = n;
			}
			else { //present in current layer
				placedFigures[0] = f;
			}
		}
		for (int i=0; i<pth.size(); i++) { //now the rest of nodes
			GraphEdge a = pth.get(i);
			GraphNode n = PathDoc.metG.target(a);
			AbstractComponent f = lyr.getMolecularComponent(n.inf().label);
			if (f==null) {
				nodesToPlace[i+1] = n;
			}
			else { //present in current layer
				placedFigures[i+1] = f;
			}
			AbstractComponent e = lyr.getMolecularComponent(a.inf().label); //look up the edge on current layer
			if (e==null) {
				necessaryEdges[i] = a;
			}
		}
	}
	
	public void initialization(DrawPane p, Point2D.Float c) {
		pane = p;
		underEdit = false;
		fixedRatio = true;
		placeData();
	}
	
	/**
	 * A node between two placed neighbours comes first, then a node beside one placed neighbour,
	 * so that most placements have an anchor figure to measure from.
	 */
	private int nextNodeToPlace() { //return -1 if all placed
		//first, consider an internal node whose neighbors are both placed
		for (int i=1; i<nodesToPlace.length-1; i++) {
			if (nodesToPlace[i] != null) { //have not placed yet
				if (nodesToPlace[i-1] == null //neighbor already placed
					&&nodesToPlace[i+1] == null) {
					return i;
				}
			}
		}
		//then consider the first and last entry, or an internal node whose neighbor is placed
		for (int i=0; i<nodesToPlace.length; i++) {
			if (nodesToPlace[i] != null) { //have not placed yet
				if ((i>0 && nodesToPlace[i-1] == null) || //neighbor already placed
					(i<nodesToPlace.length-1 && nodesToPlace[i+1] == null)) {
					return i;
				}
			}
		}
		for (int i=0; i<nodesToPlace.length; i++) {
			if (nodesToPlace[i] != null) { //have not placed yet
				return i;
			}
		}
		return -1;
	}

	private void placeData() {
		group.clear();
		//first, add the figures to be placed
		for (int i = nextNodeToPlace(); i >= 0; i = nextNodeToPlace()) {
			AbstractComponent f = addMolFigure(nodesToPlace[i]);
			// A first node whose right neighbour is also unplaced keeps the default location it
			// was created with.
			if ((i == 0) && (nodesToPlace[1] != null)) {
				//skip because it is on the leftmost entry of the whole reaction
			} 
			else if ((i > 0) && (nodesToPlace[i - 1] == null) && (i < nodesToPlace.length - 1) && (nodesToPlace[i + 1] == null)) {
				//need to be placed at the middle of a gap
				AbstractComponent pf1 = placedFigures[i-1];
				AbstractComponent pf2 = placedFigures[i+1];
				Rectangle2D.Float pfr1 = pf1.getRectBound();
				Rectangle2D.Float pfr2 = pf2.getRectBound();
				// This is the midpoint of the neighbours' top-left corners. For example, (100,40)
				// and (300,80) give (200,60).
				Point2D.Float newLoc = new Point2D.Float((pfr1.x + pfr2.x) / 2.0f, (pfr1.y + pfr2.y) / 2.0f);
				f.translateLocation(newLoc.x, newLoc.y);
				AbstractComponent co = null;
				while ((co = f.closeBy(pane.getLayer().getAll())) != null 
					|| (co = f.closeBy(group)) != null) { //has common area with others
					f.translateLocation(0, 50);
				}
			}
			else { //a normal figure to be placed
				AbstractComponent pf = (i > 0) ? ((nodesToPlace[i - 1] == null) ? 
										placedFigures[i-1] : placedFigures[i+1]) : placedFigures[i+1];
				Rectangle2D.Float pfr = pf.getRectBound();
				Rectangle2D.Float nfr = f.getRectBound();
				int x = (int)(pfr.x + pfr.width + 60);
				// This sits 60 right of the anchor and is vertically centred on it. An anchor at
				// y=100 with height 40 and a new figure of height 20 give y=110.
				int y = (int)(pfr.y + pfr.height / 2 - nfr.height / 2);
				f.translateLocation((int)Math.min(x, pane.getPaperSize().width - 100), y);
				AbstractComponent co = null;
				while ((co = f.closeBy(pane.getLayer().getAll())) != null 
						|| (co = f.closeBy(group)) != null) { //has common area with others
					while (f.closeBy(co)) {
						f.translateLocation(0, 50);
					} 
				}
				// Slide left in steps of 20 until the figure touches something or x drops to 50 or
				// below.
				while (f.getLocation().x > 50 
					&& (co = f.closeBy(pane.getLayer().getAll())) == null 
					&& (co = f.closeBy(group)) == null ) { //no common area with others, move left
					f.translateLocation(-20, 0); 
				}
				// This backs off the final step, which may have caused an overlap, and leaves some
				// spacing.
				f.translateLocation(40, 0); //compensate one step
			}
			//now add a component name for the figure
			DataRepository.MolData m = AbstractDoc.compHash.get(((String) nodesToPlace[i].inf().label).toLowerCase());
			Rectangle2D.Float nfr = f.getRectBound();
			TextRepository.ArmName nm = new TextRepository.MolName();
			nm.setData(m);
			nm.initialization(pane, new Point2D.Float(nfr.x, nfr.y + nfr.height));
			nm.setRectBound(nfr.width + 20, 20);
			group.add(nm);
			f.setChain(nm);
			// A null slot means placed, so each pass shrinks the remaining work and the loop ends.
			nodesToPlace[i] = null; //no longer need to be placed
			placedFigures[i] = f; //mark the figure for keeping track of the placed figures
		}
		//draw the edges
		for (int i=0; i<necessaryEdges.length; i++) {
			GraphEdge a = necessaryEdges[i];
			// Edges already on the layer get no new arrow.
			if (a!=null) {
				LineRepository.EnzArrow f = new LineRepository.EnzArrow();
				f.initialization(new DataRepository.EnzData(a.inf()), pane, placedFigures[i], placedFigures[i+1]);
				f.setRectBound();
				group.add(f);
			}
		}
	}

	private AbstractComponent addMolFigure(GraphNode n) {
		DataRepository.MolData m = PathDoc.compHash.get(((String) n.inf().label).toLowerCase());
		MolFigure f = new MolFigure();
		f.setData(m);
		f.initialization(pane, new Point2D.Float());
		f.setGraphData(n.inf());
		f.setRectBound();
		group.add(f);
		return f;
	}

	public AbstractComponent createNew() {
		return new PathFigure(pane);
	}
}

/*
 * Defines the entry types that the metabolic views drag, sort and draw. Base holds the shared
 * identity (id, name, info), the source indices and the graph data. The compound, enzyme and path
 * subclasses add their own payload and create the matching figure or text component. Entries are
 * ordered by source URL index and by position in that source, but their equality and hash depend
 * on id alone. Enzyme entries can also be looked up by scanning the record file at a URL that
 * AbstractDoc supplies.
 */
package metabolic;

import alg.graph.GraphData;
import alg.graph.GraphEdge;
import alg.graph.GraphNode;

import canvas.AbstractComponent;
import canvas.DrawPane;
import canvas.TextRepository;

import doctype.AbstractDoc;
import doctype.MolDoc;

import draw2d.MOLformat;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import map.EnzMaps;

import util.DNDList;
import util.FileUtils;

public interface DataRepository {
	public abstract class Base implements Comparable,Transferable {
	
		/**
		 * One mapper shared by all entries; EnzData.getMapping uses it.
		 */
		protected static EnzMaps EM = new EnzMaps();
		
		/**
		 * Each index is -1 until a constructor or caller sets it. write passes urlIndex and
		 * molIndex to AbstractDoc.getURL, and fIndex is a position within the source, such as the
		 * line count in searchEnzymeEntry.
		 */
		public short urlIndex = -1;
		public short molIndex = -1;
		public long  fIndex   = -1;
		
		public GraphData gData = null;

		protected String id          = null;
		protected String name        = null;
		protected String info        = null;
		
		public Base(long fIndex, String id, String name) {
			this.fIndex = fIndex;
			this.id       = id;
			this.name     = name;
		}
		
		public Base(String id) {
			this.id = id;
		}
		
		public String   id() { return id; }
		public String name() { return name; }

		public void setId(String id) { this.id = id; }
		public void setName(String name) { this.name = name; }
		
		/**
		 * Returns the text before the first ';', so "a;b" gives "a". A name without ';', or one
		 * that starts with it, is returned whole.
		 */
		public String firstName() {
			int p = name.indexOf(';');
			return p > 0 ? name.substring(0, p) : name;
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(id);
			sb.append(": ");
			sb.append(firstName());
			return sb.toString();
		}

		public int compareTo(Object o) {
			Base b = (Base) o;
			// Combines source and position into one key: urlIndex 2 and fIndex 15 give 20000015.
			// All entries of one source therefore sort before those of the next while fIndex stays
			// under 10000000.
			long i1 = urlIndex*10000000 + fIndex;
			long i2 = b.urlIndex*10000000 + b.fIndex;
			if(i1 > i2) 	  return 1;
			else if(i1 == i2) return 0;
			return -1;
		}

		/**
		 * Equality and hashCode use only id, unlike compareTo, so a hash set and a sorted set can
		 * group the same entries differently.
		 */
		public boolean equals(Object o) {
			return (id().equals(((Base)o).id()));
		}

		public int hashCode() {
			return id().hashCode();
		}

		public abstract String getInfo();
		
		public void setInfo(String info) { this.info = info; }
		
		/**
		 * Writes one record as labelled lines closed by "///".
		 */
		public void write(PrintWriter pw) throws IOException {
			pw.print("URL         ");
			pw.println(AbstractDoc.getURL(urlIndex));
			pw.print("MOLDIR      ");
			pw.println(AbstractDoc.getURL(molIndex));
			pw.print("ENTRY       ");
			pw.println(id);
			pw.print("NAME        ");
			pw.println(name);
			pw.println("///");
			
		}
		
		// Transferable
		public Object getTransferData(DataFlavor flavor) { return this; }
		public DataFlavor[] getTransferDataFlavors() { DataFlavor[] dfs = new DataFlavor[1]; dfs[0] = DNDList.objFlavor; return dfs; }
		/**
		 * Matches any flavor whose presentable name is "Object"; the entry itself is the
		 * transferred data.
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor) { return flavor.getHumanPresentableName().equals("Object"); }

		public abstract AbstractComponent getFigureComponent(DrawPane drawPane);
		public abstract TextRepository.ArmName getTextComponent(DrawPane drawPane);
 	}

	class MolData extends Base {
		
		private static DecimalFormat massFormat = new DecimalFormat("#0.0000;-#");
		
		private double mass;
		
		public MolData(long fIndex, String id, String name, double mass, short urlIndex, short molIndex) {
			super(fIndex, id, name);
			this.mass = mass;
			this.urlIndex = urlIndex;
			this.molIndex = molIndex;
		}
		
		public MolData(long fIndex, String id, String name, MOLformat mF) {
			super(fIndex, id, name);
			this.info = mF.toString();
		}
		
		public String getInfo() { 
			// The MOL text is fetched on the first request and cached in info, while the MOLformat
			// constructor fills info up front.
			if(info == null) { info = AbstractDoc.getMOLString(molIndex, id); }
			return info;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(id);
			sb.append(": ");
			sb.append(firstName());
			sb.append(" (");
			sb.append(massFormat.format(mass));
			sb.append(")");
			return sb.toString();
		}

		public int compareTo(Object o) {
			MolData b = (MolData) o;
			long i1,i2;
			// When MolDoc.massOrder is set, entries sort by mass scaled to five decimals, so 12.5
			// gives 1250000; otherwise they sort by the same source key as Base.
			if(MolDoc.massOrder) {
				i1 = (long)(mass*100000);
				i2 = (long)(b.mass*100000);
			} else {
				i1 = urlIndex*10000000 + fIndex;
				i2 = b.urlIndex*10000000 + b.fIndex;
			}
			if(i1 > i2) 	  return 1;
			else if(i1 == i2) return 0;
			return -1;
		}

		public AbstractComponent getFigureComponent(DrawPane dp) {
			MolFigure mFig = new MolFigure();
			mFig.setData(this);
			GraphNode node = AbstractDoc.IDtoNode.get(id);  // gData renewal
			if(node != null) mFig.setGraphData(node.inf()); 
			return mFig;
		}
		
		public TextRepository.ArmName getTextComponent(DrawPane drawPane) {
			TextRepository.MolName mol = new TextRepository.MolName();
			mol.setData(this);
			return mol;
		}
	}

	class EnzData extends Base {
		
		private String reactions = null;
		
		public EnzData(GraphData gData) {
			super(-1, null, null);
			this.gData = gData;
		}
		
		public EnzData(long fIndex, String id, String name, String info, short urlIndex, short molIndex) {
			super(fIndex, id, name);
			this.info     = info;
			this.urlIndex = urlIndex;
			this.molIndex = molIndex;
		}
		
		public String getInfo() { return info; }

		public LinkedList getMapping(String molId) {
			return EM.mapping(id, molId, AbstractDoc.compHash, false);
		}
		
		public MolData getMolData(String molId) {
			
			// Compounds are looked up by lower-cased id.
			return AbstractDoc.compHash.get(molId.toLowerCase());
		}
		
		public AbstractComponent getFigureComponent(DrawPane drawPane) {
			EnzFigure enz = new EnzFigure();
			enz.setData(this);
			return enz;
		}
		
		public TextRepository.ArmName getTextComponent(DrawPane drawPane) {
			TextRepository.EnzName enz = new TextRepository.EnzName();
			enz.setData(this);
			return enz;
		}
		
		/**
		 * When flag is true, a line matches if it ends with id; when false, if it contains id.
		 * Returns null at the end of input, when the URL is unavailable, or on an IOException.
		 */
		public static EnzData searchEnzymeEntry(String id, boolean flag) {
			try {
				URL url = AbstractDoc.getEnzURL();
				
				if (url  == null) { System.out.println("Cannot access "+url); return null; }
				System.out.println("Access " + url);
				BufferedReader br = new BufferedReader(new InputStreamReader(url.getFile().endsWith(".gz") 
					 ? new GZIPInputStream(url.openStream())
					 : url.openStream()));
				
				// init
				FileUtils.lineCount = 0;

				long idx = -1;
				String name = null;
				String info = null;
				
				while(true) {
					// idx is the line count before this line is read, and it becomes the entry's
					// fIndex.
					idx = FileUtils.lineCount++;
					String line = br.readLine(); 
					if(line == null) { br.close(); return null; }
					line = line.trim();
					// Check entry
					if((flag && line.endsWith(id)) || (! flag && line.indexOf(id) >= 0)) {
						// Name is obtained from the next field
						String name_line = FileUtils.readField("", " ", br);
						// Tabs count as spaces when finding the first gap, so the leading word is
						// dropped: "X\tfoo bar" gives "foo bar".
						name = name_line.substring(name_line.replace('\t', ' ').indexOf(" ")).trim();
						
						// Info is obtained from the field after it
						String reaction_line = FileUtils.readField("", " ", br);
						info = reaction_line.substring(reaction_line.replace('\t', ' ').indexOf(" ")).trim();

						EnzData enz = new EnzData(idx, id, name, info, (short)-1, (short)-1);
						br.close();
						return enz;
					}
					// A line that does not match skips the rest of its record.
					FileUtils.skipUntilSeparator(br);
				}

			} catch (IOException e) { }
			return null;
		}
	}
	
	/**
	 * Holds a list of graph edges and draws as a PathFigure; it has no info text and no text
	 * component.
	 */
	class PathData extends Base {
		
		private List<GraphEdge> paths = null;
		
		public PathData(long fIndex, String id, String name, List<GraphEdge> paths) {
			super(fIndex, id, name);
			this.paths = paths;
		}
		
		public List<GraphEdge> path() { return paths; }
		public void setPath(List<GraphEdge> paths) { this.paths = paths; }

		public String getInfo() { return null; }
		
		public TextRepository.ArmName getTextComponent(DrawPane drawPane) {
			return null;
		}

		public AbstractComponent getFigureComponent(DrawPane drawPane) {
			PathFigure pF = new PathFigure(drawPane);
			pF.setData(this);
			return pF;
		}
		
	}
}

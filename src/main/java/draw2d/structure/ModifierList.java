/*
 * Keeps Pair entries ordered by position and renders them as a name fragment: prefix modifiers in
 * list order, then, after a colon, the suffix text collected from uronate entries and position-2
 * amines.
 */
package draw2d.structure;

import java.util.Vector;

public class ModifierList extends Vector<Pair>
{
	/**
	 * Matches mod by reference and pos exactly; returns -1 if absent.
	 */
	public int indexOf(Sugar.Modifier mod, int pos)
	{
		for(int i=0; i<size(); i++){
			Pair p = get(i);
			if(p.mod==mod && p.pos==pos) return i;
		}
		return -1;
	}

	public Pair add(Sugar.Modifier m, int pos)
	{
		Pair p = new Pair(m, pos);

		// The new pair goes before the first entry with a greater position, so equal positions
		// keep insertion order.
		for(int i=0; i<size(); i++){
			if(get(i).pos>p.pos){
				add(i, p);
				return p;
			}
		}
		add(p);
		return p;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		StringBuffer uronate = new StringBuffer();
		// For example, ACETYLAMINE at 2 followed by URONATE gives "Nacetyl-:amineuronic acid".
		for(int i=0; i<size(); i++){
			Pair p = get(i);
			switch(p.mod){
			case AMBIGUOUS: s.append("?  "); break;
			case ALPHA: s.append("alpha-"); break;
			case BETA: s.append("beta-"); break;
			case D: s.append("D-"); break;
			case L: s.append("L-"); break;
			case AMINE:
				if(p.pos==2) uronate.append("amine");
				else{s.append(p.pos); s.append('-'); s.append("amino-");}
				break;
			case ACYLAMINE:
				if(p.pos==2){ s.append("Nacyl"); uronate.append("amine"); }
				else{s.append(p.pos); s.append('-'); s.append("Nacyl-");}
				break;
			case ACETYLAMINE:
				if(p.pos==2){ s.append("Nacetyl-"); uronate.append("amine"); }
				else{s.append(p.pos); s.append('-'); s.append("Nacetyl-");}
				break;
			case DEOXY: s.append(p.pos); s.append('-'); s.append("deoxy-"); break;
			case OXO: s.append(p.pos); s.append('-'); s.append("oxo-"); break;
			case URONATE: uronate.append("uronic acid"); break;
			default:
				uronate.append("(unknown)"); break;
			}
		}
		if(uronate.length()>0){ s.append(":"); s.append(uronate); }
		return s.toString();
	}
}

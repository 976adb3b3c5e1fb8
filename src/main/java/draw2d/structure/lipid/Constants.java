package draw2d.structure.lipid;

import java.util.TreeMap;

/**
 * Fatty acid chains that the R atoms of a glycerolipid can be instantiated with, and the chain
 * pairs of a few common glycerophospholipid molecular species, from which CompoundAmountMenu
 * offers the chains for each position.
 */
public class Constants {

	/**
	 * {shorthand (carbons:double bonds), common name, carbons, double bonds}. Row 0 stands for no
	 * chain: an assignment of 0 means the position is not instantiated.
	 */
	public static String[][] fattyAcids = {
		{ "R",    "none",                 "0",  "0" },
		{ "12:0", "lauric acid",          "12", "0" },
		{ "14:0", "myristic acid",        "14", "0" },
		{ "16:0", "palmitic acid",        "16", "0" },
		{ "16:1", "palmitoleic acid",     "16", "1" },
		{ "18:0", "stearic acid",         "18", "0" },
		{ "18:1", "oleic acid",           "18", "1" },
		{ "18:2", "linoleic acid",        "18", "2" },
		{ "18:3", "alpha-linolenic acid", "18", "3" },
		{ "20:4", "arachidonic acid",     "20", "4" },
		{ "22:6", "docosahexaenoic acid", "22", "6" },
	};

	/**
	 * Molecular species as {sn-1 chain, sn-2 chain}, each "linkage shorthand": acyl for an ester,
	 * alkenyl for the vinyl ether of a plasmalogen. For example {"acyl 16:0", "acyl 18:1"} is
	 * 1-palmitoyl-2-oleoyl (POPC, POPE).
	 */
	static String[][] species = {
		{ "acyl 16:0",    "acyl 16:0" },
		{ "acyl 16:0",    "acyl 18:1" },
		{ "acyl 16:0",    "acyl 18:2" },
		{ "acyl 16:0",    "acyl 20:4" },
		{ "acyl 16:0",    "acyl 22:6" },
		{ "acyl 18:0",    "acyl 18:1" },
		{ "acyl 18:0",    "acyl 18:2" },
		{ "acyl 18:0",    "acyl 20:4" },
		{ "acyl 18:0",    "acyl 22:6" },
		{ "acyl 18:1",    "acyl 18:1" },
		{ "alkenyl 16:0", "acyl 20:4" },
		{ "alkenyl 18:0", "acyl 20:4" },
		{ "alkenyl 16:0", "acyl 22:6" },
	};

	/**
	 * The chains found at a position, with how many species have each: keys are "linkage
	 * shorthand" as in species, values Float counts.
	 * @param id the lipid; the species are shared by every glycerophospholipid class
	 * @param position 0 or 1, the R atom asked about
	 * @param pairedAssignment the fattyAcids row chosen at the other position; 0 for none, which
	 * leaves it free
	 * @param isAcyl whether the chain chosen at the other position is an acyl chain
	 * @param compareIndex1 the species column read for position 0
	 * @param compareIndex2 the species column read for position 1
	 * @return null when no species fits
	 */
	public static TreeMap obtainLipidLabels(String id, int position, int pairedAssignment, boolean isAcyl,
											int compareIndex1, int compareIndex2) {
		int own = (position == 0) ? compareIndex1 : compareIndex2;
		int other = (position == 0) ? compareIndex2 : compareIndex1;
		String paired = null;
		if (pairedAssignment > 0 && pairedAssignment < fattyAcids.length) {
			paired = (isAcyl ? "acyl " : "alkenyl ") + fattyAcids[pairedAssignment][0];
		}
		TreeMap<String, Float> labels = new TreeMap<String, Float>();
		for (int i = 0; i < species.length; i++) {
			if (paired != null && !species[i][other].equals(paired)) continue;
			Float count = labels.get(species[i][own]);
			labels.put(species[i][own], new Float(count == null ? 1 : count.floatValue() + 1));
		}
		return labels.isEmpty() ? null : labels;
	}
}

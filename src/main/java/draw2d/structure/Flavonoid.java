/*
 * Finds skeletons of two benzene rings (as judged by isBenzeneRing) joined through a three-atom
 * bridge, and records each one as a 16-slot array of atom numbers in the inherited cores list.
 * getCores collects the benzene rings that carry a carbon branch, then calls getOneCore
 * repeatedly. Each call joins two of those rings either through a carbon bridge
 * (getBridgeABandRingB, then registerCore) or, failing that, through an oxygen ring fused to one
 * of them. It also removes the rings it used from two parallel working vectors. rotate and
 * setColor read the stored cores afterwards, so they reflect only the latest getCores call.
 * countMolecules batch-checks .mol files, and printTable and textToHTML turn record lines first
 * into a tab-separated table and then into an HTML table.
 */
package draw2d.structure;

import draw2d.ConnectionTable;
import draw2d.Cycle;
import draw2d.Cycles;
import draw2d.MOLformat;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Vector;

import util.FileUtils;

public class Flavonoid extends Backbone
{
	/**
	 * Type codes for getCores. The non-ALL codes also act as offsets in the fused-ring fallback of
	 * getOneCore, where type t requires the second benzene ring to branch from core[9-t]; ALL
	 * tries slots 6, 7 and 8 instead.
	 */
	private static int ALL = 0;
	private static int NEOFLAVONOID = 1;
	private static int ISOFLAVONOID = 2;
	private static int FLAVONOID = 3;

	/**
	 * Follows the carbon chain starting at the branch bridge[0]-bridge[1] and looks for another
	 * benzene ring whose branch ends at bridge[3]. The found ring is rotated so that its branch
	 * atom comes first.
	 */
	private static Cycle getBridgeABandRingB(int[] bridge, Cycle preC, ConnectionTable t, MOLformat f, Vector<Cycle> ringsA, Vector<int[]> ringABranches)
	{
		// Each of the two nested searches extends the chain by one carbon past the last bond,
		// giving bridge[2] and then bridge[3]; bridge is written in place, so after a null return
		// it still holds the last atoms tried.
		int c[] = getCarbonChains(bridge[0], bridge[1], t, f);
		for(int i=0; i<c.length; i++){
			bridge[2] = c[i];
			int c2[] = getCarbonChains(bridge[1], bridge[2], t, f);
			for(int k=0; k<c2.length; k++){
				bridge[3] = c2[k];
				for(int m=0; m<ringsA.size(); m++){
					Cycle ringB = ringsA.get(m);
					if(ringB!=preC){
						int bbB[] = ringABranches.get(m);
						for(int u=0; u<bbB.length/2; u++)if(bridge[3]==bbB[u*2+1]){
							// bbB holds pairs of [ring atom, branch atom]. A match on the branch
							// atom stores the ring atom in bridge[4], and the rotation puts it
							// first so that registerCore places it in slot 0. The first match in
							// chain order and then list order wins.
							bridge[4] = bbB[u*2];

							while(ringB.getFirst().intValue()!=bbB[u*2]) ringB.rotate();

							return ringB;
						}
					}
				}
			}
		}

		return null;
	}

	private int[] registerCore(Cycle ringC, Cycle ringB, int[] bridge, ConnectionTable t, MOLformat f, Vector<Cycle> ringsA, Vector<int[]> ringABranches)
	{
		// Slots 0-5 take ringB from its attachment atom, and slots 6-8 take the bridge reversed,
		// so slot 6 bonds to ringB and slot 8 bonds to slot 9. Slots 9-14 take ringC from
		// bridge[0]. Both rings are expected to have six atoms.
		int newCore[] = new int[16];	//0-5		6-8	9-14	15
		for(int i=0; i<ringB.size(); i++) newCore[i] = ringB.get(i).intValue();

		//bridge: 0 1 2 3
		newCore[6] = bridge[3];
		newCore[7] = bridge[2];
		newCore[8] = bridge[1];

		for(int i=0; i<ringC.size(); i++)
			newCore[i+9] = ringC.get(i).intValue();

		// Slot 14 is the last atom of ringC, the neighbour of bridge[0] that getOneCore turned
		// toward the oxygen. An ether oxygen is preferred, then a hydroxyl, and slot 15 stays -1
		// when neither is found.
		newCore[15] = getEtherGroup(newCore[14], t, f);
		if(newCore[15]==-1) newCore[15] = getHydroxylGroup(newCore[14], t, f);

		//remove the used rings from the remaining lists
		int idxC = ringsA.indexOf(ringC);
		// Removing the same index from both vectors keeps ringABranches parallel to ringsA; ringC
		// must still be in ringsA, while ringB is looked up first.
		ringsA.remove(idxC);
		ringABranches.remove(idxC);

		int idxB = ringsA.indexOf(ringB);
		if(idxB>=0){
			ringsA.remove(idxB);
			ringABranches.remove(idxB);
		}
		return newCore;
	}

	public Vector<int[]> findCores(MOLformat mol, Cycles cycles, ConnectionTable t)
	{
		return getCores(mol, cycles, t, Flavonoid.ALL);
	}

	/**
	 * Find flavonoid core.
	 * flavonoid core is composed by 16 atom numbers
	 * 0-5 ring B
	 * 6-8 ring C
	 * 9-14 ring A
	 * 15 -OH_4
	 */
	public Vector<int[]> getCores(MOLformat mol, Cycles cycles, ConnectionTable t, int type)
	{
		// cores is replaced, not appended to, on every call.
		cores = new Vector<int[]>();
		if(cycles.size()<2) return cores;

		Vector<Cycle> ringsA = new Vector<Cycle>();
		Vector<int[]> ringABranches = new Vector<int[]>();

		// Only benzene rings with at least one carbon branch enter the working lists, and each
		// ring's branch array sits at the same index as the ring.
		for(Cycle cycle : cycles){
			if(t.isBenzeneRing(cycle, mol)){
				int branches[] = t.getBranches(cycle, "C");

				if(branches.length>0){
					ringsA.add(cycle);
					ringABranches.add(branches);
				}
			}
		}

		int[] coreArray;
		// Every non-null result has removed at least one ring from ringsA, so the loop ends once
		// fewer than two remain or no further core can be built.
		while((coreArray=getOneCore(mol,type, cycles, t,  ringsA, ringABranches))!=null){
			cores.add(coreArray);
		}

		return cores;
	}

	private Object[] getCandidateCRing(MOLformat f, Cycles cycles, ConnectionTable t, Vector<Cycle> remainingRings, Cycle preRing)
	{
		Cycle first = null;
		// A candidate ring must lie outside remainingRings, have six atoms and contain an oxygen;
		// the bit sets, sized to the atom count, give the atoms it shares with preRing.
		BitSet preRingBitSet = preRing.makeBitSet(f.numberOfNodes);
		for(Cycle cycle : cycles){
			if(remainingRings.indexOf(cycle)>=0) continue;
			if(cycle.size()!=6 || t.indexOfAtom(cycle, f, "O")<0) continue;

			BitSet cycleBitSet = cycle.makeBitSet(f.numberOfNodes);
			cycleBitSet.and(preRingBitSet);
			if(cycleBitSet.cardinality()==2){ //found joint ..
				// a1 and a2 are the lower and higher shared atom numbers. The swap leaves an
				// ether-bearing atom in a2, and a fused ring where neither shared atom has an
				// ether group is skipped.
				int a1 = cycleBitSet.nextSetBit(0);
				int a2 = cycleBitSet.nextSetBit(a1+1);
				//check atom's ether group
				if(getEtherGroup(a1, t, f)!=-1){
					int a = a1;
					a1 = a2;
					a2 = a;
				}else if(getEtherGroup(a2, t, f)!=-1){
				}else
					continue;
				// The result is [preRing, fused oxygen ring, other shared atom, ether-bearing
				// shared atom], and getOneCore reads it in that order.
				Object[] result = new Object[4];
				result[0] = preRing;
				result[1] = cycle;
				result[2] = new Integer(a1);
				result[3] = new Integer(a2);
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns a ring that is not among the remaining rings and contains the given atom.
	 */
	private Cycle getCandidateCRing(Cycles cycles, Vector<Cycle> remainingRings, int atomNumber, int[] ringB)
	{
		// Here ringB is the bridge array. The ring must hold the ether oxygen plus bridge[0],
		// bridge[1] and bridge[2], so it closes the bridge back onto the first benzene ring; the
		// first such cycle outside remainingRings wins.
		next: for(Cycle cycle : cycles){
			if(remainingRings.indexOf(cycle)<0 && cycle.indexOf(atomNumber)>=0){
				for(int a=0; a<=2; a++){
					if(cycle.indexOf(ringB[a])<0) continue next;
				}
				return cycle;
			}
		}
		return null;
	}

	/**
	 * Return core and necessary updated data structures. This method changes obj 0's direction and cycles and ringABranches's data.
	 */

	private int[] getOneCore(MOLformat mol, int type, Cycles cycles, ConnectionTable t, Vector<Cycle> ringsA, Vector<int[]> ringABranches)
	{
		// Both vectors hold [ringC, ringB, bridge] triples. candidates holds those whose bridge
		// closes into an oxygen ring, and excludeds holds open bridges with a qualifying oxygen
		// pattern. Nothing leaves ringsA until one triple is registered.
		Vector candidates = new Vector();
		Vector excludeds = new Vector();

		// With fewer than two branched benzene rings no core can form, which also ends the loop in
		// getCores.
		if(ringsA.size()<2) return null;

		for(int i=0; i<ringsA.size(); i++){
			Cycle cycleC = ringsA.get(i);
			int[] cycleCbbCh = ringABranches.get(i);

			for(int l=0; l<cycleCbbCh.length/2; l++){
				int bridge[] = new int[5];
				bridge[0] = cycleCbbCh[l*2];
				bridge[1] = cycleCbbCh[l*2+1];

				Cycle ringB = getBridgeABandRingB(bridge, cycleC, t,  mol, ringsA, ringABranches);

				if(ringB!=null){
					Object[] obj = new Object[3];

					// ringC is first rotated to start at bridge[0], so get(1) and the last atom
					// are its two ring neighbours of that atom.
					int c1 = -1;
					int ether;
					Cycle ringA = null;
					//note that rotation should be for ring-C only at this point.
					while(cycleC.getFirst().intValue()!=bridge[0]) cycleC.rotate();

					//Use "O" at C5
					if((ether=getEtherGroup(cycleC.get(cycleC.size()-1).intValue(), t, mol))!=-1) //o8
						ringA = getCandidateCRing(cycles, ringsA, ether, bridge);
					//Use "O" at C7
					if(ringA==null){
						if((ether=getEtherGroup(cycleC.get(1).intValue(), t, mol))!=-1){ //o8
							// Reversing here moves the ether-bearing neighbour from index 1 to the
							// last position, matching the C5 case, because registerCore takes slot
							// 14 from the last atom.
							cycleC.invert();
							cycleC.rotateReverse();
							ringA = getCandidateCRing(cycles, ringsA, ether, bridge);
						}
					}

					if(ringA!=null){ //found
						obj[0] = cycleC;
						obj[1] = ringB;
						obj[2] = bridge;
						candidates.add(obj);
					}else if((getOxygenGroup(bridge[1], t, mol)!=-1 && getOxygenGroup(bridge[3], t, mol)==-1)
						||(getOxoGroup(bridge[1], t, mol)!=-1 && getOxygenGroup(bridge[3], t, mol)!=-1)){
						//set cycleC direction so that oxy-c7 or oxo-at C7
						if(getHydroxylGroup(cycleC.get(1).intValue(), t, mol)!=-1 //o7
							||(getHydroxylGroup(cycleC.get(cycleC.size()-1).intValue(), t, mol)==-1 && getOxygenGroup(cycleC.get(1).intValue(), t, mol)!=-1)){
							// An open bridge qualifies if bridge[1] has oxygen and bridge[3] has
							// none, or if bridge[1] is oxo and bridge[3] has oxygen. The flip then
							// moves a hydroxyl at index 1 to the last position, or any oxygen at
							// index 1 when the last atom has no hydroxyl.
							cycleC.invert();
							cycleC.rotateReverse();
						}

						// The triple is dropped only when both bridge ends are oxo and neither
						// neighbour of bridge[0] carries oxygen.
						if(!((getOxoGroup(bridge[1], t, mol)!=-1 && getOxoGroup(bridge[3], t, mol)!=-1)
							&&(getOxygenGroup(cycleC.get(1).intValue(), t, mol)==-1 && getOxygenGroup(cycleC.get(cycleC.size()-1).intValue(), t, mol)==-1)))
						{
							obj[0] = cycleC;
							obj[1] = ringB;
							obj[2] = bridge;
							excludeds.add(obj);	//Incomplete data, cannot be used as candidate.
						}
					}
				}
			}
		}
		Object[] obj = null;
		// This is reached only when no branch led to a usable bridge; each benzene ring is then
		// tried for a fused six-atom oxygen ring.
		if(candidates.size()==0 && excludeds.size()==0){
			for(int i=0; i<ringsA.size(); i++){
				Cycle cycleA = ringsA.get(i);
				Object[] objs = getCandidateCRing(mol, cycles, t, ringsA, cycleA);
				if(objs!=null){
					// cycleC holds the benzene ring and ringB holds the fused oxygen ring; shared2
					// is the ether-bearing shared atom.
					Cycle cycleC = (Cycle)objs[0];
					Cycle ringB = (Cycle)objs[1];
					int shared1 = ((Integer)objs[2]).intValue();
					int shared2 = ((Integer)objs[3]).intValue();
					while(cycleC.getFirst().intValue()!=shared1) cycleC.rotate();
					// Both rings are oriented the same way from the shared atom shared1, stepping
					// away from shared2.
					if(cycleC.get(1).intValue()==shared2){
						cycleC.invert();
						cycleC.rotateReverse();
					}

					while(ringB.getFirst().intValue()!=shared1) ringB.rotate();
					if(ringB.get(1).intValue()==shared2){
						ringB.invert();
						ringB.rotateReverse();
					}

					// Slots the oxygen ring cannot fill stay -1, and setColor skips them.
					int[] core = new int[16];
					for(int c=0; c<core.length; c++) core[c] = -1;

					//update core ring B
					if(ringB.size()>=6){
						// For a six-atom ring ordered shared1, x1, x2, x3, x4, shared2, slots 8, 7
						// and 6 get x1, x2 and x3, and slot 15 gets x4, the atom next to the
						// ether-bearing shared atom.
						core[8] = ringB.get(1).intValue();
						core[7] = ringB.get(2).intValue();
						core[6] = ringB.get(3).intValue();
						core[15] = ringB.get(4).intValue();
					}else if(ringB.size()==5){
						core[8] = ringB.get(1).intValue();
						core[7] = ringB.get(2).intValue();
						// A five-atom ring supplies only two bridge atoms, so slot 6 comes from
						// getCarbonChain on slots 8 and 7; if none is found, this benzene ring is
						// skipped.
						core[6] = getCarbonChain(core[8], core[7], t, mol);
						if(core[6]==-1) continue;
						core[15] = ringB.get(3).intValue();
					}
					//update core ring A
					for(int c=0; c<cycleC.size(); c++)
						core[c+9] = cycleC.get(c).intValue();

					//check ring-A and other's ring connection
					for(int j=0; j<ringsA.size(); j++){
						// The core is kept only when another branched benzene ring hangs off the
						// bridge; that ring, rotated to its attachment atom, fills slots 0-5.
						Cycle ringO = ringsA.get(j);
						if(cycleC == ringO) continue;

						int[] branchesO = ringABranches.get(j);

						for(int k=0; k<branchesO.length/2; k++){
							if(type == Flavonoid.ALL){
								// ALL checks slots 6, 7 and 8 in that order. Otherwise the slot is
								// 9-type: ISOFLAVONOID (2) gives slot 7, NEOFLAVONOID (1) gives
								// slot 8 and FLAVONOID (3) gives slot 6.
								for(int a=3; a>0; a--){
									if(core[9-a] != branchesO[k*2+1]) continue;

									//update core ring B
									Cycle ringCinterim = ringsA.get(j);
									int bk = branchesO[k*2];

									while(ringCinterim.getFirst().intValue()!=bk) ringCinterim.rotate();
									for(int m=0;m<ringCinterim.size(); m++){
										core[m] = ringCinterim.get(m).intValue();
									}
									// The oxygen ring was never in ringsA, so only the two benzene
									// rings and their branch arrays leave the working lists;
									// branchesO is matched by array identity.
									int idxC = ringsA.indexOf(cycleC);
									ringsA.remove(idxC);
									ringABranches.remove(idxC);
									ringsA.remove(ringCinterim);
									ringABranches.remove(branchesO);
									return core;
								}
							}else{
								if(core[9-type] != branchesO[k*2+1]) continue;
								//update core ring B
								Cycle ringCinterim = ringsA.get(j);
								int bk = branchesO[k*2];

								while(ringCinterim.getFirst().intValue()!=bk) ringCinterim.rotate();
								for(int m=0;m<ringCinterim.size(); m++){
									core[m] = ringCinterim.get(m).intValue();
								}

								int idxC = ringsA.indexOf(cycleC);
								ringsA.remove(idxC);
								ringABranches.remove(idxC);

								ringsA.remove(ringCinterim);
								ringABranches.remove(branchesO);

								return core;
							} //end else
						} //end for(k ) num of candidate A or B corresponding the atom
					} //end for(j ) candidate in different ring system
				} //if(objs != null)
			} //for(i) candidate
			// No benzene ring produced a matched core, so null stops the loop in getCores.
			return null;
		} // if no candidate and no excluded

		else if(candidates.size()>0){ //found candidates
			if(candidates.size()>1)
			for(int i=0; i<candidates.size(); i++){
				Object[] oi = (Object[])candidates.get(i);
				int[] bridge = (int[])oi[2];
				// Among several triples, those whose bridge[1] and bridge[2] both lack oxygen are
				// dropped while more than one remains, and i-- rechecks the index the next entry
				// shifts into. With three triples where only the last has oxygen, the first two go
				// and the third is kept; the first survivor is then registered.
				if(candidates.size()>1 && getOxygenGroup(bridge[1], t, mol)==-1 && getOxygenGroup(bridge[2], t, mol)==-1){
					candidates.remove(i--);
				}
			}
			obj = (Object[])candidates.get(0); // First one
			return registerCore((Cycle)obj[0], (Cycle)obj[1], (int[])obj[2], t, mol, ringsA, ringABranches);
		}else{
			if(excludeds.size()>0)
			if(excludeds.size()>1)
			for(int i=0; i<excludeds.size(); i++){
				// Excluded triples get the same oxygen filter; this branch runs only when no
				// closed-ring candidate exists.
				Object[] oi = (Object[])excludeds.get(i);
				int[] bridge = (int[])oi[2];
				if(excludeds.size()>1 && getOxygenGroup(bridge[1], t, mol)==-1 && getOxygenGroup(bridge[2], t, mol)==-1){
					excludeds.remove(i--);
				}
			}
			obj = (Object[])excludeds.get(0); // First one
			return registerCore((Cycle)obj[0], (Cycle)obj[1], (int[])obj[2], t, mol, ringsA, ringABranches);
		}
	}
	public boolean rotate(MOLformat mol)
	{
		// Only the first core orients the drawing, through its slots 9, 14 and 12; with no core,
		// false is returned and the super method is not called.
		if(cores.size()==0) return false;
		int[] core = cores.get(0);

		return super.rotateSouthNorthWestDirection(mol, core[9], core[14], core[12]);
	}

	/**
	 * Set the flavonoid core colors of ring A, ring B and ring C.
	 */
	public void setColor(Color[] colors, ConnectionTable t)
	{
		// colors is indexed by atom number; slot 15 takes the ring A colour, and -1 slots are
		// skipped.
		for(int i=0;i<cores.size(); i++){
			int[] core = cores.get(i);

			for(int a=0; a<6; a++){	//ring B
				if(core[a]!=-1) colors[core[a]] = FlavonoidRingBColor;
			}
			for(int a=6; a<9; a++){	//ring C
				if(core[a]!=-1) colors[core[a]] = FlavonoidRingCColor;
			}

			for(int a=9; a<15; a++)	//ring A
				if(core[a]!=-1) colors[core[a]] = FlavonoidRingAColor;

			if(core[15]!=-1) colors[core[15]] = FlavonoidRingAColor;

			// Oxygens bonded to the atoms in slots 8, 10 and 12 are also coloured. Slot 8 is below
			// 9 and so takes the ring C colour, while slots 10 and 12 take the ring A colour.
			int bb[] = {8, 10, 12};
			for(int j=0; j<bb.length; j++){
				int adj[] = t.getAdjs(core[bb[j]]);
				for(int k=0; k<adj.length; k++){
					if(t.getAtom(adj[k]).equals("O")){
						colors[adj[k]] = bb[j]<9?FlavonoidRingCColor:FlavonoidRingAColor;
					}
				}
			}
		}
	}

	public void countMolecules(File dir)
	{
		// The expected type comes from the file name prefix: FLN files are searched as
		// neoflavonoids, FLI files as isoflavonoids and all others as flavonoids. Hits count the
		// files that yield at least one core.
		Vector structures = FileUtils.getFileList(dir, ".mol");
		System.out.println("Total "+structures.size()+" molecules.");
		int fi_total = 0, fi_hit = 0;
		int fln_total = 0, fln_hit = 0;
		int f_total = 0, f_hit = 0;

		Vector flnMissings = new Vector();
		Vector fliMissings = new Vector();
		Vector fMissings = new Vector();

		MOLformat mol;
		for(int i=0; i<structures.size(); i++){
			try{
				mol = new MOLformat();
				try(BufferedReader reader = new BufferedReader(new FileReader((File)structures.get(i)))){
					mol.read(reader);
				}
				String name = ((File)structures.get(i)).getName();
				int type = FLAVONOID;	//F
				if(name.startsWith("FLN")){
					type = NEOFLAVONOID;	//FN
					fln_total++;
				}else if(name.startsWith("FLI")){
					type = ISOFLAVONOID;
					fi_total++;
				}else f_total++;

				ConnectionTable t = new ConnectionTable(mol, false);
				Cycles cycles = t.trimToReducedCycles();
				new ConnectionTable(mol, false).trimBranches();

				// getCores replaces cores, so the check below sees only this file. A file that
				// throws after its total was counted is neither a hit nor listed as missing.
				getCores(mol, cycles, t, type);

				if(cores.size()>0){
					if(type == NEOFLAVONOID) fln_hit++;
					else if(type == ISOFLAVONOID) fi_hit++;
					else f_hit++;
				}else{
					if(type==NEOFLAVONOID)  flnMissings.add(name);
					else if(type==ISOFLAVONOID)  fliMissings.add(name);
					else fMissings.add(name);;
				}
			}catch(Exception e){ e.printStackTrace(); }
		}
		System.out.println("FI "+fi_hit+" / "+fi_total);
		System.out.println(fliMissings);
		System.out.println("FN "+fln_hit+" / "+fln_total);
		System.out.println(flnMissings);
		System.out.println("F  "+f_hit+" / "+f_total);
		System.out.println(fMissings);
	}

	private static String getField(String line, String label, char c)
	{
		// The value runs from the end of label to the next c, or to the end of the line. For
		// "<ID>A1\t<NAME>x y", <ID> gives "A1" and <NAME> gives "x y"; a missing label gives null.
		int idx = line.indexOf(label);
		if(idx<0) return null;
		int nx = line.indexOf(c, idx+1);
		return nx<0?line.substring(idx+label.length()).trim():line.substring(idx+label.length(), nx).trim();
	}

	public static void printTable(Vector<File> files, String outPath)
	{
		String contents = null;
		File outFile = new File(outPath);
		PrintWriter out = null;
		// If the output file cannot be opened, nothing is written and no input is read.
		try{ out = new PrintWriter(new FileWriter(outFile)); }catch(Exception e){ return; }

		for(int i=0; i<files.size(); i++){
			try(BufferedReader reader = new BufferedReader(new FileReader(files.get(i)))){
				String line = null;
				// Only the third line of each file is parsed; files shorter than that, or files
				// that throw, are skipped without notice.
				for(int l=0; l<3; l++) line = reader.readLine();
				if(line!=null){
					String id = getField(line, "<ID>", '\t');
					String cas = getField(line, "<CAS_RN>", '\t');
					String name = getField(line, "<NAME>", '\t');
					String formula = getField(line, "<FORMULA>", '\t');
					String mass = getField(line, "<EXACTMASS>", '\t');
					// mass is cut to at most nine characters.
					if(mass.length()>9) mass = mass.substring(0,9);
					// The column order id, CAS, formula, mass, name is what textToHTML reads as
					// s[0] to s[4].
					out.println(id+'\t'+cas+'\t'+formula+'\t'+mass+'\t'+name);
				}
			}catch(Exception ex){}
		}
		out.flush();
		out.close();
	}

	public static void textToHTML(File textFile, String realPath, String className)
	{
		PrintWriter hWriter=null;
		try{
			// The output path is realPath and className joined with no separator.
			hWriter = new PrintWriter(new FileWriter(realPath+className));
		}catch(Exception e){
			return;
		}

		// A block of key: value header lines and a blank line come before the HTML table.
		hWriter.println("id: "+className);
		hWriter.println("title: "+className);
		hWriter.println("excludeFromNav: False");
		hWriter.println("subject:");
		hWriter.println("description:");
		hWriter.println("contributors:");
		hWriter.println("creators: member");
		hWriter.println("effectiveDate: None");
		hWriter.println("expirationDate: None");
		hWriter.println("language:");
		hWriter.println("rights:");
		hWriter.println("creation_date: 2006/01/19 14:57:03.102 GMT+9");
		hWriter.println("modification_date: 2006/04/05 12:02:12.560 GMT+9");
		hWriter.println("relatedItems:");
		hWriter.println("allowDiscussion: None");
		hWriter.println("Content-Type: text/html");
		hWriter.println();

		hWriter.print("<table cellspacing=\"5\">");
		hWriter.print("<TR><TH>ID</TH><TH>CAS</TH><TH><a href=\"formula\">FORMULA</a></TH><TH><a href=\"mass\">EXACT MASS</a></TH><TH align=\"left\">NAME</TH></TR>");
		try(BufferedReader textReader = new BufferedReader(new FileReader(textFile))){
			String line=null;
			System.out.println(textFile);

			while((line=textReader.readLine())!=null){
				// Each line needs at least five tab-separated fields; otherwise indexing throws,
				// and the catch below prints the error and ends the process. In the CAS column,
				// commas and semicolons become line breaks.
				String[] s = line.split("\t");
				s[1] = s[1].replaceAll(",", "<BR>");
				s[1] = s[1].replaceAll(";", "<BR>");
				hWriter.print("<TR><TD><A HREF=\"http://www.viewer.example/software/FlavonoidViewer/FlavonoidViewer?flavonoidid="+s[0]+"\">"+s[0]+"</A></TD><TD>"+s[1]+"</TD><TD>"+s[2]+"</TD><TD>"+s[3]+"</TD><TD>"+s[4]+"</TD></TR>");

			}
			hWriter.print("</table>");
			hWriter.flush();
			hWriter.close();
		}catch(Exception ex){
			System.out.println(ex); System.exit(0);
		}
	}
}

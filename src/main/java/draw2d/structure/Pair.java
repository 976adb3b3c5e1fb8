/*
 * Pairs a Sugar.Modifier with its position for ModifierList.
 */
package draw2d.structure;

public class Pair
{
	Sugar.Modifier mod;
	int pos;
	Pair(Sugar.Modifier mod, int pos){
		this.mod = mod;
		this.pos = pos;
	}
}

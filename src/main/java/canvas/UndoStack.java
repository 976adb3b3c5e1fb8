package canvas;

import java.util.ArrayList;
import java.util.List;

/**
 * One static ring of snapshots shared by every caller. clear() is the only reset.
 */
final public class UndoStack {
    private static final int STACKSIZE = 50;
    private static List[] symbolL = new ArrayList[STACKSIZE];
    private static int currentIndex = 0;

    public static void store(List symbols) {        // save the information into stack
        List symL = Layer.copyComponents(symbols);   //  symL = copy the selected symbols with their symbol Connections
        // Only the first store after a reset reuses the empty slot 0. Every later store moves one
        // slot forward.
        int idx = (symbolL[currentIndex] == null) ? currentIndex : (currentIndex + 1) % STACKSIZE;
        symbolL[idx] = symL;
        currentIndex = idx;
        // The empty slot after the newest snapshot discards any redo states. Once the ring wraps
        // it also marks the oldest limit, so at most 49 snapshots stay reachable.
        symbolL[(currentIndex + 1) % STACKSIZE] = null;
    }

    /*
        return a copy of the information, keeping the original information in the stack
     */
    public static List undo() {
        // Adding STACKSIZE first keeps the index non-negative when currentIndex is 0.
        int idx = (STACKSIZE + currentIndex - 1) % STACKSIZE;
        if (symbolL[idx] == null)
            return null;
        currentIndex = idx;
        // Hands out a copy, so editing the result leaves the stored snapshot unchanged.
        return Layer.copyComponents(symbolL[currentIndex]);
    }

    public static List redo() {
        int idx = (currentIndex + 1) % STACKSIZE;
        if (symbolL[idx] == null)
            return null;
        currentIndex = idx;
        return Layer.copyComponents(symbolL[currentIndex]);
    }

    public static void clear() {
        for (int k = 0; k < STACKSIZE; k++)
            symbolL[k] = null;
        currentIndex = 0;
    }
}

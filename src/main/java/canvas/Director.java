package canvas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** manages enable/disable state of actions */
public class Director {
	
	/** clipboard */
	private List clipboard = null;
	/** current layer */
	private Layer layer = null;
	/** registered sensitive actions and dialogs, one list per kind */
	private ArrayList[] actionArrays = new ArrayList[8];
	/** the panel to be updated in updateSummaryPanel() */
	private MapOverviewPane sumPanel = null;
	
	/** array index on actionArray */
	private static final int CLIPBOARD = 0;
	/** array index on actionArray */
	private static final int SELECTED = 1;
	/** array index on actionArray */
	private static final int MULTIPLE = 2;
	/** array index on actionArray */
	private static final int UNDO = 3;
	/** array index on actionArray */
	private static final int REDO = 4;
	/** array index on actionArray */
	private static final int DIALOG = 5;
	/** array index on actionArray */
	private static final int TRACE = 6;
	
	/**
	 * Every slot gets an empty list, so registering and refreshing never meet a null list.
	 */
	public Director() {
		for (int i = 0; i < actionArrays.length; ++i)
			actionArrays[i] = new ArrayList();
	}
	
	/** set clipboard and layer */
	public void setup(List clipboard, Layer layer) {
		// clipboard and layer must be set before clipboardChanged, selectedSymbolsChanged,
		// editMode or setAddMode runs, because those read them without a null check.
		this.clipboard = clipboard;
		this.layer = layer;
	}
	/** change layer */
	public void changeLayerTo(Layer layer) {
		// This does not refresh any action. Call selectedSymbolsChanged afterwards if the states
		// should follow the new layer's selection.
		this.layer = layer;
	}
	
	/** add items to the list of the given index */
	private void addSensitiveActions(int index, Object[] items) {
		// Items are appended with no duplicate check, so an item registered twice is simply set
		// twice.
		for (int j = 0; j < items.length; ++j)
			actionArrays[index].add(items[j]);
	}
	
	/** the given actions are re-enabled to be inactive when the clipboard is empty */
	public void addClipboardSensitiveActions(Action[] actions) {
		addSensitiveActions(CLIPBOARD, actions);
	}
	/** the given dialogs are updated with the selection when it changes */
	public void addSelectedSymbolSensitiveDialogs(DialogRepository.MyDialog[] dialogs) {
		addSensitiveActions(DIALOG, dialogs);
	}
	/** the given actions are re-enabled to be inactive when symbol is not selected */
	public void addSelectedSymbolSensitiveActions(Action[] actions) {
		addSensitiveActions(SELECTED, actions);
	}
	/** the given actions are re-enabled to be inactive when a single symbol is selected */
	public void addMultipleSelectionSensitiveActions(Action[] actions) {
		addSensitiveActions(MULTIPLE, actions);
	}
	/** the given actions are re-enabled to be inactive when undo list is empty */
	public void addUndoSensitiveActions(Action[] actions) {
		addSensitiveActions(UNDO, actions);
		// Undo actions start disabled. This also disables every undo action registered earlier.
		enableUndo(false);
	}
	/** the given actions are re-enabled to be inactive when redo list is empty */
	public void addRedoSensitiveActions(Action[] actions) {
		addSensitiveActions(REDO, actions);
		// Redo actions start disabled. This also disables every redo action registered earlier.
		enableRedo(false);
	}
	/** the given actions are re-enabled to be inactive when editing is not active */
	public void addTraceSensitiveActions(Action[] actions) {
		addSensitiveActions(TRACE, actions);
	}
	
	/** add MapOverview Panel */
	public void addSummaryPanel(MapOverviewPane sumPanel) {
		this.sumPanel = sumPanel;
	}

	//enable undo
	protected void enableUndo(boolean tf) {
		for (Iterator i = actionArrays[UNDO].iterator(); i.hasNext();) {
			Action action = (Action)i.next();
			action.setEnabled(tf);
		}
	}
	//enable redo
	protected void enableRedo(boolean tf) {
		for (Iterator i = actionArrays[REDO].iterator(); i.hasNext();) {
			Action action = (Action)i.next();
			action.setEnabled(tf);
		}
	}
	
	/** disable (re-enable) clipboard-sensitive actions when the clipboard is empty (is not empty) */
	public void clipboardChanged() {
		for (Iterator i = actionArrays[CLIPBOARD].iterator(); i.hasNext();) {
			Action action = (Action) i.next();
			action.setEnabled(!clipboard.isEmpty());
		}
	}
	
	/** summary panel をアップデートする */
	public void updateSummaryPanel() {
		// This does nothing until addSummaryPanel has been called.
		if (sumPanel != null) sumPanel.update(layer);
	}
	
	/** disable (re-enable) selected-sensitive actions when no symbols (are) selected,
	 *  enable multiple-selection actions when more than one symbol is selected
	 *  and update visible dialogs with the selection
	 */
	public void selectedSymbolsChanged() {
		// With 0 selected, both kinds are disabled. With 1, only SELECTED actions are enabled.
		// With 2 or more, both kinds are enabled.
		for (Iterator i = actionArrays[SELECTED].iterator(); i.hasNext();) {
			Action action = (Action) i.next();
			action.setEnabled(!layer.getSelected().isEmpty());
		}
		for (Iterator i = actionArrays[MULTIPLE].iterator(); i.hasNext();) {
			Action action = (Action) i.next();
			action.setEnabled(layer.getSelected().size() > 1);
		}
		for (Iterator i = actionArrays[DIALOG].iterator(); i.hasNext();) {
			DialogRepository.MyDialog dialog = (DialogRepository.MyDialog) i.next();
			// Hidden dialogs are skipped, so they keep the old selection until a later change
			// happens while they are visible.
			if (dialog.isVisible()) dialog.update(layer.getSelected());
		}
	}
	/** disable trace-sensitive actions when tracing */
	public void traceMode() {
		for (Iterator i = actionArrays[TRACE].iterator(); i.hasNext();) {
			Action action = (Action) i.next();
			action.setEnabled(false);
		}
	}
	/** re-enable trace-sensitive actions and refresh the other states when editing */
	public void editMode() {
		// This blanket enable runs first, so the clipboard and selection checks below can turn off
		// an action that is also in those lists.
		for (Iterator i = actionArrays[TRACE].iterator(); i.hasNext();) {
			Action action = (Action) i.next();
			action.setEnabled(true);
		}
		clipboardChanged();
		selectedSymbolsChanged();
	}
	/** disable clipboard- and selection-sensitive actions in add mode, refresh them otherwise */
	public void setAddMode(boolean tf) {
		// MULTIPLE actions and dialogs are left unchanged in add mode.
		if (tf) {
			for (Iterator i = actionArrays[CLIPBOARD].iterator(); i.hasNext();) {
				Action action = (Action) i.next();
				action.setEnabled(false);
			}
			for (Iterator i = actionArrays[SELECTED].iterator(); i.hasNext();) {
				Action action = (Action) i.next();
				action.setEnabled(false);
			}
		} else {
			selectedSymbolsChanged();
			clipboardChanged();
		}
	}
}

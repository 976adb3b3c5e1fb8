package util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

import metabolic.DataRepository;

/**
 * A list of search results (DataRepository.Base) whose selected item is dragged out as itself:
 * a Base is its own Transferable, under objFlavor.
 */
public class DNDList extends JList {

    /** flavor of a dragged Base; Base checks it by its presentable name "Object" */
    public static final DataFlavor objFlavor = new DataFlavor(
        DataFlavor.javaJVMLocalObjectMimeType + ";class=" + DataRepository.Base.class.getName(), "Object");

    public DNDList() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setDragEnabled(true);
        setTransferHandler(new TransferHandler() {
            public int getSourceActions(JComponent c) {
                return COPY;
            }

            protected Transferable createTransferable(JComponent c) {
                return (Transferable) getSelectedValue();
            }
        });
    }
}

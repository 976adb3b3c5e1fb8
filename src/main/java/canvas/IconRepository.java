/*
 * Builds one transparent placeholder icon for each editor action or symbol, with the text shown
 * for it as the icon's description. Every constant goes through blank, which palette code also
 * calls directly to make icons for its symbol buttons. Because each icon is empty, the description
 * is the only thing that tells two icons apart.
 */
package canvas;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The icons of the editor's actions and symbols. The project holds no images, so each icon is a
 * blank placeholder; its description is the text the menus, buttons and tooltips show.
 */
public interface IconRepository {
    /**
     * Interface fields are implicitly public, static and final, so each icon below is made once,
     * when the interface is first initialized, and is then shared by every user of the constant.
     */
    ImageIcon ADD_ICON = blank("Add");
    ImageIcon ALIGNBOTTOM_ICON = blank("Align Bottom");
    ImageIcon ALIGNC_ICON = blank("Center");
    ImageIcon ALIGNHORIZONTAL_ICON = blank("Align Horizontal Center");
    ImageIcon ALIGNLEFT_ICON = blank("Align Left");
    ImageIcon ALIGNL_ICON = blank("Left");
    ImageIcon ALIGNRIGHT_ICON = blank("Align Right");
    ImageIcon ALIGNR_ICON = blank("Right");
    ImageIcon ALIGNTOP_ICON = blank("Align Top");
    ImageIcon ALIGNVB_ICON = blank("Bottom");
    ImageIcon ALIGNVC_ICON = blank("Middle");
    ImageIcon ALIGNVERTICAL_ICON = blank("Align Vertical Center");
    ImageIcon ALIGNVT_ICON = blank("Top");
    ImageIcon BOLD_ICON = blank("Bold");
    ImageIcon BRINGFORW_ICON = blank("Bring Forward");
    ImageIcon BRINGFRONT_ICON = blank("Bring to Front");
    ImageIcon CLOSE_ICON = blank("Close");
    ImageIcon COPY_ICON = blank("Copy");
    ImageIcon CUT_ICON = blank("Cut");
    /**
     * The displayed text need not match the constant's name: here DEFAULT_ICON carries "Edit
     * Mode", and MOLECULE_ICON2 further down carries "Exact Mass".
     */
    ImageIcon DEFAULT_ICON = blank("Edit Mode");
    ImageIcon DELETE_ICON = blank("Delete");
    ImageIcon EDIT_ICON = blank("Edit");
    ImageIcon ENZYME_ICON = blank("Insert Reaction");
    ImageIcon EXIT_ICON = blank("Exit");
    ImageIcon FINDA_ICON = blank("Find Next");
    ImageIcon FIND_ICON = blank("Find");
    ImageIcon FLIPH_ICON = blank("Flip Horizontal");
    ImageIcon FLIPV_ICON = blank("Flip Vertical");
    ImageIcon FONTL_ICON = blank("Font Larger");
    ImageIcon FONTS_ICON = blank("Font Smaller");
    ImageIcon GRAPH_ICON = blank("Amount");
    ImageIcon GROUP_ICON = blank("Group");
    ImageIcon HELP_ICON = blank("About");
    ImageIcon INFO_ICON = blank("Info");
    ImageIcon ITALIC_ICON = blank("Italic");
    ImageIcon LOCK_ICON = blank("Lock");
    ImageIcon MAIL_ICON = blank("Contact");
    ImageIcon MOLECULE_ICON = blank("Insert MOL");
    ImageIcon MOLECULE_ICON2 = blank("Exact Mass");
    ImageIcon NEW_ICON = blank("New");
    ImageIcon NORMAL_ICON = blank("Normal");
    ImageIcon OPEN_ICON = blank("Open");
    ImageIcon OPTIONS_ICON = blank("Options");
    ImageIcon PASTE_ICON = blank("Paste");
    ImageIcon PRINT_ICON = blank("Print");
    ImageIcon PROPERTIES_ICON = blank("Properties");
    ImageIcon REDO_ICON = blank("Redo");
    ImageIcon ROTATEAC_ICON = blank("Rotate Anticlockwise");
    ImageIcon ROTATEC_ICON = blank("Rotate Clockwise");
    ImageIcon SAVEAS_ICON = blank("Save As");
    ImageIcon SAVE_ICON = blank("Save");
    ImageIcon SENDBACKW_ICON = blank("Send Backward");
    ImageIcon SENDBACK_ICON = blank("Send to Back");
    ImageIcon SMILE_ICON = blank("Insert SMILES");
    ImageIcon TRACE_ICON = blank("Trace");
    ImageIcon UNDO_ICON = blank("Undo");
    ImageIcon UNGROUP_ICON = blank("Ungroup");
    ImageIcon UNLOCK_ICON = blank("Unlock");
    ImageIcon ZOOMIN_ICON = blank("Zoom In");
    ImageIcon ZOOMOUT_ICON = blank("Zoom Out");

    /**
     * A transparent 16x16 icon carrying the given description.
     */
    static ImageIcon blank(String description) {
        // A new TYPE_INT_ARGB image starts with every pixel zero, including alpha, so the icon is
        // fully transparent. Each call allocates its own image, so no two icons share a pixel
        // buffer. The fixed 16x16 size gives every button the same icon area.
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), description);
    }
}

/*
 * Modal Swing dialog that edits the look, size, font, text, arrows and link of a figure on a
 * DrawPane, with one tab per group. The setComponentProperties, setComponentTextProperty and
 * setComponentArrowProperty methods fill the controls and record the figure's original height and
 * width. The getters turn the current control contents back into colors, stroke, font, size,
 * location, alignment and link. Every control reports to actionPerformed, which passes the dialog
 * itself to draw.applyPropertyChanges for a live preview while visible, applies and closes on OK,
 * and calls restorePropertyChanges and closes on Cancel. The size and scale fields are kept
 * consistent against the recorded base size.
 */
package canvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as the action listener for most of its own controls, so one actionPerformed routes both
 * button presses and live edits.
 */
public class PropertiesDialog 
    extends JDialog implements ActionListener {

    /**
     * Chooses Japanese or English for every label built below.
     */
    private static boolean IS_JP = AbstractComponent.IS_JP;
    /**
     * Tab indices; they match the order in which the constructor adds the tabs, so they double as
     * tpane indices in enableTab and isEnabled.
     */
    public static final int COLORTAB = 0;
    public static final int SIZETAB = 1;
    public static final int FONTTAB = 2;
    public static final int TEXTTAB = 3;
    public static final int LINKTAB = 4;

    /**
     * OK and Cancel are recognised in actionPerformed by comparing the action command to these
     * same constants, so the button commands must be set from them.
     */
    private static final String okString = IS_JP ? "了解" : "OK";
    private static final String  cancelString= IS_JP ? "キャンセル" : "Cancel";
    
    /**
     * Upper limits for typed height and width; the scale listeners use the same limits written as
     * scale times base size over 200000 and 300000.
     */
    private static final int HEIGHT_MAX = 2000;
    private static final int WIDTH_MAX = 3000;

    /**
     * Receives applyPropertyChanges and restorePropertyChanges calls; it is given in the
     * constructor and never replaced.
     */
    private DrawPane draw = null;
    private final JTextField heightField = new JTextField();
    private final JTextField widthField = new JTextField();
    private final JTextField angleField = new JTextField();
    private final JTextField heightScaleField = new JTextField();
    private final JTextField widthScaleField = new JTextField();
    private final JTextField positionXField = new JTextField();
    private final JTextField positionYField = new JTextField();
    private final JTextField linkField = new JTextField(20);
    private final ComboRepository.ColorComboBox fillColorBox = new ComboRepository.ColorComboBox();
    private final ComboRepository.ColorComboBox lineColorBox = new ComboRepository.ColorComboBox();
    private final ComboRepository.ColorComboBox fontColorBox =new ComboRepository.ColorComboBox();
    private final ComboRepository.PatternComboBox linePatternBox = new ComboRepository.PatternComboBox();
    private final ComboRepository.WidthComboBox lineWidthBox = new ComboRepository.WidthComboBox();
    private final ComboRepository.ArrowComboBox sourceArrowBox = new ComboRepository.ArrowComboBox();
    private final ComboRepository.ArrowComboBox targetArrowBox = new ComboRepository.ArrowComboBox();
    /**
     * Arrow size names; a size box's selected index, 0 for normal up to 4 for very large, is what
     * getArrowProperties returns.
     */
    private final String[] arrowSize= {
        IS_JP ? "普通" : "normal",
        IS_JP ? "とても小さい" : "very small",
        IS_JP ? "小さい" : "small", 
        IS_JP ? "大きい" : "large", 
        IS_JP ? "とても大きい" : "very large" 
    };
    private final JComboBox sourceSizeBox = new JComboBox(arrowSize);
    private final JComboBox targetSizeBox = new JComboBox(arrowSize);
    /**
     * The family chosen here is passed unchanged as the name of the Font built in getFont.
     */
    private final JComboBox fontFamilyBox = 
        new JComboBox(new String[] {"Serif", "SansSerif", "Dialog","DialogInput","Monospaced"});
    private final JComboBox fontSizeBox = new JComboBox();
    /**
     * Holds the plain, bold and italic radio buttons, whose action commands are the Font style
     * constants as text.
     */
    private ButtonGroup fontStyleButton = null;
    /**
     * Six alignment buttons: indices 0 to 2 are horizontal left, center, right, and 3 to 5 are
     * vertical top, center, bottom.
     */
    private JToggleButton [] alignButtons = null;
    private JTextArea textArea = null;
    /**
     * Base size taken from the outline in setComponentProperties; edits never change it, so
     * percentages and fixed-ratio results are always relative to the original figure.
     */
    private int height = 0, width = 0;
    private int posX = 0, posY = 0;
    /**
     * Last angle loaded; it is the fallback when the angle field cannot be parsed.
     */
    private int angle = 0;

    /**
     * When ticked, height edits also drive width, and its change listener disables the width
     * fields.
     */
    private final JCheckBox fixedRatio =new JCheckBox();
    /**
     * Ticking it stores the current dialog values as defaults; any other control's action clears
     * the tick again.
     */
    private final JCheckBox defaultCB =new JCheckBox
        (IS_JP ? "これらの値を規定値に設定" : "Set these values as default.",false);

    /**
     * Package-visible so code in the same package can reach the tabs directly.
     */
    JTabbedPane tpane = new JTabbedPane();
    private JPanel colorPanel = new JPanel(false);
    private JPanel sizePanel = new JPanel(false);
    private JPanel fontPanel = new JPanel(false);
    private JPanel textPanel = new JPanel(false);
    private JPanel linkPanel = new JPanel(false);

    /**
     * Adds a label and then the component, so a two-column GridLayout pairs each label with its
     * control; the control reports to this dialog.
     */
    private void addRow(JComponent container, String key, JComboBox comp){
        container.add(new JLabel(key));
        container.add(comp);
        comp.addActionListener(this);
    }

    /**
     * Same label-then-control pattern for buttons and check boxes, also reporting to this dialog.
     */
    private void addRow(JComponent container, String key, AbstractButton comp){
        container.add(new JLabel(key));
        container.add(comp);
        comp.addActionListener(this);
    }

    /**
     * Puts two combo boxes side by side in one cell so a single label covers both, such as arrow
     * shape and arrow size.
     */
    private void addRow(JComponent container, String key, JComboBox c1, JComboBox c2){
        container.add(new JLabel(key));
        JPanel pn = new JPanel(false);
        pn.setLayout(new GridLayout(1,2));
        pn.add(c1);
        pn.add(c2);
        container.add(pn);
        c1.addActionListener(this);
        c2.addActionListener(this);
    }

    /**
     * Text field row with a caller-chosen listener; the numeric fields use it to check input
     * before calling actionPerformed(null). The field is right-aligned.
     */
    private void addRow(JComponent np, String key,JTextField field,ActionListener al){
        np.add(new JLabel(key));
        np.add(field);
        field.setHorizontalAlignment(JTextField.TRAILING);
        field.addActionListener(al);
    }

    /**
     * Builds all five tabs and the button row; the dialog is modal, so showing it blocks the
     * caller until OK or Cancel disposes it.
     */
    public PropertiesDialog(final Frame fr, final DrawPane canvas) {
	super(fr);
        draw = canvas;
	setTitle(IS_JP ? "プロパティ" : "Properties");
        setModal(true);

	// ... Create a content pane, set layout
	getContentPane().setLayout(new BorderLayout());

	// ... Add the tabbed pane to this panel.
	getContentPane().add(tpane, "Center");

	JPanel buttonPanel = new JPanel(false);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(defaultCB);
        buttonPanel.add(Box.createHorizontalGlue());
        // setDefaultTo receives the values as they stand at the moment of ticking; unticking
        // passes nulls.
        defaultCB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    JCheckBox cb = (JCheckBox) event.getSource();
                    if(cb.isSelected())
                        AbstractComponent.setDefaultTo(getFillColor(),getLineColor(), getMyStroke(),getFontColor(),getFont());
                    else 
                        AbstractComponent.setDefaultTo(null,null,null,null,null);
                }
            });
        

	JButton okButton = new JButton(okString);
	JButton cancelButton= new JButton(cancelString);
	
	// The action command is set to the same constant object that actionPerformed compares against.
	okButton.setActionCommand(okString);
	okButton.addActionListener(this);
	okButton.setMnemonic('o');
	cancelButton.setActionCommand(cancelString);
	cancelButton.addActionListener(this);
	cancelButton.setMnemonic('c');

	buttonPanel.add(okButton);
	buttonPanel.add(cancelButton);

	getContentPane().add(buttonPanel, "South");
        
	tpane.addTab(
            IS_JP ? "色と線種" : "Color and Line", colorPanel);
        colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.Y_AXIS));
        JPanel fillColorPanel = new JPanel(false);
        fillColorPanel.setLayout(new GridLayout(0,2));
	fillColorPanel.setBorder(new TitledBorder(IS_JP ? "背景" : "Background"));
        colorPanel.add(fillColorPanel);
        addRow(fillColorPanel, 
               IS_JP ? "色:" : "Color:", fillColorBox);

        JPanel lineColorPanel = new JPanel(false);
        lineColorPanel.setLayout(new GridLayout(3,2));
	lineColorPanel.setBorder(new TitledBorder(IS_JP ? "線" : "Line"));
        colorPanel.add(lineColorPanel);
        addRow(lineColorPanel,
               IS_JP ? "色:" : "Color:", lineColorBox);
      
        addRow(lineColorPanel,
               IS_JP ? "パターン" : "Pattern:",linePatternBox);
        
        addRow(lineColorPanel,
               IS_JP ? "線幅" : "Width:",lineWidthBox);

        JPanel arrowPanel = new JPanel(false);
        arrowPanel.setLayout(new GridLayout(2,2));
	arrowPanel.setBorder(new TitledBorder(IS_JP ? "矢印" : "Arrow"));
        colorPanel.add(arrowPanel);
        addRow(arrowPanel, 
               IS_JP ? "出発点" : "source:", sourceArrowBox, sourceSizeBox);

        addRow(arrowPanel, 
               IS_JP ? "到達点" : "target:", targetArrowBox, targetSizeBox);
        // Arrow controls start disabled and are only turned on through enableArrowOptions.
        sourceArrowBox.setEnabled(false);
        targetArrowBox.setEnabled(false);
        sourceSizeBox.setEnabled(false);
        targetSizeBox.setEnabled(false);
        colorPanel.add(Box.createVerticalGlue());

	tpane.addTab(
            IS_JP ? "大きさ" : "Size", sizePanel);
        sizePanel.setLayout(new BoxLayout(sizePanel, BoxLayout.Y_AXIS));

        JPanel sizeAnglePanel = new JPanel(false);
        // Three label-field pairs fill six of the eight cells; the glue below takes one more.
        sizeAnglePanel.setLayout(new GridLayout(2,4));
	sizeAnglePanel.setBorder(new TitledBorder
            (IS_JP ? "大きさと角度" : "Size and Angle"));
        sizePanel.add(sizeAnglePanel);
        addRow(sizeAnglePanel,
               IS_JP ? " 高さ：" : "Height:", heightField,
                new ActionListener() {
                    // Checks a typed height, keeps the scale and, with fixed ratio, the width in
                    // step, then previews.
                    public void actionPerformed(ActionEvent e) {
                        String text = heightField.getText();
                        int v = height;
                        try { 
                            // Decimals are accepted and truncated, so "150.9" becomes 150.
                            v = (int) Float.parseFloat(text); 
                            // Zero, negative or unparsable input falls back to the base height;
                            // values above HEIGHT_MAX are clamped to it.
                            if(v<=0) v = height;
                            else if(v>HEIGHT_MAX) v = HEIGHT_MAX; 
                        }
                        catch(NumberFormatException nfe) { v = height; }
                        heightField.setText(String.valueOf(v));
                        // Integer percentage of the base height, e.g. base 200 and input 300 give
                        // 300*100/200 = 150.
                        if(height > 0) heightScaleField.setText
                            (String.valueOf(v*100/height));
                        // With base 200x100 and input 300, the width becomes 300*100/200 = 150 and
                        // the width scale 150, keeping the original proportions.
                        if(height > 0 && fixedRatio.isSelected()){
                            widthField.setText
                                (String.valueOf(v*width/height));
                            widthScaleField.setText
                                (String.valueOf(v*100/height));
                        }
                        // A null event tells actionPerformed to apply the values without closing
                        // the dialog.
                        PropertiesDialog.this.actionPerformed(null);
                    }});   
        addRow(sizeAnglePanel,
               IS_JP ? " 幅：" : " Width:", widthField,
                new ActionListener() {
                    // Mirror of the height listener for width, clamped to WIDTH_MAX, updating
                    // height when the ratio is fixed.
                    public void actionPerformed(ActionEvent e) {
                        String text = widthField.getText();
                        int v = width;
                        try 
                        { 
                            v = (int) Float.parseFloat(text); 
                            if(v<=0) v = width;
                            else if(v>WIDTH_MAX) v = WIDTH_MAX; 
                        }
                        catch(NumberFormatException nfe) { v=width;}
                        widthField.setText(String.valueOf(v));
                        if(width > 0) widthScaleField.setText
                            (String.valueOf(v*100/width));
                        // Only reachable through Enter in the width field while it is enabled,
                        // which the fixed-ratio listener prevents once the box is ticked.
                        if(width > 0 && fixedRatio.isSelected()){
                            heightField.setText
                                (String.valueOf(v*height/width));
                            heightScaleField.setText
                                (String.valueOf(v*100/width));
                        }
                        PropertiesDialog.this.actionPerformed(null);
                    }});   
        addRow(sizeAnglePanel,
               IS_JP ? " 角度：" : " Angle:", angleField,
                new ActionListener() {
                    // Angle input is truncated to an integer and reduced modulo 360, e.g. 370
                    // becomes 10; Java's remainder keeps the sign, so -30 stays -30.
                    public void actionPerformed(ActionEvent e) {
                        String text = angleField.getText();
                        int v = angle;
                        try { 
                            v = (int) Float.parseFloat(text);
                        }
                        catch(NumberFormatException nfe) {v=angle;}
                        angleField.setText(String.valueOf(v%360));
                        PropertiesDialog.this.actionPerformed(null);
                    }});    
        // Fills one of the eight grid cells so the layout stays two rows of four.
        sizeAnglePanel.add(Box.createHorizontalGlue());
       
        JPanel locationPanel = new JPanel(false);
        locationPanel.setLayout(new GridLayout(1,4));
	locationPanel.setBorder(new TitledBorder
            (IS_JP ? "位置" : "Location"));
        sizePanel.add(locationPanel);
       addRow(locationPanel,
               IS_JP ? " Ｘ座標：" : "  X:", positionXField, this);
       addRow(locationPanel,
               IS_JP ? " Ｙ座標：" : "  Y:", positionYField, this);

       
        JPanel scalePanel = new JPanel(false);
        scalePanel.setLayout(new GridLayout(2,4));
	scalePanel.setBorder(new TitledBorder
            (IS_JP ? "縮尺" : "Scale"));
        sizePanel.add(scalePanel);
       addRow(scalePanel, 
               IS_JP ? " 高さ（％）" : " Height(%):", heightScaleField,
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // A percentage that is zero, negative, unparsable, or would make the
                        // height exceed 2000 (v*height above 200000) resets to 100.
                        String text = heightScaleField.getText();
                        float v = 0;
                        try 
                        { 
                            v = Float.parseFloat(text); 
                            if(v<=0) v = 100;
                            else if(v*height>200000) v = 100; 
                        }
                        catch(NumberFormatException nfe) {v=100;}
                        // Float text such as "150.0" is written back, which getFigureHeight can
                        // parse again.
                        heightScaleField.setText(String.valueOf(v));
                        // Height follows the scale, e.g. base 80 at 150% gives (int)(80*1.5) =
                        // 120.
                        heightField.setText(String.valueOf((int)(height*v/100)));
                        // With a fixed ratio both axes take the same percentage, so the original
                        // proportions are kept.
                        if(fixedRatio.isSelected()){
                            widthScaleField.setText(String.valueOf(v));
                            widthField.setText(String.valueOf((int)(width*v/100)));
                        }
                        PropertiesDialog.this.actionPerformed(null);
                    }});   
        addRow(scalePanel, 
               IS_JP ? " 幅（％）" : " Width(%):", widthScaleField,
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String text = widthScaleField.getText();
                        float v = 0;
                        try 
                        { 
                            v = Float.parseFloat(text); 
                            // Same checks as the height scale, with a limit of 3000 for the
                            // resulting width.
                            if(v<=0) v = 100;
                            else if(v*width>300000) v = 100; 
                        }
                        catch(NumberFormatException nfe) {v=100;}
                        widthScaleField.setText(String.valueOf(v));
                        widthField.setText(String.valueOf((int)(width*v/100)));
                        // Copies the width percentage to the height so both axes scale together.
                        if(fixedRatio.isSelected()){
                            heightScaleField.setText(String.valueOf(v));
                            heightField.setText(String.valueOf((int)(height*v/100)));
                        }
                        PropertiesDialog.this.actionPerformed(null);
                    }});   
        addRow(scalePanel,
               IS_JP ? " 比率を固定" : "Fix ratio", fixedRatio);
        scalePanel.add(Box.createHorizontalGlue());

        // While the ratio is fixed, width is only set through the height fields, so both width
        // fields are disabled.
        fixedRatio.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    JCheckBox c = (JCheckBox) e.getSource();
                    boolean b = (!c.isSelected());
                    widthField.setEnabled(b);
                    widthScaleField.setEnabled(b);
                }});
        sizePanel.add(Box.createVerticalGlue());

	tpane.addTab(
            IS_JP ? "フォント" : "Font",fontPanel);
        fontPanel.setLayout(new BoxLayout(fontPanel, BoxLayout.Y_AXIS));

        JPanel fontAttrPanel = new JPanel(false);
	fontPanel.add(fontAttrPanel);

        fontAttrPanel.setLayout(new GridLayout(3,2));
	fontAttrPanel.setBorder(new TitledBorder(
            IS_JP ? "フォント" : "Font"));
       // Sizes 0 to 69 are added in order, so an item's index equals its size;
       // setComponentProperties relies on this.
       for(int fnt = 0;fnt<70;++fnt){
            fontSizeBox.addItem(new Integer(fnt));
        }
       addRow(fontAttrPanel, 
               IS_JP ? "種類：" : "Family:", fontFamilyBox);
       addRow(fontAttrPanel, 
               IS_JP ? "大きさ：" : "Size:", fontSizeBox);
       addRow(fontAttrPanel, 
               IS_JP ? "色：" : "Color:", fontColorBox);
        

        JRadioButton normal = new JRadioButton(
            IS_JP ? "通常" : "plain");
        // getFont parses this command back into the style, so it must stay a Font style constant
        // in text form.
        normal.setActionCommand(String.valueOf(Font.PLAIN)); 
        normal.setSelected(true); 
        normal.addActionListener(this);
        JRadioButton bold = new JRadioButton(
            IS_JP ? "ボールド" : "bold");
        bold.setActionCommand(String.valueOf(Font.BOLD)); 
        bold.addActionListener(this);
        JRadioButton italic= new JRadioButton(
            IS_JP ? "イタリック" : "italic");
        italic.setActionCommand(String.valueOf(Font.ITALIC)); 
        italic.addActionListener(this);

        fontStyleButton = new ButtonGroup();
        // Notice that a ButtonGroup does *not* add the buttons to the pane
        // so we must add them in for appearance.
        fontStyleButton.add(normal);
        fontStyleButton.add(bold);
        fontStyleButton.add(italic);

    JPanel fontStylePanel= new JPanel(false);
    fontStylePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    fontStylePanel.add(normal);
    fontStylePanel.add(bold);
    fontStylePanel.add(italic);

    fontPanel.add(fontStylePanel);
    fontPanel.add(Box.createVerticalGlue());
    
    
	tpane.addTab(
            IS_JP ? "テキスト" : "Text", textPanel);
        textPanel.setLayout(new BorderLayout());
        
        JPanel alignPanel = new JPanel(false);
        alignPanel.setLayout(new BoxLayout(alignPanel, BoxLayout.X_AXIS));
	alignPanel.setBorder(new TitledBorder
            (IS_JP ? "位置揃え" : "Alignment"));
        textPanel.add(alignPanel, BorderLayout.NORTH);
        JPanel xyPanel = new JPanel(false);
        xyPanel.setLayout(new GridLayout(2,1));
        xyPanel.add(new JLabel
                    (IS_JP ? "Ｘ方向" : "X direction "));
        xyPanel.add(new JLabel
                    (IS_JP ? "Ｙ方向" :"Y direction "));
        alignPanel.add(xyPanel);
        alignPanel.add(Box.createHorizontalGlue());

        JPanel alignPanelX = new JPanel(false);
        alignPanelX.setLayout(new GridLayout(2, 3));
        alignPanel.add(alignPanelX);
        // Filled in the order left, center, right, top, center, bottom; getTextAlignments and
        // setComponentTextProperty depend on these positions.
        alignButtons = new JToggleButton[6];

        ButtonGroup bg1 = new ButtonGroup();
        JToggleButton alignLeft = new JToggleButton
            (IS_JP ? "左" : "Left", IconRepository.ALIGNL_ICON);
        alignLeft.addActionListener(this);
        bg1.add(alignLeft);
        alignPanelX.add(alignLeft);
        alignButtons[0] = alignLeft;
        JToggleButton alignCenter = new JToggleButton
            (IS_JP ? "中央" : "Center", IconRepository.ALIGNC_ICON);
        alignCenter.addActionListener(this);
        bg1.add(alignCenter);
        alignPanelX.add(alignCenter);
        alignButtons[1] = alignCenter;
        JToggleButton alignRight = new JToggleButton
            (IS_JP ? "右" : "Right", IconRepository.ALIGNR_ICON);
        alignRight.addActionListener(this);
        bg1.add(alignRight);
        alignPanelX.add(alignRight);
        alignButtons[2] = alignRight;

        ButtonGroup bg2 = new ButtonGroup();
        JToggleButton alignTop = new JToggleButton
            (IS_JP ? "上" : "Top", IconRepository.ALIGNVT_ICON);
        alignTop.addActionListener(this);
        bg2.add(alignTop);
        alignPanelX.add(alignTop);
        alignButtons[3] = alignTop;
        JToggleButton alignYCenter = new JToggleButton
            (IS_JP ? "中" : "Center", IconRepository.ALIGNVC_ICON);
        alignYCenter.addActionListener(this);
        bg2.add(alignYCenter);
        alignPanelX.add(alignYCenter);
        alignButtons[4] = alignYCenter;
        JToggleButton alignBottom = new JToggleButton
            (IS_JP ? "下" : "Bottom", IconRepository.ALIGNVB_ICON);
        alignBottom.addActionListener(this);
        bg2.add(alignBottom);
        alignPanelX.add(alignBottom);
        alignButtons[5] = alignBottom;

        textArea = new JTextArea();
	textArea.setBorder(new TitledBorder
            (IS_JP ? "テキスト" : "Text"));
        JScrollPane sp = new JScrollPane(textArea);
        textPanel.add(sp, BorderLayout.CENTER);

        JPanel textControl = new JPanel(false);
        textControl.setLayout(new FlowLayout(FlowLayout.RIGHT));
        JButton textApply = new JButton
            (IS_JP ? "テキスト編集を反映" : "Apply text edit");
        // The button reports to this dialog, so pressing it while visible applies the edited text
        // together with the other values.
        textApply.addActionListener(this);
        textControl.add(textApply);
        textPanel.add(textControl, BorderLayout.SOUTH);

        tpane.addTab
            (IS_JP ? "リンク" : "Link", linkPanel);
        linkPanel.setLayout(new BoxLayout(linkPanel, BoxLayout.Y_AXIS));

        linkField.setHorizontalAlignment(JTextField.LEADING);
        JPanel mapPanel = new JPanel(false);
        addRow(mapPanel, 
               IS_JP ? "ＨＴＴＰまたはマップのアドレス" : "http or map address", linkField, this);
	// Only the English title has text.
	mapPanel.setBorder(new TitledBorder(IS_JP ? "" : "Link"));
        linkPanel.add(mapPanel);
    }

    /**
     * Reads the colors through the ComboRepository boxes' own getColor.
     */
    public Color getFillColor(){
        return  fillColorBox.getColor();
    }
    public Color getLineColor(){
        return  lineColorBox.getColor();
    }
    public Color getFontColor(){
        return  fontColorBox.getColor();
    }
    /**
     * Expects the width and pattern boxes to hold Integer items and builds the stroke from them.
     */
    public LineStroke getMyStroke(){
        return LineStroke.getStroke((Integer)(lineWidthBox.getSelectedItem()),(Integer)(linePatternBox.getSelectedItem()));
    }
    /**
     * Builds a new Font from the selected family, style and size.
     */
    public Font getFont(){
        int size = ((Integer)(fontSizeBox.getSelectedItem())).intValue();
        // A style is always selected because plain is selected at construction and a ButtonGroup
        // keeps one selection once set.
        int style = Integer.parseInt(fontStyleButton.getSelection().getActionCommand());
        String family = (String) fontFamilyBox.getSelectedItem();
        return new Font(family, style, size);
    }
    /**
     * Returns 0 when the angle field cannot be parsed.
     */
    public int getAngle(){
        try {
            return (int) Float.parseFloat(angleField.getText());
        }
        catch (Exception e) { return 0;}
    }
    /**
     * Reads the position from the text fields; a field that does not parse as a number makes the
     * result null.
     */
    public Point2D.Float getObjectLocation(){
        try {
            return new Point2D.Float
                (Float.parseFloat(positionXField.getText()), 
                 Float.parseFloat(positionYField.getText()));
        }
        catch (Exception e) { return null;}
    }
    /**
     * Width becomes x and height y; a non-integer or empty field gives null rather than an
     * exception.
     */
    public Point2D.Float getObjectSize(){
        try {
            return new Point2D.Float
                (Integer.parseInt(widthField.getText()), 
                 Integer.parseInt(heightField.getText()));
        }
        catch (Exception e) { return null;}
    }
    public void setFixedRatio(boolean b){
        fixedRatio.setSelected(b);
    }
    public boolean getFixedRatio(){
        return fixedRatio.isSelected();
    }
    /**
     * Height derived from the scale field rather than the height field: base 80 with "150.0" gives
     * 80*1.5 = 120. Unparsable scale counts as 100%.
     */
    public float getFigureHeight(){
        float s = 0;
        try {
            s =  Float.parseFloat
                (heightScaleField.getText())/ 100;
        }
        catch(NumberFormatException nfe) {s=1;}
        return height * s;
    }
    /**
     * Same derivation for width from the width scale field and the base width.
     */
    public float getFigureWidth(){
        float s = 0;
        try {
            s =  Float.parseFloat
                (widthScaleField.getText())/ 100;
        }
        catch(NumberFormatException nfe) {s=1;}
        return width  * s;
    }
    /**
     * An empty link field gives null, so callers see "no link" instead of an empty string.
     */
    public String getLink(){
        String map = linkField.getText();
        if(map!=null && map.length()>0)
            return map;
        return null;
    }

    /**
     * Loads a figure's current values, resets both scales to 100 and records the outline size as
     * the base for later edits. A null stroke or font leaves those controls as they were; the
     * outline must not be null.
     */
    public void setComponentProperties(Color fillColor, Color linecolor,  Color fontColor,
				       LineStroke stroke, Font font, int angle, 
				       Rectangle2D.Float outline, boolean ratio,
				       String map){
        // Action events these setters trigger reach actionPerformed, which previews nothing while
        // the dialog is hidden.
        lineColorBox.setColor(linecolor) ;
        fillColorBox.setColor(fillColor);
        fontColorBox.setColor(fontColor);
        if(stroke!=null){
            lineWidthBox.setSelectedIndex(stroke.getWidthIndex());
            linePatternBox.setSelectedIndex(stroke.getPatternIndex());
        }
        if(font!=null){
            fontFamilyBox.setSelectedItem(font.getName());
            // Selects by index, which equals the size; a font size outside 0 to 69 is outside the
            // box's range.
            fontSizeBox.setSelectedIndex(font.getSize());
            // Selects the style button whose command matches the font's style number; a combined
            // style such as bold italic matches none, leaving the previous choice.
            for (java.util.Enumeration<AbstractButton> e = fontStyleButton.getElements(); e.hasMoreElements();) {
                AbstractButton button = e.nextElement();
                if (button.getActionCommand().equals(String.valueOf(font.getStyle()))) button.setSelected(true);
            }
        }
        // Stored as the fallback for unparsable angle input.
        this.angle = angle;
        angleField.setText(String.valueOf(angle));
        // Fractional outline values are truncated to whole pixels.
        height= (int) outline.height;
        heightField.setText(String.valueOf(height));
        heightScaleField.setText("100");
        width= (int) outline.width;
        widthField.setText(String.valueOf(width));
        widthScaleField.setText("100");
        posX= (int) outline.x;
        positionXField.setText(String.valueOf(posX));
        posY= (int) outline.y;
        positionYField.setText(String.valueOf(posY));
        // Setting the box also fires its change listener, enabling or disabling the width fields
        // to match.
        fixedRatio.setSelected(ratio);
        linkField.setText(map);
    }

    public String getText(){
        return   textArea.getText();
    }
    /**
     * Maps a selected button to 0, 0.5 or 1 by its position within its group, e.g. right gives
     * .5f*2 = 1. A group with no selection yields 0.
     */
    public float [] getTextAlignments(){
        float [] alignment = new float[2];
        for(int i=0;i<3;++i){
            if(alignButtons[i].isSelected())
                alignment[0] = .5f*i; 
        }
        for(int i=3;i<6;++i){
           if(alignButtons[i].isSelected())
               alignment[1] = .5f*(i-3); 
       }
        return alignment;
    }
    /**
     * Inverse of getTextAlignments: x and y are expected to be 0, 0.5 or 1, e.g. x = 0.5 selects
     * index round(1) = 1, the center button.
     */
    public void setComponentTextProperty(String t, float x, float y){
        textArea.setText(t);
        alignButtons[Math.round(x/.5f)].setSelected(true);
        alignButtons[Math.round(y/.5f)+3].setSelected(true);
    }
    /**
     * Returns source shape, target shape, source size and target size, in that order, as combo box
     * indices.
     */
    public int [] getArrowProperties(){
        int [] tmp = new int[4];
        tmp[0]= sourceArrowBox.getSelectedIndex();
        tmp[1]= targetArrowBox.getSelectedIndex();
        tmp[2]= sourceSizeBox.getSelectedIndex();
        tmp[3]= targetSizeBox.getSelectedIndex();
        return tmp;
    }
    /**
     * Takes the same four indices in the order getArrowProperties returns them.
     */
    public void setComponentArrowProperty(int i, int j, int k, int l){
        sourceArrowBox.setSelectedIndex(i);
        targetArrowBox.setSelectedIndex(j) ;
        sourceSizeBox.setSelectedIndex(k) ;
        targetSizeBox.setSelectedIndex(l) ;
    }
    /**
     * Turns the four arrow controls on or off together.
     */
    public void enableArrowOptions(boolean b){
        sourceArrowBox.setEnabled(b);
        sourceSizeBox.setEnabled(b);
        targetArrowBox.setEnabled(b);
        targetSizeBox.setEnabled(b);
    }
    /**
     * Reports whether a group can be edited; an unknown value gives false.
     */
    public boolean isEnabled(int field){
        switch(field){
        case COLORTAB:
            return tpane.isEnabledAt(COLORTAB);
        case SIZETAB:
            // The size group is judged by the height field because enableTab toggles those fields
            // as well as the tab.
            return heightField.isEnabled();
       case FONTTAB:
            return tpane.isEnabledAt(FONTTAB);
       case TEXTTAB:
            return tpane.isEnabledAt(TEXTTAB);
       case LINKTAB:
            return tpane.isEnabledAt(LINKTAB);
        default: return false;
        }
    }
    /**
     * Indices beyond the tab count are ignored for the tabs. Enabling a tab also selects it, so
     * among several enabled tabs the last one enabled is shown.
     */
    public void enableTab(int field, boolean b){
        if(field< tpane.getTabCount()){
            tpane.setEnabledAt(field, b);
            if(b) tpane.setSelectedIndex(field);
        }
        // Also toggles the size, angle and position fields; the scale fields stay as they are.
        if(field==SIZETAB){
            heightField.setEnabled(b);
        widthField.setEnabled(b);
        angleField.setEnabled(b);
        positionXField.setEnabled(b);
        positionYField.setEnabled(b);
        }
     }

    /**
     * A null event comes from the numeric field listeners and only previews. Any real event first
     * clears the defaults tick; AbstractButton.setSelected fires no action event, so defaults
     * already stored stay set.
     */
    public void actionPerformed(final ActionEvent event) {
	if(event==null){
            draw.applyPropertyChanges(this);
        }
        else {
            defaultCB.setSelected(false);
            String command = event.getActionCommand();
            // ... Get information from the action event.
            if(command== okString){
                draw.applyPropertyChanges(this);
                dispose();
            }
            else if(command== cancelString){
                draw.restorePropertyChanges();
                dispose();
            }
            else if (isVisible()){
                draw.applyPropertyChanges(this);
            }
        }
    }
}

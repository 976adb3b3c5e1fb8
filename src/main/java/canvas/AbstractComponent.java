package canvas;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JMenuItem;

import metabolic.MolecularData;

public abstract class AbstractComponent implements Cloneable{
    
    //true when the default locale is Japanese
    public static boolean IS_JP;
    static {
        // Compares only language codes, so every Japanese locale, whatever the country, sets this.
        IS_JP = Locale.getDefault().getLanguage()
            .equals(new Locale("ja","","").getLanguage());
    }
    
    public static final LineStroke defaultCtrlStroke = LineStroke.getStroke(1,0);
    public static final Color defaultColor = Color.BLACK;
    public static final Color defaultCtrlColor = Color.blue;
    public static final Color defaultHighlightColor = Color.red;
    public static final Color defaultBindingColor = Color.green;
    public static final Color defaultLinkColor = Color.blue;
    public static final Color defaultSpeciesColor = Color.green;
    public static final Color defaultHiddenColor = Color.lightGray;
    public static final Color defaultBondColor = Color.BLACK;
    
    public static final Color defaultOxygenColor = new Color(0xdd,0x00,0x00);
    public static final Color defaultNitrogenColor = new Color(0x77,0x00,0xff);
    public static final Color defaultSulfurColor = new Color(0xdd,0xdd,0x00);
    public static final Color defaultPhosphorusColor = new Color(0xff,0x88,0x00);
    
    public static final Color defaultTextBoxBackgroundColor = null;
    private static final Font defaultAtomFONT = new Font("Dialog",Font.PLAIN,8);
    private static final Font defaultFONT = new Font("Dialog",Font.PLAIN,10);
    
    protected int CTRL_POINT_TOLERANCE = 4;
    protected static final int ROT_POINT_TOLERANCE = 8;
    protected static final float xShade = -1.0f;
    protected static final float yShade = -1.0f;    
    
    protected static Color defaultFillColor = Color.lightGray; 
    protected static Color defaultLineColor = Color.black;
    protected static Color defaultFontColor = Color.BLACK;
    protected static LineStroke defaultLineStroke = LineStroke.getStroke(1,0);
    protected static LineStroke defaultEnzArrowStroke = LineStroke.getStroke(4,0);
    protected static Font defaultFontStyle = defaultFONT;    
    protected static Font defaultAtomFontStyle = defaultAtomFONT;
    protected static final AffineTransform shadeTransform = new AffineTransform();
    protected static final AffineTransform shadeTransback = new AffineTransform();
    /**
     * Shared by every component. The values are only valid from one setResizeParam call until the
     * next one by any component. Slots: 0,1 new width and height; 2,3 the move that keeps the
     * fixed corner still; 4,5 the fixed corner's offset from its new position.
     */
    protected static final float[] resizeParam = new float[6];

    protected Color ctrlColor = Color.white;
    
    protected boolean highlighted = false;
    protected boolean underEdit = true;
    protected boolean locked = false;
    protected boolean fixedRatio = false;
    protected int rotateAngle = 0;
    
    protected LineStroke lineStroke = null;
    protected Color fillColor = null;
    protected Color lineColor = null;
    protected Color fontColor = null;
    protected Font fontStyle = null;
    protected AbstractComponent parent = null;
    
    protected Rectangle2D.Float rectBound = new Rectangle2D.Float();
    protected Object[] propertiesBackup = null;
    protected GeneralPath boundary = null;
    
    protected ArrayList<Point2D.Float> ctrlPoints = new ArrayList<Point2D.Float>();
    protected ArrayList<Point2D.Float> rotPoints = new ArrayList<Point2D.Float>();
    //connectors attached to this object
    protected ArrayList<AbstractComponent> connected = null;
    protected String tooltiptext = null;
    
    //children which are chained to each other
    protected Object chained = null;
    
    protected String objectLabel = null;
    protected String httpLink = null;
        
    protected DrawPane pane = null;
    
    
    static public int maxValueOf(int[] x){
       
        // An empty array returns Integer.MIN_VALUE.
        int Max = Integer.MIN_VALUE;
        for(int i = 0;  i < x.length; i++ ){
            if ( Max < x[i] ) 
              Max = x[i];
        }
        return Max;
    }
           
    
    public static void setDefaultTo(Color defaultFillColor,Color defaultLineColor,
                                    LineStroke defaultLineStroke,
                                    Color defaultFontColor,Font defaultFontStyle){
        
        // Null arguments keep the current default.
        AbstractComponent.defaultFillColor = (defaultFillColor==null?AbstractComponent.defaultFillColor:defaultFillColor);
        AbstractComponent.defaultLineColor = (defaultLineColor==null?AbstractComponent.defaultLineColor:defaultLineColor);
        AbstractComponent.defaultLineStroke = (defaultLineStroke==null?AbstractComponent.defaultLineStroke:defaultLineStroke);
        // The line stroke also replaces the enzyme arrow stroke.
        AbstractComponent.defaultEnzArrowStroke = (defaultLineStroke==null?AbstractComponent.defaultEnzArrowStroke:defaultLineStroke);        
        AbstractComponent.defaultFontColor = (defaultFontColor==null?AbstractComponent.defaultFontColor:defaultFontColor);
        AbstractComponent.defaultFontStyle = (defaultFontStyle==null?AbstractComponent.defaultFontStyle:defaultFontStyle);
        // The font also replaces the atom font of molecules.
        AbstractComponent.defaultAtomFontStyle = (defaultFontStyle==null?AbstractComponent.defaultAtomFontStyle:defaultFontStyle);
        
        AbstractComponent.shadeTransform.setToTranslation(xShade, yShade);
        AbstractComponent.shadeTransback.setToTranslation(-xShade,-yShade);
       
    }
    
     //-----------------------------------------------------------------------------
     // Basic property of AbstractComponent
     //-----------------------------------------------------------------------------
    
    abstract protected AbstractComponent createNew();
    
    public final void setLineColor(Color c){
        lineColor = c;
    }
    
    public final void setLineProperty(int w,int p){
        lineStroke = LineStroke.getStroke(w,p);
    }
    
    
    /**
     * @return locatin of a corner with the smallest x coordinate and y coordinate 
     * for each object
     */
    
    private Point2D.Float getLocationOfChild(AbstractComponent child){
        
        // A child's rectBound is in the parent's unrotated frame. The child's center is turned
        // with the parent and then offset back by half the child's size. For a parent (0,0,100,50)
        // at 180 degrees, child (10,10,20,20) lands at (70,20).
        Point2D.Float loc = getLocation();
        Point2D.Float del = rotatePoint(-rectBound.x+child.rectBound.x+child.rectBound.width/2,
                                        -rectBound.y+child.rectBound.y+child.rectBound.height/2);
        loc.x += del.x-child.rectBound.width/2;
        loc.y += del.y-child.rectBound.height/2;
        
        return loc;
    }
    
    private Point2D.Float getCenterLocationOfChild(AbstractComponent child){
        
        Point2D.Float loc = getLocation();
        Point2D.Float del = rotatePoint(-rectBound.x+child.rectBound.x+child.rectBound.width/2,
                                        -rectBound.y+child.rectBound.y+child.rectBound.height/2);
        loc.x += del.x;
        loc.y += del.y;
        
        return loc;
    }
    
    public final Point2D.Float getLocation(){
        // Follows parents recursively, so nested children take every ancestor's rotation into
        // account.
        return parent!=null?parent.getLocationOfChild(this):new Point2D.Float(rectBound.x,rectBound.y);
    }
    
    /**
     * @return location of the center of this object
     */
    protected final Point2D.Float getCenterLocation(){
        
        return parent!=null?parent.getCenterLocationOfChild(this):
        new Point2D.Float(rectBound.x + rectBound.width/2.0f, rectBound.y + rectBound.height/2.0f);
        
    }
    
    public void setLocation(float x,float y){
        rectBound.setRect(x,y,rectBound.width,rectBound.height);
    }
    
    public void translateLocation(float x,float y){
       
        float newX = x+rectBound.x ;
        float newY = y+rectBound.y;
        rectBound.setRect(newX,newY,rectBound.width,rectBound.height);
        //not rotating the object
        AffineTransform transform = new AffineTransform();
        transform.translate(x,y);    
        // The boundary is shifted by the same offset rather than rebuilt, so its rotation is kept.
        // The boundary must not be null here.
        boundary.transform(transform);
        
    }
    
    /**
     * Resize connectors segments connected to or nearby this current object.
     * @param shiftByX A moved distance in x direction
     * @param shiftByY A moved distance in y direction    
     * @param selection A list of selected elements whose connected elements 
     * are supposed to be moved together
     */    
    protected void translateConnectors(float shiftByX, float shiftByY, List<AbstractComponent> selection){
        
        if(connected == null) return;
       
        for(int i=0;i<connected.size();i++){
            LineRepository.ConnectorBase connector = (LineRepository.ConnectorBase)connected.get(i);
            // Connectors inside the selection move with it, so only outside ones are reattached.
            // Every entry of connected is assumed to be a ConnectorBase.
            if(!selection.contains(connector)){
                connector.reconnectComponents(this);
            }
        }
    }
    
    
    public void addAngle(int angle){
        // Java % keeps the sign, so the angle stays within -359 to 359. Adding -30 to 0 gives -30.
        rotateAngle = (rotateAngle + angle)%360;
    }
    

    /**
     *
     * Return the bounding rectangle of the object boundary
     *
     */
    public Rectangle2D.Float getRectBound(){
        // Assumes getBounds2D returns Rectangle2D.Float, which holds for a GeneralPath.
        return (Rectangle2D.Float)boundary.getBounds2D();
    }
    
    public java.awt.Dimension getPreferredSize(){
        Dimension dim = new Dimension();
        dim.width = (int)rectBound.width;
        dim.height = (int)rectBound.height;
        return dim;
    }
    
    /**
     * Clone this object by creating a shallow copy of each data fields of 
     * the object. However, copies of rectBound, boundary, ctrlPoints, rotPoints
     * and connected are made since these field would change after cloning the object.
     * For example, 
     *      Cloned = Original.clone();
     *      Cloned.setLocation(x,y); //Changing location of a cloned object
     * Unless the copy is performed, the location of the original object will be
     * affected
     * 
     * Please see readDataFormat method for the process that are done separately from this method
     * @return a new cloned object
     */
    
    
    public Object clone(){
        try{
            AbstractComponent obj = (AbstractComponent)super.clone();
            // The lists are new, but they hold the same Point2D.Float objects. Replacing points is
            // independent; moving one point in place affects both copies.
            obj.rectBound = (Rectangle2D.Float)rectBound.clone();
            obj.boundary = (GeneralPath)boundary.clone();
            obj.ctrlPoints = (ArrayList<Point2D.Float>)ctrlPoints.clone();
            obj.rotPoints = (ArrayList<Point2D.Float>)rotPoints.clone();
            obj.connected = (connected!=null?(ArrayList<AbstractComponent>)connected.clone():null);
            
            return obj;
        }catch(Exception e){
            // Any failure returns null, so callers must check the result.
            e.printStackTrace();
            return null;
        }
    }
    
    //-----------------------------------------------------------------------------
    // Basic function of AbstractComponent
    //-----------------------------------------------------------------------------
    
    /**
     * x' = x cos(theta) - y sin(theta)
     */
    protected final float rotateX(double x,double y){
        double theta = (rotateAngle*Math.PI/180);
        return (float)(x*Math.cos(theta) - y*Math.sin(theta));
    }
    
    /**
     * y' = x sin(theta) + y cos(theta)
     */
    protected final float rotateY(double x,double y){
        double theta = (rotateAngle*Math.PI/180);
        return (float)(x*Math.sin(theta) + y*Math.cos(theta));
    }
    
    /**
     * @param currentX X location of a point in the component coordinate 
     * @param currentY Y location of a point in the component coordinate 
     * @param x Rotation center X location in the component coordinate 
     * @param y Rotation center Y location in the component coordinate 
     */
    protected final Point2D.Float rotatePoint(float currentX, float currentY, float x, float y){
        
        // Rotates about (x,y). Here and in rotateX and rotateY, positive angles turn clockwise on
        // screen because y points down.
        currentX -= x;
        currentY -= y;
        
        float rotatedX = rotateX(currentX,currentY) + x;
        float rotatedY = rotateY(currentX,currentY) + y;
        
        return new Point2D.Float(rotatedX,rotatedY);
    }
    
    /**
     * @param currentX X location of a point in the component coordinate 
     * @param currentY Y location of a point in the component coordinate 
     */
    public final Point2D.Float rotatePoint(float currentX, float currentY){
        
        //rotation center should be a half of width,height
        return rotateAngle==0?(new Point2D.Float(currentX,currentY))
            :rotatePoint(currentX,currentY,rectBound.width/2.0f,rectBound.height/2.0f);       
    }
    
    
    /**
     * Negatively rotate point around a rotation center
     * @param currentX X location of a point in the component coordinate 
     * @param currentY Y location of a point in the component coordinate 
     */  
    public final Point2D.Float rotateBackPoint(float currentX, float currentY){
        
        // The angle is negated in place and put back afterwards, so the result is the inverse of
        // rotatePoint. Nothing may read rotateAngle between the two flips.
        rotateAngle *= -1;        
        
        Point2D.Float newPoint = rotatePoint(currentX,currentY);
        
        rotateAngle *= -1;
       
        return newPoint;
    }
    
    
    
    //-----------------------------------------------------------------------------
    // The following is for drawing
    // 
    //
    //-----------------------------------------------------------------------------
    
    /**
     * Draw a box to indicate a selected point
     * @param currentPt The current point to draw a box
     * @param color The color of the box
     */
    
    protected void drawPoint(Graphics2D graphics, Point2D.Float currentPt, Color color){
        // A box of side CTRL_POINT_TOLERANCE centered on the point. The graphics color is left as
        // defaultCtrlColor.
        int radius = CTRL_POINT_TOLERANCE/2;
        graphics.setColor(color);
        graphics.fillRect((int)(currentPt.x-radius+rectBound.x),(int)(currentPt.y-radius+rectBound.y),CTRL_POINT_TOLERANCE,CTRL_POINT_TOLERANCE);
        graphics.setColor(defaultCtrlColor);                           
        graphics.drawRect((int)(currentPt.x-radius+rectBound.x),(int)(currentPt.y-radius+rectBound.y),CTRL_POINT_TOLERANCE,CTRL_POINT_TOLERANCE);      
    }
    
    private void drawArrow(Graphics2D graphics, Point2D.Float currentPt){
        int x = (int)(currentPt.x-ROT_POINT_TOLERANCE/2+rectBound.x);
        int y = (int)(currentPt.y-ROT_POINT_TOLERANCE/2+rectBound.y);
        graphics.drawArc(x,y,ROT_POINT_TOLERANCE,ROT_POINT_TOLERANCE,180,270);
        graphics.fillPolygon(new int[] {x+1,x+1+ROT_POINT_TOLERANCE/2,x+1+ROT_POINT_TOLERANCE/2},
                             new int[] {y,y-ROT_POINT_TOLERANCE/2+1,y+ROT_POINT_TOLERANCE/2-1},3);
    }
    
    protected void drawCtrls(Graphics2D graphics){
        
        //-- control and rotating points are displayed at rotated locations of objects --//
        graphics.setStroke(defaultCtrlStroke);        
        
        for(int i=0,size=ctrlPoints.size();i<size;i++){
            drawPoint(graphics,ctrlPoints.get(i),ctrlColor);            
        }
        
        for(int i=0,size=rotPoints.size();i<size;i++){
            drawArrow(graphics,rotPoints.get(i));
        }
    }
    
    protected void drawPort(Graphics2D graphics, Point2D.Float point){
        graphics.setColor(Color.white);
        graphics.drawRect((int)(point.x-1+rectBound.x),(int)(point.y-1+rectBound.y),4,4);
        graphics.setColor(defaultCtrlColor);
        graphics.fillRect((int)(point.x-2+rectBound.x),(int)(point.y-2+rectBound.y),4,4);
    }
    
    
    //-----------------------------------------------------------------------------
    // Mouse event detection
    //-----------------------------------------------------------------------------
    
    
    
    
    public Point2D.Float crossingPoint(Point2D.Float p0,Point2D.Float p1,Point2D.Float p2,Point2D.Float p3){
        
        //ax+by=c form
        float a1 = p0.y-p1.y;
        float b1 = p1.x-p0.x;
        float c1 = -p1.y*p0.x+p0.y*p1.x;
        float a2 = p2.y-p3.y;
        float b2 = p3.x-p2.x;
        float c2 = -p3.y*p2.x+p2.y*p3.x;
        
        // The two direction vectors are nearly parallel. This includes collinear overlapping
        // segments, which return null.
        if(Math.abs(b1*a2-a1*b2)<0.0001){
            return null;
        }
        
        // Each segment's ends must lie on opposite sides of the other line, or touch it (<= 0). So
        // endpoints that meet count as a crossing.
        if(((a1*p2.x+b1*p2.y-c1)*(a1*p3.x+b1*p3.y-c1)<=0) 
        && (a2*p0.x+b2*p0.y-c2)*(a2*p1.x+b2*p1.y-c2)<=0){
            // Cramer's rule. For (0,0)-(2,2) against (0,2)-(2,0): the determinant is 8 and the
            // result is (1,1).
            float crossingX = (b1*c2-c1*b2)/(b1*a2-a1*b2);
            float crossingY = (c1*a2-a1*c2)/(b1*a2-a1*b2);                
            return new Point2D.Float(crossingX,crossingY);
        }else{
            return null;
        }
    }
    
    private Point2D.Float getNearestRectBound(Point2D.Float position){
        
        Point2D.Float locPoint = getCenterLocation();
        Point2D.Float invMouse = rotateBackPoint(position.x-rectBound.x,position.y-rectBound.y);
        //relative to the current location
        invMouse.x += rectBound.x;
        invMouse.y += rectBound.y;    
        
        double pi = Math.PI;
        double angle = Math.atan2(invMouse.x-locPoint.x,invMouse.y-locPoint.y);
        if(angle > pi) angle -= 2*pi;
        if(angle < -pi) angle += 2*pi;        
        
        double threshold = Math.atan2(rectBound.width,rectBound.height);
        Point2D.Float resultLocation;
        
        if(angle >= threshold && angle <= pi-threshold){
            float xMin = rectBound.width;
            float yMin = rectBound.height/2+(invMouse.y-locPoint.y)*rectBound.width/(2*(invMouse.x-locPoint.x));
            resultLocation = rotatePoint(xMin,yMin);
        }else if(angle <= -threshold && angle >= -pi+threshold){
            float xMin = 0;
            float yMin = rectBound.height/2-(invMouse.y-locPoint.y)*rectBound.width/(2*(invMouse.x-locPoint.x));
            resultLocation = rotatePoint(xMin,yMin);
        }else if(angle <= threshold && angle >= -threshold){
            float xMin = rectBound.width/2+(invMouse.x-locPoint.x)*rectBound.height/(2*(invMouse.y-locPoint.y));
            float yMin = rectBound.height;
            resultLocation = rotatePoint(xMin,yMin);
        }else{
            float xMin = rectBound.width/2-(invMouse.x-locPoint.x)*rectBound.height/(2*(invMouse.y-locPoint.y));
            float yMin = 0;
            resultLocation = rotatePoint(xMin,yMin);
        }  
        
        resultLocation.x += rectBound.x;
        resultLocation.y += rectBound.y;    
       
        return resultLocation;
    }
    
    
     /**
     * Return a point on the rectangular boundary of the current text box
     *
     */
    
    protected Point2D.Float getNearestPosition(Point2D.Float position, int offset){
        
        // A point already within tolerance of the boundary is returned as a copy.
        if(contains(position,CTRL_POINT_TOLERANCE)){
            return (Point2D.Float)position.clone();
        }
                
        Point2D.Float locPoint = getCenterLocation();
        
        // The caller's position is changed in place here. Both ends are shifted sideways by offset
        // along the normal of the line from the center, so parallel connectors can meet the shape
        // at separate points.
        if(offset!=0 ){
            float dist =  (float)Math.sqrt((position.x-locPoint.x)*(position.x-locPoint.x) +(position.y-locPoint.y)*(position.y-locPoint.y) );
            float sin = (position.y-locPoint.y)/dist;
            float cos = (position.x-locPoint.x)/dist;           
            locPoint.x -= offset*sin;
            locPoint.y += offset*cos;               
            position.x -= offset*sin;
            position.y += offset*cos;           
        }
        
        Point2D.Float middle = new Point2D.Float((position.x+locPoint.x)/2,(position.y+locPoint.y)/2);
        
        //search down 8 times to find out the point
        for(int level=0;level<8;level++){
            // Each pass halves the gap between the inside end and the outside end. After 8 passes
            // the error is at most 1/256 of the first half-gap.
            if(contains(middle,CTRL_POINT_TOLERANCE)) locPoint = middle;
            else position = middle;
            middle = new Point2D.Float((position.x+locPoint.x)/2,(position.y+locPoint.y)/2);
        }
        return middle;        
    }
    
    
    
    public boolean contains(Point2D.Float position){
        return contains(position,CTRL_POINT_TOLERANCE);
    }
 
    /**
     * Return true if a given point is contained in either a text box or a rectangular
     * area specified by diameter(1/2 side length of a square) of the text box
     * @param position input point
     * @param diameter 1/2 side length of a square box
     * @return true if the text box contains a given point
     */
    
    protected boolean contains(Point2D.Float position, int diameter){
        // Hit test using a square of side 2*diameter centered on the point. With the default
        // tolerance of 4 this is an 8x8 square.
        return  boundary.intersects(position.x-diameter,position.y-diameter,2*diameter,2*diameter);
    }
    
   
    
   
    public boolean intersects(Rectangle2D rectangle){
        return boundary.intersects(rectangle);
    }
    
    
    
    public boolean closeBy(AbstractComponent object){
        
        // Only other MolecularData objects count, and not ones being edited or locked. They count
        // when their bounding box overlaps this boundary.
        if( object == this || object.isEditing() || object.isLocked()) return false;
        
        if( object instanceof MolecularData ){
            return boundary.intersects(object.boundary.getBounds2D());    
        }else{
            return false;
        }
    }
    
    
    /**
     * Returns the first match in list order, or null when nothing matches.
     */
    public AbstractComponent closeBy(List<AbstractComponent> selection){
        
        for(int j=0;j < selection.size();j++){
            AbstractComponent object = selection.get(j);
            if( closeBy(object) ) return object; 
        }
        return null;
    }
    
    public boolean insideOf(Rectangle2D rectangle){
        Rectangle2D.Float rect = (Rectangle2D.Float)boundary.getBounds2D();
        // Rectangle2D.contains is false for an empty rectangle. A zero-height or zero-width shape,
        // such as a straight line, is widened to 1 so it can still be selected.
        if(rect.height == 0){
            rect.height += 1;
        }
        if(rect.width == 0){
            rect.width += 1;
        }        
        return rectangle.contains(rect);
    }
    
    /**
     * Detect which part of this object is touched by the mouse
     * @return the resize cursor of a touched control point, HAND_CURSOR for a rotation point,
     * MOVE_CURSOR for the inside of the object, or 0 otherwise
     */
    protected int processMouseEvent(MouseEvent event, Point2D.Float point, Point2D.Float currentPoint){
        
        // Handles are stored relative to the rectBound origin, so the mouse point is made relative
        // the same way.
        float relX = currentPoint.x-rectBound.x;
        float relY = currentPoint.y-rectBound.y;
        
        // Resize handles take precedence over the rotation handle, and both take precedence over
        // the body.
        if(event.getID() == MouseEvent.MOUSE_MOVED || event.getID() == MouseEvent.MOUSE_PRESSED){
            
            for(int i=0;i<ctrlPoints.size();i++){
                Point2D.Float ctrl = ctrlPoints.get(i);
                if(Point2D.distance(relX,relY,ctrl.x,ctrl.y) < CTRL_POINT_TOLERANCE){
                    // The indices follow the order of setCtrlPoints: 0 top-left, 1 bottom-right, 2
                    // top-right, 3 bottom-left, 4 left edge, 5 top edge, 6 right edge, 7 bottom
                    // edge. setResizeParam relies on these codes, so keep both in step.
                    switch(i){
                        case 0: return Cursor.NW_RESIZE_CURSOR;
                        case 1: return Cursor.SE_RESIZE_CURSOR;
                        case 2: return Cursor.NE_RESIZE_CURSOR;
                        case 3: return Cursor.SW_RESIZE_CURSOR;
                        case 4: return Cursor.W_RESIZE_CURSOR;
                        case 5: return Cursor.N_RESIZE_CURSOR;
                        case 6: return Cursor.E_RESIZE_CURSOR;
                        case 7: return Cursor.S_RESIZE_CURSOR;
                        default: break;
                    }
                }
            }
            
            for(int i=0;i<rotPoints.size();i++){
                Point2D.Float rot = rotPoints.get(i);
                if(Point2D.distance(relX,relY,rot.x,rot.y) < ROT_POINT_TOLERANCE){
                    return Cursor.HAND_CURSOR;
                }
            }
            
            if(contains(currentPoint)){
                return Cursor.MOVE_CURSOR;
            }
        }
        return 0;
    }
    
     //-----------------------------------------------------------------------------
     // Set, Get property of AbstractComponent to View and Backup
     //-----------------------------------------------------------------------------
    
    
    /**
     * Export basic property data to be shown in {@link PropertiesDialog}
     *
     * @see #importProperties(PropertiesDialog)
     */ 
    
    protected void exportProperties(PropertiesDialog propertiesDialog){
        
        // The backup order is indexed by position in restoreProperties; keep the two in step.
        // rectBound and boundary are copied so that changes made in the dialog do not reach the
        // backup.
        propertiesDialog.setComponentProperties(fillColor, lineColor, fontColor,
        lineStroke, fontStyle, rotateAngle, rectBound, fixedRatio, httpLink);
        //backup those properties and objects
        propertiesBackup = new Object[] { fillColor, lineColor, fontColor,
        lineStroke, fontStyle, new Integer(rotateAngle), (Rectangle2D.Float)rectBound.clone(), 
        new Boolean(fixedRatio), new GeneralPath(boundary), httpLink };
        
    }
    
    /**
     * Import basic property data from {@link PropertiesDialog}.
     *
     * @see #exportProperties(PropertiesDialog)
     */
    protected void importProperties(PropertiesDialog propertiesDialog){
                
        //fill,line,stroke properties
        if(propertiesDialog.isEnabled(0)){
            // Dialog sections: 0 fill, line and stroke; 1 angle, ratio, location and size; 2 font;
            // 4 link.
            fillColor = propertiesDialog.getFillColor();
            lineColor = propertiesDialog.getLineColor();
            lineStroke = propertiesDialog.getMyStroke();
        }        
        //font properties        
        if(propertiesDialog.isEnabled(2)){
            fontColor = propertiesDialog.getFontColor();
            fontStyle = propertiesDialog.getFont();            
        }
        //others (properties)
        if(propertiesDialog.isEnabled(1)){
            rotateAngle = propertiesDialog.getAngle();
            fixedRatio = propertiesDialog.getFixedRatio();
            Point2D.Float objLoc = propertiesDialog.getObjectLocation();
            // A null location or size leaves the current value unchanged.
            if(objLoc!=null){
                setLocation(objLoc.x,objLoc.y);
            }
            Point2D.Float objSiz = propertiesDialog.getObjectSize();
            if(objSiz!=null){
                rectBound.width = objSiz.x;
                rectBound.height = objSiz.y;
            }
        }
        //source link
        if(propertiesDialog.isEnabled(4)){
            httpLink = propertiesDialog.getLink();
        }
    }
    
    /**
     * Restore variables to backups, which have been creaded in the method
     * {@link #exportProperties(PropertiesDialog)}
     */
    protected void restoreProperties(){
        
        // Without an export first, or after one restore, nothing happens.
        if(propertiesBackup == null) return;
        
        fillColor = (Color)propertiesBackup[0];
        lineColor = (Color)propertiesBackup[1];
        fontColor = (Color)propertiesBackup[2];
        lineStroke = (LineStroke)propertiesBackup[3];
        fontStyle = (Font)propertiesBackup[4];
        rotateAngle = ((Integer)propertiesBackup[5]).intValue();
        // The backup objects themselves are reinstated. Clearing the backup below keeps them from
        // being shared with a second restore.
        rectBound = (Rectangle2D.Float)propertiesBackup[6];
        fixedRatio = ((Boolean)propertiesBackup[7]).booleanValue();
        boundary  = (GeneralPath)propertiesBackup[8];
        httpLink = (String)propertiesBackup[9];
        
        setRectBound();
        propertiesBackup = null;
    }
    
    //-----------------------------------------------------------------------------
    // Construct the boundary of AbstractComponent
    //-----------------------------------------------------------------------------
    
    /**
     * Set control points for resizing a text box corresponding to
     * one set for icon components
     */    
    protected void setCtrlPoints(float width,float height,int nCtrlPoint){
        
        rotPoints.clear();
        // The rotation handle sits 10 pixels above the middle of the top edge.
        rotPoints.add(rotatePoint(width/2,-10));
        ctrlPoints.clear();
        ctrlPoints.add(rotatePoint(0,0));
        ctrlPoints.add(rotatePoint(width,height));
        
        // 2 gives opposite corners only, 3 or 4 gives all corners, and more gives corners plus
        // edge midpoints. The insertion order must match processMouseEvent.
        if(nCtrlPoint<=2) return;
        
        ctrlPoints.add(rotatePoint(width,0));
        ctrlPoints.add(rotatePoint(0,height));
        
        if(nCtrlPoint<=4) return;
        
        ctrlPoints.add(rotatePoint(0,height/2));
        ctrlPoints.add(rotatePoint(width/2,0));
        ctrlPoints.add(rotatePoint(width,height/2));
        ctrlPoints.add(rotatePoint(width/2,height));
    }
    
    protected void drawBoundary(Graphics2D graphics){
        graphics.draw(boundary);
    }
    
    protected void highlightBoundary(Graphics2D graphics){
        // XOR mode lets a second draw erase the highlight. Paint mode is restored after.
        graphics.setXORMode(Color.green);
        graphics.draw(boundary);
        graphics.setPaintMode();
    }
    
    protected final GeneralPath makeBoundary(float width,float height){
        GeneralPath boundary = newBoundary(width,height);
        AffineTransform transformer = new AffineTransform();    
        Point2D.Float p = getLocation();
        transformer.translate(p.x,p.y);
        // Transforms run rotate first, then translate. The pivot is half of the current rectBound
        // size, not of the width and height passed in, so temporary sizes still turn about the old
        // center.
        transformer.rotate(rotateAngle*Math.PI/180,rectBound.width/2,rectBound.height/2);
        boundary.transform(transformer);
        return boundary;
    }
    
    
    protected abstract GeneralPath newBoundary(float width,float height);

    /**
     * Calculate the angle of a point around the center of this object in steps of 6 degrees
     */
    protected int calcAngle(float nextX,float nextY){
        
        // Offset of the point from the center of rectBound, in unrotated screen coordinates.
        float newX = nextX+(-rectBound.x-rectBound.width/2);
        float newY = nextY+(-rectBound.y-rectBound.height/2);           
        // acos gives 0 to 180 degrees, snapped to 6-degree steps. For example, offset (0,-10)
        // gives acos(0) = pi/2, which becomes 15 and then 90 before the next line.
        float angle = 6L*Math.round((float)Math.acos(newX/Math.sqrt(newX*newX+newY*newY))*30/Math.PI);
        // A point above the center (y <= 0) is mirrored to 180 to 360 degrees, so the example
        // above returns 270. The result is a multiple of 6 in 0 to 360. The exact center gives
        // NaN, which rounds to 0 and returns 360.
        angle = newY<=0?(360-angle):angle;            
        return (int)angle;
    }
    
    /**
     * Set polygon of default rectangle boundary. Note that each variable takes the difference 
     * from the upper left corner of the bounding box. 
     */
    
    public abstract void setRectBound(float width,float height);
    
    public void setRectBound(){
        setRectBound(0,0);
    }
     
    
    
    //-----------------------------------------------------------------------------
    // Constructor not inherited from abstract classes
    //-----------------------------------------------------------------------------
    
    public abstract void initialization(DrawPane pane,Point2D.Float point);
    

    
    //-----------------------------------------------------------------------------
    // Start of the function for resizing components. Note that the other resize
    // methods call setResizeParam() so it is a major method.
    //
    // Structure of resizeParam[]
    // { width, height, faceCtrlX-invCtrlX, faceCtrlY-invCtrlY, faceCtrlX-newCtrlX, faceCtrlY-newCtrlY }
    //-----------------------------------------------------------------------------

    /**
     * Obtain a resizing direction  (upper-left,up,upper-right,left,right,lower-left,down,lower-right)
     * from currentPt(the current point in the touching area) by rotating the text box
     */
    protected int getResizeDirection(float currentX,float currentY){
        
        float angle = calcAngle(currentX,currentY);
        int direction = 0;
        
        // Angles grow clockwise on screen from the +x direction. 0 is the right edge (E), 90 the
        // bottom (S), 180 the left (W), 270 the top (N). The diagonals give the corner codes that
        // processMouseEvent uses.
        if( (337.5 <= angle) || (angle <= 22.5) ) {
            direction = Cursor.E_RESIZE_CURSOR;
        }
        else if (67.5 <= angle && angle <=  112.5) {
            direction = Cursor.S_RESIZE_CURSOR;
        }
        else if (157.5 <= angle && angle <=  202.5) {
            direction = Cursor.W_RESIZE_CURSOR;
        }
        else if (247.5 <= angle && angle <=  292.5) {
            direction = Cursor.N_RESIZE_CURSOR;
        }
        else if (22.5 <= angle && angle <=  67.5) {
            direction = Cursor.SE_RESIZE_CURSOR;
        }
        else if (112.5 <= angle && angle <=  157.5) {
            direction = Cursor.SW_RESIZE_CURSOR;
        }
        else if (202.5 <= angle && angle <=  247.5) {
            direction = Cursor.NW_RESIZE_CURSOR;
        }else if (292.5 <= angle && angle <=  337.5) {
            direction = Cursor.NE_RESIZE_CURSOR;
        }else{
            direction = 0;
        }
        return direction;
    }
    
    /**
     * Helping method to set only width and height in resizeParam
     */
    private void setSizeParam(float beforeX,float beforeY){
        // With fixedRatio, the axis that grew more in proportion sets the scale. For a 100x50 box
        // dragged to (150,60): 100*60 < 50*150, so width 150 and height 75.
        if (!fixedRatio) {
            resizeParam[0] = beforeX;
            resizeParam[1] = beforeY;
        }else{
            if (rectBound.width*beforeY < rectBound.height*beforeX) {
                resizeParam[0] = beforeX ;
                resizeParam[1] = rectBound.height*resizeParam[0]/rectBound.width;
            }
            else{
                resizeParam[1] = beforeY;
                resizeParam[0] = rectBound.width*resizeParam[1]/rectBound.height;
            }
        }
        
        // The 5-pixel minimum also catches drags past the fixed corner, which give negative sizes.
        // With fixedRatio it can break the ratio.
        if(resizeParam[0] < 5) resizeParam[0] = 5;
        if(resizeParam[1] < 5) resizeParam[1] = 5;
    }
    
    /**
     * Set resizing parameters for translating and rotating the rectangles to 
     * show fixed positions of all corners during a resize operation. 
     */
    protected void setResizeParam(Point2D.Float currentPoint, int direction){        
        // The direction must be 1 or a resize cursor. Any other value leaves faceCtrl null, and the
        // subtraction below then throws a NullPointerException. The fixed corner is the one
        // opposite the dragged handle: SE fixes (0,0), SW fixes (width,0), NE fixes (0,height), NW
        // fixes (width,height), E and S fix (0,0), W fixes (width,0), N fixes (width,height).
        Point2D.Float faceCtrl = null;
        Point2D.Float invCtrl = null;
        Point2D.Float newCtrl = null;
        
        //direction codes are those returned by processMouseEvent
        switch(direction){
            case 1:
            case Cursor.SE_RESIZE_CURSOR:
                setSizeParam(currentPoint.x,currentPoint.y);
                faceCtrl = rotatePoint(0,0);
                newCtrl = rotatePoint(0,0);
                invCtrl = rotatePoint(0,0,resizeParam[0]/2.0f,resizeParam[1]/2.0f);
                break;
            case Cursor.SW_RESIZE_CURSOR:
                setSizeParam(rectBound.width-currentPoint.x,currentPoint.y);
                faceCtrl = rotatePoint(rectBound.width,0);
                newCtrl = rotatePoint(resizeParam[0],0);
                invCtrl = rotatePoint(resizeParam[0],0,resizeParam[0]/2.0f,resizeParam[1]/2.0f);
                break;
            case Cursor.NE_RESIZE_CURSOR:
                setSizeParam(currentPoint.x,rectBound.height-currentPoint.y);
                faceCtrl = rotatePoint(0,rectBound.height);
                newCtrl = rotatePoint(0,resizeParam[1]);
                invCtrl = rotatePoint(0,resizeParam[1],resizeParam[0]/2.0f,resizeParam[1]/2.0f);
                break;
            case Cursor.NW_RESIZE_CURSOR:
                setSizeParam(rectBound.width-currentPoint.x,rectBound.height-currentPoint.y);
                faceCtrl = rotatePoint(rectBound.width,rectBound.height);                            
                newCtrl = rotatePoint(resizeParam[0],resizeParam[1]);
                invCtrl = rotatePoint(resizeParam[0],resizeParam[1],resizeParam[0]/2.0f,resizeParam[1]/2.0f);
                break;
            case Cursor.E_RESIZE_CURSOR:
                setSizeParam(currentPoint.x,rectBound.height);
                faceCtrl = rotatePoint(0,0);                            
                newCtrl = rotatePoint(0,0);
                invCtrl = rotatePoint(0,0,resizeParam[0]/2.0f,resizeParam[1]/2.0f);
                break;
            case Cursor.W_RESIZE_CURSOR:
                setSizeParam(rectBound.width-currentPoint.x,rectBound.height);
                faceCtrl = rotatePoint(rectBound.width,0);
                newCtrl = rotatePoint(resizeParam[0],0);
                invCtrl = rotatePoint(resizeParam[0],0,resizeParam[0]/2.0f,resizeParam[1]/2.0f);
                break;
            case Cursor.S_RESIZE_CURSOR:
                setSizeParam(rectBound.width,currentPoint.y);
                faceCtrl = rotatePoint(0,0);
                newCtrl = rotatePoint(0,0);
                invCtrl = rotatePoint(0,0,resizeParam[0]/2.0f,resizeParam[1]/2.0f);
                break;
            case Cursor.N_RESIZE_CURSOR:
                setSizeParam(rectBound.width,rectBound.height-currentPoint.y);
                faceCtrl = rotatePoint(rectBound.width,rectBound.height);                            
                newCtrl = rotatePoint(resizeParam[0],resizeParam[1]);
                invCtrl = rotatePoint(resizeParam[0],resizeParam[1],resizeParam[0]/2.0f,resizeParam[1]/2.0f);
                break;
        }
        // faceCtrl is where the fixed corner sits now. invCtrl is where it would land after
        // rotating about the new size's center. Moving the object by their difference keeps that
        // corner still on screen while the size changes.
        resizeParam[2] = faceCtrl.x - invCtrl.x;
        resizeParam[3] = faceCtrl.y - invCtrl.y;
        resizeParam[4] = faceCtrl.x - newCtrl.x;
        resizeParam[5] = faceCtrl.y - newCtrl.y;
    }
    
    /**
     * This method return new boundary for resizing this autonomous object, 
     * in particular, a text box. 
     *
     */
    protected GeneralPath getTemporaryBoundary(float currentX,float currentY, int direction){
        // First get invisible corner coordinate.  
        Point2D.Float currentPt = rotateBackPoint(currentX - rectBound.x, currentY - rectBound.y);
        // Invoke setResizeParam() to set several parameters in resizeParam[].
        setResizeParam(currentPt,direction);
        GeneralPath tempBound = makeBoundary(resizeParam[0],resizeParam[1]);
        AffineTransform transformer = new AffineTransform();
       
        // Shifts the preview by the fixed corner's offset so it lines up with where resizePosition
        // will put the object. The object's own fields stay unchanged.
        transformer.translate(resizeParam[4],resizeParam[5]);
        tempBound.transform(transformer);
        return tempBound;
    }
    
    /**
     * A core method to resizing a text box
     */
    
    public void resizePosition(Point2D.Float currentPoint, Point2D.Float originPoint,
                                int direction, AbstractComponent target){
        
        // First get invisible corner coordinate.  
        currentPoint = rotateBackPoint(currentPoint.x-originPoint.x,currentPoint.y-originPoint.y);
        // Invoke setResizeParam() to set several parameters in resizeParam[].
        setResizeParam(currentPoint,direction);
        // Move first, then set the new size. Connectors are reconnected last so they see the final
        // location and size.
        translateLocation(resizeParam[2],resizeParam[3]);
        
        setRectBound(resizeParam[0],resizeParam[1]);
        resizeConnectors();
    }
   
    
    /**
     * Resize connectors segments connected to or nearby this current object.
     */
    protected void resizeConnectors(){
        
        if(connected == null) return;
        
        for(int i=0;i<connected.size();i++){
            ((LineRepository.ConnectorBase)connected.get(i)).reconnectComponents(this);
        }
        
    }
    
    
   //-----------------------------------------------------------------------------
   // END of the function for resizing text boxes. 
   //-----------------------------------------------------------------------------
   
    
    
    //-----------------------------------------------------------------------------
    // Other methods
    //-----------------------------------------------------------------------------
    
    /**
     * Flip a text box across the vertial line through its center, i.e., 
     * it keeps the height
     *
     */
    
    public void flip(){
        // Mirrors the angle without wrapping: 30 becomes 330, and 0 becomes 360.
        rotateAngle = (-1)*rotateAngle + 360;
    }
    
    /**
     * Let an object under eiting when it is manipulated by a MouseEvent
     * @param underEdit Edit mode is on if false 
     */
    
    public void setEditing(boolean underEdit){
        this.underEdit = underEdit;
    }
    
    protected boolean isEditing(){
        return underEdit;
    }
    
   
    
    /**
     * Lock or unlock an object
     * @param locked true to lock the object
     */
    
    protected void setLock(boolean locked){
        this.locked = locked;
    }
    
    protected boolean isLocked(){
        return locked;
    }
    
    /**
     * Let an object highlighted with red color
     * 
     */
    protected void setHighlight(boolean highlighted){
        this.highlighted = highlighted;
    }
    
    protected boolean isHighlighted(){
        return this.highlighted;
    }
    
    protected String getToolTipText(){
        return tooltiptext;
    }
    
    public abstract void draw(Graphics2D graphics,boolean isPrinting);

    protected List<JMenuItem> getEditMenus(DrawPane pane){ return null; }
    
    protected List<JMenuItem> getTraceMenus(DrawPane pane){
        return getEditMenus(pane);
    }
    
    protected AbstractComponent creationEndProcess(){
        underEdit = false;
        return null;
    }
    
    protected void doubleClickProcess(){
        pane.showSelectedSymbolProperties();
    }
    
    protected void tracingProcess(){
        
        if( httpLink == null ) return;
        
        //for local file search
        String link = httpLink;
        // Any other link is treated as a path relative to the layer directory.
        if(!link.startsWith("http://") &&
           !link.startsWith("https://") &&
           !link.startsWith("file://")    ){
            
            link = pane.getLayer().getLayerDirectory() + link;
            
        }
        
        pane.open(link,true,false);
    }
    
    protected void registerToMapping(AbstractComponent component, Map<AbstractComponent,AbstractComponent> map){
        map.put(this,component);
    }
    
    //-----------------------------------------------------------------------------
    // Set, Get property of AbstractComponent to View and Backup
    //-----------------------------------------------------------------------------
    
    /**
     * set chained object.
     */
    public void setChain(Object chained){
        this.chained = chained;
    }
    
    /**
     * reurn chained object.
     */
    protected AbstractComponent getChain(){
        return (AbstractComponent)chained;
    }
    
    /**
     * Replace the chained object and the connectors by their counterparts in a given map
     * @param removeMissing remove connectors without a counterpart if true
     */
    protected void updateLinksByMap(Map map, boolean removeMissing){
        
        // A chain value with no counterpart in the map becomes null.
        setChain(map.get(chained));
        
        if(connected == null) return;
        
        for(int i=0;i<connected.size();i++){
            LineRepository.ConnectorBase connector = (LineRepository.ConnectorBase)map.get(connected.get(i));
            if(connector != null){
                connected.set(i,connector);
            }else if(removeMissing){
                // Stepping i back after removal keeps the loop on the element that moved into slot
                // i.
                connected.remove(i--);
            }
        }
    }
    
    protected void clearAllConnectors(){
        
        if(connected == null) return;
        
        // This object is detached from each connector before the list is dropped.
        for(int i=0;i<connected.size();i++){
            ((LineRepository.ConnectorBase)connected.get(i)).removeConnection(this);
        }
        connected = null;
    }
    
    /**
     * Change font size of this  object
     * @param fontRatio Font size is multiplied by this value. 
     * @param fontStyle Font style to be applied if it is non-negative
     */
    public void changeFont(float fontRatio,int fontStyle){
        
        if(this.fontStyle == null) return;
        
        // Math.max returns a float, so this calls deriveFont(float) and changes the size, never
        // below 5. For example, size 10 with ratio 0.3 gives 3, which becomes 5.
        this.fontStyle = this.fontStyle.deriveFont(Math.max(5,this.fontStyle.getSize()*fontRatio));
        
        if(fontStyle >= 0){
            // An int argument selects deriveFont(int), which changes the style (PLAIN, BOLD,
            // ITALIC), not the size.
            this.fontStyle = this.fontStyle.deriveFont(fontStyle);
        }
    }
    
    //---------------------------------------------------------------------------------
    // Start of file read and write
    // writeDataFormat, bufferDataFormat, processReadLine, readDataFormat
    //---------------------------------------------------------------------------------
    
    //label created when writing a file 
    protected void makeIntLabel(Map<AbstractComponent,Integer> map){
        // The label is the number of entries already present. Labels are therefore consecutive in
        // call order, and readDataFormat reproduces them.
        map.put(this,new Integer(map.size()));
    }
    
    
    /**
     * Read data format and construct an object of a text box from a reader
     */
    protected void readDataFormat(DrawPane pane, BufferedReader reader,
    								Map<Integer,AbstractComponent> map)throws IOException{
        
        // The label is the map size before insertion: 0, 1, 2, and so on. This matches
        // makeIntLabel on writing, so objects must be read in the same order they were written.
        // Otherwise Chain numbers point at the wrong objects.
        this.pane = pane;
        
        //key object same as the write process
        map.put(new Integer(map.size()),this);
        //loading for text reference information
        try{
            //parse the common properties, then skip to the end marker
            String line = processReadLine(reader);
            while(line!=null && !line.startsWith("///")) line = reader.readLine();
            
        }catch(NullPointerException me){ me.printStackTrace(); }
        
        //changing to the edit mode
        underEdit = false;
    }
    
    /* 
     * Buffering data format for a text box for writing to a file
     */
    protected void bufferDataFormat(StringBuffer sbuff,Map map){
        
        //information on a rectangular area
        sbuff.append("Bound\t");
        // Position and size are written as truncated ints, so fractional coordinates do not
        // survive a save and load.
        sbuff.append((int)rectBound.x);
        sbuff.append(" ");
        sbuff.append((int)rectBound.y);
        sbuff.append(" ");
        sbuff.append((int)rectBound.width);
        sbuff.append(" ");
        sbuff.append((int)rectBound.height);        
        sbuff.append("\n");
        
        //stroke width and pattern
        if(lineStroke != null){
            sbuff.append("Line\t");
            sbuff.append(lineStroke.getWidthIndex());
            sbuff.append(" ");
            sbuff.append(lineStroke.getPatternIndex());
            sbuff.append(" ");
            sbuff.append("\n");
        }
        //others
        sbuff.append("Angle\t");
        sbuff.append(rotateAngle);
        sbuff.append(" ");
        sbuff.append(fixedRatio);
        sbuff.append(" ");
        sbuff.append(locked);
        sbuff.append(" ");
        sbuff.append("\n");
        
        // A chained object with no label writes "Chain\t" with no number. processReadLine then
        // leaves the chain unset.
        if(chained != null){
            sbuff.append("Chain\t");
            Integer intLab = (Integer)map.get(chained);
            if(intLab != null) sbuff.append(intLab.intValue());
            sbuff.append("\n");
        }
       
        //font
        if(fontStyle != null){
            // Uses ':' as the separator because font family names can contain spaces.
            sbuff.append("Font:");
            sbuff.append(fontStyle.getFamily());
            sbuff.append(":");
            sbuff.append(fontStyle.getStyle());
            sbuff.append(":");
            sbuff.append(fontStyle.getSize());   
            sbuff.append("\n");
        }
        
        //colors of three different properties
        sbuff.append("Colors\t");        
        // The Colors line is always written, even with no colors, so the reader always finds it.
        if(fillColor != null){
            sbuff.append("Fill ");
            sbuff.append(fillColor.getRGB());
            sbuff.append(" ");
        }
        if(lineColor != null){
            sbuff.append("Line ");
            sbuff.append(lineColor.getRGB());
            sbuff.append(" ");
        }
        if(fontColor != null){
            sbuff.append("Font ");
            sbuff.append(fontColor.getRGB());
            sbuff.append(" ");
        }
        sbuff.append("\n");             
    }
    
    /**
     * Write data format and construct an object of a text box to a PrintWriter
     */
    public void writeDataFormat(PrintWriter writer,Map map)throws IOException{

        // The record is built in full before printing. If a NullPointerException occurs while
        // building, nothing of this object is written.
        try{
            StringBuffer sbuff = new StringBuffer();
            sbuff.append(objectLabel);
            sbuff.append("\n");        
            bufferDataFormat(sbuff,map);
            sbuff.append("///\n");        
            writer.print(sbuff.toString());
        }catch(NullPointerException me){
            System.err.println("Saving "+objectLabel+" failed. ");
            me.printStackTrace();
        }
    }
    
    /**
     * Helper method of readDataFormat for parsing input lines
     */
    protected String processReadLine(BufferedReader reader)throws IOException{
        
        Color rColor;
        String line = reader.readLine();
        String[] detail;
        
        // The blocks are read in the order bufferDataFormat writes them: Bound, Line, Angle,
        // Chain, Font, Colors. Each block is optional, but a block out of order is not recognised.
        // The first line left unconsumed is returned. A null line at end of input throws
        // NullPointerException, which readDataFormat catches.
        if(line.startsWith("Bound\t")){
            // Splits on a single space or a tab. "Bound\t10 20 30 40" gives
            // {"Bound","10","20","30","40"}. Trailing empty strings from the final space are
            // dropped.
            detail = line.split(" |\\t");
            rectBound = new Rectangle2D.Float();
            rectBound.x  = Float.parseFloat(detail[1]);
            rectBound.y = Float.parseFloat(detail[2]);
            rectBound.width = Float.parseFloat(detail[3]);
            rectBound.height = Float.parseFloat(detail[4]);
            line = reader.readLine(); 
        }        
        
        if(line.startsWith("Line\t")){
            detail = line.split(" |\\t");
            lineStroke = LineStroke.getStroke(Integer.parseInt(detail[1]),Integer.parseInt(detail[2]));
            line = reader.readLine();                        
        }
        
        if(line.startsWith("Angle\t")){
            detail = line.split(" |\\t");
            rotateAngle = Integer.parseInt(detail[1]);
            fixedRatio = Boolean.valueOf(detail[2]).booleanValue();
            locked = Boolean.valueOf(detail[3]).booleanValue();
            line = reader.readLine();
        }
        
        if(line.startsWith("Chain\t")){
            detail = line.split(" |\\t");
            if(detail.length > 1){
                // The chain holds an Integer label until updateLinksByMap swaps it for the object
                // read under that label.
                setChain(Integer.valueOf(detail[1]));
            }
            line = reader.readLine();
        }
        
        if(line.startsWith("Font:")){
            detail = line.split(":");
            String family = detail[1];
            int style = Integer.parseInt(detail[2]);
            int size = Integer.parseInt(detail[3]);
            fontStyle = new Font(family,style,size);
            line = reader.readLine();                        
        }
        
        if(line.startsWith("Colors\t")){
            detail = line.split(" |\\t");
            // Tokens after "Colors" come in key/value pairs. "Colors\tFill -1 Line -16777216 "
            // gives two pairs. A line with no colors gives zero pairs.
            for(int j=0,len=(detail.length-1)/2;j<len;j++){
                String key = detail[2*j+1];
                // Color(int) takes only the RGB bits and sets alpha to 255, so any saved
                // transparency is not restored.
                rColor = new Color(Integer.parseInt(detail[2*j+2]));
                ComboRepository.ColorComboBox.registerColor(rColor);
                if(key.equals("Fill")){
                    fillColor = rColor;
                }else if(key.equals("Line")){
                    lineColor = rColor;
                }else if(key.equals("Font")){
                    fontColor = rColor;
                }                
            }
            line = reader.readLine();            
        }
        
        return line;
    }
}

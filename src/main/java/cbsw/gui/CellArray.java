/*
 * Shows an editable grid of on/off cells in a Swing panel and can also paint the same grid onto a
 * printed page. Cell state lives in cellState (0 off, 1 on), with a per-cell opacity in alpha,
 * both indexed [x][y]. Painting layers an off-screen background image holding the fill colour and
 * grid under a foreground image. In the foreground, each cell is filled with the on or off colour
 * at its own opacity, and the result is copied to the screen. A mouse press and release pick two
 * corner cells and every cell in the rectangle between them is toggled, while a popup menu opens
 * colour choosers for the four colours.
 */
package cbsw.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.Paper;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The panel is its own mouse and menu-action listener, and one instance owns both off-screen
 * images and their Graphics2D contexts for its whole life.
 */
public class CellArray extends JPanel implements MouseMotionListener,MouseListener,ActionListener {
    Container container;
    JPopupMenu popupMenu;
    JColorChooser colorChooser = new JColorChooser();
    /**
     * Both images are nxpixels*pixelWidth by nypixels*pixelHeight; bibg keeps the background fill
     * and grid, while bifg is rebuilt on every paint.
     */
    BufferedImage bibg,bifg;
    Graphics2D bibgg2d,bifgg2d;
    /**
     * When true, turning a cell on or off also resets its opacity to onAlpha or offAlpha, so with
     * the defaults an off cell lets 70% of the background show through.
     */
    boolean onOffAlphaMode = false;
    Color onFgColor = Color.green;
    float onAlpha = 1.0f;
    Color offFgColor = Color.red;
    float offAlpha = 0.3f;
    Color bgColor = Color.blue;
    Color gridColor = Color.black; //default
    BasicStroke gridStroke = new BasicStroke(0f); //line thickness - hairline
    int pixelHeight,pixelWidth,nxpixels,nypixels;
    Point lastClicked;
    Point lastPressed, lastReleased;
    /**
     * atfgg2d keeps the foreground image's starting transform so rotations never accumulate; qrot
     * is the current rotation, used for drawing and, inverted, for mapping mouse points to cells.
     */
    AffineTransform atfgg2d, atbgg2d, qrot;
    /**
     * Counts quarter turns, as passed to AffineTransform.quadrantRotate.
     */
    int quadrantRotation = 0;
    int cellState[][];
    /**
     * Opacities per cell; AlphaComposite.getInstance rejects values outside 0..1 when a cell is
     * painted.
     */
    float alpha[][];
    public CellArray (Container container,
                      int nxpixels,
                      int nypixels,
                      int pixelWidth,
                      int pixelHeight) {
        this.container = container;
        this.nxpixels = nxpixels;
        this.nypixels = nypixels;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        lastPressed = new Point(0,0);
        lastReleased = new Point(0,0);
        lastClicked = new Point(0,0);
        cellState = new int[this.nxpixels][this.nypixels];
        alpha = new float[this.nxpixels][this.nypixels];
        // Every cell starts fully opaque and off.
        for (int x=0; x<this.nxpixels; x++) {
            for (int y=0; y<this.nypixels; y++) {
                alpha[x][y] = 1.0f;
            }
        }

        //opaque => all pixels painted
        setOpaque(true);
        setPreferredSize(new Dimension((nxpixels*pixelWidth),(nypixels*pixelHeight)));


        // The background image is painted once here and later redrawn only when the background or
        // grid colour changes.
        bibg = new BufferedImage(nxpixels*this.pixelWidth, nypixels*this.pixelHeight,BufferedImage.TYPE_INT_RGB);
        bibgg2d = bibg.createGraphics();
        atbgg2d = new AffineTransform(bibgg2d.getTransform());
        //Hairline grid
        bibgg2d.setStroke(gridStroke);

        bifg = new BufferedImage(nxpixels*this.pixelWidth, nypixels*this.pixelHeight,BufferedImage.TYPE_INT_RGB);
        bifgg2d = bifg.createGraphics();
        atfgg2d = new AffineTransform(bifgg2d.getTransform());
        qrot = new AffineTransform(bifgg2d.getTransform());
        bifgg2d.setStroke(gridStroke);

        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f);//100% on
        bibgg2d.setComposite(ac);
        bibgg2d.setColor(bgColor);
        // Fill first so the grid lines sit on top of the background.
        bibgg2d.fillRect(0,0,this.nxpixels*this.pixelWidth,this.nypixels*this.pixelHeight);
        drawGrid(bibgg2d,gridColor);

        popupMenu = new JPopupMenu();
        //this panel handles the menu actions
        makePopupMenu(popupMenu,this);
        addMouseListener(this);
        addMouseMotionListener(this);
       }

    /**
     * Each item carries an action command that actionPerformed and setColor match on, so these
     * strings must stay identical to theirs.
     */
    public void makePopupMenu(JPopupMenu popupMenu, ActionListener actionListener){
        JMenuItem menuItem;
        menuItem = popupMenu.add("On colour...");
        menuItem.setActionCommand("oncolor");
        menuItem.addActionListener(actionListener);

        menuItem = popupMenu.add("Off colour...");
        menuItem.setActionCommand("offcolor");
        menuItem.addActionListener(actionListener);

        menuItem = popupMenu.add("Background colour...");
        menuItem.setActionCommand("bgcolor");
        menuItem.addActionListener(actionListener);

        menuItem = popupMenu.add("Grid colour...");
        menuItem.setActionCommand("gridcolor");
        menuItem.addActionListener(actionListener);
    }

    //MouseMotionListener interfaces...
    public void mouseDragged (MouseEvent event) {
    }
    /**
     * Reports the cell under the pointer through showStatus; integer division maps x=37 with
     * 10-pixel cells to column 3, and the raw coordinates are used without undoing any rotation.
     */
    public void mouseMoved (MouseEvent event) {
        int x =event.getX();
        int y =event.getY();
        int xpixel, ypixel;
        xpixel = x/pixelWidth;
        ypixel = y/pixelHeight;
        if ((xpixel>=0)&&(xpixel<nxpixels)&&
                (ypixel>=0)&&(ypixel<nypixels))
            showStatus("(x,y)=("+xpixel+","+ypixel+") state="+cellState[xpixel][ypixel]);
    }
    //MouseListener interfaces...
    public void mousePressed(MouseEvent e) {
        // Popup triggers arrive on press on some platforms and on release on others, so both
        // handlers check.
        if (e.isPopupTrigger()) {
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
        try
        {
            // Undo the quadrant rotation to get unrotated coordinates, then clamp to the array: a
            // press at x=-15 with 10-pixel cells gives -1 and becomes column 0, and one past the
            // right edge becomes nxpixels-1.
            Point2D ip = qrot.inverseTransform(new Point(e.getX(),e.getY()),null);
            lastPressed.x = (int)ip.getX()/pixelWidth;
            lastPressed.x = (lastPressed.x<0)?0:(lastPressed.x);
            lastPressed.x = (lastPressed.x>=nxpixels)?(nxpixels-1):(lastPressed.x);
            lastPressed.y = (int)ip.getY()/pixelHeight;
            lastPressed.y = (lastPressed.y<0)?0:(lastPressed.y);
            lastPressed.y = (lastPressed.y>=nypixels)?(nypixels-1):(lastPressed.y);
        }
        catch(Exception ee)
        {
            // inverseTransform declares NoninvertibleTransformException; on failure lastPressed
            // keeps its previous cell.
            ee.printStackTrace();
        }
    }
    public void mouseReleased(MouseEvent e) {
        int xs, xe, ys, ye;
        if (e.isPopupTrigger()) {
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
        // A release that opens, or follows the opening of, the colour menu toggles nothing.
        if (popupMenu.isVisible()) return;
        try
        {
            // Same mapping as in mousePressed; if it fails, lastReleased keeps its previous cell.
            Point2D ip = qrot.inverseTransform(new Point(e.getX(),e.getY()),null);
            lastReleased.x = (int)ip.getX()/pixelWidth;
            lastReleased.x = (lastReleased.x<0)?0:(lastReleased.x);
            lastReleased.x = (lastReleased.x>=nxpixels)?(nxpixels-1):(lastReleased.x);
            lastReleased.y = (int)ip.getY()/pixelHeight;
            lastReleased.y = (lastReleased.y<0)?0:(lastReleased.y);
            lastReleased.y = (lastReleased.y>=nypixels)?(nypixels-1):(lastReleased.y);
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
        // Order the corners so the loops run low to high: press at cell (4,0) and release at (1,3)
        // gives xs=1, xe=4, ys=0, ye=3, toggling 16 cells, while a click without moving toggles
        // one.
        xs = (lastReleased.x>=lastPressed.x)?lastPressed.x:lastReleased.x;
        xe = (lastReleased.x>=lastPressed.x)?lastReleased.x:lastPressed.x;
        ys = (lastReleased.y>=lastPressed.y)?lastPressed.y:lastReleased.y;
        ye = (lastReleased.y>=lastPressed.y)?lastReleased.y:lastPressed.y;
        for (int x=xs; x<=xe; x++) {
            for (int y=ys; y<=ye; y++) {
                // Each cell flips on its own, so a rectangle of mixed states ends up inverted cell
                // by cell rather than all on or all off.
                if (cellState[x][y] == 0)
                    setCellOn(x, y);
                else
                    setCellOff(x, y);
            }
        }
        update();
    }
    /**
     * Records the clicked cell from raw coordinates, without clamping or rotation, for
     * getLastClickedX and getLastClickedY.
     */
    public void mouseClicked (MouseEvent event) {
        int x =event.getX();
        int y =event.getY();
        lastClicked.x = x/pixelWidth;
        lastClicked.y = y/pixelHeight;
    }
    public void mouseEntered (MouseEvent event) {
    }
    public void mouseExited (MouseEvent event) {
    }
    //additional methods
    public int getLastClickedX() {
        return lastClicked.x;
    }
    public int getLastClickedY() {
        return lastClicked.y;
    }
    //ActionListener
    public void actionPerformed(ActionEvent e) {
        String s = e.getActionCommand();
        // Only the four menu commands are acted on; any other command is ignored.
        if (s.equals("oncolor") ||
                s.equals("offcolor") ||
                s.equals("bgcolor") ||
                s.equals("gridcolor"))
            setColor(s);
    }
    public void drawGrid(Graphics2D bisg2d, Color c){
        //draw cell outlines
        bisg2d.setColor(c);
        for (int x=0;x<nxpixels;x++) {
            for (int y=0;y<nypixels;y++) {
                // Outlines are one pixel smaller than the cell so each stays inside its own cell:
                // with 10-pixel cells, column 2 spans x=20 to 29.
                bisg2d.drawRect(x*pixelWidth,y*pixelHeight,
                                pixelWidth-1,pixelHeight-1);
            }
        }
    }
    public void update() { repaint(); }
        /**
         * Turns every cell off but leaves the alpha values as they are.
         */
        public void clear() {
        for (int x=0; x<nxpixels; x++) {
            for (int y=0; y<nypixels; y++) {
                cellState[x][y] = 0;
            }
        }
        repaint();
    }

    /**
     * a must be at least nxpixels by nypixels, with each value in 0..1 for painting to succeed.
     */
    public void setAlpha(float a[][]) {
        for (int x=0; x<nxpixels; x++) {
            for (int y=0; y<nypixels; y++) {
                alpha[x][y] = a[x][y];
            }
        }
        repaint();
    }

    public void setAlpha(float a) {
        for (int x=0; x<nxpixels; x++) {
            for (int y=0; y<nypixels; y++) {
                alpha[x][y] = a;
            }
        }
        repaint();
    }

    public void setOnColor(Color c) {
        // The on and off colours are read on each paint, so no image needs redrawing here.
        onFgColor=c;
    }

    public void setOffColor(Color c) {
        offFgColor=c;
    }

    public Color getOnColor() {
        return onFgColor;
    }

    public Color getOffColor() {
        return offFgColor;
    }

    public void setBackgroundColor(Color c){
        // Refilling bibg covers its grid lines, but paintComponent outlines every cell on each
        // paint, so the grid stays visible on screen.
        bgColor=c;
        bibgg2d.setColor(bgColor);
        bibgg2d.fillRect(0,0,(nxpixels*pixelWidth),(nypixels*pixelHeight));
    }

    public Color getBackgroundColor(){
        return bgColor;
    }

    public void setGridColor(Color c){
        gridColor=c;
        drawGrid(bibgg2d,gridColor);
    }

    public Color getGridColor(){
        return gridColor;
    }

    /**
     * Opens a modal chooser seeded with the current colour; showDialog returns null when
     * cancelled, and then nothing changes.
     */
    public void setColor(String cmd) {
        Color rcolor=null;
        if (cmd.equals("oncolor")) {
            rcolor = colorChooser.showDialog(this,"On colour chooser",onFgColor);
        }
        else if (cmd.equals("offcolor")) {
            rcolor = colorChooser.showDialog(this,"Off colour chooser",offFgColor);
        }
        else if (cmd.equals("bgcolor")) {
            rcolor = colorChooser.showDialog(this,"Background colour chooser",bgColor);
        }
        else if (cmd.equals("gridcolor")) {
            rcolor = colorChooser.showDialog(this,"Grid colour chooser",gridColor);
        }
        if(rcolor!=null){
            if (cmd.equals("oncolor")) {
                setOnColor(rcolor);
            }
            else if (cmd.equals("offcolor")) {
                setOffColor(rcolor);
            }
            else if (cmd.equals("bgcolor")) {
                setBackgroundColor(rcolor);
            }
            else if (cmd.equals("gridcolor")) {
                setGridColor(rcolor); //draw once again
            }
        }
    }

    public void setCellOn(int x,int y) {
        // Out-of-range coordinates are reported through showStatus and leave the arrays untouched.
        if((x<nxpixels)&&(y<nypixels)&&(x>=0)&&(y>=0)) {
            cellState[x][y] = 1;
            if (onOffAlphaMode)
                alpha[x][y] = onAlpha;
            update();
        }
        else
            showStatus("Array index out of bounds [x][y]=["+x+"]["+y+"]");
    }

    public void setCellOff(int x,int y) {
        if((x<nxpixels)&&(y<nypixels)&&(x>=0)&&(y>=0)) {
            cellState[x][y] = 0;
            if (onOffAlphaMode)
                alpha[x][y] = offAlpha;
            update();
        }
        else
            showStatus("Array index out of bounds [x][y]=["+x+"]["+y+"]");
    }

    /**
     * Paints one copy of the array, without the off-screen images, as tile (pX,pY) of a cX by cY
     * layout on the paper. The scale is the smaller of the width and height fits: imageable 468 by
     * 648 with a 100 by 100 array and cX=2, cY=3 gives 2.34 and 2.16, so 2.16. Tile (1,2) is then
     * shifted by 100 and 200 in array units.
     */
    public void paintNonBuffered(Graphics2D g2d, Paper paper, int pX, int pY, int cX, int cY, boolean monochrome) {
        AffineTransform saveTransform = g2d.getTransform();
        //scale to fit cX by cY arrays on the imageable area
        double imgwscale = paper.getImageableWidth()/(nxpixels*pixelWidth*cX);
        double imghscale = paper.getImageableHeight()/(nypixels*pixelHeight*cY);
        double scale = (imgwscale<imghscale)?imgwscale:imghscale;
        g2d.translate(paper.getImageableX(),paper.getImageableY());
        g2d.scale(scale,scale);
        g2d.translate(pX*nxpixels*pixelWidth,pY*nypixels*pixelHeight);
        // Reset to fully opaque so the background is not faded by a composite left from the caller
        // or an earlier cell.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));
        g2d.clearRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);
        //fill with white or with background colour and grid
        if(monochrome){
            g2d.setColor(Color.white);
            g2d.fillRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);
            g2d.setColor(Color.black);
            //TODO grid in mono
        }
        else{
            g2d.setColor(bgColor);
            g2d.fillRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);
            drawGrid(g2d,gridColor);
        }
        for (int x=0; x<nxpixels; x++) {
            for (int y=0; y<nypixels; y++) {
                // Each cell uses its own opacity, blending its colour over the background fill.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha[x][y]));
                if (cellState[x][y] == 0)
                    g2d.setColor(offFgColor);
                else
                    g2d.setColor(onFgColor);
                g2d.fillRect(x*pixelWidth,
                        y*pixelHeight,
                        pixelWidth,
                        pixelHeight);
            }
        }
        //surrounding black rect
        g2d.setColor(Color.black);
        // drawRect spans width plus one pixel, so the frame's right and bottom edges fall just
        // past the last cell.
        g2d.drawRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);
        //restore the caller's transform
        g2d.setTransform(saveTransform);
    }

    /**
     * Rebuilds the foreground on every paint: clear it, copy the background image, then fill and
     * outline each cell at that cell's alpha, and copy the result to the screen. Because bifgg2d
     * carries the rotation, background and cells are both drawn rotated.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f);//100% on
        // Opaque composite so the clear and background copy are not blended with the last cell's
        // alpha from the previous paint.
        bifgg2d.setComposite(ac);
        bifgg2d.clearRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);
        bifgg2d.drawImage(bibg,0,0,this);
        for (int x=0; x<nxpixels; x++) {
            for (int y=0; y<nypixels; y++) {
                AlphaComposite aa = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha[x][y]);
                bifgg2d.setComposite(aa);
                if (cellState[x][y] == 0)
                    bifgg2d.setColor(offFgColor);
                else
                    bifgg2d.setColor(onFgColor);
                bifgg2d.fillRect(x*pixelWidth,
                        y*pixelHeight,
                        pixelWidth, pixelHeight);
                //draw rest of grid
                bifgg2d.setColor(gridColor);
                bifgg2d.drawRect(x*pixelWidth,y*pixelHeight,
                        pixelWidth-1,pixelHeight-1);
            }
        }
        g.drawImage(bifg,0,0,this);
    }

    /**
     * i must be at least nxpixels by nypixels; it receives a copy of the states.
     */
    public void getState(int[][] i){
        for (int x=0; x<nxpixels; x++) {
            for (int y=0; y<nypixels; y++) {
                i[x][y]=cellState[x][y];
            }
        }
    }

    public void setOnOffAlphaMode(boolean b){
        onOffAlphaMode=b;
    }
    //status output hook, does nothing here
    public void showStatus(String s) { }

    /**
     * Scans column by column, so the on cells come out ordered by x, then by y.
     */
    public Vector<Point> getSelectedCells(){
        Vector<Point> sel = new Vector<Point>();
        for (int x=0; x<nxpixels; x++) {
            for (int y=0; y<nypixels; y++) {
                if(cellState[x][y] == 1) {
                    sel.add(new Point(x,y));
                }
            }
        }
        return sel;
    }

    /**
     * Builds from the starting transform, so calls replace rather than add: setRotation(1) twice
     * is still one quarter turn. For a 100 by 100 image with qr=1, cell (0,0) centred at (5,5)
     * appears at (95,5), and the mouse handlers invert this to map (95,5) back to cell (0,0).
     */
    public void setRotation(int qr){
        quadrantRotation = qr;
        qrot = new AffineTransform(atfgg2d);
        qrot.quadrantRotate(quadrantRotation,
                ((double)(nxpixels*pixelWidth))/2,
                ((double)(nypixels*pixelHeight))/2);
        // Both contexts get the rotation so later background refills and grid redraws line up with
        // the cells.
        bifgg2d.setTransform(qrot);
        bibgg2d.setTransform(qrot);
        update();
    }
}

/*
 * Displays a grid of solid colours in a Swing panel, one Color per cell indexed [x][y], and can
 * paint the same grid onto a printed page. Colours are set either all at once or from a
 * two-dimensional array, and each change requests a repaint. On screen, cells are filled into the
 * off-screen image bifg, which is then copied to the panel. For printing, paintNonBuffered draws
 * straight onto the page's graphics with the same tile scaling as CellArray.
 */
package cbsw.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.Paper;

import javax.swing.JPanel;

public class ColorArray extends JPanel implements MouseMotionListener, ActionListener {
    Container container;
    BufferedImage bibg,bifg;
    Graphics2D bibgg2d,bifgg2d;
    Color bgColor;
    int pixelHeight,pixelWidth,nxpixels,nypixels;
    Color cellColor[][];
    public ColorArray (Container container, 
                       int nxpixels, 
                       int nypixels, 
                       int pixelWidth, 
                       int pixelHeight) {
        this.container = container;
        this.nxpixels = nxpixels;
        this.nypixels = nypixels;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        //default bg
        bgColor = Color.blue;
        // The array must exist before setColor fills it with the default background colour.
        cellColor = new Color[this.nxpixels][this.nypixels];
        setColor(bgColor);
        //opaque => all pixels painted
        setOpaque(true); 
        setPreferredSize(new Dimension((nxpixels*pixelWidth),(nypixels*pixelHeight)));

        bibg = new BufferedImage(nxpixels*this.pixelWidth, nypixels*this.pixelHeight,BufferedImage.TYPE_INT_RGB);
        bibgg2d = bibg.createGraphics();
 
        bifg = new BufferedImage(nxpixels*this.pixelWidth, nypixels*this.pixelHeight,BufferedImage.TYPE_INT_RGB);
        bifgg2d = bifg.createGraphics();
 
        // The foreground image starts as the background colour.
        bifgg2d.setColor(bgColor);
        bifgg2d.fillRect(0,0,this.nxpixels*this.pixelWidth,this.nypixels*this.pixelHeight);
        
        addMouseMotionListener(this);
    }
    
    //MouseMotionListener interfaces...
    public void mouseDragged (MouseEvent event) {
    }
    public void mouseMoved (MouseEvent event) {
        int x =event.getX();
        int y =event.getY();
        int xpixel, ypixel;
        xpixel = x/pixelWidth;
        ypixel = y/pixelHeight;
        if ((xpixel>=0)&&(xpixel<nxpixels)&&
        (ypixel>=0)&&(ypixel<nypixels))
            return;
    }
    public void mouseEntered (MouseEvent event) {
    }
    public void mouseExited (MouseEvent event) {
    }
    //ActionListener
    public void actionPerformed(ActionEvent e) {
    } 
    public void update() { repaint(); }
    //single colour for the whole array
    public void setColor(Color c) { 
        // Every cell shares the one Color reference.
        for (int x=0; x<nxpixels; x++) {
            for (int y=0; y<nypixels; y++) {
                cellColor[x][y] = c; 
            }
        }
        repaint();
    }
    //2D color array
    public void setColor(Color[][] c) { 
        // c must be at least nxpixels by nypixels; entries are copied one by one, so later
        // assignments into c do not affect this panel.
        for (int x=0; x<nxpixels; x++) {
            for (int y=0; y<nypixels; y++) {
                cellColor[x][y] = c[x][y]; 
            }
        }
        repaint();
    }
    //see CellArray
    public void paintNonBuffered(Graphics2D g2d, Paper paper, int pX, int pY, int cX, int cY, boolean monochrome) {
        // Same placement and scaling as CellArray.paintNonBuffered: the array is fitted as tile
        // (pX,pY) of a cX by cY layout on the imageable area, here with no grid and no per-cell
        // alpha.
        AffineTransform saveTransform = g2d.getTransform();
        //scale to fit cX by cY arrays on the imageable area
        double imgwscale = paper.getImageableWidth()/(nxpixels*pixelWidth*cX);
        double imghscale = paper.getImageableHeight()/(nypixels*pixelHeight*cY);
        double scale = (imgwscale<imghscale)?imgwscale:imghscale;
        g2d.translate(paper.getImageableX(),paper.getImageableY());
        g2d.scale(scale,scale);
        g2d.translate(pX*nxpixels*pixelWidth,pY*nypixels*pixelHeight);
        g2d.clearRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);
        //fill with white or with background colour
        if(monochrome){
            g2d.setColor(Color.white);
            g2d.fillRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);
            g2d.setColor(Color.black);
            //TODO grid in mono
        }
        else{
            g2d.setColor(bgColor);
            g2d.fillRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);
        }
        // Cells cover the whole array, so the background fill shows only where a cell colour is
        // translucent.
        for (int x=0; x<nxpixels; x++) {
            for (int y=0; y<nypixels; y++) {
                g2d.setColor(cellColor[x][y]);
                g2d.fillRect(x*pixelWidth,
                    y*pixelHeight,
                    pixelWidth,
                    pixelHeight);
            }
        }
        
        //surrounding black rect
        g2d.setColor(Color.black);
        g2d.drawRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);
        //restore the caller's transform
        g2d.setTransform(saveTransform);
    }

    /**
     * Fills each cell with its colour into bifg and then copies bifg to the screen; cells tile the
     * image exactly, so with 8-pixel cells column 3 covers x=24 to 31.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        bifgg2d.clearRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);
        bifgg2d.drawImage(bifg,0,0,this);
        for (int x=0; x<nxpixels; x++) {
            for (int y=0; y<nypixels; y++) {
                bifgg2d.setColor(cellColor[x][y]);
                bifgg2d.fillRect(x*pixelWidth,y*pixelHeight,
                    pixelWidth, pixelHeight);
            }
        }
        g.drawImage(bifg,0,0,this);
    }
}

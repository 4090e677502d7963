/*
 * Shows an undecorated window holding one image, centered on the screen, with a block of legal
 * text painted over its lower part. A constructor loads the image through charge, which blocks
 * until loading finishes and sizes the window to the image. run or init then centers the window
 * and makes it visible only when an image was loaded. hide blocks the calling thread for a number
 * of seconds before hiding the window. paint draws the image and then the text lines each time the
 * window is repainted.
 */
package ch.dunes.gui;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.util.DynamicInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.ImageIcon;

/** Pure Java implementation of a splash window.
  * -------------------------------------------------------------------------
  */
public class SplashScreen extends Window
{
    // Image size
    int           width    = 100;
    int           height   = 100;
    /**
     * Stays null when neither lookup yields an image or when loading reports an error; init and
     * paint both check for that case.
     */
    Image         tile     = null;
    Toolkit       toolkit  = Toolkit.getDefaultToolkit();

    public SplashScreen ()
    {
        // The window is owned by a fresh Frame that is never shown.
        super(new Frame());

        setVisible(false);
        charge("ch/dunes/gui/graphics/images/splash.png");
    }

    /**
     * s may be a class-loader resource path or, failing that, a name handed to the Toolkit.
     */
    public SplashScreen (String s)
    {
        super(new Frame());

        setVisible(false);
        charge(s);
    }

    /**
     * Resolves s as a resource through ImageLoader first and falls back to Toolkit.getImage, which
     * treats it as a file name. The MediaTracker then blocks until the image is fully loaded, so
     * its size is known before the window is laid out.
     */
    private void charge(String s)
    {
        MediaTracker tracker = new MediaTracker(this);

        ImageIcon icon = ImageLoader.getImageForClassLoader(this.getClass().
            getClassLoader(), s);

        if (icon == null) {
            tile = toolkit.getImage(s);
        } else {
            tile = icon.getImage();
        }

        if (tile != null) {
            tracker.addImage(tile, 0);

            try {
                // An interrupt ends the wait early and is ignored; the error check below still
                // runs.
                tracker.waitForID(0);
            } catch (InterruptedException e) {
            }

            // A failed load clears tile, which keeps init from showing the window and paint from
            // drawing the image; the window then keeps its default size.
            if (tracker.isErrorID(0)) {
                tile = null;
            } else {
                // After a complete load both dimensions are real, so the window matches the image
                // exactly, e.g. a 500x300 image gives a 500x300 window.
                setSize(tile.getWidth(this), tile.getHeight(this));
            }
        }
    }

    /**
     * Shows the splash by delegating to init; no thread of its own is started.
     */
    public void run()
    {
        init();
    }

    /**
     * Centers using the window size clamped to the screen, so an oversized image is placed at the
     * top-left instead of off-screen. For example, a 600x400 window on a 1920x1080 screen lands at
     * (660, 340). The clamp affects only placement; the window keeps its size.
     */
    public void init()
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension win = getSize();

        if (win.width > screen.width) {
            win.width = screen.width;
        }

        if (win.height > screen.height) {
            win.height = screen.height;
        }

        setLocation((screen.width - win.width) / 2,
            (screen.height - win.height) / 2);

        // A window without an image stays hidden.
        if (tile != null) {
            setVisible(true);
        }
    }

    /**
     * time is in seconds and the sleep runs on the calling thread; if the product comes out
     * negative, sleep throws, the catch absorbs it, and the window hides at once.
     */
    public void hide(int time)
    {
        // Sleep time-second
        try {
            Thread.sleep(time * 1000);
        } catch (Exception e) {
        }

        setVisible(false);
    }
    
    @Override
    public void paint(Graphics g)
    {
        int w = getSize().width;
        int h  = getSize().height;
        int x=0, Y=0;
        
        // Transparent image pixels are filled with the window's background color.
        if(tile != null)
            g.drawImage(tile, 0, 0, getBackground(), this);

        g.setFont(new Font(UIUtils.getFontFamilyName(),Font.BOLD, 11));

        getFont();

        int xInfoLeftCol     = 140;
        // The first legal line's baseline is 70 px above the bottom edge, at x 140.
        int yInfoLeftColBeg  = h - 70;
        int yInfoLeftColNext = 15;
        
        g.setColor(Color.WHITE);
        // drawCopyrightAndPatentList sets its own color and font, replacing the white and the bold
        // font chosen here.
        drawCopyrightAndPatentList( g, xInfoLeftCol, yInfoLeftColBeg );
    }
    

    // Affichage des Infos - Moeglichst dynamisch
    //
    private void drawBuildNumber( Graphics g, int x, int y )
    {
        // The label is drawn bold at x and the value plain 100 px to its right; a null build
        // number is replaced by a fixed placeholder.
        String s = ch.dunes.util.DynamicInfo.getBuildNumber();

        if ( s == null )
          s = "Debug.internal";

        // Dynamischer Labelteil
        g.setFont(new Font(UIUtils.getFontFamilyName(),Font.BOLD, 11));
        g.drawString( "Build Number : ", x, y );

        // Dynamischer Inhalt
        g.setFont(new Font(UIUtils.getFontFamilyName(),Font.PLAIN, 11));
        g.drawString(s, x + 100, y );
    }

    private void drawBuildDate( Graphics g, int x, int y )
    {
        // Same two-column layout as drawBuildNumber, with a fixed fallback when no build date is
        // available.
        String s = ch.dunes.util.DynamicInfo.getBuildDate();

        if ( s == null )
          s = "Unknown";

        // Dynamischer Labelteil
        g.setFont(new Font(UIUtils.getFontFamilyName(),Font.BOLD, 11));
        g.drawString( "Build Date : ", x, y );

        // Dynamischer Inhalt
        g.setFont(new Font(UIUtils.getFontFamilyName(),Font.PLAIN, 11));
        g.drawString(s, x + 100, y );
    }

    private void drawLicence( Graphics g, int x, int y )
    {
        // Reports the running JVM's java.version property under the Java VM label, in the same
        // two-column layout.
        String s = System.getProperty("java.version");

        if ( s == null )
          s = "Nobody";

        // Dynamischer Labelteil
        g.setFont(new Font(UIUtils.getFontFamilyName(),Font.BOLD, 11));
        g.drawString( "Java VM : ", x, y );

        // Dynamischer Inhalt
        g.setFont(new Font(UIUtils.getFontFamilyName(),Font.PLAIN, 11));
        g.drawString(s, x + 100, y );
    }

    private void drawCopyrightAndPatentList( Graphics g, int x, int y )
    {
    	// Text antialiasing is switched on for this graphics context, so it stays on for the rest
    	// of the paint call.
    	Graphics2D g2d = (Graphics2D)g;
    	g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        String[] text =
          new String[]
          { 
            "Copyright " + ((char)169) + " 1998-2010 VMware, Inc. All rights reserved. " +
            "Protected by one or more U.S. Patent Nos.",
            "6,075,938, 6,397,242, 6,496,847, 6,704,925, 6,711,672, 6,725,289, 6,735,601, 6,785,886, 6,789,156, 6,795,966, 6,880,022, 6,944,699, 6,961,806,",
            "6,961,941, 7,069,413, 7,082,598, 7,089,377, 7,111,086, 7,111,145, 7,117,481, 7,149,843, 7,155,558, 7,222,221, 7,260,815, 7,260,820, 7,269,683,",
            "7,275,136, 7,277,998, 7,277,999, 7,278,030, 7,281,102, 7,290,253, 7,343,599, 7,356,679, 7,409,487, 7,412,492, 7,412,702, 7,424,710, 7,428,636,",
            "7,433,951, 7,434,002, 7,447,854, 7,475,002, 7,478,173, 7,478,180, 7,478,218, 7,478,388, 7,484,208, 7,487,313, 7,487,314, 7,490,216, 7,500,048,",
            "7,506,122, 7,516,453, 7,529,897, 7,555,747, 7,577,722, 7,581,064, 7,590,982, 7,594,111, 7,603,704, 7,606,868, 7,620,766, 7,620,955, 7,624,240,",
            "7,636,831; patents pending."
          };

        g2d.setColor( VCOColors.LEGAL_SPLASH );
        g2d.setFont(VCOFonts.LEGAL_SPLASH);

        for ( int i=0; i<text.length; i++ )
        { 
          // Lines sit 10 px apart. With the seven entries and paint's start of h - 70, the last
          // baseline falls at h - 10; e.g. h = 300 puts the baselines at 230, 240, up to 290.
          g2d.drawString( text[i], x, y + (10*i) );
        }
    }

    /**
     * Standalone check that loads the default image by its resource path and shows the splash
     * through run.
     */
    public static void main(String[] args)
    {
        SplashScreen sc = new SplashScreen("ch/dunes/gui/graphics/images/splash.png");
        sc.run();
    }
}

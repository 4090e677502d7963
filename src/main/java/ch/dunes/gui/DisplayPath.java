/*
 * Builds a GeneralPath from text in which each line holds an even number of space-separated
 * numbers. The load methods parse each line into an entry of points. getPath turns each entry into
 * one segment: two numbers give a straight line, four give a cubic curve that uses the current
 * point as its first control, and six give a full cubic. Every coordinate is offset by dx or dy
 * and then multiplied by scale. main fills a sample shape in a frame.
 */
package ch.dunes.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.geom.GeneralPath;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class DisplayPath {
  /**
   * some points defined in one line
   */
  public Vector<double[]> points = new Vector<double[]>();
  
  public void DisplayPath() {
    // nothing to do
  }
  
  public void loadfromContent(String content) throws IOException {
    // The string is turned into bytes with the platform default charset.
    loadfromStream(new ByteArrayInputStream(content.getBytes()));
  }

  public void loadfromResource(String resource) throws IOException {
    InputStream in = getClass().getResourceAsStream(resource);
    try {
      loadfromStream(in);
    } finally {
      if (in != null) in.close();
    }
  }
  
  /**
   * Bytes are read one at a time and cast to char, so only single-byte characters pass through
   * unchanged. CR and LF each end a line, so a CRLF pair also yields an empty line, which addPoint
   * stores as a zero-length array that getPath draws nothing for.
   */
  public void loadfromStream(InputStream stream) throws IOException {
    StringBuffer line = new StringBuffer();
    int val = stream.read();
    while(val != -1) {
      if (val == 13 || val == 10) {
        addPoint(line.toString());
        line = new StringBuffer();
      } else {
        line.append((char)val);
      }
      val = stream.read();
    }
    
    // last line
    if (line.length() > 0) {
      addPoint(line.toString());
    }
    
  }

  protected void addPoint(String line) {
    StringTokenizer toks = new StringTokenizer(line, " ");
    int count = toks.countTokens();
    // An odd count is rejected because values come in x,y pairs; an empty line has count 0 and
    // passes, and a non-numeric token makes parseDouble throw.
    if(count % 2 != 0) {
      throw new IllegalArgumentException("number of points in a line must be pair");
    }
    double val[] = new double[count];
    int i=0;
    while(toks.hasMoreTokens()) {
      val[i] = Double.parseDouble(toks.nextToken());
      i++;
    }
    points.add(val);
  }
  /**
   * get the generalpath of this.
   * @param p path to fill, or <i>null</i> if a new should be created.
   * @param dx translate in x
   * @param dy translate in y
   */
  public GeneralPath getPath(GeneralPath p, double dx, double dy, double scale) {
    if (p == null) p = new GeneralPath();
    // Reset discards whatever a reused path held before.
    p.reset();
    // The start point is the origin converted like every segment point, (dx+0)*scale.
    p.moveTo(convert(dx, 0, scale), convert(dy, 0, scale));
    
    float xlast = (float)dx;
    float ylast = (float)dy;
    
    for(double[] a : points) {
      float x1=0,y1=0,x2,y2,x3,y3;
      if(a.length == 2) {
        x1 = convert(dx, a[0], scale);
        y1 = convert(dy, a[1], scale);
        p.lineTo(x1,y1);
      } else if(a.length == 4) {
        x1 = convert(dx, a[0], scale);
        y1 = convert(dy, a[1], scale);
        x2 = convert(dx, a[2], scale);
        y2 = convert(dy, a[3], scale);
        // With four values the first pair is the end point and the second pair the second control
        // point; the current point serves as the first control.
        p.curveTo((float)p.getCurrentPoint().getX(), (float)p.getCurrentPoint().getY()
                                             , x2, y2, x1, y1);
      } else if(a.length == 6) {
          x1 = convert(dx, a[0], scale);
          y1 = convert(dy, a[1], scale);
          x2 = convert(dx, a[2], scale);
          y2 = convert(dy, a[3], scale);
          x3 = convert(dx, a[4], scale);
          y3 = convert(dy, a[5], scale);
          // Six values are ordered end point, first control, second control, which is not the
          // order curveTo takes them in.
          p.curveTo(x2, y2 , x3, y3, x1, y1);
        }
      
      xlast = x1;
      ylast = y1;
    }
    
    return p;
  }


  private float convert(double dx, double xval, double scale) {
    // The offset is applied before scaling: dx=5, xval=10 and scale=2 give 30.
    return (float)((dx+xval)*scale);
  }
  
  public static void main(String[] args) {
    try {
      // The third line has four values, so that segment curves to (10,0) with (10,20) as its
      // second control.
      String tri =   "0 0\n" 
                   + "0 10\n"
                   + "10 0 10 20\n"
                   + "10 0\n"
                   + "0 0"
                   ;
      DisplayPath p = new DisplayPath();
      
      p.loadfromContent(tri);
      
      JFrame j = new JFrame();
      
      JComponent c = new JComponent(){
        public void paint(Graphics g) {
          // The path is rebuilt on every paint.
          GeneralPath path = p.getPath(null, 0, 0, 1.0d);
          ((Graphics2D)g).fill(path);
        }
      };

      j.getContentPane().setLayout(new GridLayout(1,1));
      j.getContentPane().add(c);
      j.setBounds(10,10,200,200);
      j.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      j.setVisible(true);
    } catch (HeadlessException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    
  }
  
}

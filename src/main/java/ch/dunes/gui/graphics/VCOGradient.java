/*
 * Static painters that fill Swing components or rectangles with piecewise colour gradients.
 * HorizontalGradient and VerticalGradient do the work: they take parallel arrays of colours and
 * percentage stops, and for each adjacent pair of stops paint two GradientPaint bands meeting at a
 * blended middle colour. The named helpers only choose colours from VCOColors, stop percentages
 * and a pixel span, sometimes pre-filling the area with a solid colour, and then delegate. Every
 * method changes the paint and antialiasing hint of the Graphics2D it was given and returns that
 * same object.
 */
package ch.dunes.gui.graphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class VCOGradient {
	
	/**
	 * Pixel span fieldGradient uses when no max is given and the field is not reversed, so the
	 * gradient covers only the top five pixels and the rest keeps the solid pre-fill.
	 */
	private static int defaultMaxFieldHeight = 5;
	
	
	
	/**
	 * Stops in dimensionset are percentages of a span: max pixels when max is non-zero, otherwise
	 * the component width. Only the first min(colorset.length, dimensionset.length) entries count,
	 * so fewer than two colours or stops paint nothing. mediumlineposition[i] places the blended
	 * colour within segment i as a percentage of its length, defaulting to 50 when the array is
	 * too short.
	 */
	public static Graphics2D HorizontalGradient(Graphics2D g,JComponent c, Color[] colorset, double[] dimensionset, double[] mediumlineposition, int max ){ 
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		 
		int cyclelength = Math.min(colorset.length,dimensionset.length)-1;

		int start;
		int end;
		
		int width = c.getWidth();

		float scalar;
		
		// E.g. max 250 gives 2.5 pixels per percent, so stops {0, 100} span pixels 0 to 250.
		if (max !=0)
			scalar = (float)max/(float)100;
		else
			scalar = (float)width/(float)100;
		
		
		for (int i = 0 ; i < cyclelength ; i++) {
			
			// The casts truncate: stop 13.3 with scalar 2.5 gives 33, not 33.25.
			start = (int) (scalar * dimensionset[i]);
			end = (int) (scalar * dimensionset[i+1]);  

			float newWidth = (float) Math.abs(start - end);  
			
			int midpointposition;
			
			// With defaultGradient's numbers, start 0, end 250 and middle 13 give 0 + 250/100*13 =
			// 32.5, truncated to 32.
			if (mediumlineposition.length > i)
				midpointposition = (int) (float) (start + newWidth/(float)100*mediumlineposition[i]);
			else
				midpointposition = (int) (start + newWidth/(float)100*(float)50);
			
			float red = colorset[i].getRed();
			float green = colorset[i].getGreen();
			float blue = colorset[i].getBlue();
			float alpha = colorset[i].getAlpha();
				
			float fred = colorset[i+1].getRed();
			float fgreen = colorset[i+1].getGreen();
			float fblue = colorset[i+1].getBlue();
			float falpha = colorset[i+1].getAlpha();
			
			// Min plus half the difference is the average of the two channels, and the constant
			// maps 255 to 1.0 for the float Color constructor; red 200 and 100 give 150, about
			// 0.588.
			double nred = 0.00392156862745098 *  ((double)Math.min(red,fred) + Math.abs((double)(red - fred)/(double)2));
			double ngreen = 0.00392156862745098 * ((double)Math.min(green,fgreen) + Math.abs((green - fgreen)/(double)2));
			double nblue = 0.00392156862745098 * ((double)Math.min(blue,fblue) + Math.abs((blue - fblue)/(double)2));
			double nalpha = 0.00392156862745098 * ((double)Math.min(alpha,falpha) + Math.abs((alpha - falpha)/(double)2));
		
			Color middlepoint = new Color((float)nred,(float)ngreen,(float)nblue,(float)nalpha);

			
			// Two gradients per segment let the blended colour sit at the chosen midpoint rather
			// than always halfway; y stays at 0, so the colour varies only along x.
			GradientPaint gp1 = new GradientPaint(start,0,colorset[i],midpointposition,0,middlepoint);
			GradientPaint gp2 = new GradientPaint(midpointposition,0,middlepoint,end,0,colorset[i+1]);
		      

			g.setPaint(gp1);

			g.fillRect(start,0,midpointposition,c.getHeight()); 
			g.setPaint(gp2);
			
			g.fillRect(midpointposition,0,end,c.getHeight());
			
			
			}
		
		return(g);
		
	}


		/**
		 * Uses the component width as the span.
		 */
		public static Graphics2D HorizontalGradient(Graphics2D g,JComponent c, Color[] colorset, double[] dimensionset, double[] mediumlineposition) {
			return HorizontalGradient(g,c,colorset,dimensionset,mediumlineposition,0);
		}


			/**
			 * Same scheme as HorizontalGradient but along y: stops are percentages of max pixels
			 * or, when max is 0, of height, and the fills start at x, span width and are offset by
			 * oy.
			 */
			public static Graphics2D VerticalGradient(Graphics2D g, int x, int oy, int width, int height,Color[] colorset, double[] dimensionset, double[] mediumlineposition, int max) {
			
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		  
			int cyclelength = Math.min(colorset.length,dimensionset.length)-1;

			int start;
			int end;
		

			float scalar;
		
			if (max !=0)
				scalar = (float)max/(float)100;
			else
				scalar = height/(float)100;
		
			for (int i = 0 ; i < cyclelength ; i++) {
			
				start = (int) (scalar * dimensionset[i]);
				end = (int) (scalar * dimensionset[i+1]);  

				float newheight = (float) Math.abs(start - end);  

				int midpointposition;

				// With fieldGradient's default max 5 and middle 13, start is 0, end is 5 and the
				// midpoint is 0 + 5/100*13 = 0.65, truncated to 0, so the blend toward the middle
				// colour starts and ends at pixel 0.
				if (mediumlineposition.length > i)
					midpointposition = (int) (float) (start + newheight/(float)100*mediumlineposition[i]);
				else
					midpointposition = (int) (start + newheight/(float)100*(float)50);
			
				float red = colorset[i].getRed();
				float green = colorset[i].getGreen();
				float blue = colorset[i].getBlue();
				float alpha = colorset[i].getAlpha();
				
				float fred = colorset[i+1].getRed();
				float fgreen = colorset[i+1].getGreen();
				float fblue = colorset[i+1].getBlue();
				float falpha = colorset[i+1].getAlpha();
			
				double nred = 0.00392156862745098 * ((double)Math.min(red,fred) + Math.abs((double)(red - fred)/(double)2));
				double ngreen = 0.00392156862745098 *((double)Math.min(green,fgreen) + Math.abs((green - fgreen)/(double)2));
				double nblue = 0.00392156862745098 * ((double)Math.min(blue,fblue) + Math.abs((blue - fblue)/(double)2));
				double nalpha = 0.00392156862745098 * ((double)Math.min(alpha,falpha) + Math.abs((alpha - falpha)/(double)2));
			
				Color middlepoint = new Color((float)nred,(float)ngreen,(float)nblue,(float)nalpha);
			
				GradientPaint gp1 = new GradientPaint(x,oy+start,colorset[i],x,oy+midpointposition,middlepoint);
				GradientPaint gp2 = new GradientPaint(x,oy+midpointposition,middlepoint,x,oy+end,colorset[i+1]);	         
		      
				g.setPaint(gp1);
				g.fillRect(x,oy+start,width,midpointposition-start);
				
				g.setPaint(gp2);
				g.fillRect(x,oy+midpointposition,width,end-midpointposition);
			
			
			}
		
		return(g);
		
	}

		/**
		 * Covers the whole component from its origin, with stops as percentages of max or, when
		 * max is 0, of the component height.
		 */
		public static Graphics2D VerticalGradient(Graphics2D g,JComponent c, Color[] colorset, double[] dimensionset, double[] mediumlineposition, int max) {
			return VerticalGradient(g,0,0,c.getWidth(),c.getHeight(),colorset,dimensionset,mediumlineposition,max);
		}
	
		public static Graphics2D VerticalGradient(Graphics2D g,JComponent c, Color[] colorset, double[] dimensionset, double[] mediumlineposition) {
			return VerticalGradient(g,0,0,c.getWidth(),c.getHeight(),colorset,dimensionset,mediumlineposition,0);
		}
		
		
		/**
		 * Fills the component with the second colour first, so everything past the 250-pixel span
		 * shows that colour; the middle colour lands 13% in, at pixel 32.
		 */
		public static Graphics2D defaultGradient(Graphics2D g,JComponent c) {
			
			Color[] colors = new Color[] {VCOColors.DARKGRADIENTBACKGROUND_COLOR1, 
										  VCOColors.DARKGRADIENTBACKGROUND_COLOR2};
			
			double[] dept = new double[] { 0.0, 100.0};
			double[] posmid = new double[] { 13.0};

			g.setColor(colors[colors.length-1]);
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
			
			return (HorizontalGradient(g,c,colors,dept,posmid,250));
		}
		
		
		/**
		 * Stops at 65 and 100 leave the top 65% of the height to the gradient's end-padding and
		 * blend across the lower 35%, with the middle colour 87% of the way through that band.
		 */
		public static Graphics2D panelGradient(Graphics2D g,JComponent c) {
			
			Color[] colors = new Color[] {VCOColors.LIGHTGRADIENTBACKGROUND_COLOR1,
										  VCOColors.LIGHTGRADIENTBACKGROUND_COLOR2};
			
			double[] dept = new double[] { 65.0, 100.0};
			double[] posmid = new double[] { 87.0};  
			
			return (VerticalGradient(g,c,colors,dept,posmid));
		}
		
		/**
		 * The JPanel is created to carry the bounds as its preferred size; painting delegates
		 * to the coordinate-based overload with the bounds' position and size.
		 */
		public static Graphics2D panelGradient(Graphics2D g,Rectangle bounds) {
			
			JComponent c = new JPanel();
			c.setPreferredSize(new Dimension(bounds.width, bounds.height));
	
			Color[] colors = new Color[] {VCOColors.LIGHTGRADIENTBACKGROUND_COLOR1,
										  VCOColors.LIGHTGRADIENTBACKGROUND_COLOR2};
			
			double[] dept = new double[] { 65.0, 100.0};
			double[] posmid = new double[] { 87.0};  
			
			return (VerticalGradient(g,bounds.x,bounds.y,bounds.width,bounds.height,colors,dept,posmid,0));
		}

		
		
		
		/**
		 * Paints a fixed 20-pixel strip at the top across the component width, blending from
		 * TITLEGRADIENT_COLOR2 at y 0 to TITLEGRADIENT_COLOR1 at y 20.
		 */
		public static Graphics2D tabbedGradient(Graphics2D g,JComponent c) {
			
			Color c1 = VCOColors.TITLEGRADIENT_COLOR2;
			Color c2 = VCOColors.TITLEGRADIENT_COLOR1;

			GradientPaint gp1 = new GradientPaint(0.0f,0.0f,c1,0.0f,20.0f,c2);   
	
			g.setPaint(gp1);  
			g.fillRect(0, 0, c.getWidth(), 20); 
			
			return(g);
		}
		

		/**
		 * Fills the whole component, but the colour changes only over the last 20 pixels of its
		 * height; an acyclic GradientPaint paints TITLEGRADIENT_COLOR2 everywhere above that band.
		 */
		public static Graphics2D stepGradient(Graphics2D g,JComponent c) {
			
			Color c1 = VCOColors.TITLEGRADIENT_COLOR2;
			Color c2 = VCOColors.TITLEGRADIENT_COLOR1; 

	
			GradientPaint gp1 = new GradientPaint(0.0f,c.getHeight()-20,c1,0.0f,c.getHeight(),c2);   
	
			g.setPaint(gp1);  
			g.fillRect(0, 0, c.getWidth(), c.getHeight()); 
			
			return(g);
		}
		

		/**
		 * Stops span the full component height, with the blended middle colour 13% down.
		 */
		public static Graphics2D tableheaderGradient(Graphics2D g,JComponent c) {
			Color[] colorset = new Color[] { VCOColors.TABLEHEADERBACKGROUND_SELECTED_COLOR1, 
											 VCOColors.TABLEHEADERBACKGROUND_SELECTED_COLOR2};
			
			double[] dimensionset = new double[] { 0.0, 100.0};
			double[] mediumlineposition = new double[] { 13.0};  
			
			return VerticalGradient(g,c,colorset,dimensionset,mediumlineposition);
			
		}
		
		
		/**
		 * max is the pixel span of the gradient from the top of the field. The rectangle is
		 * pre-filled with the colour that ends the gradient, so pixels past the span keep that
		 * colour.
		 */
		public static Graphics2D fieldGradient(Graphics2D g, int x, int y, int width, int height, boolean editable, boolean reversed, int max) {
				
			Color darkgrey;
			Color lightgrey;
			if(editable){
				darkgrey = VCOColors.FIELDBACKGROUND_EDITABLE_COLOR1; 
				lightgrey = VCOColors.FIELDBACKGROUND_EDITABLE_COLOR2;
			}  
			else{
				darkgrey = VCOColors.FIELDBACKGROUND_UNEDITABLE_COLOR1; 
				lightgrey = VCOColors.FIELDBACKGROUND_UNEDITABLE_COLOR2;				
			} 

			Color[] colorset = new Color[] {darkgrey, lightgrey};
			
			double[] dimensionset = new double[] { 0.0, 100.0};
			double[] mediumlineposition = new double[] { 13.0}; 
			
			// A reversed field swaps the two colours, moves the middle to 87% and, without an
			// explicit max, spans the full height instead of the five-pixel default.
			if (reversed) {
				colorset[0] = lightgrey;
				colorset[1] = darkgrey;
				mediumlineposition[0] = 87.0;
				if (max == 0)
					max = height;
			}
			
			if (max == 0)
				max = defaultMaxFieldHeight;
			
			g.setColor(colorset[1]); 	
			g.fillRect(x, y, width, height);
			return VerticalGradient(g,x,y,width,height,colorset,dimensionset,mediumlineposition,  max);
			
		}
		public static Graphics2D fieldGradient(Graphics2D g, int x, int y, int width, int height, boolean editable, boolean reversed) {
			return fieldGradient(g,x,y,width,height,editable,reversed,0);	
		}
		public static Graphics2D fieldGradient(Graphics2D g,JComponent c, boolean editable, boolean reversed) {
			return fieldGradient(g,0,0,c.getWidth(),c.getHeight(),editable,reversed,0);	
		}

		
		public static Graphics2D fieldGradient(Graphics2D g,JComponent c, boolean editable) {
			return fieldGradient(g,0,0,c.getWidth(),c.getHeight(),editable,false,0);		
		}
		
		/**
		 * Passes height as max, so the gradient stretches over the whole box instead of the
		 * five-pixel field default.
		 */
		public static Graphics2D checkboxGradient(Graphics2D g, int x, int y, int width, int height, boolean editable) {
			return fieldGradient(g,x,y,width,height,editable,false,height);	
		}
		
		
		
		


		
		/**
		 * Puts the middle colour exactly halfway, the same value VerticalGradient uses when
		 * mediumlineposition is too short.
		 */
		public static Graphics2D viewerViewTableHeader(Graphics2D g,JComponent c) {
			
			Color colorset[] = new Color[] { VCOColors.LEFTTABLEHEADERBACKGROUND_COLOR1, 
										 	 VCOColors.LEFTTABLEHEADERBACKGROUND_COLOR2};
			
			double dimensionset[] = new double[] { 0.0, 100.0};
			double mediumlineposition[] = new double[] { 50.0};
			
			return VerticalGradient(g,c,colorset,dimensionset,mediumlineposition);
		}
		
		

		/**
		 * Uses the same JPanel carrier as panelGradient(Graphics2D, Rectangle), with stops from 0
		 * to 100 and the middle colour at 87%.
		 */
		public static Graphics2D scrollbarThumb( Graphics2D g2D, Rectangle bounds) {

			JComponent temp = new JPanel();
			temp.setPreferredSize(new Dimension(bounds.width, bounds.height));

			Color[] thumbColors =
			new Color[] { VCOColors.SCROLLBARTHUMB_COLOR1,
				      VCOColors.SCROLLBARTHUMB_COLOR2 };
			double thumbDim[] = new double[] { 0.0, 100.0};
			double thumbLine[] = new double[] { 87.0};

			return VerticalGradient(g2D,bounds.x,bounds.y,bounds.width,bounds.height,thumbColors,thumbDim,thumbLine,0);
		}

}

/*
 * Paints search hits in an editor pane. A highlighted range gets a pale yellow band across the
 * full width of the component at the hit's height, and then a stronger yellow box over the text
 * itself. getDefault hands out one shared instance.
 */
package ch.dunes.gui.help;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Painter highlighting search results and their line
 */

public class SearchHighlighter extends DefaultHighlighter.DefaultHighlightPainter {
	private static SearchHighlighter	_default;

	public SearchHighlighter(Color color) {
		super(color);
	}

	public static Highlighter.HighlightPainter getDefault() {
		if(_default == null)
			_default = new SearchHighlighter(new Color(30, 40, 60));
		return _default;
	}

	public void paint(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c) {
		super.paint(g, offs0, offs1, bounds, c);
	}

	public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
		Color color = this.getColor();
		if(color == null)
			g.setColor(c.getSelectionColor());
		else
			g.setColor(color);
		
		// A range that covers the whole view just fills the view's bounds with the painter color.
		if(offs0 == view.getStartOffset() && offs1 == view.getEndOffset()) {
			Rectangle alloc;
			if(bounds instanceof Rectangle)
				alloc = (Rectangle) bounds;
			else
				alloc = bounds.getBounds();
			g.fillRect(alloc.x, alloc.y, alloc.width, alloc.height);
			return alloc;
		} else {
			try {
				Rectangle alloc;
				// Maps the offsets to the on-screen area of the matched text within this view.
				Shape shape = view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds);

				if(shape instanceof Rectangle)
					alloc = (Rectangle) shape;
				else
					alloc = shape.getBounds();
					
				g.setColor(new Color(255, 255, 200));
				// Drawn first, from x 0 across the component's width, so the line band sits behind
				// the hit's own box.
				g.fillRect(0, alloc.y, c.getWidth(), alloc.height);
				
				g.setColor(new Color(255, 255, 80));
				g.fillRect(alloc.x, alloc.y, alloc.width, alloc.height);
				return alloc;
			} catch(BadLocationException e) {
				// Nothing is painted when the offsets cannot be mapped.
				return null;
			}
		}
	}
}

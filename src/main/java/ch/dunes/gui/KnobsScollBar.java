/*
 * A JScrollBar that always uses KnobsScrollBarUI and holds an array of Knob marks, each a position
 * and a color code, for that UI to draw.
 */
package ch.dunes.gui;

import ch.dunes.gui.plaf.KnobsScrollBarUI;

import javax.swing.JScrollBar;

/**
 * This class is a JScrollBar with some extra features. For example, you can
 * set a set of knobs in order to place some marks relative to the scroll bar.
 */ 
public class KnobsScollBar extends JScrollBar { 
    protected Knob[] m_knobs = new Knob[0];
    
    public KnobsScollBar() { 
    } 

    public void updateUI() { 
        // Installs the knob-drawing UI on every look-and-feel update instead of the one the
        // current look and feel provides.
        setUI(new KnobsScrollBarUI());
    } 
    
    public void setKnobs(Knob[] knobs) {
        // The array is stored as given and getKnobs returns that same array, so callers share it.
        // m_knobs starts as an empty array rather than null.
        m_knobs = knobs;
    }
    
    public Knob[] getKnobs() {
        return m_knobs;
    }

    /**
     * A mark holding a position and a color code, BLUE or GREEN. Both fields are public and can be
     * changed after construction.
     */
    public static class Knob {
        public final static int BLUE = 1;
        public final static int GREEN = 2;
        
        public Knob(double pos, int color) {
            position = pos;
            this.color = color;
        }
        
        public double position;
        public int color;
    }
}

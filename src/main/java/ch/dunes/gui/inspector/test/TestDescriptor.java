/*
 * Launches a test window that builds an inspector panel for a sample MyObject from the XML
 * description and resource path given to the factory constructor. It creates the panel for the
 * object, fills it through setValue, then places it inside a dark single-cell panel that fills the
 * frame.
 */
package ch.dunes.gui.inspector.test;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.inspector.ObjectInspectorFactory;
import ch.dunes.gui.inspector.ObjectInspectorPanel;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class TestDescriptor extends ObjectInspectorFactory {
  /**
   * Constructor for TestDescriptor
   */
  public TestDescriptor() {
    super("/ch/dunes/gui/inspector/test/Test.xml", "ch/dunes/gui/inspector/test/Test");
  }

  public static void main(String[] args) {
    UIUtils.setDunesLookAndFeel();

    MyObject obj = new MyObject("Yo man", new Date(), new Integer(23));

    ObjectInspectorFactory f = new TestDescriptor();

    ObjectInspectorPanel p = f.createPanelForObject(obj);

    p.setValue(obj);

    JFrame frame = new JFrame("TEST");
    JPanel centralPanel = new JPanel(new GridLayout(1, 1));
    frame.getContentPane().setLayout(new GridLayout(1, 1));
    frame.getContentPane().add(centralPanel);
    centralPanel.setBackground(new Color(34, 67, 89));

    p.setBorder(new EmptyBorder(20, 0, 0, 0));
    centralPanel.add(p);
    frame.setSize(640, 480);
    // EXIT_ON_CLOSE ends the JVM when this test window is closed.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);

  }
}

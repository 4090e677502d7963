/*
 * Type-ahead row selection for a JTable. Keystrokes typed within 500 ms of each other build up a
 * search string, and each keystroke selects and scrolls to the first matching row. Matching first
 * looks for a row whose column 0 value starts with the text, then for one whose search column
 * contains it, both ignoring case. register attaches an instance to its table and unregister
 * detaches it.
 */
package ch.dunes.gui;

import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;

/**
 * Use the keyboard to select the table row. Find the text in the key input and move the selection on the correct row.
 * </p>
 * The text is searched in a given column, or in the selected column when no column is given.
 */
public class JTableKeySelectionAdapter extends KeyAdapter {

  /** The table reference. */
  private JTable table;

  /** Specify the column to search. */
  private int column;

  /** Store the character type. */
  private StringBuffer typingBuffer = new StringBuffer();

  /** To store the last key press. */
  private long lastInput = -1;

  /** Prevent to register in the table twice. */
  private boolean registered = false;

  /**
   * Register to allows the find on a table
   */
  public static void registerTable(JTable aTable) {
    // Searches column 0; the two-argument form with -1 follows the selected column instead.
    new JTableKeySelectionAdapter(aTable, 0).register();
  }

  /**
   * Register to allows the find on a table
   */
  public static void registerTable(JTable aTable, int aColumn) {
    new JTableKeySelectionAdapter(aTable, aColumn).register();
  }

  // ////////////////////////////////////////////////////////////////////////////
  //
  /**
   * Allows to match the text on a specific column.
   * 
   * @param aTable the table whihich we need to make a research.
   * @param aColumn the column to analyse.
   */
  public JTableKeySelectionAdapter(JTable aTable, int aColumn) {
    table = aTable;
    column = aColumn;
  }

  /**
   * Register the adpter on the table.
   */
  public void register() {
    // The flag keeps the listener from being added twice, which would run every search twice per
    // key.
    if (!registered) {
      table.addKeyListener(this);
      registered = true;
    }
  }

  /**
   * Unregister the adapter on the table.
   */
  public void unregister() {
    if (registered) {
      table.removeKeyListener(this);
      registered = false;
    }
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Public

  public void keyTyped(KeyEvent aEvent) {
    long now = System.currentTimeMillis();
    // A pause of more than 500 ms starts a new search. "a" at 0 ms then "b" at 300 ms searches
    // "ab", while "c" at 900 ms searches just "c". lastInput starts at -1, so the first key always
    // clears the buffer.
    if (now - lastInput > 500) {
      typingBuffer.delete(0, typingBuffer.length());
    }
    lastInput = now;
    typingBuffer.append(aEvent.getKeyChar());
    searchForText(typingBuffer.toString());
  }

  // ////////////////////////////////////////////////////////////////////////////
  // PRIVATES

  /**
   * Search text from the model.
   */
  public void searchForText(String searchString) {
    // A column of -1 means the selected column when column selection is allowed and a column is
    // selected, and column 0 otherwise.
    int col = column;

    // Get the column ....
    if (col == -1 && table.getColumnSelectionAllowed()) {
      int sel = table.getSelectedColumn();
      if (sel != -1) {
        col = sel;
      }
    }
    if (col == -1) {
      col = 0;
    }

    // Search the first row ..
    int numRows = table.getModel().getRowCount();

    // Search an item whose first column starts with the text.
    for (int i = 0; i < numRows; i++) {
      // The prefix pass always reads model column 0 as text, whatever col is, and a match here
      // wins over any substring match in col.
      if (String.valueOf(table.getModel().getValueAt(i, 0)).toLowerCase()
          .startsWith(searchString.toLowerCase())) {
        table.getSelectionModel().setSelectionInterval(i, i);
        Rectangle cellRect = table.getCellRect(i, 0, true);
        table.scrollRectToVisible(cellRect);
        return;
      }
    }

    // Search in all model.
    for (int i = 0; i < numRows; i++) {

      // Contains and not strictly
      if (table.getModel().getValueAt(i, col).toString()
          .toLowerCase().indexOf(searchString.toLowerCase()) != -1) {
        // Substring matches compare the toString of any cell value. When no row matches in either
        // pass, the selection is left as it was.
        table.getSelectionModel().setSelectionInterval(i, i);
        Rectangle cellRect = table.getCellRect(i, 0, true);
        table.scrollRectToVisible(cellRect);

        break;
      }
    }
  }
}

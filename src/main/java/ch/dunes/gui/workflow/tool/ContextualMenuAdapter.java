/*
 * Callback that adds its items to a contextual popup menu before showing.
 */
package ch.dunes.gui.workflow.tool;

import javax.swing.JPopupMenu;

public interface ContextualMenuAdapter{
    void fillPopupMenu(JPopupMenu menu);
  }

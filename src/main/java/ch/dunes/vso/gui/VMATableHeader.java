/*
 * A table header that adds nothing to VMASortableTableHeader.
 */
package ch.dunes.vso.gui;

public class VMATableHeader extends VMASortableTableHeader {

}

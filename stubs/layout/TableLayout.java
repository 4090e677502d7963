/*
 * Stand-in: the code imports layout.TableLayout, the pre-release package name of the TableLayout
 * manager that Maven Central serves as info.clearthought.layout.TableLayout (tablelayout:TableLayout).
 * This subclass only gives the served class the package name the code uses.
 */
package layout;

public class TableLayout extends info.clearthought.layout.TableLayout {

	public TableLayout() {
		super();
	}

	public TableLayout(double[][] size) {
		super(size);
	}
}

/*
 * Copies an object path behind an extra leading null, so the data path is one longer than the
 * input. A null input leaves the path null, and getLastObject then returns null.
 */
package ch.dunes.gui.viewer.tree;

public class ViewerViewTreePath {

    private Object[] path;

    public ViewerViewTreePath(Object[] objPath) {
        if (objPath != null) {
            path = new Object[objPath.length + 1];
            path[0] = null;
            System.arraycopy(objPath, 0, path, 1, objPath.length);
        } 
    }

    public Object[] getDataPath() {
        return (path);
    }

    public Object getLastObject() {
        return ((path != null) && (path.length > 0) ? path[path.length - 1] : null);
    }
}

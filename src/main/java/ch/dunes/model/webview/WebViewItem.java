/*
 * Base type for one file in a web view, keyed by its path inside the package. Subclasses hold the
 * content and define how it is written, read, sized and tagged with a type.
 */
package ch.dunes.model.webview;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class WebViewItem {

    public String path;

    public WebViewItem(String path) {
        
        // The null check runs only here; setPath accepts any value.
        if(path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        
        setPath(path);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isMatchingPath(String path) {
        // Exact, case-sensitive comparison, e.g. index.html does not match Index.html.
        return this.path.equals(path);
    }

    public abstract String getType();

    public abstract void store(OutputStream aOutput) throws IOException;

    public abstract void load(InputStream aInput) throws IOException;

    public abstract String getSizeInfo();

    public abstract long getSize();

    public abstract byte[] getContentAsBytes();
}

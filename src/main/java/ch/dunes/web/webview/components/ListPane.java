package ch.dunes.web.webview.components;

import ch.dunes.web.webview.WebviewComponent;

/**
 * Base of the panes that list inventory objects and show the detail of the one chosen at the
 * detail URL.
 */
public abstract class ListPane extends WebviewComponent {

    /** URL of the page that shows the detail of the chosen object. */
    public abstract String getDetailUrl();
}

package ch.dunes.web.webview.pages;

import org.apache.tapestry.callback.ICallback;

/**
 * A page holding the Login component: it keeps the callback that brings the user back to the
 * page asked for before the login.
 */
public interface ILogin {

    ICallback getCallback();

    void setCallback(ICallback callback);
}

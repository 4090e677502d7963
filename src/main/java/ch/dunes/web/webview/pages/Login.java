package ch.dunes.web.webview.pages;

import ch.dunes.web.webview.WebviewPage;

import org.apache.tapestry.annotations.Persist;
import org.apache.tapestry.callback.ICallback;

/**
 * The login page of a webview ("&lt;webview&gt;/login"): it holds the Login component and keeps,
 * for the session, the callback to the page asked for before the login.
 */
public abstract class Login extends WebviewPage implements ILogin {

    @Persist("session")
    public abstract ICallback getCallback();

    public abstract void setCallback(ICallback callback);
}

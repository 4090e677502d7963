/*
 * Decides which WebViewItem subclass represents a file, either by type string or by file
 * extension, and screens paths against ignore patterns. A single shared instance built by
 * getDefaultFactory loads the patterns once and fixes the candidate classes in order. Every lookup
 * reads the public static TYPE or EXT field of each class by reflection and calls that class's
 * public String constructor with the path. The first matching class wins, and an unmatched file
 * becomes a WebViewItemBinary.
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.io.PatternMatching;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jboss.logging.Logger;

public class WebViewItemFactory {

    static private WebViewItemFactory _common;
    /**
     * Classes are tried in the order they are added, so an earlier class that claims a type or
     * extension hides any later class claiming the same one.
     */
    private Collection<Class> _classes = new Vector<Class>();
    private Collection<String> _ignoredPattern = new Vector<String>();

    private PatternMatching patternMatching = new PatternMatching();

    private WebViewItemFactory() {
        loadPatternIgnore();
        _classes.add(WebViewItemCss.class);
        _classes.add(WebViewItemHtmlContent.class);
        _classes.add(WebViewItemImage.class);
        _classes.add(WebViewItemTextContent.class);
        _classes.add(WebViewItemXmlContent.class);
        _classes.add(WebViewItemBinary.class);
        _classes.add(WebViewItemWar.class);
        _classes.add(WebViewItemJavascript.class);
    }

    private void loadPatternIgnore() {
        try {
            Logger.getLogger(getClass()).info("Loading ignored resource file");

            // A file of this name in the working directory takes precedence; otherwise the name is
            // resolved as a class-path resource next to this class.
            String fName = "ignored-webview-patterns.txt";

            InputStream is = null;

            if (new File(fName).exists()) {
                Logger.getLogger(getClass()).info("Use local " + fName + " file");
                is = new FileInputStream(new File(fName));
            } else {
                is = getClass().getResourceAsStream(fName);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ByteArrayHelper.fillOutputStream(is, baos, 10);

            String sPatterns = new String(baos.toByteArray());

            // Patterns are separated by ';' and empty tokens are skipped, so "a;;b" yields a and
            // b; whitespace and line breaks stay part of a pattern.
            StringTokenizer st = new StringTokenizer(sPatterns, ";");

            while (st.hasMoreElements()) {
                _ignoredPattern.add(st.nextToken());
            }

            is.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

    static public WebViewItemFactory getDefaultFactory() {

        // Created on the first request and reused afterwards, so the pattern file is read only
        // once.
        if (_common == null) {
            _common = new WebViewItemFactory();
        }

        return _common;
    }

    public WebViewItem createItemOfType(String sMime, String pathInPackage) throws NoSuchElementException {

        for (Class clazz : _classes) {
            try {
                Field famime = clazz.getField("TYPE");

                // get(null) reads the static field; a class without a public static TYPE field
                // throws, and the exception is printed and the class skipped.
                Object sMimeType = famime.get(null);

                if (sMimeType.equals(sMime)) {

                    Constructor cnst = clazz.getConstructor(new Class[]{String.class});

                    WebViewItem wvi = (WebViewItem) cnst.newInstance(new Object[]{pathInPackage});

                    // E.g. a type of text/css creates a WebViewItemCss for the path.
                    return wvi;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Unknown types still get an item, which holds raw bytes.
        return new WebViewItemBinary(pathInPackage);
    }

    public WebViewItem createItemWithName(String pathInPackage) {
        return createItemWithName(pathInPackage, true);
    }

    public WebViewItem createItemWithName(String pathInPackage, boolean isValidate) {

        if (isValidate && !isAnonymousFileValid(pathInPackage)) {
            // A path matched by an ignore pattern yields null rather than an item, so callers must
            // check for null.
            return null;
        }

        String ext = FileHelper.getExtension(pathInPackage);

        for (Class clazz : _classes) {
            try {

                Field famime = clazz.getField("EXT");

                String[] sAcceptedExtensions = (String[]) famime.get(null);

                for (String sExt : sAcceptedExtensions) {

                    // The comparison ignores case, so index.HTM matches the htm entry of
                    // WebViewItemHtmlContent.
                    if (sExt.equalsIgnoreCase(ext)) {
                        Constructor cnst = clazz.getConstructor(new Class[]{String.class});
                        return (WebViewItem) cnst.newInstance(new Object[]{pathInPackage});
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                // Unlike createItemOfType, a reflection failure here stops the search and returns
                // null.
                return null;
            }

        }

        return new WebViewItemBinary(pathInPackage);
    }

    public boolean isWebViewFile(String pathInPackage) {

        if (!isAnonymousFileValid(pathInPackage)) {
            return false;
        }

        String ext = FileHelper.getExtension(pathInPackage);

        for (Class clazz : _classes) {
            try {
                Field famime = clazz.getField("EXT");
                String[] sAcceptedExtensions = (String[]) famime.get(null);

                for (String sExt : sAcceptedExtensions) {
                    if (sExt.equalsIgnoreCase(ext)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;

    }

    public boolean isAnonymousFileValid(String pathInPackage) {

        // Every pattern is tried in turn; with no patterns loaded, every path is valid.
        for (String pattern : _ignoredPattern) {

            if (patternMatching.isMatching(pathInPackage, pattern)) {

                System.out.println("REJECTED : " + pathInPackage);
                return false;

            }

        }

        return true;
    }
}

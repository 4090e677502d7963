package ch.dunes.gui.jedit;

/**
 * Colours HTML: the tags, attributes, values, comments, declarations and entities of HTML are
 * written like those of XML, so this marker reads them as XMLTokenMarker does.
 */
public class HTMLTokenMarker extends XMLTokenMarker {
}

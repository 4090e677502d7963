/*
 * Keeps a bounded list of model objects, oldest first, and persists it as an XML list of object
 * URIs. load parses the stream with the inner SAX reader, resolves each URI back to an object
 * through the given factory, replaces the list and notifies listeners. store writes the current
 * list through the inner writer. addObject moves an object to the end and trims from the front
 * down to historySize, reporting each insert and removal to the listeners. The mutators and
 * load/store are synchronized on the instance, while getObjects returns the list field itself.
 */
package ch.dunes.vso.app.today;

import ch.dunes.model.IModelObject;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.ejb.ObjectNotFoundException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class URIHistory {

    /**
     * Index 0 holds the oldest entry and the end holds the newest.
     */
    private Vector<IModelObject> objects = new Vector<IModelObject>();
    /**
     * Stays 0 until setHistorySize is called; with 0, addObject removes the object it just added.
     */
    private int historySize;

    private Vector<URIHistoryListener> listeners = new Vector<URIHistoryListener>();

    public List<IModelObject> getObjects() {
        return objects;
    }

    /**
     * The list is cleared only after the whole stream has parsed, so a parse error leaves it
     * unchanged. URIs whose object is not found or resolves to null are dropped, and the loaded
     * list is not trimmed to historySize.
     */
    public synchronized void load(InputStream in, IObjectFactory factory) throws IOException, DunesServerException {
        XmlReader reader = new XmlReader();
        reader.parseFromInputStream(in, "UTF-8");

        // Instanciate the object and restore them in the correct
        // order (top to bottom).
        objects.clear();
        for (Iterator<URI> i = reader.uris.iterator(); i.hasNext();) {
        	URI uri = i.next();
			try {
				IModelObject object = (IModelObject) URIGenerator.fromUri(uri, factory,
						ConvertorContext.REMOTE_CONTEXT						
						);
				if (object != null) {
					objects.add(object);
				}
			} catch (ObjectNotFoundException e) {
				// Objects that no longer exist are skipped
				continue;
			}
		}

        firelListLoaded();
    }

    public synchronized void store(OutputStream out) throws IOException {
        XmlWriter writer = new XmlWriter();

        writer.writeToStream(out);
    }

    /**
     * Example with historySize 3: adding B to [A,B,C] removes B at index 1 and gives [A,C,B] with
     * an insert at 2; adding D then gives [A,C,B,D], and A is removed at 0, leaving [C,B,D].
     */
    public synchronized void addObject(IModelObject object) {
        removeObject(object);
        this.objects.add(object);
        fireObjectInserted(objects.size() - 1, object);

        while (this.objects.size() > this.historySize) {
            IModelObject o = this.objects.remove(0);
            fireObjectRemoved(0, o);
        }
    }

    /**
     * Matches by getId equality, not by reference, and removes every match. The index advances
     * only past kept entries, so each reported index is the position in the list as it stood at
     * that removal.
     */
    public synchronized void removeObject(IModelObject object)  {
        Iterator<IModelObject> i = this.objects.iterator();
        int index = 0;
        while (i.hasNext()) {
        	IModelObject obj = i.next();
        	if (obj.getId().equals( object.getId() )) {
        		i.remove();
        		fireObjectRemoved(index, obj);
        	} else {
        		index++;
        	}
        }
    }

    public int getHistorySize() {
        return historySize;
    }

    public void setHistorySize(int historySize) {
        this.historySize = historySize;
    }

    public void addURIHistoryListener(URIHistoryListener listener) {
        this.listeners.add(listener);
    }

    public void removeURIHistoryListener(URIHistoryListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * The fire methods call listeners in reverse registration order.
     */
    protected void fireObjectInserted(int index, IModelObject o) {
        for (int i = this.listeners.size() - 1; i >= 0; --i) {
            this.listeners.get(i).objectInserted(this, index, o);
        }
    }

    protected void fireObjectRemoved(int index, IModelObject o) {
        for (int i = this.listeners.size() - 1; i >= 0; --i) {
            this.listeners.get(i).objectRemoved(this, index, o);
        }
    }

    protected void firelListLoaded() {
        for (int i = this.listeners.size() - 1; i >= 0; --i) {
            this.listeners.get(i).listLoaded(this);
        }
    }

    /**
     * Collects text only between a uri start tag and its end tag; text elsewhere is ignored
     * because buffer is null there.
     */
    private class XmlReader extends BasicXmlReader {

        private StringBuffer buffer;
        private Vector<URI> uris = new Vector<URI>();
        
        protected void processStartElement(String elm, Attributes att)
                throws SAXException {

            if ("uri".equals(elm)) {
                buffer = new StringBuffer();
            }
        }

        protected void processEndElement(String elm) throws SAXException {

            if ("uri".equals(elm)) {
            	
                // A malformed URI is reported and skipped, and parsing continues with the next
                // entry.
                String value = buffer.toString();
                buffer = null;
                try {
                	URI uri = new URI(value);
                	this.uris.add(uri);
                } catch (MalformedURIException e) {
                    System.err.println("Element in history is corrupted, removing it : " + e.getMessage());
                }
            }
        }

        protected void postProcessDocument() throws SAXException {
        }

        /**
         * Clearing here makes each parse start with an empty URI list.
         */
        protected void preProcessDocument() throws SAXException {
        	uris.clear();
        }

        public void characters(char[] chars, int start, int length)
                throws SAXException {

            if (buffer != null) {
                buffer.append(chars, start, length);
            }
        }
    }

    private class XmlWriter {

        protected void writeToStream(OutputStream out) throws IOException {

            // Each URI is wrapped in a CDATA section, so characters such as & or < in it are
            // written without escaping.
            appendString(out, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
            appendString(out, "<uri-list>\n");
            for (Iterator<IModelObject> i = objects.iterator(); i.hasNext();) {
            	IModelObject obj = i.next();
            	URI uri = URIGenerator.toUri(obj);
                appendString(out, "<uri"
                        + "><![CDATA["
                        + uri.toString() + "]]></uri>\n");

            }
            appendString(out, "</uri-list>\n");
            out.flush();
        }

        /**
         * An IOException is rethrown so store fails; any other exception only prints a message and
         * that piece is not written.
         */
        protected void appendString(OutputStream out, String content)
                throws IOException {
            try {
                byte val[] = content.getBytes("UTF-8");
                out.write(val);

            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                System.err.println("Unable to write history !");
            }
        }
    }
}

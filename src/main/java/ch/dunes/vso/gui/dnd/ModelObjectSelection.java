package ch.dunes.vso.gui.dnd;

import ch.dunes.model.IModelObject;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;
import ch.dunes.util.xml.XmlPropertyElement;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

import javax.security.auth.login.LoginException;

/**
 * A wrapper of a model object to make easier its
 * manipulation during Drag&Drop operations.
 * 
 */
public class ModelObjectSelection implements Transferable {

   /**
    * XML data of the underlying object.
    * <p>
    * The String data is used to make the content Transferable. It contains,
    * in the <code>dunes-object</code> element, the XML tags :
    * <code>&lt;object-class&gt;&lt;/object-class&gt;</code>
    * <code>&lt;id&gt;&lt;/id&gt;</code>
    * <code>&lt;url&gt;&lt;/url&gt;</code>
    * <code>&lt;uri&gt;&lt;/uri&gt;</code>
    */
   private String data = null;

   /**
    * Flag to set 
    * <code>true</code> if the selection is correct (i.e. the String data is not null) 
    * otherwise <code>false</code>
    */
   private boolean correct = false;

   /**
    * An image that can be used to display the ObjectSelection
    * when the user is dragging.
    */
   private Image dragImage = null;
	/**
	 * The loaded object 
	 */
	private transient IModelObject holder = null;
	
	/**
	 * Name of the element in the XML file
	 */
	private static final String DUNES_XML_NAME = "dunes-object"; //$NON-NLS-1$

	/**
	 * The DataFlavor supported by this object.
	 */
	private DataFlavor[] flavors = 
		new DataFlavor[]{DNDHelper.idHolderDataFlavor, DataFlavor.getTextPlainUnicodeFlavor()};

	/**
	 * With a null holder, or when computeData finds no factory, connection URL or URI, data stays
	 * null, correct stays false and no drag will start.
	 */
	public ModelObjectSelection(IModelObject holder, Image image) throws UnsupportedEncodingException {
		if (holder != null) {
			/**
			 * It is clearly impossible to guarantee the image given in the 
			 * constructor is not subject to concurrent changes. Pay attention.
			 */
			dragImage = image;
			this.holder = holder;
			
			/**
			 * DataFlavor by object class ID
			 */
			computeData(holder);
			// The flavor is replaced even when computeData returned early, so the class parameter
			// is offered whenever a holder was given.
			flavors[0] = DNDHelper.getDataFlavor(holder);
		}
	}

	/**
	 * Rebuilds a selection from transferred XML text; it has no image or holder. It is correct
	 * only when an object-class value is found, and any parsing exception leaves it false.
	 */
	ModelObjectSelection(String datas) {

		data = datas;

		try {
			if (getDunesObjectName() != null) {
				correct = true;
			}
		} catch (Exception e) {
			correct = false;
		}
	}

	/**
	 * Returns a copy, so callers cannot change which flavors this selection offers.
	 */
	public DataFlavor[] getTransferDataFlavors() {return flavors.clone(); }

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++) {
			if (flavor.equals(flavors[i]))	return true;
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws 
						UnsupportedFlavorException, IOException {
		
		// The dunes flavor yields the XML string. The text flavor yields its bytes in the flavor's
		// charset, which ModelDragTarget decodes with the same charset.
		if (flavor.equals(DNDHelper.idHolderDataFlavor)) {
			return data;
			
		} else if (flavor.equals(DataFlavor.getTextPlainUnicodeFlavor())) {
			// the text flavor is delivered as a stream encoded in the flavor's charset
			return new ByteArrayInputStream (data.getBytes (DataFlavor.getTextPlainUnicodeFlavor().getParameter("charset")));
			
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}
	
	public IModelObject getLoadedIDHolder(IObjectFactory factory) throws RemoteException, 
												  MalformedURIException,
												  LoginException,
												  DunesServerException{
		if(this.data == null)
			return null;

		
		XmlPropertyElement element = new XmlPropertyElement(this.data);
		String objectId = element.getValue("id");
		String serviceUrl = element.getValue("url");
		String dunesObjectClassName = element.getValue("object-name");
		
		System.out.println("DON : " + this.data);
		return null;
	}

	/**
	 * Returns the name of the CLASS of the underlying DUNES object.
	 * <p>
	 * This is extracted from the XML data field, which contains the XML properties
	 * with TAG : <code>object-class</code>.
	 * 
	 * @return the name of the CLASS of the underlying DUNES object.
	 */
	public String getDunesObjectName() {

		// Each getter parses the XML again on every call and returns null when there is no data.
		if(this.data == null)
			return null;

			XmlPropertyElement element = new XmlPropertyElement(this.data);
	
			return element.getValue("object-class");
	}
	
	/**
	 * Returns the URI of the underlying object.
	 * 
	 * @return the URI stored in the <code>uri</code> tag
	 */
	public String getServiceUri() {
		if(this.data == null)
			return null;

		XmlPropertyElement element = new XmlPropertyElement(this.data);

		return element.getValue("uri");
	}

	/**
	 * Returns the client connection URL to which a connection
	 * has been made 
	 * 
	 * @return ServiceUrl generated by the Client connection to the server
	 * @throws MalformedURIException 
	 */
	public String getConnectionUrl() throws MalformedURIException {
		if(this.data == null)
			return null;

		XmlPropertyElement element = new XmlPropertyElement(this.data);

		return element.getValue("url");
	}

	/**
	 * Returns the UID string of the underlying DUNES object.
	 * <p>
	 * This is extracted from the XML data field, which contains the XML properties
	 * with <code>id</code> tag.
	 *  
	 * @return the UID string of the underlying DUNES object.
	 * @throws MalformedURIException 
	 */
	public String getDunesID() throws MalformedURIException {

		if(this.data == null)
			return null;
		
		XmlPropertyElement element = new XmlPropertyElement(this.data);

		return element.getValue("id");

	}

	/**
	 * Writes object-class, id, url and uri into a dunes-object element. correct is set only after
	 * data is assigned, so every early return leaves both untouched.
	 */
	private void computeData(IModelObject holder) throws UnsupportedEncodingException {
	
		VSOFactoryClient factory = (VSOFactoryClient)holder.getFactory();
		if (factory == null) return ;
		String connextionUrl = factory.getConnectionUrl();
		
		URI uri = URIGenerator.toUri(holder);
		if (connextionUrl == null || uri == null) return;

		XmlPropertyElement element = new XmlPropertyElement(DUNES_XML_NAME, null);

		//Object Class
		element.setValue("object-class", ((Object)holder).getClass().getName());

		//Object Id
		element.setValue("id", holder.getId());
		
		//service URL
		element.setValue("url", connextionUrl);
		
		//URI 
		element.setValue("uri",uri.toString());
		
		//Set the information
		data = element.getXmlString();
		correct = true;
	}

	/**
	 * Allows to extract data to create another instance of this class.
	 * 
	 * @return datas links to the Dunes Object.
	 */
	private String getDatas() {
		return data;
	}
	
	/**
	 * Determine if the selection is correct or not.
	 * <p>
	 * A selection is considered as correct when its data
	 * could be computed or read.
	 * 
	 * @return <code>true</code> if the selection is correct otherwise <code>false</code>.
	 * @see #ModelObjectSelection(IModelObject, Image)
	 */
	public boolean isCorrect(){return this.correct;}

	/**
	 * True only for selections built from a live object. Ones rebuilt from text have no holder,
	 * and the holder is transient.
	 */
	public boolean isLoaded(){ return holder != null;}
	
	/**
	 * In case of drag with Icon this is the image display
	 * in the dragged panel.
	 * 
	 * @return <code>dragImage</code> or <code>null</code> if
	 *	 no image have been associated to this Selection's constructor.
	 */
	public Image getDragImage(){return this.dragImage;}
	
	/**
	 * Copies only the XML text. The copy has no image or loaded object, and its correct flag is
	 * recomputed from the text.
	 */
	public static ModelObjectSelection transfert(ModelObjectSelection other){
		return new ModelObjectSelection(other.getDatas());
	}
}

/*
 * Renders the details of the object picked in a chooser tree: its dunes id, a wrapped display of
 * one of its properties, the keys of all its properties, and the display names of attributes its
 * type declares. The selected object is a required component parameter, and every accessor casts
 * it to FinderResult. getCutName reads the property named by the attribute property, splits it on
 * spaces, and passes each word through cut so that long unbroken words gain break points.
 */
package ch.dunes.vso.web.webform.components.editors;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.web.webview.components.WidgetComponent;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.tapestry.annotations.Parameter;
import org.apache.tapestry.annotations.Persist;
import org.jboss.logging.Logger;

/**
 * This is an abstract class wrapping the Selected item from a "chooser tree"
 * 
 */
public abstract class ChooserTreeDetail extends WidgetComponent  {
	
	
	
	/**
	 * Logger
	 */
	private static Logger log = Logger.getLogger(ChooserTreeDetail.class);
	
	/**
	 * Required binding; every method here relies on it holding a FinderResult.
	 */
	@Parameter( name = "selectedObject", required = true )
	public abstract Object getSelectedObject();
	
	@Persist( "session" )
    public abstract Properties getFinderProperties ();
    public abstract void setFinderProperties(Properties prop);
	
    
	public abstract String getAttribute();
    public abstract void setAttribute(String val);


    public String getDunesIdName() {
          FinderResult fr = (FinderResult) this.getSelectedObject();
      
         return fr.getDunesId();

        }

    /**
     * Fetches the attribute definitions for the object's type from the factory. It returns the
     * display name of the attribute named key, but only if that attribute is shown in descriptions
     * and has type 0; otherwise it returns null. If several attributes match, the last one wins.
     */
    public String getAttributeDisplayName(String key )
    {
        FinderAttribute[] finderAttributes = null;
        String attrDisplayName = null;
        FinderResult fr = (FinderResult) this.getSelectedObject();

        try {

            finderAttributes = ((IVSOFactoryClient) getWebview().getFactory())
                               .getAttributesForType(fr.getType());
        } catch (Exception e) {
            log.debug("Error when trying to get the factory",e);
            return attrDisplayName;
        }

        for( FinderAttribute attr: finderAttributes) {
            if(attr.isShowInDescription() && attr.getType() == FinderAttribute.TYPE_ATTRIBUTE ) {
                if(attr.getName().equals(key))
                     attrDisplayName = attr.getDisplayName();
            }
        }
        return attrDisplayName;
    }

     /**
      * Inserts a space after every full 31-character chunk and appends the remainder at the end.
      * Example: a 70-character word gives characters 0-30, then 31-61, then the 8 leftover
      * characters, joined as "a b c". Words of 31 characters or fewer are returned unchanged.
      */
     public String cut(String name) {
        int nameLength = 31;
        if(name.length()>31) {
            int mod = name.length() % 31;
            String output = "";
            for(int i=0; i< Math.floor(name.length()/31); i++) {
                if(i==0 && i == Math.floor(name.length()/31) -1){
                    output +=name.substring(nameLength*i,nameLength*i+31)
                             + " "+name.substring(nameLength*i+31,nameLength*i+31+mod);
                }else if (i==0){
                     output += name.substring(nameLength*i,nameLength*i+31);
                      }else if(i == Math.floor(name.length()/31)-1) {
                            output += " "+name.substring(nameLength*i,nameLength*i+31)
                                   + " "+name.substring(nameLength*i+31,nameLength*i+31+mod);
                            } else {
                                output += " "+name.substring(nameLength*i,nameLength*i+31);
                            }
            }
            return output;            
        }
        else 
               return name;
     }

    public String getCutName() {
       FinderResult fr = (FinderResult) this.getSelectedObject();
       Properties prop = fr.getProperties();
       String name = prop.getProperty(getAttribute());
       // Each space-separated word is cut on its own and rejoined with a space after it, so the
       // result always ends in a space.
       String[] splitNames = name.split(" ");
       String completName = "";
       for( int i=0; i< splitNames.length; i++) {
          completName += cut(splitNames[i])+ " ";
       }
        
     return completName;

    }

    public Enumeration getKeys() {
          FinderResult fr = (FinderResult) this.getSelectedObject();
          Properties prop = fr.getProperties();

         // Keys come straight from the object's Properties, in that table's own iteration order.
         return prop.keys();

        }


    
	
}

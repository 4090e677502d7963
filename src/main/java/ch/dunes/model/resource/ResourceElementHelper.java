/*
 * Offers static lookups and conversions for resource elements and categories. Two path resolvers
 * query the server one level at a time, matching each name under the category id found at the
 * level before. getResourceElementCategoryForPath walks the cached category objects instead of
 * querying. The other helpers build a display path from an element's category chain, turn content
 * bytes into an image or a string, copy one element into another, and gather all elements below a
 * category recursively.
 */
package ch.dunes.model.resource;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryAnd;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.query.QueryTelkel;
import ch.dunes.util.DunesServerException;

import java.awt.Image;
import java.awt.Toolkit;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

public class ResourceElementHelper {
	
	public static ResourceElement getResourceElementWithPath(IVSOFactory factory, String path) throws RemoteException, DunesServerException {
		// A leading slash is dropped, and at least one more slash must remain after that. So /A/x
		// is accepted, but /x throws.
		if(path.startsWith("/")) {
			path = path.substring(1);
		}
		
		if(path.indexOf('/') == -1) {
			throw new IllegalArgumentException("Resource element path must be absolute");
		}
		
		StringTokenizer st = new StringTokenizer(path, "/");
		String catId = null;
		
		// Every token except the last is a category name, and the last is the element name. For
		// A/B/x the method finds root A, then B under A, then element x in B.
		while(st.hasMoreElements()) {
			String tok = st.nextToken();
			if(st.hasMoreElements()) {
				QueryElement subQuery = null;
				if(catId == null) {
					// The first category must be a root, so it is matched on a null parent id.
					subQuery = new QueryTelkel("c.parentCategoryId is null");						
				} else {
					subQuery = new QueryExpressionEqual("parentCategoryId", catId);
				}
				QueryElement catQuery = new QueryExpressionEqual("name", tok);
				QueryAnd andQuery = new QueryAnd(subQuery, catQuery);
				DunesQueryResult catResult = factory.findForQuery("ResourceElementCategory", new DunesQuery(andQuery, 1L));
				// Only the first match is used. If any level finds nothing, the whole lookup
				// returns null.
				if(catResult != null && catResult.getElements() != null && catResult.getElements().size() >= 1) {
					catId = ((ResourceElementCategory)catResult.getElements().get(0)).getId();
				} else {
					return null;
				}
			} else {
				// catId here is the id of the last category matched.
				QueryElement subQuery1 = new QueryExpressionEqual("resourceElementCategoryId", catId);
				QueryElement subQuery2 = new QueryExpressionEqual("name", tok);
				QueryAnd query = new QueryAnd(subQuery1, subQuery2);
				DunesQueryResult reResult = factory.findForQuery("ResourceElement", new DunesQuery(query, 1L));
				if(reResult != null && reResult.getElements() != null && reResult.getElements().size() >= 1) {
					return (ResourceElement)reResult.getElements().get(0);
				} else {
					return null;
				}
			}
		}
		
		return null;
	}
	
	public static ResourceElementCategory getResourceElementCategoryWithPath(IVSOFactory factory, String path) throws RemoteException, DunesServerException {
		if(path.startsWith("/")) {
			path = path.substring(1);
		}
		
		// Same absolute-path rule as getResourceElementWithPath, but every token is a category, so
		// /A/B returns category B under root A.
		if(path.indexOf('/') == -1) {
			throw new IllegalArgumentException("Resource element path must be absolute");
		}
		
		StringTokenizer st = new StringTokenizer(path, "/");
		String catId = null;
		ResourceElementCategory cat = null;
		
		while(st.hasMoreElements()) {
			String tok = st.nextToken();
			QueryElement subQuery = null;
			if(catId == null) {
				subQuery = new QueryTelkel("c.parentCategoryId is null");						
			} else {
				subQuery = new QueryExpressionEqual("parentCategoryId", catId);
			}
			QueryElement catQuery = new QueryExpressionEqual("name", tok);
			QueryAnd andQuery = new QueryAnd(subQuery, catQuery);
			DunesQueryResult catResult = factory.findForQuery("ResourceElementCategory", new DunesQuery(andQuery, 1L));
			if(catResult != null && catResult.getElements() != null && catResult.getElements().size() >= 1) {
				cat = ((ResourceElementCategory)catResult.getElements().get(0));
				catId = cat.getId();
			} else {
				return null;
			}
		}
		
		return cat;
	}
	
	/**
	 * Returns the category path of a given resource element
	 */
    protected static String getCategroyPath(ResourceElement resourceElement) {
        StringBuffer buff = new StringBuffer("");
        ResourceElementCategory rElementCatreory = resourceElement.getResourceElementCategory();
        // Builds the path from the leaf upward by inserting each name at the front. An element in
        // C, under B, under root A gives A / B / C. Separators go only between names, and an
        // element with no category gives a blank path.
        while (rElementCatreory != null) {
                buff.insert(0, rElementCatreory.getName());
                rElementCatreory = rElementCatreory.getParentResourceElementCategory();
                if (rElementCatreory != null) buff.insert(0, " / ");
        }

        return buff.toString();
    }
    
    public static Image getImageContent(ResourceElement resource) {
    	// Hands the raw content bytes to the default AWT toolkit to create the image.
    	return Toolkit.getDefaultToolkit().createImage(resource.getResourceElementContent().getContent());
    }
    
    public static String getStringContent(ResourceElement resource) {
    	byte[] content = resource.getResourceElementContent().getContent();
    	if(content == null) {
    		return "";
    	} else {
    		// Decoded with the platform default charset, so the text depends on the JVM settings;
    		// null content yields an empty string.
    		return new String(content);
    	}
    }
    
    /**
     * Clones a resource element
     */
    public static void cloneResourceElement(ResourceElement source, ResourceElement target) {
		target.setName(source.getName());
		target.setDescription(source.getDescription());
		// The target gets a new content object but shares the source's byte array rather than a
		// copy. The id and category are not copied.
		target.initContent();
		target.getResourceElementContent().setContent(source.getResourceElementContent().getContent());
		target.setVersion(source.getVersion());
		// The history is rebuilt from the XML of the source's history, which may first load that
		// history from the server.
		target.setVersionHistory(VersionHistory.newWithXmlContent(source.getVersionHistory().getXmlContent()));
		target.setMimeType(source.getMimeType());
    }

	public static ResourceElementCategory getResourceElementCategoryForPath(String path, IVSOFactory factory) throws RemoteException, DunesServerException {
		Collection<ResourceElementCategory> cats = factory.getRootResourceElementCategorys();
		ResourceElementCategory matchingCat = null;

		// Walks the cached object graph. For A/B it finds root A by name, then B among A's loaded
		// subcategories, and returns B. A single name such as A returns that root itself, and any
		// part with no match gives null.
		for(String part: path.split("/")) {
			boolean found = false;
			for(ResourceElementCategory cat : cats) {
				if(cat.getName().equals(part)) {
					cats = cat.getResourceElementCategorys();
					matchingCat = cat;
					found = true;
					break;
				}
			}
			
			if(!found) {
				return null;
			}
		}
		
		return matchingCat;
	}
	
	public static Collection<ResourceElement> getAllResourceElementsFromCategory(ResourceElementCategory cat) {
		Collection<ResourceElement> elements = cat.getResourceElements();
		// copy so the category's cached element list is not modified
		Collection<ResourceElement> result = elements == null ? new ArrayList<ResourceElement>() : new ArrayList<ResourceElement>(elements);
		Collection<ResourceElementCategory> subCats = cat.getResourceElementCategorys();
		if(subCats == null) {
			return result;
		}
		
		// Depth-first order: this category's own elements come first, then the elements of each
		// subcategory in the order the subcategories are returned.
		for(ResourceElementCategory subCat : subCats) {
			result.addAll(getAllResourceElementsFromCategory(subCat));
		}
		
		return result;		
	}
}

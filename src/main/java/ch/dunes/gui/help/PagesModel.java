/*
 * Holds the help hierarchy as a Swing TreeModel: an invisible RootPage whose children are
 * HelpBooks, each built from a directory on disk. addHelpDirectory scans a directory for
 * index.html or index.htm, makes that file the book's page, puts the directory's other HTML files
 * under it, and recurses into subdirectories, where an index page again becomes the node for that
 * folder. The tree navigation methods read straight from each page's own subPages list, so any
 * change to the tree must be followed by a structure-changed event for listening views to refresh.
 * getCommonHelpModel hands out one shared instance.
 */
package ch.dunes.gui.help;

import ch.dunes.util.Localizator;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Model representing help pages
 */

public class PagesModel implements TreeModel {
	protected static Localizator _localizator = new Localizator(DunesHelpPanel.class.getClassLoader(), "ch/dunes/gui/help/HelpPanel");

	/**
	 * Created lazily by getCommonHelpModel; every caller of that method shares this one tree.
	 */
	private static PagesModel		_commonModel;
	private RootPage						root	= new RootPage();
	/**
	 * Holds only the directory from the latest addHelpDirectory call and is overwritten each time.
	 */
	private File								rootPath;

	protected EventListenerList	listenerList = new EventListenerList();

	public static PagesModel getCommonHelpModel() {
		if(_commonModel == null)
			_commonModel = new PagesModel();
		return _commonModel;
	}
	
	/**
	 * 	Ctor
	 */

	public PagesModel() {
	}

	public PagesModel(RootPage home) {
		root = home;
	}

	/**
	 * Initialize common default help page
	 */

	public void initDefaultHelpDirectory() {
		String locationDir = System.getProperty("ch.dunes.help-dir");
		// A missing property only prints a warning; the default book is still added, from an empty
		// path.
		if (locationDir == null) {
			System.out.println("WARNING : 'ch.dunes.help-dir' not set, default helpfile not available");
			locationDir  = "";
		}
		this.addHelpDirectory(_localizator.getResourceString("DEFAULT_BOOK_NAME"), locationDir);
	}

	/**
	 * Create a new Book. If helpFilePath does not exist, a "not found" book is added instead.
	 * 
	 * @param bookName
	 * @param helpFilePath
	 * @throws IllegalArgumentException, if helpFilePath is not a directory
	 */
	public void addHelpDirectory(String bookName, String helpFilePath) {
		rootPath = new File(helpFilePath);
		// A missing directory is not an error. A book holding a generated page that says so is
		// appended directly, and the method returns.
		if (!rootPath.exists()) {
			HelpBook HB = getFileNotFountPage(bookName, rootPath);
			root.subPages().add(HB);
			this.reloadDatas();
			return;
		}
		// An existing path that is a plain file is rejected.
		if(!rootPath.isDirectory())
			throw new IllegalArgumentException("helpFilePath is not a directory !");

		// Book titles are kept unique: a book with the same title is removed before the new one is
		// read.
		HelpBook foundHB = bookAlreadyExists(bookName);
		if(foundHB != null) {
			System.out.println("Warning : Book already exists, replace it");
			root.subPages().remove(foundHB);
		}

		HelpBook HB = new HelpBook(bookName, helpFilePath);
		// The book is added only when its directory has an index page. Otherwise readBook returns
		// null, nothing is added, and any same-named book removed above stays removed.
		if(this.readBook(HB, rootPath) != null) {
			root.subPages().add(HB);
			HB.invalidate();
		}

		// reload all tree datas
		this.reloadDatas();
	}

	/**
	 * Search if bookName already exists
	 * 
	 * @param bookName
	 * @return HelpBook with bookName, null if bookName does not exists
	 */
	private HelpBook bookAlreadyExists(String bookName) {
		HelpBook helpbook;
		for(Iterator iter = root.subPages().iterator(); iter.hasNext();) {
			helpbook = (HelpBook) iter.next();
			// Titles are compared with equals, so matching is case-sensitive. Every root child is
			// cast to HelpBook, so the root must hold only books.
			if(helpbook.getBookTitle().equals(bookName))
				return helpbook;
		}
		return null;
	}

	/**
	 * Return a simple FileNotFount page
	 * 
	 * @param bookName
	 * @param noFile
	 * @return HelpPage
	 */
	private HelpBook getFileNotFountPage(String bookName, File noFile) {
		HelpBook helpbook = new HelpBook(bookName, noFile.getAbsolutePath());
		// The TITLE becomes the title shown for the book, and the body reports the absolute path
		// that was not found.
		String sb = "<HEAD><TITLE>Help book '"+bookName+"' not available"+"</TITLE>"
		+"<HEAD>"
		+"<H1>Help not found</H1>"
		+"<p>Unable to locate help directory : "+noFile.getAbsolutePath()+"</p>";
		helpbook.setContent(sb);
		
		return helpbook;
	}

	/**
	 * Create a new help book with helpFilePath as entry for help hierarchy
	 * 
	 * @param HB
	 * @param helpFilePath
	 */
	private HelpPage readBook(HelpBook HB, File helpFilePath) {
		File[] children = helpFilePath.listFiles();
		Vector filesP = new Vector();
		Vector dirsP = new Vector();
		File f;

		HelpPage index = null;

		// Files and folders are collected first, so the index page exists before any children are
		// attached, wherever it falls in the listing.
		for(int i = 0; i < children.length; i++) {
			f = children[i];
			if(f.isFile()) {
				String absPath = f.getAbsolutePath().replace('\\', '/');
				// The index file turns the book itself into the directory's page by giving the
				// book that file's URL; the book, not a new page, is returned.
				if(absPath.endsWith("/index.html") || absPath.endsWith("/index.htm")) {
					// If both index.html and index.htm exist, the one listed last wins.
					if(index != null)
						System.out.println("WARNING : index.html exists twice in directory : " + helpFilePath);
					index = HB;
					try {
						HB.setUrl(new URL("file", "", absPath));
					} catch(MalformedURLException e) {
						e.printStackTrace();
					}
				} else if((f.getName().endsWith(".html")) || f.getName().endsWith(".htm"))
					filesP.add(new FileHelpPage(f));
			}
			// Subdirectories are kept aside and read only after the index is known.
			if(f.isDirectory())
				dirsP.add(f);
		}

		// Without an index page, the directory's files and subfolders are dropped and null is
		// returned.
		if(index != null) {
			// Example: a book folder holding index.html, a.html and a folder guide (with its own
			// index.html and b.html) gives the book the children a.html, then guide's index page,
			// which in turn has b.html as its child.
			index.subPages().addAll(filesP);
			for(Iterator iter = dirsP.iterator(); iter.hasNext();) {
				File dir = (File) iter.next();
				// readPages attaches each subfolder's index page under the book itself, so its
				// return value is not needed here.
				this.readPages(index, dir);
			}
		}

		return index;
	}

	/**
	 * Read pages within helpFilePath, search index.html first, create tree of pages and
	 * add it to fromPage
	 * 
	 * @param fromPage
	 * @param helpFilePath
	 * 
	 * @return index Page or null if none create
	 */
	private HelpPage readPages(HelpPage fromPage, File helpFilePath) {
		File[] children = helpFilePath.listFiles();
		Vector filesP = new Vector();
		Vector dirsP = new Vector();
		File f;

		HelpPage index = null;

		for(int i = 0; i < children.length; i++) {
			f = children[i];
			if(f.isFile()) {
				String absPath = f.getAbsolutePath().replace('\\', '/');
				if(absPath.endsWith("/index.html") || absPath.endsWith("/index.htm")) {
					if(index != null)
						System.out.println("WARNING : index.html exists twice in directory : " + helpFilePath);
					// Unlike readBook, a subfolder's index becomes a new FileHelpPage rather than
					// reusing an existing node.
					index = new FileHelpPage(f);
				} else if((f.getName().endsWith(".html")) || f.getName().endsWith(".htm"))
					filesP.add(new FileHelpPage(f));
			}

			if(f.isDirectory())
				dirsP.add(f);

		}

		if(index != null) {
			index.subPages().addAll(filesP);

			for(Iterator iter = dirsP.iterator(); iter.hasNext();) {
				File dir = (File) iter.next();
				this.readPages(index, dir);
			}

			// The page is attached to its parent only after its own subtree is complete. A folder
			// without an index is left out along with everything in it.
			fromPage.addSubPage(index);
		}

		return index;
	}

	/**
	 * Tree model implementation
	 */

	public Object getRoot() {
		return root;
	}

	public int getChildCount(Object parent) {
		return ((HelpPage) parent).subPages().size();
	}

	public boolean isLeaf(Object node) {
		HelpPage page = (HelpPage) node;

		// A page whose subPages is null counts as a leaf instead of failing.
		if(page.subPages() == null)
			return true;

		int size = ((HelpPage) node).subPages().size();
		return (size == 0);
	}

	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}

	public Object getChild(Object parent, int index) {
		return ((HelpPage) parent).subPages().get(index);
	}

	public int getIndexOfChild(Object parent, Object child) {
		return ((HelpPage) parent).subPages().indexOf(child);
	}

	/**
	 * Edits from the tree view are ignored, so titles cannot be changed through the tree.
	 */
	public void valueForPathChanged(TreePath path, Object value) {
	}

	/**
	 * Notify listeners of title modification
	 */

	protected void fireTreeNodesChanged(Object source, Object path[], int childIndices[], Object children[]) {
		Object listeners[] = listenerList.getListenerList();
		TreeModelEvent e = null;
		// Listeners are stored as class and listener pairs in one array. The loop steps by two
		// from the end, so the most recently added listener is notified first, and the event is
		// built only once, for the first matching listener.
		for(int i = listeners.length - 2; i >= 0; i -= 2) {
			if(listeners[i] == TreeModelListener.class) {
				if(e == null)
					e = new TreeModelEvent(source, path, childIndices, children);
				((TreeModelListener) listeners[i + 1]).treeNodesChanged(e);
			}
		}
	}

	protected void fireTreeNodesInserted(Object source, Object path[], int childIndices[], Object children[]) {
		Object listeners[] = listenerList.getListenerList();
		TreeModelEvent e = null;
		for(int i = listeners.length - 2; i >= 0; i -= 2) {
			if(listeners[i] == TreeModelListener.class) {
				if(e == null)
					e = new TreeModelEvent(source, path, childIndices, children);
				((TreeModelListener) listeners[i + 1]).treeNodesInserted(e);
			}
		}
	}

	protected void fireTreeNodesRemoved(Object source, Object path[], int childIndices[], Object children[]) {
		Object listeners[] = listenerList.getListenerList();
		TreeModelEvent e = null;
		for(int i = listeners.length - 2; i >= 0; i -= 2) {
			if(listeners[i] == TreeModelListener.class) {
				if(e == null)
					e = new TreeModelEvent(source, path, childIndices, children);
				((TreeModelListener) listeners[i + 1]).treeNodesRemoved(e);
			}
		}
	}

	protected void fireTreeStructureChanged(Object source, Object path[], int childIndices[], Object children[]) {
		Object listeners[] = listenerList.getListenerList();
		TreeModelEvent e = null;
		for(int i = listeners.length - 2; i >= 0; i -= 2) {
			if(listeners[i] == TreeModelListener.class) {
				if(e == null)
					e = new TreeModelEvent(source, path, childIndices, children);
				((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
			}
		}
	}

	private void fireTreeStructureChanged(Object source, TreePath path) {
		Object listeners[] = listenerList.getListenerList();
		TreeModelEvent e = null;
		for(int i = listeners.length - 2; i >= 0; i -= 2) {
			if(listeners[i] == TreeModelListener.class) {
				if(e == null)
					e = new TreeModelEvent(source, path);
				((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
			}
		}
	}

	/**
	 * Tells to reload datas (after adding new book)
	 */

	public void reloadDatas() {
		// Sends a structure-changed event with a null path; addBook instead gives the root path.
		fireTreeStructureChanged(this, null);
	}

	/**
	 * Try to find help page with corresponding url. Search for the complete path of page. Path begins with root page.
	 */

	public Object[] findPageWithUrl(URL pointer) {
		// The array starts with the root and ends with the matching page, the order a TreePath
		// uses. It is null when no page matches.
		Vector path = searchPath(pointer, new Vector(0), root);
		if(path != null) {
			Object[] array = new Object[path.size()];
			path.toArray(array);
			return array;
		} else
			System.out.println("URL not found : " + pointer);
		return null;
	}

	private Vector searchPath(URL pointer, Vector accumulatedPath, HelpPage page) {
		List children = page.subPages();
		// Each level works on its own copy of the path, so a branch that fails to match leaves
		// nothing behind for its siblings.
		Vector copyAcc = new Vector();
		copyAcc.addAll(accumulatedPath);

		copyAcc.add(page);
		Iterator iter = children.iterator();
		while(iter.hasNext()) {
			HelpPage p = (HelpPage) iter.next();
			// Children are checked in order and the first match wins, depth first; a page with
			// children is entered only after it has failed to match itself.
			if(compareIdentifiers(p, pointer)) {
				copyAcc.add(p);
				return copyAcc;
			} else {
				if(p.subPages().size() > 0) {
					Vector path = searchPath(pointer, copyAcc, p);
					if(path != null)
						return path;
				}
			}
		}

		return null;
	}

	/**
	 * compare pointer and helppage url reference without # reference
	 * 
	 * @param p
	 * @param pointer
	 * @return boolean, true if identifiers are equals
	 */
	private boolean compareIdentifiers(HelpPage p, URL pointer) {
		URL pageID = p.getUrl();

		if((pageID == null) || (pointer == null))
			return false;

		// Only the paths are compared, ignoring case, so protocol, host and # reference play no
		// part. For example, /help/A.html with reference Top matches a page at /help/a.html.
		String fileID1 = pageID.getPath();
		String fileID2 = pointer.getPath();

		return fileID1.equalsIgnoreCase(fileID2);
	}

	/**
	 * Add a already read book to current model
	 */

	public void addBook(HelpBook book) {
		// below add a check for existence with same name
		HelpBook foundHB = bookAlreadyExists(book.getBookTitle());
		if(foundHB != null) {
			System.out.println("Warning : Book already exists, replace it");
			root.subPages().remove(foundHB);
		}

		root.subPages().add(book);
		fireTreeStructureChanged(this, new TreePath(root));
	}

	/**
	 * Return book with name specified
	 */

	public HelpBook getBookWithName(String name) {
		// Exact, case-sensitive title match; null if there is no such book.
		return bookAlreadyExists(name);
	}
}

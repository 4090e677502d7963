package ch.dunes.plugin.database;

/**
 * One page of the rows of a persistent class, offered by DatabasePluginFactory.findRelation when
 * the class holds more rows than the fetch limit. The page with index n covers the rows
 * n * fetchLimit to (n + 1) * fetchLimit - 1 of the class.
 */
public class DatabaseCursor {

	private String className;
	private int fetchLimit;
	private int pageIndex;

	public DatabaseCursor(String className, int fetchLimit, int pageIndex) {
		super();
		this.className = className;
		this.fetchLimit = fetchLimit;
		this.pageIndex = pageIndex;
	}

	/**
	 * The id names the class and the page, so the cursors of all classes can share one table.
	 */
	public String getId() {
		return className + "#" + pageIndex;
	}

	public String getName() {
		long first = (long) pageIndex * fetchLimit;
		return className + " [" + first + ".." + (first + fetchLimit - 1) + "]";
	}

	public String getClassName() {
		return className;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}

package ch.dunes.gui.viewer.table;

/**
 * Title and widths of one column of a ViewerViewTable. A null width leaves the column free; a
 * maximum equal to the preferred width makes a fixed column (such as an icon column).
 */
public class ViewerViewTableColumnInfo
{
	private String title;
	private Integer preferredWidth;
	private Integer maxWidth;

	public ViewerViewTableColumnInfo(String title)
	{
		this(title, null, null);
	}

	public ViewerViewTableColumnInfo(String title, Integer preferredWidth)
	{
		this(title, preferredWidth, null);
	}

	public ViewerViewTableColumnInfo(String title, Integer preferredWidth, Integer maxWidth)
	{
		this.title = title;
		this.preferredWidth = preferredWidth;
		this.maxWidth = maxWidth;
	}

	public String getTitle()
	{
		return title;
	}

	public Integer getPreferredWidth()
	{
		return preferredWidth;
	}

	public Integer getMaxWidth()
	{
		return maxWidth;
	}
}

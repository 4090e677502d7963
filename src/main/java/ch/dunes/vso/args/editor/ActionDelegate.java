/*
 * Holds a title, a row index and an enabled flag for an entry that is not a real argument; the
 * indexed constructor makes an enabled entry, while the title-only one makes a disabled entry with
 * row -1.
 */
package ch.dunes.vso.args.editor;

/**
 * ActionDelegate is used to display a non-real argument inside a table of
 * arguments.
 */
public class ActionDelegate{
	
	private int  	row = -1;
	private String  title = "?";
	private boolean	enabled = false;
	
	public ActionDelegate(String title,int index){
		this.row = index;
		this.title = title;
		this.enabled = true;
	}
	
	public ActionDelegate(String title){
		this.row = -1;
		this.title = title;
		this.enabled = false;
	}

	public int getRow() {
		return row;
	}

	public String toString(){
		if (title==null) return "  ";
		return title;
	}

	public String getTitle() {
		return title;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}

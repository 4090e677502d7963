package ch.dunes.gui.help;

/**
 * The top page of one help book: an HTML page (the book directory's index) that also carries the
 * book's name and the directory it was read from.
 */
public class HelpBook extends HtmlHelpPage {
	private String bookTitle;
	private String helpPath;

	public HelpBook(String bookTitle, String helpPath) {
		super();
		this.bookTitle = bookTitle;
		this.helpPath = helpPath;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public String getHelpPath() {
		return helpPath;
	}
}

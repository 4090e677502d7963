/*
 * Lists web view items in a sortable table of name, directory, type, size and thumbnail, with an
 * inspector area below it in a vertical split that previews the selected item. Each item gets a
 * DisplayToken, created on first lookup and cached in a weak map. Creating the token schedules it
 * on a background timer shared by all instances. There it serializes the item and builds an
 * inspector component, plus a thumbnail for the "image" type, then posts a cell refresh to the
 * event thread. Rows are made thumbnail-high for types that support thumbnails, and items without
 * an inspector get an "Unavailable" placeholder.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.mime.MimeElementViewCreator;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.io.FileHelper;
import ch.dunes.model.webview.WebViewItem;
import ch.dunes.model.webview.WebViewItemBinary;
import ch.dunes.model.webview.WebViewItemCss;
import ch.dunes.model.webview.WebViewItemHtmlContent;
import ch.dunes.model.webview.WebViewItemImage;
import ch.dunes.model.webview.WebViewItemXmlContent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jboss.logging.Logger;

public class WebViewItemListPanel extends GenericListPanel {

	/**
	 * Items are weak keys, so an item's token can be dropped once nothing else holds the item;
	 * every access locks on this map inside getDisplayToken.
	 */
	private transient WeakHashMap<WebViewItem, DisplayToken> displayTokens = new WeakHashMap<WebViewItem, DisplayToken>();

	private Icon icon_text = UIUtils.getIconImage(this, VCOIcons.FILETYPE.TEXT);
	private Icon icon_css = UIUtils.getIconImage(this, VCOIcons.FILETYPE.CSS);
	private Icon icon_image = UIUtils.getIconImage(this, VCOIcons.FILETYPE.IMAGE);
	private Icon icon_xml = UIUtils.getIconImage(this, VCOIcons.FILETYPE.XML);
	private Icon icon_html = UIUtils.getIconImage(this, VCOIcons.FILETYPE.HTML);
	private Icon icon_binary = UIUtils.getIconImage(this, VCOIcons.FILETYPE.BINARY);

	/**
	 * One timer, and so one background thread, runs the token work of every panel in the order the
	 * tokens were scheduled.
	 */
	protected static Timer thumbnailCreatorQueue = null;

	protected JPanel inspectorPanel;

	public WebViewItemListPanel() {
		// Only the first instance creates the queue; later instances reuse it.
		if (thumbnailCreatorQueue == null) {
			thumbnailCreatorQueue = new Timer("WebView Thumbnail");
		}
	}

	@Override
	protected void initialize() {
		super.initialize();

		// GridLayout with default arguments makes the single inspector component fill the whole
		// area.
		inspectorPanel = new JPanel(new GridLayout());
		inspectorPanel.setOpaque(false);
		inspectorPanel.setPreferredSize(new Dimension(200, 200));
		add(inspectorPanel, BorderLayout.SOUTH);

		addListPanelListener(new ListPanelListener() {
			public void listPanelSelectionChanged(ListPanelEvent e) {
				// The element is cast without a check; a null selection reaches insepctElement,
				// which then just empties the inspector.
				WebViewItem webViewItem = (WebViewItem) e.getElement();
				insepctElement(webViewItem);
			}

			public void listPanelDidSelect(ListPanelEvent e) {
			}
		});

		JPanel newCenter = new JPanel(new BorderLayout());
		newCenter.setOpaque(false);

		// The table gets a fresh scroll pane here because the layout built by super.initialize()
		// is discarded below.
		JScrollPane scroll = new JScrollPane(mainTable);
		scroll.getViewport().setBackground(UIUtils.dunesControlBackground);
		scroll.getViewport().setOpaque(false);
		scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		scroll.setOpaque(false);
		scroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER, new JPanel());
		newCenter.add(scroll, BorderLayout.CENTER);

		newCenter.add(topPanel, BorderLayout.NORTH);
		newCenter.setPreferredSize(new Dimension(200, 200));

		// Table on top, inspector below, both with a 200x200 preferred size so the divider starts
		// near the middle.
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, newCenter,
				inspectorPanel);
		split.setOpaque(false);
		split.setDividerSize(8);
		split.setBorder(null);

		// Clears whatever the superclass layout left in this panel; the table, top panel and
		// inspector have already been moved into the split, so only the split remains.
		removeAll();
		add(split, BorderLayout.CENTER);

	}

	@Override
	protected String[] getInformationKeys(Object value) {
		WebViewItem item = (WebViewItem) value;
		return new String[] { _localizator.getResourceString("PATH"),
				_localizator.getResourceString("SIZE") };
	}

	@Override
	protected String[] getInformationValues(Object value) {
		WebViewItem item = (WebViewItem) value;
		return new String[] { item.getPath(), item.getSizeInfo() };
	}

	@Override
	protected Comparable getComparisonValue(int column, Object object) {
		WebViewItem item = (WebViewItem) object;
		switch (column) {
		case 0:
			return FileHelper.getFileName(item.getPath());
		case 1:
			return FileHelper.getDirectory(item.getPath());
		case 2:
			return item.getType();
		case 3:
			return item.getSize();
		case 4:
			return "";
		default:
			return null;
		}

	}

	/**
	 * The lock keeps one token per item; creating a token schedules its work at once, so the first
	 * render or row-height query for an item starts building its preview.
	 */
	private DisplayToken getDisplayToken(WebViewItem item) {
		synchronized (displayTokens) {
			DisplayToken dt = displayTokens.get(item);
			if (dt == null) {
				dt = new DisplayToken(item);
				displayTokens.put(item, dt);
			}
			return dt;
		}
	}

	@Override
	protected String[] getColumnsTitle() {
		return new String[] { _localizator.getResourceString("NAME"),
				_localizator.getResourceString("PATH"),
				_localizator.getResourceString("TYPE"),
				_localizator.getResourceString("SIZE"),
				_localizator.getResourceString("THUMBNAIL") };
	}

	@Override
	protected Object getObjectValue(Object value, int column) {
		WebViewItem item = (WebViewItem) value;
		Icon icon = getIconForItem(item);

		switch (column) {
		case 0:
			String name = FileHelper.getFileName(item.getPath());
			return (new Object[] { icon, name });
		case 1:
			return FileHelper.getDirectory(item.getPath());
		case 2:
			return item.getType();
		case 3:
			return item.getSizeInfo();
		case 4:
			return getDisplayToken(item).thumbnail;
		}
		return null;
	}

	/**
	 * Checks run in this order and the first match wins; an item of any other type gets the text
	 * icon.
	 */
	private Icon getIconForItem(WebViewItem item) {
		if (item instanceof WebViewItemImage) {
			return icon_image;
		} else if (item instanceof WebViewItemCss) {
			return icon_css;
		} else if (item instanceof WebViewItemXmlContent) {
			return icon_xml;
		} else if (item instanceof WebViewItemHtmlContent) {
			return icon_html;
		} else if (item instanceof WebViewItemBinary) {
			return icon_binary;
		} else {
			return icon_text;
		}
	}

	@Override
	protected boolean matchSearch(Object value, String searchText) {
		WebViewItem item = (WebViewItem) value;
		if (matchInputString(item.getPath(), searchText)) {
			return true;
		}
		if (matchInputString(item.getType(), searchText)) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean isRowHeightManaged() {
		return true;
	}

	protected int getThumbnailHeight() {
		// Also used as both the width and the height of the thumbnail that DisplayToken requests.
		return 64;
	}

	@Override
	protected int getRowHeight(Object value) {
		WebViewItem item = (WebViewItem) value;
		if (getDisplayToken(item).hasThumbnail()) {
			return getThumbnailHeight();
		} else {
			return super.getRowHeight(value);
		}
	}

	/**
	 * Shows the inspector of the given item's token; a null item or a token whose inspection is
	 * not built yet leaves the area empty.
	 */
	protected void insepctElement(WebViewItem item) {
		inspectorPanel.removeAll();
		if (item != null) {
			JComponent cmp = getDisplayToken(item).inspection;
			if (cmp != null) {
				inspectorPanel.add(cmp);
			}
		}
		// Both calls are needed after removeAll and add for the change to be laid out and shown.
		inspectorPanel.revalidate();
		inspectorPanel.repaint();
	}

	/**
	 * This class wraps the thumbnail and builds it asynchronously
	 * 
	 */
	private class DisplayToken extends TimerTask {
		/**
		 * Non-null while work is pending; run clears it in its finally block, and hasThumbnail
		 * uses that as the done flag.
		 */
		private transient WebViewItem workingItem;

		/**
		 * Written on the timer thread and read on the event thread by getObjectValue.
		 */
		ImageIcon thumbnail;
		/**
		 * Set either on the timer thread by run or on the event thread by the placeholder code.
		 */
		private JComponent inspection;

		/**
		 * Public constructor
		 */
		public DisplayToken(WebViewItem item) {
			this.workingItem = item;
			// Zero delay: the work starts as soon as the timer thread finishes the tokens queued
			// before it.
			thumbnailCreatorQueue.schedule(this, 0);
		}

		public boolean hasThumbnail() {
			if (workingItem != null) {
				return MimeElementViewCreator.canCreateThumbnail(workingItem
						.getType());
			} else {
				return thumbnail != null;
			}
		}

		public void run() {
			// After the first run the item is null, so the work happens at most once per token.
			if (workingItem != null) {
				try {
					// With under 10000 bytes of free heap the work is skipped; the finally block
					// still marks the token done, so it is not retried and the placeholder is
					// shown instead.
					if (Runtime.getRuntime().freeMemory() < 10000) {
						System.out
								.println("Memory too low, avoiding thumbnail creation...");
						return;
					}
					// The item is serialized into memory, with the buffer growing from 128 bytes
					// as needed; its type and bytes drive MimeElementViewCreator.
					ByteArrayOutputStream out = new ByteArrayOutputStream(128);
					workingItem.store(out);
					MimeElementViewCreator creator = new MimeElementViewCreator(
							workingItem.getType(), out.toByteArray());
					// An inspector is built only when the creator can make a thumbnail; otherwise
					// inspection stays null and the placeholder follows.
					if (creator.canCreateThumbnail()) {
						inspection = creator.createInspectorPanel(workingItem
								.getPath());
						// Only the "image" type gets a thumbnail icon; other previewable types get
						// just an inspector.
						if ("image".equals(workingItem.getType())) {
							Image img = creator.createThumbnail(getThumbnailHeight(), 
									getThumbnailHeight());
							this.thumbnail = new ImageIcon(img);
						}
						// Looked up on the event thread. -1 means the item is no longer listed,
						// and nothing is repainted. Swing updates are posted to the event thread.
						final WebViewItem element = workingItem;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								int row = getRowForElement(element);
								if (row != -1) {
									tableModel.fireTableCellUpdated(row, 4);
									// The selection may have happened before the inspector
									// existed, so the selected row is shown again now that it
									// does.
									if (row == mainTable.getSelectedRow()) {
										WebViewItem item = (WebViewItem) getSelectedElement();
										insepctElement(item);
									}
								}
							}
						});
					}
				} catch (Throwable ex) {
					Logger.getLogger(ResourceElementListPanel.class).warn(
							"Unexcepted error when creating thumbnail", ex);
					ex.printStackTrace();
				} finally {
					// Marks the token done, so hasThumbnail now reports on the actual thumbnail.
					workingItem = null;
					// Inspection is still null after the low-memory return, an unsupported type or
					// a failure.
					if (inspection == null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// The placeholder is built on the event thread because it consists
								// of Swing components.
								JPanel placeholder = new JPanel(new BorderLayout());
								JPanel content = new JPanel(new BorderLayout());
								placeholder.add(content);
								content.setUI(new VMOLightPanelUI());
								content.setOpaque(true);

								JLabel label = new JLabel("Unavailable");
								label.setUI(new VMOLabelUI());
								label
										.setIcon(UIUtils
												.getIconImage(DisplayToken.this,
														"/ch/dunes/gui/graphics/images/emptyIcon_80x80.png"));
								label
										.setHorizontalTextPosition(SwingConstants.CENTER);
								label
										.setVerticalTextPosition(SwingConstants.BOTTOM);
								label.setFont(VCOFonts.EMPTYLABEL_SMALL);
								label.setForeground(VCOColors.EMPTYLABEL_SMALL);
								label
										.setHorizontalAlignment(SwingConstants.CENTER);
								label.setVerticalAlignment(SwingConstants.CENTER);
								content.add(label, BorderLayout.CENTER);
								// Stored on the token so that later selections of this item reuse
								// the placeholder.
								inspection = placeholder;
								// Re-shows whatever is selected now, so the placeholder appears
								// only if this item is still the selection.
								insepctElement((WebViewItem) getSelectedElement());
							}
						});
					}
				}
			}
		}
	}

}

/*
 * Exports attribute links either as a plain XML file or as a web view template zip that holds that
 * XML plus the view's file items. Both methods follow the same sequence. They open the save dialog
 * in the last-used directory read from application preferences, ask before overwriting, and write
 * the file. They store the target's directory back as the new preference only when writing
 * succeeded, each export under its own key.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.io.FileHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewItem;
import ch.dunes.model.webview.WebViewItemFactory;
import ch.dunes.model.webview.XmlWebViewLinksWriter;
import ch.dunes.vso.app.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class Action_attributeImpExp
{
	public static void exportAttributes(ViewerPane a_viewerPane, Collection<? extends Attribute> a_attributeList)
	{
		JFrame parentFrame = (JFrame) UIUtils.getParentFrame(a_viewerPane);

		String lastLocation = Application.getDefaultApplication().getPreference("LAST_SAVE_LOCATION_ATTRIBUTES");
		// On first use there is no stored location, and the empty prefix makes the suggested name
		// a bare attributes.xml.
		if (lastLocation == null)
		{
			lastLocation = "";
		}

		// The prefix is joined without adding a separator; for example, a stored value of /data/
		// gives /data/attributes.xml.
		String defaultFileName = lastLocation+"attributes.xml";

		JFileChooser chooser = new JFileChooser(lastLocation);
		chooser.setSelectedFile(new File(defaultFileName));

		if (chooser.showSaveDialog(parentFrame) == JFileChooser.APPROVE_OPTION)
		{
			String saveLocation = null;
			try
			{
				File targetFile = chooser.getSelectedFile();
				if (targetFile.exists())
				{
					int result = DialogHelper.confirmeOverwrite(parentFrame);
					// A result of -1 from the overwrite prompt ends the export with nothing
					// written; any other value goes on and replaces the file.
					if (result == -1)
					{
						return;
					}
				}

				// Get the String representation of the link file
				XmlWebViewLinksWriter webViewlinkWriter = new XmlWebViewLinksWriter();
				// The XML is built in full before the output file is opened, so a failure here
				// leaves an existing target untouched.
				String content = webViewlinkWriter.getXmlLinksFromAttributes(a_attributeList);

				// Create the destination file
				FileOutputStream webViewLinkOut = new FileOutputStream(targetFile);

				// Write the content
				try
				{
					webViewLinkOut.write(content.getBytes());
				}
				finally
				{
					webViewLinkOut.close();
				}

				// saveLocation is set only after the write and close succeed.
				saveLocation = FileHelper.getDirectory(targetFile.getAbsolutePath());
			}
			catch (Exception e)
			{
				a_viewerPane.errorHandler(e);
			}
			// When any step above threw, saveLocation is still null and the remembered directory
			// stays as it was.
			if (saveLocation != null)
			{
				Application.getDefaultApplication().setPreference("LAST_SAVE_LOCATION_ATTRIBUTES", saveLocation);
			}
		}
	}

	public static void exportAsTemplate(ViewerPane a_viewerPane, WebView a_webView)
	{
		JFrame parentFrame = (JFrame) UIUtils.getParentFrame(a_viewerPane);

		// This key is separate from the attribute export key, so the two exports remember their
		// directories independently.
		String lastLocation = Application.getDefaultApplication().getPreference("LAST_SAVE_LOCATION_WEBVIEW_TEMPLATE");
		if (lastLocation == null)
		{
			lastLocation = "";
		}

		// The suggestion is the web view's name plus .zip in the last directory; for example, a
		// view named Portal gives Portal.zip.
		String defaultFileName = lastLocation+a_webView.getName()+".zip";

		JFileChooser chooser = new JFileChooser(lastLocation);
		chooser.setSelectedFile(new File(defaultFileName));

		if (chooser.showSaveDialog(parentFrame) == JFileChooser.APPROVE_OPTION)
		{
			String saveLocation = null;
			try
			{
				File targetFile = chooser.getSelectedFile();
				if (targetFile.exists())
				{
					int result = DialogHelper.confirmeOverwrite(parentFrame);
					if (result == -1)
					{
						return;
					}
				}

				// Get the String representation of the link file
				XmlWebViewLinksWriter webViewlinkWriter = new XmlWebViewLinksWriter();
				// The web view's links go through the same writer as plain attribute exports and
				// become the META-INF/attributes.xml entry.
				String content = webViewlinkWriter.getXmlLinksFromAttributes(a_webView.getWebViewLinks());

				// Create the destination file
				FileOutputStream templateFileOut = new FileOutputStream(targetFile);

				// The zip stream wraps the file stream, so entries go straight into the chosen
				// file.
				ZipOutputStream templateZipOut = new ZipOutputStream(templateFileOut);

				try
				{
					// Put the attributes.xml file inside the zip
					templateZipOut.putNextEntry(new ZipEntry("META-INF/attributes.xml"));

					// Write the xml content
					templateZipOut.write(content.getBytes());

					// Close the entry
					templateZipOut.closeEntry();

					// Put the items of the web view inside the zip
					for (WebViewItem item : (Collection<WebViewItem>) (Collection) a_webView.getWebViewItems())
					{
						// Only the items that are web view files are stored
						if (WebViewItemFactory.getDefaultFactory().isWebViewFile(item.getPath()))
						{
							// For each item that is a file, we create an entry
							templateZipOut.putNextEntry(new ZipEntry(item.getPath()));

							// The item writes its content into the entry just opened, which is named
							// after the item's path.
							item.store(templateZipOut);

							// Close the entry
							templateZipOut.closeEntry();
						}
					}

					// Close the zip file and the file output
					templateZipOut.close();
					// ZipOutputStream.close finishes the archive and closes the wrapped stream as
					// well.
					templateFileOut.close();
				}
				catch (Exception e)
				{
					// Release the file and remove the incomplete archive before reporting the error.
					templateFileOut.close();
					targetFile.delete();
					throw e;
				}

				saveLocation = FileHelper.getDirectory(targetFile.getAbsolutePath());
			}
			catch (Exception e)
			{
				a_viewerPane.errorHandler(e);
			}
			// Only a completed template export updates the remembered directory.
			if (saveLocation != null)
			{
				Application.getDefaultApplication().setPreference("LAST_SAVE_LOCATION_WEBVIEW_TEMPLATE", saveLocation);
			}
		}
	}
}

/*
 * Lists resource elements returned by a server query on the name, with columns for name, mime
 * type, version, category path and a thumbnail. The query is built from the user's text by
 * computeQuery and run by findElements through the factory, so setVSOFactory must be called before
 * searching. Thumbnails are made lazily: the first time a row's height or thumbnail cell is read,
 * getDisplayToken creates a DisplayToken, which queues itself on one background Timer shared by
 * all instances. That task serializes the element, builds a 64-pixel image and asks the event
 * thread to repaint the row's column 4. Tokens live in a weak map guarded by its own lock.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.mime.MimeElementViewCreator;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpression;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.ResourceElementStateHelper;

import java.awt.BorderLayout;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jboss.logging.Logger;

public class ResourceElementFinderListPanel extends FinderGenericListPanel implements ListPanelWithFactory
{
   private static final long serialVersionUID = 1L;
   /**
    * Client that findElements uses to run queries. It is null until setVSOFactory is called.
    */
   protected IVSOFactoryClient factory; 
   
   /**
    * Shared by every instance of this class. It is one background thread that runs thumbnail jobs
    * one after another, in the order they were scheduled. The first constructor call creates it,
    * and nothing here cancels it.
    */
   protected static Timer thumbnailCreatorQueue = null;
   
   /**
    * Holds one token per element, caching that element's thumbnail state. Because the keys are
    * weak, an entry can disappear once its element is otherwise unreachable; the next access then
    * creates a new token and schedules a new job.
    */
   private transient WeakHashMap<ResourceElement, DisplayToken> displayTokens = new WeakHashMap<ResourceElement, DisplayToken>();
   
   public ResourceElementFinderListPanel()
   {
       if(thumbnailCreatorQueue == null)
           thumbnailCreatorQueue = new Timer("ResourceElement finder Thumbnail");
   }
   
   @Override
   protected void initialize()
   {
      super.initialize();
      // Column 1, the mime type, gets a left-aligned renderer in place of the default one.
      VMATableCell resultTableCell = createTableCell();
      resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
      getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
   }

   @Override
   protected String[] getInformationKeys(Object value)
   {
      // Must keep the same length and order as getInformationValues: index 0 labels the element's
      // description.
      String[] keys = new String[] {
         _localizator.getResourceString("DESCRIPTION")
         };
      return keys;
   }

   @Override
   protected String[] getInformationValues(Object value)
   {
      ResourceElement element = (ResourceElement)value;
      return new String[] { element.getDescription() };
   }

   @Override
   protected String[] getColumnsTitle()
   {
      // One title for each of the columns 0 to 4 served by getObjectValue. The last title is blank
      // because that column only holds the thumbnail image.
      String[] values = new String[] {
         _localizator.getResourceString("NAME_COLUMN"),
         _localizator.getResourceString("MIME_TYPE_COLUMN"),
         _localizator.getResourceString("VERSION_COLUMN"),
         _localizator.getResourceString("CATEGORY_COLUMN"),
         ""
      };
      return values;
    }

   @Override
   protected Object getObjectValue(Object value, int column)
   {
       // A null row value shows as "?" in every column.
       if(value == null) return "?";

       ResourceElement element = (ResourceElement)value;

       switch(column)
       {
       case 0: 
       {
           String itemName = element.getName();
           // Elements changed locally get a trailing marker, so "logo" is shown as "logo *". The
           // cell gets an icon-and-text pair.
           if(VersionableHelper.isLocallyModified(element))
           {
               itemName = itemName + " *";
           }
           return new Object[] { ResourceElementStateHelper.getIcon(element,false), itemName };
       }
       case 1: return element.getMimeType();
       case 2: return element.getVersion();
       case 3: return getCategoryDisplay(element);
       // Reading this cell creates the element's token on first use, which schedules its thumbnail
       // job. The value stays null until that job has finished.
       case 4: return getDisplayToken(element).thumbnail;
       default: return "";
       }
   }


   /**
    * Builds the category path from the leaf upward, inserting each name at the front and putting "
    * / " between names. For example, leaf "Icons" under "Web" under "Root" gives "Icons", then
    * "Web / Icons", then "Root / Web / Icons". An element with no category yields "".
    */
   private String getCategoryDisplay(ResourceElement element)
   {
       StringBuffer buffer = new StringBuffer("");

       ResourceElementCategory category = element.getResourceElementCategory();

       while(category != null)
       {
           buffer.insert(0,category.getName());
           category = category.getParentResourceElementCategory();
           if(category != null)
           {
               buffer.insert(0," / ");
           }
       }
       return buffer.toString();
   }

   @Override
   protected Comparable getComparisonValue(int column, Object value)
   {
      ResourceElement element = (ResourceElement)value;
      switch(column)
      {
        // The name sorts without the " *" marker that the displayed text carries. Column 4 falls
        // to the default, so all thumbnails compare as equal.
        case 0: return element.getName();
        case 1: return element.getMimeType();
        case 2: return element.getVersion();
        case 3: return getCategoryDisplay(element);
        default: return "";
      }
   }

   @Override
   protected boolean matchSearch(Object value, String string)
   {
      ResourceElement element = (ResourceElement)value;
      // Only the name takes part in the local filter; mime type, version and category are not
      // searched.
      if(matchInputString(element.getName(), string))
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
   @Override
   protected DunesQueryResult findElements(DunesQuery query) throws InterruptedException, FinderGenericException
   {
       // Any exception from the factory call, including one from a null factory, is rethrown as a
       // FinderGenericException with the original as its cause.
       try {
           return getVSOFactory().findForQuery(ResourceElement.class.getSimpleName(),query);

       } catch (Exception e) {
           throw new FinderGenericException("Cannot fetch objects, reason : " + e.getMessage(),e);
       }
   }

   @Override
   protected DunesQuery computeQuery(String inputText)
   {
       // Wraps the text in wildcards so it matches anywhere in the name: "logo" becomes "*logo*".
       // Null or empty input becomes "*", which matches every name.
       String pattern = (inputText != null && inputText.length() > 0) ? "*" + inputText + "*" : "*";
       QueryExpression expression = new QueryExpressionLike("name",pattern);
       return new DunesQuery(expression,getApplcationDefaultFetchSize());
   }

   public void setVSOFactory(IVSOFactoryClient factory)
   {
      this.factory = factory;      
   }

   public IVSOFactoryClient getVSOFactory()
   {
      return this.factory;
   }

   @Override
   protected boolean isRowHeightManaged()
   {
       // Returning true makes the table ask getRowHeight for each row.
       return true;
   }
   
   /**
    * Used as both width and height of the thumbnail, and as the row height of rows that have one.
    */
   protected int getThumbnailHeight()
   {
       return 64;
   }
   
   @Override
   protected int getRowHeight(Object value)
   {
       ResourceElement item = (ResourceElement)value;
       // Before the job has run, this answer is predicted from the mime type; afterwards it
       // reflects whether an image was really made. A row can therefore grow to 64 and later fall
       // back to the default height if creation failed.
       if(getDisplayToken(item).hasThumbnail())
       {
           return getThumbnailHeight();
       }
       return super.getRowHeight(value);       
   }
   
   private DisplayToken getDisplayToken(ResourceElement item)
   {
       // The lookup and the insert share one lock so two callers cannot make two tokens for the
       // same element, which would schedule its job twice.
       synchronized (this.displayTokens)
       {
           DisplayToken existing = this.displayTokens.get(item);
           if(existing == null)
           {
               // If creating the token throws, for example because scheduling fails, the trace is
               // printed, nothing is cached and null is returned. The next call then tries again.
               try
               {
                   existing = new DisplayToken(item);
                   this.displayTokens.put(item, existing);
               }
               catch (Exception e)
               {
                   e.printStackTrace();
               }
           }
           return existing;
       }
   }

   /**
    * Holds one element's thumbnail state and is also the background job that fills it. A non-null
    * workingItem means the job has not finished yet. run clears it on every path, so each token
    * does its work at most once.
    */
   private class DisplayToken extends TimerTask
   {
       private transient ResourceElement workingItem;
       /**
        * Written on the timer thread and read by the table on the event thread; null until an
        * image exists.
        */
       ImageIcon thumbnail;
       private JComponent inspection;

       public DisplayToken(ResourceElement item)
       {
           this.workingItem = item;
           // A delay of 0 runs the job as soon as the shared timer thread is free. A TimerTask can
           // be scheduled only once, which fits having one token per element.
           thumbnailCreatorQueue.schedule(this, 0);            
       }
       
       public boolean hasThumbnail()
       {
           if(this.workingItem != null)
           {
               return MimeElementViewCreator.canCreateThumbnail(this.workingItem.getMimeType());
           }
           else
           {
               return (this.thumbnail != null);
           }           
       }
       
       public void run()
       {
           if(this.workingItem != null)
           {
               try
               {
                   // Gives up when the JVM reports under 10000 bytes of free heap. The return
                   // still runs the finally block, so the token is marked done and no thumbnail is
                   // ever tried again for this element.
                   if(Runtime.getRuntime().freeMemory() < 10000)
                   {
                       System.out.println("Memory too low, avoiding thumbnail creation...");
                       return;
                   }
                   
                   // The element writes its content into memory here. 128 is only the starting
                   // capacity; the buffer grows as needed.
                   ByteArrayOutputStream out = new ByteArrayOutputStream(128);
                   
                   this.workingItem.store(out);
                   
                   MimeElementViewCreator creator = new MimeElementViewCreator(this.workingItem.getMimeType(), out.toByteArray());

                   if(creator.canCreateThumbnail())
                   {
                       this.inspection = creator.createInspectorPanel(this.workingItem.getName());
                       // The thumbnail is square, with the thumbnail height as both sides.
                       Image img = creator.createThumbnail(getThumbnailHeight(), getThumbnailHeight());                    
                       this.thumbnail = new ImageIcon(img);
                       
                       // Copied into a final local because the field is cleared in finally before
                       // the event-thread code runs.
                       final ResourceElement element = this.workingItem;
                       
                       SwingUtilities.invokeLater(new Runnable()
                       {
                           public void run()
                           {
                               // The row is looked up on the event thread. -1 means the element
                               // is not currently shown, so no repaint is needed.
                               int row = getRowForElement(element);
                               if(row != -1)
                               {
                                   // Repaints only the thumbnail cell, column 4, of that row.
                                   tableModel.fireTableCellUpdated(row, 4);
                               }
                           }
                       });
                   }
               }
               catch(Throwable ex)
               {
                   // Catching Throwable, which includes errors from decoding, keeps the shared
                   // timer thread alive. An uncaught throwable would end that thread and stop
                   // thumbnails for every panel.
                   Logger.getLogger(ResourceElementListPanel.class).warn("Unexcepted error when creating thumbnail",ex);
                   ex.printStackTrace();
               }
               finally 
               {
                   // Marks the job as done for hasThumbnail. It also drops the token's strong
                   // reference to the element, which otherwise keeps the weak map key reachable.
                   this.workingItem = null;
                   
                   // When no inspector panel was built (the type has no thumbnail support, memory
                   // was low, or an error occurred), an "Unavailable" placeholder with an empty
                   // icon is built instead.
                   if(this.inspection == null)
                   {
                       this.inspection = new JPanel(new BorderLayout());
                       JPanel content = new JPanel(new BorderLayout());
                       this.inspection.add(content);
                       content.setUI(new VMOLightPanelUI());
                       content.setOpaque(true);
                       JLabel label = new JLabel("Unavailable");
                       label.setUI(new VMOLabelUI());
                       label.setIcon(UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/images/emptyIcon_80x80.png"));
                       label.setHorizontalTextPosition(SwingConstants.CENTER);
                       label.setVerticalTextPosition(SwingConstants.BOTTOM);
                       label.setFont(VCOFonts.EMPTYLABEL_SMALL);
                       label.setForeground(VCOColors.EMPTYLABEL_SMALL);
                       label.setHorizontalAlignment(SwingConstants.CENTER);
                       label.setVerticalAlignment(SwingConstants.CENTER);
                       content.add(label, BorderLayout.CENTER);
                   }
               }
           }
       }
   } 
}

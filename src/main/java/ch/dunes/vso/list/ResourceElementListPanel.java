/*
 * Shows resource elements in a compact table with columns for file name, category path, mime type,
 * content size and a thumbnail. initialize replaces the superclass layout with a borderless scroll
 * pane and forwards each selection change to the insepctElement hook. Thumbnails follow a lazy
 * pattern: the first read of a row's height or thumbnail cell creates a DisplayToken. That token
 * queues itself on one Timer shared by all instances. On that thread it renders a 64-pixel image
 * and then asks the event thread to repaint the row's column 4. Tokens are cached in a weak map
 * that is read and filled under its own lock.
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
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.util.SizeHelper;
import ch.dunes.vso.state.ResourceElementStateHelper;

import java.awt.BorderLayout;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jboss.logging.Logger;

public class ResourceElementListPanel extends GenericListPanel
{       
   /**
    * Holds one token per element. An entry can vanish once its element is otherwise unreachable; a
    * later read then creates a fresh token and queues the work again.
    */
   private transient WeakHashMap<ResourceElement, DisplayToken> displayTokens = new WeakHashMap<ResourceElement, DisplayToken>();

   private Icon icon_text = UIUtils.getIconImage(this, VCOIcons.FILETYPE.TEXT);
   private Icon icon_css = UIUtils.getIconImage(this, VCOIcons.FILETYPE.CSS);
   private Icon icon_image = UIUtils.getIconImage(this, VCOIcons.FILETYPE.IMAGE);
   private Icon icon_xml = UIUtils.getIconImage(this, VCOIcons.FILETYPE.XML);
   private Icon icon_html = UIUtils.getIconImage(this, VCOIcons.FILETYPE.HTML);
   private Icon icon_binary = UIUtils.getIconImage(this, VCOIcons.FILETYPE.BINARY);
   
   /**
    * One background thread shared by every instance of this class, created by the first
    * constructor call. Its jobs run strictly one at a time.
    */
   protected static Timer thumbnailCreatorQueue = null;
   
   public ResourceElementListPanel()
   {
       if(thumbnailCreatorQueue == null)
           thumbnailCreatorQueue = new Timer("ResourceElement Thumbnail");
   }
   
   @Override
   protected void initialize()
   {
      super.initialize();
      
      // inspect file on selection change
      addListPanelListener(new ListPanelListener()
      {        
        public void listPanelDidSelect(ListPanelEvent e) { }
        public void listPanelSelectionChanged(ListPanelEvent e)
        {
           ResourceElement element = (ResourceElement)e.getElement();
           insepctElement(element);
        }
      });
      
      // Create a more compact display:
      JPanel newCenter = new JPanel(new BorderLayout());
      newCenter.setOpaque(false);
      // The existing table is moved into a new borderless, transparent scroll pane.
      JScrollPane scroll = new JScrollPane( mainTable );
      scroll.getViewport().setBackground(UIUtils.dunesControlBackground);
      scroll.getViewport().setOpaque(false);
      scroll.setBorder(new EmptyBorder (0,0,0,0));
      scroll.setOpaque(false);     
      // A blank panel fills the corner above the vertical scrollbar, next to the header.
      scroll.setCorner( JScrollPane.UPPER_RIGHT_CORNER, new JPanel());
           
      newCenter.add(scroll, BorderLayout.CENTER);
      newCenter.add(topPanel, BorderLayout.NORTH);
      
      // Clears whatever the superclass placed in this panel. The table and the top panel survive
      // because they were already moved into newCenter.
      removeAll();

      add(newCenter,BorderLayout.CENTER);
   }

   
   @Override
   protected String[] getInformationKeys(Object value)
   {
      ResourceElement item = (ResourceElement)value;
      // No information rows are shown: the key and value arrays are both empty, which keeps their
      // lengths equal.
      return new String[] {       
      };
   }
   
   @Override
   protected String[] getInformationValues(Object value)
   {
      ResourceElement item = (ResourceElement)value;
      return new String[] {        
      };
   }
   
   @Override
   protected Comparable getComparisonValue(int column, Object object)
   {
      ResourceElement item = (ResourceElement)object;
      switch(column)
      {
      // Sorts by the file-name part of the name, the same text column 0 shows but without the " *"
      // marker.
      case 0: return FileHelper.getFileName(item.getName());
      case 1: return item.getCategoryPath();
      case 2: return item.getMimeType();
      case 3:
      {
          // Sorts on the raw byte count instead of the formatted text. Null content counts as 0,
          // and -1 marks content that is not loaded yet.
          if(item.isContentLoaded())
          {
             long size = 0;
             byte[] content = item.getResourceElementContent().getContent();
             if(content != null)
             {
                size = content.length;
             }
             return size;            
          }
          else
          {
             return -1;
          }
      }
      case 4: return "";
      default: return null;
      }
   }
   
   private DisplayToken getDisplayToken(ResourceElement item)
   {
       // Lookup and insert share one lock, so an element never gets two tokens and never has its
       // job queued twice.
       synchronized (this.displayTokens)
       {
           DisplayToken existing = this.displayTokens.get(item);
           if(existing == null)
           {
               // Any exception from creating the token, including one from scheduling, goes
               // straight to the caller.
               existing = new DisplayToken(item);
               this.displayTokens.put(item, existing);
           }
           return existing;
       }
   }
   
   @Override
   protected String[] getColumnsTitle()
   {
      // Titles for columns 0 to 4 of getObjectValue; the last is blank because that column shows
      // only the image.
      return new String[] {
        _localizator.getResourceString("NAME"),
        _localizator.getResourceString("PATH"),
        _localizator.getResourceString("TYPE"),
        _localizator.getResourceString("SIZE"),
        ""
      };
   }

   @Override
   protected Object getObjectValue(Object value, int column)
   {
      ResourceElement item = (ResourceElement)value;
      
      Icon icon = getIconForItem(item);
      
      switch(column)
      {
      case 0: 
      {
         String name = FileHelper.getFileName(item.getName());
         // A local change adds " *", so "logo.png" is shown as "logo.png *".
         if(VersionableHelper.isLocallyModified(item))
         {
        	 name = name + " *";
         }
         return new Object[] { icon, name };
      }
      case 1: return item.getCategoryPath();
      case 2: return item.getMimeType();
      case 3:
      {
          // Only content that is already loaded is measured, then formatted by SizeHelper.
          // Otherwise the cell shows "Unknown".
          if(item.isContentLoaded())
          {
             byte[] content = item.getResourceElementContent().getContent();
             long size = 0;
             if(content != null)
             {
                size = content.length;
             }
             return SizeHelper.formatBytesSize(new BigDecimal(size));             
          }
          else
          {
             return "Unknown";
          }
      }
      // Creates the token on first read, which queues the thumbnail job. The cell stays null until
      // that job has produced an image.
      case 4: return getDisplayToken(item).thumbnail;
      default: return null;
      }
   }
   
   private Icon getIconForItem(ResourceElement item)
   {
       return ResourceElementStateHelper.getIcon(item,true);
   }

   protected void insepctElement(ResourceElement item)
   {
   }

   @Override
   protected boolean matchSearch(Object value, String string)
   {
      ResourceElement item = (ResourceElement)value;
      // A row matches when either its name or its mime type matches the search text.
      if(matchInputString(item.getName(), string)) return true;
      if(matchInputString(item.getMimeType(), string)) return true;
      return false;
   }

   @Override
   protected boolean isRowHeightManaged()
   {
       // True makes the table ask getRowHeight for each row separately.
       return true;
   }
   
   /**
    * Both sides of the square thumbnail, and the height of rows that have one.
    */
   protected int getThumbnailHeight()
   {
       return 64;
   }
   
   @Override
   protected int getRowHeight(Object value)
   {
       ResourceElement item = (ResourceElement)value;
       // While the job is pending, the mime type alone decides the row height. Once it has run,
       // only a real image counts, so a failed type falls back to the default height.
       if(getDisplayToken(item).hasThumbnail())
       {
           return getThumbnailHeight();
       }
       return super.getRowHeight(value);       
   }
   
   /**
    * Holds one element's thumbnail and is also the job that produces it. workingItem stays
    * non-null until run has finished; run clears it on every path, so the work happens at most
    * once per token.
    */
   private class DisplayToken extends TimerTask
   {
       private transient ResourceElement workingItem;
       /**
        * Set on the timer thread and read by the table on the event thread.
        */
       ImageIcon thumbnail;
       private JComponent inspection;

       public DisplayToken(ResourceElement item)
       {
           this.workingItem = item;
           
           // Schedule work in the thumbnail queue:
           thumbnailCreatorQueue.schedule(this, 0);
       }
       
       public boolean hasThumbnail()
       {
           if(this.workingItem != null)
           {
               // Predicted from the mime type before the job has run.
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
               // Be sure to have adequate memory before creating the thumbnail:
               
               try
               {
                   // The check is for under 10000 free bytes. Returning here still runs finally,
                   // which ends this token for good, so no thumbnail is retried.
                   if(Runtime.getRuntime().freeMemory() < 10000)
                   {
                       System.out.println("Memory too low, avoiding thumbnail creation...");
                       return;
                   }
                   
                   // The element's content is serialized into memory; the buffer grows past its
                   // initial 128 bytes as needed.
                   ByteArrayOutputStream out = new ByteArrayOutputStream(128);
                   
                   this.workingItem.store(out);
                   
                   MimeElementViewCreator creator = new MimeElementViewCreator(this.workingItem.getMimeType(), out.toByteArray());

                   if(creator.canCreateThumbnail())
                   {
                       this.inspection = creator.createInspectorPanel(this.workingItem.getName());
                       // A square thumbnail whose sides equal getThumbnailHeight.
                       Image img = creator.createThumbnail(getThumbnailHeight(), getThumbnailHeight());                    
                       this.thumbnail = new ImageIcon(img);
                       
                       // Kept in a final local because finally clears workingItem before the
                       // event-thread code runs.
                       final ResourceElement element = this.workingItem;
                       
                       SwingUtilities.invokeLater(new Runnable()
                       {
                           public void run()
                           {
                               // The row is looked up on the event thread. -1 means the element
                               // is not shown and nothing needs repainting.
                               int row = getRowForElement(element);
                               if(row != -1)
                               {
                                   tableModel.fireTableCellUpdated(row, 4);
                               }
                           }
                       });
                   }
               }
               catch(Throwable ex)
               {
                   // Catching Throwable keeps the shared timer thread running. If a job let an
                   // error escape, the Timer would stop and no panel would get further thumbnails.
                   Logger.getLogger(ResourceElementListPanel.class).warn("Unexcepted error when creating thumbnail",ex);
                   ex.printStackTrace();
               }
               finally 
               {
                   // Marks the job as done and releases the token's hold on the element, which
                   // otherwise keeps the weak map key alive.
                   this.workingItem = null;
                   
                   // Without a real inspector panel (unsupported type, low memory or error), an
                   // "Unavailable" placeholder panel is built.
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

/*
 * Builds the viewer's title bar. A text label on the left shows a short title for the displayed
 * object, and a fixed-size label on the right paints a logo through a custom label UI.
 * setTitleObject derives both the label text and a longer fullTitle from the kind of object:
 * exception, finder result, other object or null. getTitle returns that longer form.
 * VSOApplication.main supplies this class's name as the ch.dunes.gui.viewer.title-pane system
 * property.
 */
package ch.dunes.vso.app;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.viewer.ViewerTitlePane;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.TypeConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Title panel of the browser
 * 
 */
public class VSOBrowserTitlePane extends ViewerTitlePane {
    private static final long serialVersionUID = 1L;
    /**
     * Title label.
     */
    private JLabel titleLabel;
    public static Color textColor = new Color(53, 53, 53);
    /**
     * Longer title returned by getTitle. It can hold more than the label text, such as the
     * exception message or the object's type.
     */
    private String fullTitle = "";

    /**
     * Constructor
     */
    public VSOBrowserTitlePane() {
        initialize();
    }

    /**
     * Initialise le titre.
     */
    private void initialize() {
        // Clears any children already present so only the two labels added below remain.
        removeAll();
        titleLabel = new JLabel();
        titleLabel.setFont(VCOFonts.TITLEFONT);
        titleLabel.setUI(new VMOLabelUI());
        titleLabel.setForeground(VCOColors.TITLETEXT);
        titleLabel.setBorder(new EmptyBorder(4, 8, 4, 8));
        add(titleLabel, BorderLayout.WEST);

        final JLabel iconLabel = new JLabel((String) null);
        // Minimum and preferred size are both 64 x 24, so the logo keeps that space in the EAST
        // slot. The null text leaves all painting to TitleIconLabelUI.
        iconLabel.setMinimumSize(new Dimension(64, 24));
        iconLabel.setPreferredSize(new Dimension(64, 24));
        iconLabel.setUI(new TitleIconLabelUI());
        iconLabel.setBorder(new EmptyBorder(4, 8, 4, 8));
        add(iconLabel, BorderLayout.EAST);
        setOpaque(false);
        setBorder(null);
        setBackground(VCOColors.RIGHTBACKGROUND);
    }

    /**
     * Shows the given object as title.
     * 
     * @param o
     *            the object to show
     */
    public void setTitleObject(Object o) {
        // An exception shows only its class name in the label, while fullTitle adds " : " and its
        // message.
        if (o instanceof Exception) {
            titleLabel.setText(((Exception) o).getClass().getName());
            fullTitle = ((Exception) o).getClass().getName() 
                + " : " + ((Exception) o).getMessage(); 
        } else if (o != null) {
            if (o instanceof FinderResult) {
                FinderResult finderResult = (FinderResult) o;
                String type = finderResult.getType();
                // Drops everything up to the first colon, so a type ns:Folder becomes Folder; a
                // type without a colon is kept as is.
                int separator = type.indexOf(":");
                if (separator != -1) {
                    type = type.substring(separator + 1);
                }
                String displayName = ModelObjectInfo.getSharedInfo()
                        .getDisplayableTitle(finderResult);
                titleLabel.setText(type + " - " + displayName);
                fullTitle = type + " - " + displayName;
            } else {
                // For other objects the label shows only the displayable title, and fullTitle
                // prefixes the best matching type name.
                String value = ModelObjectInfo.getSharedInfo()
                        .getDisplayableTitle(o);
                titleLabel.setText(value);
                
                String t = TypeConverter.getSharedConverter()
                    .getBestMatchingTypeForObject(o);
                fullTitle = t + " - " + value;
            }
        } else {
            // A single space rather than empty text keeps the label's text height in the layout,
            // while fullTitle becomes empty.
            titleLabel.setText(" ");
            fullTitle = "";
        }
    }

    /**
     * @return The full title with the type
     */
    public String getTitle() {
        return fullTitle;
    }

    /**
     * The logo icon
     */
    private class TitleIconLabelUI extends BasicLabelUI {

        private Rectangle paintIconR = new Rectangle();
        private Insets paintViewInsets = new Insets(0, 0, 0, 0);
        private Image image = null;

        /**
         * Constructor
         */
        public TitleIconLabelUI() {
            // A missing resource leaves image null, and paint then draws nothing.
            ImageIcon logoIcon = UIUtils.getIconImage(
                    this.getClass(), 
                    "/ch/dunes/gui/graphics/images/VMware-Logo-Title.png");
            if (logoIcon != null) {
                image = logoIcon.getImage();
            }
            
        }

        /**
         * {@inheritDoc}
         * 
         * @see javax.swing.plaf.basic.BasicLabelUI#paint(java.awt.Graphics,
         *      javax.swing.JComponent)
         */
        @Override
        public void paint(Graphics g, JComponent c) {
            JLabel label = (JLabel) c;

            // The icon rectangle is reset to the origin on each paint, so the logo is drawn at the
            // label's top-left corner at its natural size, with no text.
            paintIconR.x = paintIconR.y = paintIconR.width = paintIconR.height = 0;

            if (image != null) {
                // The component is passed as the image observer, so an image that finishes loading
                // later triggers a repaint.
                g.drawImage(image, paintIconR.x, paintIconR.y, c);
            }
        }

    }
}

/*
 * Paints a Swing progress bar as a row of small outlined ticks instead of one solid fill, for both
 * horizontal and vertical orientation. Each paint method works out the area inside the insets and
 * clips to it. It maps the model value to a pixel length, then walks tick positions across the
 * bar, colouring each tick from the foreground, a background/foreground blend, or a mix of the
 * two. The paint methods restore the caller's clip and colour afterwards. Text and its colours
 * come from the base class through getAmountFull, paintString and the two selection-colour
 * overrides.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.UIUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Progress Bar UI
 */
public class DunesProgressBarUI extends BasicProgressBarUI {
    /**
     * Length of the highlight cycle in paintIndeterminate2: the highlighted tick index runs
     * 0..INDETERMINATE_COUNT-1.
     */
    private static int INDETERMINATE_COUNT = 3;
    /**
     * Tick thickness in pixels; consecutive ticks start TICK_SIZE + 2 pixels apart, leaving a gap
     * between them.
     */
    private static int TICK_SIZE = 2;

    public static ComponentUI createUI(JComponent c) {
        return new DunesProgressBarUI();
    }

    @Override
    public void paintDeterminate(Graphics g, JComponent c) {
        BoundedRangeModel sliderModel = progressBar.getModel();
        int barRectWidth = 0, barRectHeight = 0;
        int x = 0;
        int y = 0;
        int w = progressBar.getWidth();
        int h = progressBar.getHeight();
        int tickWidth = TICK_SIZE;
        Color right;
        Insets b = progressBar.getInsets(); // area for border
        x += b.left;
        y += b.top;
        barRectWidth = w - (b.right + x);
        barRectHeight = h - (b.bottom + y);
        Rectangle clip = g.getClipBounds();
        // Limits painting to the inner bar rectangle, because the tick loops deliberately run up
        // to one stride past the end and would otherwise draw over the border.
        g.setClip(clip.intersection(new Rectangle(x, y, barRectWidth, barRectHeight)));
        Color oldColor = g.getColor();

        // Value measured from the minimum, so a bar with minimum 10 and value 10 starts empty.
        int progressPxOffset = progressBar.getValue() - progressBar.getMinimum();
        int progressPxHoriz = barRectWidth, progressPxVert = barRectHeight;
        if (progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
            try {
                // Integer scale of the offset to pixels, e.g. width 100, offset 50, range 100
                // gives 50 px. If the range is zero the division throws ArithmeticException and
                // the catch leaves the bar empty.
                progressPxHoriz = (int) ((long) barRectWidth * progressPxOffset
                        / ((long) progressBar.getMaximum() - progressBar.getMinimum()));
            } catch (Exception e) {
                progressPxHoriz = 0;
            }
        }
        if (progressBar.getOrientation() == JProgressBar.VERTICAL) {
            try {
                progressPxVert = (int) ((long) barRectHeight * progressPxOffset
                        / ((long) progressBar.getMaximum() - progressBar.getMinimum()));
            } catch (Exception e) {
                progressPxVert = 0;
            }
        }
        Color backB = null;
        Color left = progressBar.getBackground().darker();
        right = progressBar.getBackground();

        // Paint the bar background.
        if (progressBar.isBorderPainted()) {
            g.setColor(progressBar.getBackground());
            g.fillRect(x, y, barRectWidth, barRectHeight);

        }
        // Colour for unfilled ticks: a mix of background and foreground with weight .8 passed to
        // blendColor.
        right = ColorHelper.blendColor(progressBar.getBackground(), progressBar.getForeground(), .8);
        ColorHelper.colorAddingBrightness(right, -.1f);
        // Paint the progress.
        g.setColor(progressBar.getForeground());
        Color selected = progressBar.getForeground();
        ColorHelper.colorAddingBrightness(selected, -.1f);
        if (progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
            // Ticks start every tickWidth + 2 pixels; the bound lets one extra tick cover the
            // right edge, and the clip trims it.
            for (int i = x; i < x + barRectWidth + tickWidth + 2; i = i + tickWidth + 2) {
                if (i < x + progressPxHoriz) {

                    // Ticks that end a full stride before the progress edge are plain foreground.
                    // With x = 0, progress 50 and stride 4, ticks at 0..44 qualify.
                    if (i < x + progressPxHoriz - (tickWidth + 2)) {
                        g.setColor(selected);

                    } else {
                        // The one tick straddling the edge is shaded by how far the edge lies past
                        // it: the tick at 48 has pos 2, blend 2 / 4 = 0.5.
                        double pos = (x + progressPxHoriz) - i;
                        double blend = pos / (tickWidth + 2);
                        g.setColor(ColorHelper.blendColor(selected, right, blend));
                    }
                } else {
                    g.setColor(right);
                }
                g.fillRect(i, y, tickWidth, barRectHeight - 1);

                // The outline is the tick's own fill colour passed through colorAddingBrightness
                // with -.1, giving each tick a slightly different edge.
                Color col2 = g.getColor();
                col2 = ColorHelper.colorAddingBrightness(col2, -.1f);
                g.setColor(col2);
                g.drawRect(i, y, tickWidth, barRectHeight - 1);

            }

        } else {
            // Vertical bars fill from the bottom up, so the loop starts one tick above the bottom
            // inset and steps upward by the same stride.
            for (int i = y + barRectHeight - tickWidth - 1; i >= y - tickWidth - 2; i = i - tickWidth - 2) {
                // The boundary y + barRectHeight - progressPxVert - 2 is the top of the filled
                // part; ticks below it are filled.
                if (i > y + barRectHeight - progressPxVert - 2) {
                    g.setColor(selected);

                    if (i > y + barRectHeight - progressPxVert - 2 + (tickWidth + 2)) {
                        g.setColor(selected);

                    } else {
                        // Ticks within one stride below the boundary are blended by their distance
                        // from it, so pos runs from just above 0 up to 4 and blend up to 1.
                        double pos = i - (y + barRectHeight - progressPxVert - 2);
                        double blend = pos / (tickWidth + 2);
                        g.setColor(ColorHelper.blendColor(selected, right, blend));
                    }
                } else {
                    g.setColor(right);
                }
                g.fillRect(x, i, barRectWidth - 1, tickWidth);

                Color col2 = g.getColor();
                col2 = ColorHelper.colorAddingBrightness(col2, -.1f);
                g.setColor(col2);
                g.drawRect(x, i, barRectWidth - 1, tickWidth);

            }

        }
        // Restores the caller's clip and colour before the base class paints the string, so the
        // text is not limited to the bar rectangle.
        g.setClip(clip);
        g.setColor(oldColor);
        // Deal with possible text painting
        int amountFull = getAmountFull(b, barRectWidth, barRectHeight);
        if (progressBar.isStringPainted()) {
            paintString(g, x, y, barRectWidth, barRectHeight, amountFull, b);
        }
    }

    /**
     * Indeterminate style where every tick is foreground-coloured and the whole row shifts by a
     * few pixels over time. Unlike paintDeterminate, there is no catch around the divisions, so a
     * maximum of zero throws here.
     */
    public void paintIndeterminate3(Graphics g, JComponent c) {
        BoundedRangeModel sliderModel = progressBar.getModel();
        int barRectWidth = 0, barRectHeight = 0;
        int x = 0;
        int y = 0;
        int w = progressBar.getWidth();
        int h = progressBar.getHeight();
        int tickWidth = TICK_SIZE;
        Color right;
        Insets b = progressBar.getInsets(); // area for border
        x += b.left;
        y += b.top;
        barRectWidth = w - (b.right + x);
        barRectHeight = h - (b.bottom + y);
        Color oldColor = g.getColor();
        Rectangle clip = g.getClipBounds();
        g.setClip(clip.intersection(new Rectangle(x, y, barRectWidth, barRectHeight)));

        int progressPxOffset = progressBar.getValue() - progressBar.getMinimum();
        int progressPxHoriz = barRectWidth, progressPxVert = barRectHeight;
        if (progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
            progressPxHoriz = barRectWidth * progressPxOffset / progressBar.getMaximum();
        }
        if (progressBar.getOrientation() == JProgressBar.VERTICAL) {
            progressPxVert = barRectHeight * progressPxOffset / progressBar.getMaximum();
        }
        Color backB = null;
        Color left = progressBar.getBackground().darker();
        right = progressBar.getBackground();

        // Paint the bar background.
        if (progressBar.isBorderPainted()) {
            g.setColor(progressBar.getBackground());
            g.fillRect(x, y, barRectWidth, barRectHeight);

        }

        right = ColorHelper.blendColor(progressBar.getBackground(), progressBar.getForeground(), .8);
        ColorHelper.colorAddingBrightness(right, -.1f);
        // Paint the progress.
        g.setColor(progressBar.getForeground());
        Color selected = progressBar.getForeground();
        ColorHelper.colorAddingBrightness(selected, -.1f);

        // animation offset, cycles through -TICK_SIZE..TICK_SIZE every 500 ms
        int b2 = (int) (System.currentTimeMillis() / 500 % ((TICK_SIZE) * 2 + 1)) - (TICK_SIZE);
        if (progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
            // Starts one stride before x so that a negative shift does not leave an unpainted
            // strip at the left edge.
            for (int i = x - (tickWidth + 2); i < x + barRectWidth + tickWidth + 2; i = i + tickWidth + 2) {
                int offset = b2;

                int index = i + offset;
                g.setColor(selected);
                // Ticks here are tickWidth + 2 wide, the same as the stride, so neighbours touch
                // and only the shifting outlines show movement.
                g.fillRect(index, y, tickWidth + 2, barRectHeight - 1);

                Color col2 = g.getColor();
                col2 = ColorHelper.colorAddingBrightness(col2, -.1f);
                g.setColor(col2);
                g.drawRect(index, y, tickWidth + 2, barRectHeight - 1);

            }

        } else {
            // The vertical loop starts at the bottom edge rather than one tick above it, and the
            // shift moves the row up or down.
            for (int i = y + barRectHeight; i >= y - tickWidth - 2; i = i - tickWidth - 2) {
                int offset = b2;
                int index = i + offset;
                g.setColor(selected);
                g.fillRect(x, index, barRectWidth - 1, tickWidth + 2);

                Color col2 = g.getColor();
                col2 = ColorHelper.colorAddingBrightness(col2, -.1f);
                g.setColor(col2);
                g.drawRect(x, index, barRectWidth - 1, tickWidth + 2);

            }

        }
        g.setClip(clip);
        g.setColor(oldColor);
        // Deal with possible text painting
        int amountFull = getAmountFull(b, barRectWidth, barRectHeight);
        if (progressBar.isStringPainted()) {
            paintString(g, x, y, barRectWidth, barRectHeight, amountFull, b);
        }
    }

    /**
     * Indeterminate style with wider ticks of 4 px on a 6 px stride, where one tick in every
     * INDETERMINATE_COUNT is highlighted. No string is painted by this method.
     */
    public void paintIndeterminate2(Graphics g, JComponent c) {
        BoundedRangeModel sliderModel = progressBar.getModel();
        int barRectWidth = 0, barRectHeight = 0;
        int x = 0;
        int y = 0;
        int w = progressBar.getWidth();
        int h = progressBar.getHeight();
        int tickWidth = 4;
        Color right;
        Insets b = progressBar.getInsets(); // area for border
        x += b.left;
        y += b.top;
        barRectWidth = w - (b.right + x);
        barRectHeight = h - (b.bottom + y);
        Color oldColor = g.getColor();
        Rectangle clip = g.getClipBounds();
        g.setClip(clip.intersection(new Rectangle(x, y, barRectWidth, barRectHeight)));

        int progressPxOffset = progressBar.getValue() - progressBar.getMinimum();
        int progressPxHoriz = barRectWidth, progressPxVert = barRectHeight;
        if (progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
            progressPxHoriz = barRectWidth * progressPxOffset / progressBar.getMaximum();
        }
        if (progressBar.getOrientation() == JProgressBar.VERTICAL) {
            progressPxVert = barRectHeight * progressPxOffset / progressBar.getMaximum();
        }
        Color backB = null;
        Color left = progressBar.getBackground().darker();
        right = progressBar.getBackground();

        // Paint the bar background.
        if (progressBar.isBorderPainted()) {
            g.setColor(progressBar.getBackground());
            g.fillRect(x, y, barRectWidth, barRectHeight);

        }

        // Paint the progress.
        g.setColor(progressBar.getForeground());
        Color selected = progressBar.getForeground();
        right = ColorHelper.blendColor(progressBar.getBackground(), progressBar.getForeground(), .8);
        // Tick counter modulo INDETERMINATE_COUNT. It is incremented before the test, so with a
        // count of 3 the ticks get 1, 2, 0, 1, 2, 0 in order.
        int count = 0;
        // index of the highlighted tick, advances once per second
        int b2 = (int) (System.currentTimeMillis() / 1000 % INDETERMINATE_COUNT);
        if (progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
            for (int i = x; i < x + barRectWidth + tickWidth + 2; i = i + tickWidth + 2) {
                count++;
                if (count >= INDETERMINATE_COUNT) {
                    count = 0;
                }

                // Only ticks whose counter equals b2 get the foreground. Both inner branches give
                // every other tick the blended colour.
                if (count == b2) {
                    g.setColor(selected);
                } else {
                    if (Math.abs(count - b2) == 1 || Math.abs(count - b2) > 2) {
                        g.setColor(right);
                    } else {
                        g.setColor(right);
                    }
                }
                g.fillRect(i, y, tickWidth, barRectHeight - 1);

                Color col2 = g.getColor();
                col2 = ColorHelper.colorAddingBrightness(col2, -.1f);
                g.setColor(col2);
                g.drawRect(i, y, tickWidth, barRectHeight - 1);

            }

        } else {
            // In the vertical case the counter runs from the bottom tick upward, so the highlight
            // pattern is anchored at the bottom edge.
            for (int i = y + barRectHeight - tickWidth - 1; i >= y - tickWidth - 2; i = i - tickWidth - 2) {
                count++;
                if (count >= INDETERMINATE_COUNT) {
                    count = 0;
                }

                if (count == b2) {
                    g.setColor(selected);
                } else {
                    if (Math.abs(count - b2) == 1 || Math.abs(count - b2) > 2) {
                        g.setColor(right);
                    } else {
                        g.setColor(right);
                    }
                }
                g.fillRect(x, i, barRectWidth - 1, tickWidth);

                Color col2 = g.getColor();
                col2 = ColorHelper.colorAddingBrightness(col2, -.1f);
                g.setColor(col2);
                g.drawRect(x, i, barRectWidth - 1, tickWidth);

            }

        }
        g.setClip(clip);
        g.setColor(oldColor);

    }

    /**
     * The base class uses this colour for string text drawn over the filled part of the bar.
     */
    @Override
    protected Color getSelectionForeground() {

        return Color.white;
    }

    /**
     * The base class uses this colour for string text drawn over the unfilled part of the bar.
     */
    @Override
    protected Color getSelectionBackground() {

        return UIUtils.dunesControlBackground;
    }

}

/*
 * Edits a CPU affinity as one check box per CPU, each labelled by its index. The affinity is
 * converted to and from a comma-separated list of CPU indices. setCpuCount builds the check box
 * array, so it must run before the selection, enabling and string methods, which all index that
 * array. setAffinity clears every box first and then checks each index it lists.
 */
package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AffinityPanel extends JPanel {

    private JCheckBox[] chexkBoxes = null;
    private int nbCpu = 1;
    
    public AffinityPanel() {
        super(new BorderLayout());
    }

    /**
     * Counts below 1 become 1. All children are removed and rebuilt, so earlier selections are
     * lost.
     */
    public synchronized void setCpuCount(int newNumber) {
        if (newNumber < 1) {
            newNumber = 1;
        }
        removeAll();
        setLayout(new FlowLayout(FlowLayout.LEFT,2, 0));
        chexkBoxes = new JCheckBox[newNumber];
        for (int i = 0; i < newNumber; i++) {
            JLabel label = new JLabel(i+"-");
            label.setFont(UIUtils.getNormalTextFont());
            label.setForeground(UIUtils.dunesGrayText);
            chexkBoxes[i] = new JCheckBox();
            add(label);
            add(chexkBoxes[i]);
        }
        nbCpu = newNumber;
    }

    public void setSelectedAll(boolean newSelected) {
        for (int i = 0; i < nbCpu; i++) {
            chexkBoxes[i].setSelected(newSelected);
        }
    }

    public void setSelected(int cpuIndex, boolean newSelected) {
        // Indices at or above the CPU count are ignored.
        if (cpuIndex < nbCpu) {
            chexkBoxes[cpuIndex].setSelected(newSelected);
        }
    }

    @Override
    public void setEnabled(boolean newEnabled) {
        for (int i = 0; i < nbCpu; i++) {
            chexkBoxes[i].setEnabled(newEnabled);
        }
    }

    public void setAffinity(String affinity) {
        setSelectedAll(false);
        if (affinity != null) {
            StringTokenizer stringTokenizer = new StringTokenizer(affinity, ",");
            while (stringTokenizer.hasMoreTokens()) {
                String nbString = stringTokenizer.nextToken();
                // Tokens that do not parse are skipped by the empty catch; tokens padded with
                // spaces fail to parse, so "0, 2" selects only CPU 0.
                try {
                    int nb = Integer.parseInt(nbString);
                    setSelected(nb, true);
                }
                catch (Exception ex) {}
            }
        }
    }

    public String getAffinity() {
        boolean colon = false;
        StringBuffer buffer = new StringBuffer("");
        // Checked indices come out in ascending order: boxes 0, 2 and 3 give "0,2,3", and no
        // checked box gives an empty string.
        for (int currentCpu = 0; currentCpu < nbCpu; currentCpu++) {
            if (chexkBoxes[currentCpu].isSelected()) {
                if (colon) {
                    buffer.append(",");
                }
                buffer.append("" + currentCpu);
                colon = true;
            }
        }
        return buffer.toString();
    }

}

/*
 * Shows X.509 certificates in a table with common name, validity start and end dates, and
 * organization. Both names are taken from the certificate's subject principal, parsed into an
 * X500Name. The information pane keys and values come from CertificateAttributeViewHelper.
 * setSelectedElement picks a row holding a certificate equal to the given one (the same encoded
 * certificate, not necessarily the same object), and scrolls that row into view. Name-parsing
 * failures are printed and fall back to the raw principal string or an empty string.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.vso.app.x509.CertificateAttributeViewHelper;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

import javax.swing.Icon;

import sun.security.x509.X500Name;

public class X509CertificateListPanel extends GenericListPanel {
    /**
     * One shared 16x16 certificate icon is drawn in the name column of every row.
     */
    Icon certIcon = UIUtils.getIconImage(this, "/ch/dunes/vso/app/resources/images/Certificate-16x16.png");
    
    private boolean reportErrors = false;

    @Override
	protected void initialize() {
        super.initialize();
    }



    protected Object[] getOwnerCellInfo(X509Certificate cert) {
        try {
            // The cell is an {icon, text} pair. If reading the common name throws IOException, the
            // full subject principal string is shown instead.
            X500Name ownerName = getX500Name(cert);
            String commonName = ownerName.getCommonName();
        	return new Object[] {certIcon, commonName};
    	}
        catch (IOException ex) {
            ex.printStackTrace();
        	return new Object[] { certIcon, cert.getSubjectX500Principal().getName()};
        }
    }

	@Override
	public String[] getInformationKeys(Object element){
		return CertificateAttributeViewHelper.getInformationKeys();
	}

	@Override
	public String[] getInformationValues(Object element){
		return CertificateAttributeViewHelper.getInformationValues(element);
	}

    /**
     * @param cert X509Certificate
     * @return X500Name
     */
    protected X500Name getX500Name(X509Certificate cert) {
        X500Name ownerName = null;
        try {
			// Parses the subject's distinguished name string in RFC 2253 form; on IOException the
			// error is printed and null is returned.
			ownerName = new X500Name(cert.getSubjectX500Principal().getName());
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return ownerName;
    }

	@Override
	protected String[] getColumnsTitle() {
		return new String[] { 
                _localizator.getResourceString("COMMON_NAME_COLUMN"),
                _localizator.getResourceString("START_DATE"),
                _localizator.getResourceString("END_DATE"),
                _localizator.getResourceString("O")
		};
	}

	@Override
	protected Object getObjectValue(Object element, int columnIndex) {
            X509Certificate cert = (X509Certificate) element;
            switch(columnIndex){
                case 0:
                    return getOwnerCellInfo(cert);
                case 1:
                    // Dates use the default locale's date-only format. Sorting uses the Date
                    // objects themselves, so the order is chronological rather than textual.
                    return DateFormat.getDateInstance().format(cert.getNotBefore());
                    
                case 2:
                    return DateFormat.getDateInstance().format(cert.getNotAfter());
                case 3:
                    try {
						// Shows the organization from the subject name, or an empty string if it
						// cannot be read.
						return getX500Name(cert).getOrganization();
                    }
                    catch(IOException exc){
                        return "";
                    }
				case 4:
					return cert.getVersion();
            }
            return "";
	}

	@Override
	protected Comparable getComparisonValue(int columnIndex, Object element) {
            X509Certificate cert = (X509Certificate) element;
            switch(columnIndex){
                case 0:
                    try {
                        // Sorts by the subject common name, which matches column 0's text except
                        // when the fallback principal string is shown.
                        return getX500Name(cert).getCommonName();
                    } catch(IOException exc){
                        return "";
                    }
                case 1:
                    return cert.getNotBefore();
                    
                case 2:
                    return cert.getNotAfter();
                case 3:
                    try {
                        return getX500Name(cert).getOrganization();
                    }
                    catch(IOException exc){
                        return "";
                    }
                case 4:
                    return cert.getVersion();
            }
            return "";        
	}

    @Override
	protected boolean matchSearch(Object element, String upperCaseSearchString) {
            X509Certificate cert = (X509Certificate) element;
            // Search runs over the whole subject principal string, so text in any attribute, such
            // as the organization, can match.
            return matchInputString(cert.getSubjectX500Principal().getName(), upperCaseSearchString);
	}

    @Override
	public void setSelectedElement(Object element) {
        int foundIndex = -1;
        X509Certificate oldCert = (X509Certificate) element;
        // Scans filteredElements, the rows currently shown, for a certificate equal to the given
        // one; if none is found, the selection is left unchanged.
        for (int i = 0; i < filteredElements.size(); i++) {
            X509Certificate cert = (X509Certificate) filteredElements.get(i);
            if(cert.equals(oldCert)){
                foundIndex = i;
                break;
            }
        }
        if(foundIndex != -1){
            mainTable.getSelectionModel().setSelectionInterval(foundIndex, foundIndex);
            // Scrolls the selected row's first cell into view.
            mainTable.scrollRectToVisible(mainTable.getCellRect(foundIndex, 0, true));
        }
    }

}

package ch.dunes.vso.app.x509;

import ch.dunes.model.dunes.IContentApproval;

/**
 * Gives a ContentApprovalField the content whose signature it checks.
 */
public interface ContentApprovalFieldDelegate {

	public IContentApproval getContentApproval(ContentApprovalField field);
}

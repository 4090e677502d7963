/*
 * A manual launcher fetches a workflow with the same name from two servers and opens both in
 * WorkflowDiffDialog. It prints the left workflow if the dialog reports commit, and CANCELED
 * otherwise.
 */
package ch.dunes.gui.workflow.diff;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.util.UserToken;

import java.awt.Frame;

public class WorkflowDiffTest {

	private static Workflow read(String server, String username, String password, String workflowName) throws Exception {
		VSOFactoryClient client = new VSOFactoryClient(true);
		client.connect(server, new UserToken(username, password.toCharArray()));
		// The query matches Workflow objects by name with a LIKE expression, and only the first
		// match is used.
		DunesQueryResult result = client.findForQuery("Workflow", new DunesQuery(new QueryExpressionLike("name", workflowName)));
		// A non-null but empty result makes next() throw NoSuchElementException, which main
		// catches and prints.
		if (result != null && result.getElements() != null) {
			return (Workflow) result.getElements().iterator().next();
		}
		return null;
	}
	
	public static void main(String[] args) {
		UIUtils.setDunesLookAndFeel();
		try {
			Workflow a = read("203.0.113.10:8230", "demo-user", "PASSWORD_PLACEHOLDER", "clone VM from Properties");
			Workflow b = read("server.example:8230", "demo-user", "PASSWORD_PLACEHOLDER", "clone VM from Properties");
			// If read returns null, a.getName() throws here, and the generic catch reports it.
			WorkflowDiffDialog editor = new WorkflowDiffDialog((Frame)null, a.getName());
			boolean ok = editor.showDiff(a, b);
			if (ok) {
				System.out.println(editor.getLeftWorkflow());
			} else {
				System.out.println("CANCELED"); //$NON-NLS-1$
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
		
	}

}

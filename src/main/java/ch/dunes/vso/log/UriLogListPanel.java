package ch.dunes.vso.log;

import ch.dunes.model.client.LogFactory;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.util.URI;

/**
 * Adds a target URI to the inherited owner-filtered log query.
 */
public class UriLogListPanel extends LogListPanel {
	// the originating uri used as target uri of the query
	protected URI originUri;

	public UriLogListPanel() {
		super();
	}

	public UriLogListPanel(LogFactory f) {
		super(f);
	}

	public UriLogListPanel(VSOFactoryClient factory) {
		super(factory);
	}

	protected LogQuery computeLogQuery() {
		LogQuery query = super.computeLogQuery();
		query.setTargetUri(this.originUri);
		return query;
	}

	// like in super, but with uri overriden
	public void loadForOwner(String originatorId, URI originUri) {
		// A null argument clears any URI left from an earlier call.
		if (null != originUri) {
			this.originUri = originUri;
		} else {
			this.originUri = null;
		}
		this.ownerId = originatorId;
		// Rows and filter text are cleared first, because computeLogQuery reads searchField.
		setElements(null);
		// remove the filter
		super.clearField();
		doSearch();
	}

}

package ch.dunes.vso.api.view;

/**
 * Told when the descriptions a ViewDatasource holds have changed.
 */
public interface ViewDatasourceListener {

	public void datasourceChanged(ViewDatasource datasource);
}

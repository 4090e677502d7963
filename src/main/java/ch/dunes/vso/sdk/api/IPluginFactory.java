package ch.dunes.vso.sdk.api;

import java.util.List;

/**
 * What a plug-in hands out for one session: it finds its objects by type and id, by relation and
 * by query, runs the plug-in's commands and drops what it cached.
 */
public interface IPluginFactory {

	Object find(String type, String id);

	List findRelation(String parentType, String parentId, String relationName);

	HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName);

	QueryResult findAll(String type, String query);

	void executePluginCommand(String cmd) throws PluginExecutionException;

	void invalidateAll();

	void invalidate(String type, String id);
}

package ch.dunes.vso.app.synch;

/**
 * What is done with one element when synchronizing two servers: nothing, delete the local element,
 * commit (local to remote), update (remote to local) or merge (packages only).
 */
public enum SynchronizerAction {
	none, delete, commit, update, merge
}

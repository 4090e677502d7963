package ch.dunes.stats;

/**
 * The state of a CallCollectorCenter.
 */
public enum CallCollectorState {
	idle, collecting, dumping
}

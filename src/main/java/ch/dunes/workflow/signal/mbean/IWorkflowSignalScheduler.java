package ch.dunes.workflow.signal.mbean;

import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.workflow.signal.timer.SchedulableTimer;
import ch.dunes.workflow.signal.userinteraction.UserInteraction;

/**
 * Contract between the signal sources and the scheduler. The add and remove methods register or
 * drop a timer, watcher or user interaction under an id. The remove methods return whether
 * anything was removed. The reached, answered and timeout methods are called back when a signal
 * fires, so that the waiting workflow is woken.
 */
public interface IWorkflowSignalScheduler
{	
	/** Adds a timer on the signal scheduler */
    public void addTimer(String wfTokenId, long timeout);

    /** Removes a timer from the signal scheduler */
    public boolean removeTimer(String wfTokenId);
    
    /** Notify the Scheduler when the Timer's specified time is reached */
    public void timerReached(SchedulableTimer timer);
    
    /** Notify the Scheduler when the Timer has timeout */
    public void timerHasTimeout(SchedulableTimer timer);
    
	/** Adds a watcher on the signal scheduler */
    public void addWatcher(PluginWatcher watcher);

    /** Removes a watcher from the signal scheduler */
    public boolean removeWatcher(String wfTokenId);
    
    /** Notify the Scheduler when the Watcher's specified condition is met */
    public void watcherConditionReached(String watcherId);
    
    /** Notify the Scheduler when the Watcher has timeout */
    public void watcherHasTimeout(String watcherId);
    
	/** Adds a userInteraction on the signal scheduler */
    public void addUserInteraction(UserInteraction userInteraction);

    /** Removes a userInteraction from the signal scheduler */
    public boolean removeUserInteraction(String wfTokenId);
    
    /** Notify the Scheduler when the userInteraction has been answered */
    public void userInteractionAnswered(String userInteractionId);
    
    /** Notify the Scheduler when the userInteraction has timeout */
    public void userInteractionHasTimeout(String userInteractionId);
    
    /** Remove any signal Timer/Watcher/User Interaction that correspond to the given identifier */
    public void removeAnySignal(String wfTokenId);
}

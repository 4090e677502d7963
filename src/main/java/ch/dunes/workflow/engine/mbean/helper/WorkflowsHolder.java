/*
 * Keeps a registry of live workflow handlers keyed by workflow token id, and of sub-workflow
 * handlers keyed by sub-workflow token id. Each map sits in its own Hashtable, and every compound
 * access synchronizes on that table. The add methods return the handler already registered for an
 * id or create and register one. The remove methods drop an entry, and only sub-workflow handlers
 * are terminated first. terminate() stops every handler in both maps and clears them.
 */
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ITerminate;
import ch.dunes.util.UserToken;

import java.util.Enumeration;
import java.util.Hashtable;

import org.jboss.logging.Logger;

public class WorkflowsHolder implements ITerminate {

    private Logger log;
    /**
     * Maps workflow token id to its handler, and is also the lock for every compound access to it.
     */
    private Hashtable<String, WorkflowHandler> workflowHandlersMap = new Hashtable();
    /**
     * Maps sub-workflow token id to its handler, locked separately from the workflow map.
     */
    private Hashtable<String, ISubWorkflowHandler> subWorkflowHandlersMap = new Hashtable();

    public WorkflowsHolder() {
        log = Logger.getLogger(getClass().getName());
    }

    public WorkflowHandler getWorkflowHandler(String tokenId) {
        WorkflowHandler wfHandler = null;
        // A null id returns null without taking the lock.
        if (tokenId != null) {
            synchronized (workflowHandlersMap) {
                wfHandler = workflowHandlersMap.get(tokenId);
            }
        }
        return wfHandler;
    }

    public WorkflowHandler getWorkflowHandler(WorkflowToken token) {
        WorkflowHandler wfHandler = null;
        if (token != null) {
            String key = token.getId();
            synchronized (workflowHandlersMap) {
                wfHandler = workflowHandlersMap.get(key);
            }
        }
        return wfHandler;
    }

    public ISubWorkflowHandler getSubWorkflowHandler(SubWorkflowToken token) {
        ISubWorkflowHandler wfHandler = null;
        if (token != null) {
            String key = token.getId();
            synchronized (subWorkflowHandlersMap) {
                wfHandler = subWorkflowHandlersMap.get(key);
            }
        }
        return wfHandler;
    }

    /**
     * Validation, lookup and insertion happen under one lock, so two calls with the same token id
     * cannot both create a handler. On reuse, the existing instance gets the new resumed flag and
     * has its waiting-on-signal flags reset. If the constructor throws, the error is logged,
     * nothing is registered and null is returned.
     */
    public WorkflowHandler addWorkflowHandler(boolean isWorkflowResumed, WorkflowToken token, UserToken userToken, boolean isInDebugMode) throws DunesServerException {
        WorkflowHandler wfHandler = null;

        synchronized (workflowHandlersMap) {
            if (token == null) {
                throw new DunesServerException("No WorkflowToken");
            }
            if (userToken == null) {
                throw new DunesServerException("No UserToken");
            }
            String key = token.getId();
            wfHandler = workflowHandlersMap.get(key);
            if (wfHandler == null) {
                try {
                    wfHandler = new WorkflowHandler(isWorkflowResumed, token, userToken, isInDebugMode);
                    workflowHandlersMap.put(key, wfHandler);
                } catch (Exception ex) {
                    log.warn("Unable to create Handler for WorkflowToken '" + key + "'", ex);
                }
            } else {
                log.debug("Using the same handler for token " + token.getId());
                wfHandler.setIsResumed(isWorkflowResumed);
                wfHandler.resetWaitingOnSignalFlags();
            }
        }
        return wfHandler;
    }

    /**
     * Arguments are checked in the order token, sub-token, sub-element, user token, and the first
     * null one throws. An existing entry is returned unchanged, ignoring the new arguments. The
     * cast throws if another ISubWorkflowHandler type is stored under that key.
     */
    public SubWorkflowLocalHandler addSubWorkflowLocalHandler(WorkflowToken token, SubWorkflowToken subToken, WorkflowItemSubElement subElt, UserToken userToken) throws DunesServerException {
        SubWorkflowLocalHandler wfHandler = null;
        if (token != null) {
            if (subToken != null) {
                if (subElt != null) {
                    if (userToken != null) {
                        String key = subToken.getId();
                        synchronized (subWorkflowHandlersMap) {
                            wfHandler = (SubWorkflowLocalHandler) subWorkflowHandlersMap.get(key);
                            if (wfHandler == null) {
                                try {
                                    wfHandler = new SubWorkflowLocalHandler(token, subToken, subElt, userToken);
                                    subWorkflowHandlersMap.put(key, wfHandler);
                                } catch (Exception ex) {
                                    log.warn("Unable to create local handler for SubWorkflowToken '" + key + "'", ex);
                                }
                            }
                        }

                    } else {
                        throw new DunesServerException("No UserToken");
                    }
                } else {
                    throw new DunesServerException("No WorkflowItemSubElement");
                }
            } else {
                throw new DunesServerException("No SubWorkflowToken");
            }
        } else {
            throw new DunesServerException("No WorkflowToken");
        }
        return wfHandler;
    }

    /**
     * Removes the entry without calling terminate on the handler. A null or unknown key does
     * nothing.
     */
    public void removeWorkflowHolder(String key) {
        synchronized (workflowHandlersMap) {
            if (key != null) {
                WorkflowHandler wfHandler = workflowHandlersMap.get(key);
                if (wfHandler != null) {
                    workflowHandlersMap.remove(key);
                }
            }
        }
    }

    public void removeSubWorkflowHolder(String key) {
        if (key != null) {
            synchronized (subWorkflowHandlersMap) {
                ISubWorkflowHandler wfHandler = subWorkflowHandlersMap.get(key);
                if (wfHandler != null) {
                    try {
                        // Termination errors are swallowed so the entry is still removed.
                        wfHandler.terminate();
                    } catch (Exception ex) {
                    }
                    subWorkflowHandlersMap.remove(key);
                }
            }
        }
    }

    /**
     * Workflow handlers are terminated with no catch, so an exception there leaves that map
     * uncleared and skips the sub-workflow map.
     */
    @Override
    public void terminate() {

        synchronized (workflowHandlersMap) {
            Enumeration myEnum = workflowHandlersMap.elements();
            while (myEnum.hasMoreElements()) {
                ((WorkflowHandler) myEnum.nextElement()).terminate();
            }
            workflowHandlersMap.clear();
        }
        synchronized (subWorkflowHandlersMap) {
            Enumeration myEnum = subWorkflowHandlersMap.elements();
            while (myEnum.hasMoreElements()) {
                try {
                    ((ISubWorkflowHandler) myEnum.nextElement()).terminate();
                } catch (Exception ex) {
                }
            }
            subWorkflowHandlersMap.clear();
        }
    }

    /**
     * Hashtable.size synchronizes on the table itself, the same monitor the other methods lock.
     */
    public int workflowHandlersCount() {
        return workflowHandlersMap.size();
    }
}

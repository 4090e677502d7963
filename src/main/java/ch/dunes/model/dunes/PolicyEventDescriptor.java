/*
 * Describes one named policy event: its script, an active flag, the owning event holder and an
 * optional workflow with its bindings. The workflow is referenced by id. The Workflow object
 * itself is re-fetched through the owning policy's factory whenever an id is present. The holder
 * and the workflow are transient, so a deserialized descriptor needs setItemHolder before workflow
 * lookups can work.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Abstract class, which provides the functionality for describing events in a
 * policy.
 * 
 * It is possible to refer to different events.
 * 
 * It is also possible to refer to different workflows, responsible for invoking
 * process flows on events.
 */
public abstract class PolicyEventDescriptor {
	private static final long serialVersionUID = 2L;
	public static final String ON_EXECUTE = "OnExecute";
	public static final String ON_INIT = "OnInit";
	public static final String ON_EXIT = "OnExit";
	public static final String ON_GAUGE = "Threshold";
	public static final String ON_START = "OnStart";
	public static final String ON_STOP = "OnStop";
	public static final String ON_ERROR = "OnError";

	private String name;
	private String script;
	private boolean active;
	private transient IPolicyEventHolder holder;
	/**
	 * The id is what persists the link. The workflow field only caches the last fetched or
	 * assigned object.
	 */
	private String workflowId;
	private transient Workflow workflow;
	private Vector workflowBindings;

	public PolicyEventDescriptor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getScript() {
		return script;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setItemHolder(IPolicyEventHolder holder) {
		this.holder = holder;
	}

	public IPolicyEventHolder getPolicyEventHolder() {
		return holder;
	}

	public Vector getBindings() {
		return this.workflowBindings;
	}

	public void setBindings(Vector bindings) {
		this.workflowBindings = bindings;
	}

	/**
	 * A non-null workflow copies its id and keeps the existing bindings. Passing null clears the
	 * id and also discards the bindings.
	 */
	public void setWorkflow(Workflow wf) {
		this.workflow = wf;
		if (this.workflow != null) {
			this.workflowId = this.workflow.getId();
		} else {
			this.workflowId = null;
			this.workflowBindings = null;
		}
	}

	/**
	 * Resolves the owning policy. A PolicyItem holder is asked for its policy, and a PolicyGeneric
	 * holder is returned as is. Any other holder, or none, gives null.
	 */
	public PolicyGeneric getPolicyGeneric() {
		PolicyGeneric pe = null;
		IPolicyEventHolder ph = this.getPolicyEventHolder();
		if (ph instanceof PolicyItem) {
			pe = ((PolicyItem) ph).getPolicyGeneric();
		} else if (ph instanceof PolicyGeneric) {
			pe = (PolicyGeneric) ph;
		}
		return pe;
	}

	/**
	 * Whenever an id is set, this re-fetches on every call and replaces the cached workflow, even
	 * one given to setWorkflow. Without an id it returns whatever setWorkflow last stored.
	 */
	public Workflow getWorkflow() {
		if (this.workflowId != null) {
			this.workflow = fetchWorkflow();
		}
		return this.workflow;
	}

	/**
	 * Requires getPolicyGeneric to be non-null, otherwise the call throws NullPointerException. It
	 * fetches only when the policy's factory is a VSOFactoryClient and returns null otherwise.
	 * Remote and server errors are printed and give the cached workflow when it matches the id,
	 * otherwise null.
	 */
	private Workflow fetchWorkflow() {
		Workflow wf = null;
		if (getPolicyGeneric().getFactory() instanceof VSOFactoryClient
				&& this.workflowId != null) {
			try {
				wf = ((VSOFactoryClient) getPolicyGeneric().getFactory())
						.getWorkflowForId(this.workflowId);
			} catch (RemoteException re) {
				re.printStackTrace();
				wf = cachedWorkflowForId();
			} catch (DunesServerException dse) {
				dse.printStackTrace();
				wf = cachedWorkflowForId();
			}
		}
		return wf;
	}

	private Workflow cachedWorkflowForId() {
		if (this.workflow != null && this.workflowId.equals(this.workflow.getId())) {
			return this.workflow;
		}
		return null;
	}

	/**
	 * Changes only the id. The cached workflow and the bindings are left as they are until the
	 * next getWorkflow.
	 */
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	public String getWorkflowId() {
		return this.workflowId;
	}

	public boolean isUsingWorkflow() {
		return this.workflowId != null && this.workflowId.length() > 0;
	}
}

/*
 * Passes task commands and task change notices to the MBean registered as dunes:name=TaskCenter.
 * Every method takes one Task, invokes the TaskCenter operation of the same name with the
 * signature ch.dunes.model.task.Task, and returns nothing. Five methods name scheduling and
 * task-state operations; three name the taskHasBeen notices. The MBean server is resolved once in
 * the constructor and shared by all methods. Each method turns the checked JMX exceptions into
 * DunesMBeanException with the same codes.
 */
package ch.dunes.model.util.invokers;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.task.Task;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * JMX invoker for the TaskCenter MBean.
 */
public class TaskCenterInvoker {
    private MBeanServer mbeanServer = null;

    /**
     * Creates a new TaskCenterInvoker object.
     */
    public TaskCenterInvoker() {
        // Uses the first MBean server registered in the JVM, with no fallback. If none exists,
        // next() throws NoSuchElementException.
        mbeanServer = MBeanServerFactory.findMBeanServer(null)
                .iterator().next();
    }

    /**
     * The task is passed as is. The signature is fixed to the Task class name, so a subclass
     * instance still matches the operation declared for Task.
     */
    public void addTaskToScheduler(Task task) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=TaskCenter");

            Object[] params = { task };

            String[] signature = { "ch.dunes.model.task.Task" };

            mbeanServer.invoke(objName, "addTaskToScheduler", params, signature);
        } catch (MalformedObjectNameException ex) {
            // The literal object name is well formed, so this branch only answers the checked
            // exception. Code 2 below means no MBean is registered under the name, 4 that the
            // operation threw, and 5 a reflection failure inside the server.
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L,
                    ex);
        } catch (MBeanException ex) {
            // MBeanException carries a checked exception thrown by the TaskCenter operation.
            // Runtime exceptions from the operation arrive instead as RuntimeMBeanException, which
            // is not caught here.
            throw new DunesMBeanException(4L,
                    ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Same call pattern as addTaskToScheduler; only the operation name string differs. A renamed
     * MBean operation must be renamed here too, because the string is checked only when invoke
     * runs.
     */
    public void removeTaskFromScheduler(Task task) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=TaskCenter");

            Object[] params = { task };

            String[] signature = { "ch.dunes.model.task.Task" };

            mbeanServer.invoke(objName, "removeTaskFromScheduler", params, 
                               signature);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, 
                                          ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, 
                                          ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * The invoker keeps no task state, so cancelling a task that is already cancelled or unknown
     * is decided entirely by the MBean.
     */
    public void cancelTask(Task task) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=TaskCenter");

            Object[] params = { task };

            String[] signature = { "ch.dunes.model.task.Task" };

            mbeanServer.invoke(objName, "cancelTask", params, signature);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, 
                                          ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, 
                                          ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Suspend and resume are separate operations. The task's current state is not checked here
     * before either call.
     */
    public void suspendTask(Task task) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=TaskCenter");

            Object[] params = { task };

            String[] signature = { "ch.dunes.model.task.Task" };

            mbeanServer.invoke(objName, "suspendTask", params, signature);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, 
                                          ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, 
                                          ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    public void resumeTask(Task task) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=TaskCenter");

            Object[] params = { task };

            String[] signature = { "ch.dunes.model.task.Task" };

            mbeanServer.invoke(objName, "resumeTask", params, signature);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, 
                                          ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, 
                                          ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * The three taskHasBeen methods differ from the methods above only in operation name; any
     * effect comes from the TaskCenter MBean.
     */
    public void taskHasBeenInserted(Task task) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=TaskCenter");

            Object[] params = { task };

            String[] signature = { "ch.dunes.model.task.Task" };

            mbeanServer.invoke(objName, "taskHasBeenInserted", params, 
                               signature);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, 
                                          ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, 
                                          ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    public void taskHasBeenRemoved(Task task) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=TaskCenter");

            Object[] params = { task };

            String[] signature = { "ch.dunes.model.task.Task" };

            mbeanServer.invoke(objName, "taskHasBeenRemoved", params, 
                               signature);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, 
                                          ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, 
                                          ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * A null task reaches invoke as a null argument; what happens then depends on the operation.
     */
    public void taskHasBeenUpdated(Task task) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=TaskCenter");

            Object[] params = { task };

            String[] signature = { "ch.dunes.model.task.Task" };

            mbeanServer.invoke(objName, "taskHasBeenUpdated", params, 
                               signature);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, 
                                          ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, 
                                          ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }
}

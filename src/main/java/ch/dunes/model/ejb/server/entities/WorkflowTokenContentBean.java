/*
 * Stores a workflow token's content as an entity whose id, token id and XML text live in abstract
 * accessors implemented by the container. Creation copies a WorkflowTokenContent value in through
 * setData and then sets the id, either a fresh UUID from the base class or one the caller gives.
 * getData builds a new value object from the stored fields. The home query method hands off to the
 * base class's count-then-select search under the name WorkflowTokenContent.
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

/**
 * <b> Workflow Token Content Bean</b>
 */
public abstract class WorkflowTokenContentBean
        extends AbstractUUIDEntityBean
        implements EntityBean, IDunesObjectEntitiy
{


    /**
     * Attribute xmlContent
     */
    public abstract String getXmlContent();
    public abstract void setXmlContent(String aXmlContent);

    /**
     * Attribute workflowTokenId
     */
    public abstract String getWorkflowTokenId();
    public abstract void setWorkflowTokenId(String aWorkflowTokenId);


    /**
     * Attribute id
     */
    public abstract String getId();
    public abstract void setId(String anId);


    /**
     * The id comes from provideObjectUUID, which wraps generator failures in EJBException.
     */
    public String ejbCreate(WorkflowTokenContent data)
            throws CreateException
    {
        setData(data);
        setId(provideObjectUUID());

        // Returns null, as EJB 2 container-managed ejbCreate methods do; the fields set above make
        // up the new row.
        return null;
    }


    /**
     * Used when the id is already known; the id is stored as given, with no null or duplicate
     * check here.
     */
    public String ejbCreate(WorkflowTokenContent data, String id)
            throws CreateException
    {
        setData(data);
        setId(id);

        return null;
    }


    /**
     * @see IDunesObjectEntitiy#getData()
     */
    public DunesObject getData()
    {
        WorkflowTokenContent newWorkflowTokenContentData =
                new WorkflowTokenContent(getId());

        newWorkflowTokenContentData.setWorkflowTokenId(getWorkflowTokenId());

        // The xmlContent field round-trips as the value's XML attribute stacks, the same mapping
        // setData uses in reverse.
        newWorkflowTokenContentData.setXmlAttributeStacks(getXmlContent());

        return newWorkflowTokenContentData;
    }


    /**
     * @see IDunesObjectEntitiy#setData(DunesObject)
     */
    public void setData(DunesObject data)
    {

        // Only the token id and XML content are copied, never the id, so later calls update a row
        // without changing its identity; a non-WorkflowTokenContent argument fails with
        // ClassCastException and null fails with NullPointerException.
        WorkflowTokenContent objData =
                (WorkflowTokenContent) data;

        setWorkflowTokenId(objData.getWorkflowTokenId());
        setXmlContent(objData.getXmlAttributeStacks());

    }


    /**
     * @see IDunesObjectEntitiy#delete()
     */
    public void delete()
    {
        try
        {
            // Remove failures are rethrown, so callers can tell when the row is not gone.
            ejbContext.getEJBLocalObject().remove();
        }
        catch (Exception ex)
        {
            throw new EJBException(ex);
        }

    }


    public void ejbPostCreate(WorkflowTokenContent data)
            throws CreateException
    {
    }


    public void ejbPostCreate(WorkflowTokenContent data, String id)
            throws CreateException
    {
    }


    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query)
            throws FinderException
    {
        // A null query gives a null result rather than an empty one.
        return super.executeQuery("WorkflowTokenContent", query);
    }


}

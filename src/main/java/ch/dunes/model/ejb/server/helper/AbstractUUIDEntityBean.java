package ch.dunes.model.ejb.server.helper;

import ch.dunes.ejb.util.uuid.UUIDGenerator;
import ch.dunes.ejb.util.uuid.UUIDGeneratorException;
import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * <b> Abstract impl of a entitiy bean with uuid primary key for all dunes
 * objects.</b>
 */
public abstract class AbstractUUIDEntityBean
{


    /**
     * The container sets this through setEntityContext and clears it to null in
     * unsetEntityContext. Subclasses use it to remove themselves.
     */
    public EntityContext ejbContext;


    /**
     * provide a new object uuid
     *
     * @return a dunes object uuid as a String
     */

    public String provideObjectUUID() throws EJBException
    {
        try
        {
            // Generator failures are rethrown as the unchecked EJBException, which the container
            // treats as a system exception and rolls back the transaction. Callers such as
            // ejbCreate therefore need not declare it.
            return UUIDGenerator.getUUIDGenerator().getNextUUID();
        }
        catch (UUIDGeneratorException ex)
        {
            throw new EJBException(ex);
        }
    }

    /**
     * Tries to get the home object for the supplied ejb home path.
     *
     * @param path  The ejb path
     * @param pType The type to which the result will be narrowed
     * @return The home object.
     * @throws EJBException Will be thrown, if something goes wrong....
     */
    protected Object getHome(String path, Class pType)
    {
        try
        {
            InitialContext jndiContext = new InitialContext();
            // Any naming or narrowing failure surfaces as an EJBException. No null is ever
            // returned.
            Object ref = jndiContext.lookup(path);
            // narrow is needed because a remote home reference may be a stub that a plain cast
            // cannot convert.
            return PortableRemoteObject.narrow(ref, pType);
        }
        catch (Exception ex)
        {
            throw new EJBException(ex);
        }
    }


    /* ---EJBs------------------------------------------------------------*/

    public void ejbActivate() throws RemoteException
    {
    }


    public void ejbPassivate() throws RemoteException
    {
    }


    public void ejbRemove() throws RemoteException
    {
    }


    public void ejbLoad() throws RemoteException
    {
    }


    public void ejbStore() throws RemoteException
    {
    }


    public EntityContext getEntityContext()
    {
        return ejbContext;
    }


    public void setEntityContext(EntityContext ctx)
    {
        ejbContext = ctx;
    }


    public void unsetEntityContext()
    {
        ejbContext = null;
    }
    /* abstract---EJBs------------------------------------------------------*/


    public abstract Set ejbSelectGeneric(String query, Object[] args)
            throws FinderException;

    /* --query---------------------------------------------------------------*/


    /**
     * Execute a dunes query. This first performs a query to get the total count of all found
     * DunesObjects, then executes the DunesQuery itself
     *
     * @param DunesObjectName the DunesObjectName
     * @param query           the DunesQuery to be executed
     * @return a representation of the execution result
     * @throws FinderException
     */
    public DunesQueryResult executeQuery(String DunesObjectName, DunesQuery query)
            throws FinderException
    {
        // A null query yields a null result, not an empty one.
        DunesQueryResult result = null;
        if (query != null)
        {
            result = new DunesQueryResult();
            DynamicQueryHelper queryHelper = new DynamicQueryHelper();

            //get total count of found objects
            JBossQLQuery jbossQl =
                    queryHelper.convertToJBossQLCountQuery(DunesObjectName, query);

            //we only get one row from this select
            Set countResult = ejbSelectGeneric(jbossQl.query, jbossQl.args);
            if (countResult != null)
            {
                // The count query is expected to return exactly one element, and it must be a
                // Long.
                result.setTotalCount((Long) countResult.iterator().next());
            }

            //execute the query
            jbossQl =
                    queryHelper.convertToJBossQLSelectQuery(DunesObjectName, query);

            // The select runs as a second, separate query after the count. If data changes between
            // the two, the total count and the returned elements can disagree.
            Set selectResult = ejbSelectGeneric(jbossQl.query, jbossQl.args);
            if (selectResult != null)
            {

                // Every selected element must implement IDunesObjectLocalEntity. It is turned into
                // a detached data object through getData.
                for (Object object : selectResult)
                {
                    //convert the IDunesObjectLocalEntities to DunesObjects and add them to the final result
                    result.addElement(((IDunesObjectLocalEntity) object).getData());
                }
            }

        }

        return result;
    }

}

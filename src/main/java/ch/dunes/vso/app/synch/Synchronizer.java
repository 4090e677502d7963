/*
 * Holds one local factory connection and an optional remote one, and keeps a list of
 * SynchronizerItem entries that pair local and remote objects. Items are built from local objects,
 * from remote objects, or from a given collection. Whichever side is missing is fetched from the
 * other connection, and the list is then sorted by item type and then by local object name.
 * executeSynchronization runs each item in order, reports progress, and passes itself so that the
 * per-type processes can reach both factories. All item list changes and the run synchronize on
 * the list, so they do not overlap.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.gui.application.WaitingToken;
import ch.dunes.model.IPackageable;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.UserToken;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.ejb.ObjectNotFoundException;
import javax.security.auth.login.LoginException;

/**
 * 
 * this class takes care of synchronization
 *
 */

public class Synchronizer
{
  /**
   * Null until a connect call succeeds in creating it; getRemoteFactory returns it as is.
   */
  private IVSOFactoryClient remoteConnection;
  private IVSOFactoryClient localConnection;
  /**
   * Used as the lock for every change to the list and for the synchronization run.
   */
  private Vector<SynchronizerItem> items = new Vector<SynchronizerItem>();
  
  public Synchronizer(IVSOFactoryClient local)
  {
    localConnection = local;
  }
  
  public void connect(String url, String username, 
      String password) throws RemoteException, LoginException,
      DunesServerException
  {
    connectRemoteConnection(url, new UserToken(username, password));
  }
  
  public void connectRemoteConnection(String url, 
      UserToken token) throws RemoteException, LoginException,
      DunesServerException
  {
    // An existing remote connection is disconnected before a new client replaces it.
    if(remoteConnection != null)
      disconnect();
    remoteConnection = new VSOFactoryClient(true);
    remoteConnection.connect(url, token);
  }
  
  public boolean hasRemoteConnection()
  {
    // True only when a remote client exists and reports itself connected.
    return remoteConnection != null && remoteConnection.isConnected();
  }
  
  public void setupFromLocalObjects(Collection<IPackageable> localObjects)
    throws RemoteException, ObjectNotFoundException, DunesServerException,
    UnsupportedEncodingException
  {
    synchronized(items)
    {
      items.clear();
      for(IPackageable packageable : localObjects)
      {
        SynchronizerItem item = SynchronizerItem.fromLocal(packageable);
        // Needs the remote connection, so a connect call should come first.
        item.fetchRemote(remoteConnection);
        items.add(item);
      }
      sortItems();
    }
  }
  
  public void setupFromRemoteObjects(Collection<IPackageable> remoteObjects)
  throws RemoteException, ObjectNotFoundException, DunesServerException,
  UnsupportedEncodingException
  {
	  synchronized(items)
	    {
	      items.clear();
	      for(IPackageable packageable : remoteObjects)
	      {
	        SynchronizerItem item = SynchronizerItem.fromRemote(packageable);
	        item.fetchLocal(localConnection);
	        items.add(item);
	      }
	      sortItems();
	    }  
  }
  
  public Vector<SynchronizerItem> getItems()
  {
    // Returns a copy of the list, so callers can iterate or change it without the lock; the items
    // themselves are shared.
    return new Vector<SynchronizerItem>(items); 
  }
  
  public void executeSynchronization(WaitingToken token) 
    throws SynchronizerException
  {
    synchronized(items)
    {
      int max = items.size();
      int pos = 0; 
      for(SynchronizerItem item : items)
      {
        // Progress is reported before each item, so for 4 items the values are 0, 25, 50 and 75.
        // An empty list skips the loop, so nothing is divided by zero.
        double percent = pos * 100.0 / max;
        String text = item.getOperationText();
        token.setProgress(percent, text);
        // An exception from an item stops the loop, and the remaining items do not run.
        item.executeSynchronization(this);
        pos ++;
      }
    }
  }
  
  public void disconnect()
  {
    try
    {
      // Failures here are printed and not thrown, and remoteConnection keeps its old reference.
      remoteConnection.disconnect();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public IVSOFactoryClient getRemoteFactory()
  {
    return remoteConnection;
  }
  
  public IVSOFactoryClient getLocalFactory()
  {
    return localConnection;
  }
  
  public void setItems(Collection<SynchronizerItem> newItems) 
  throws RemoteException, ObjectNotFoundException, DunesServerException,
  UnsupportedEncodingException
  {
    synchronized(items)
    {
      items.clear();
      for(SynchronizerItem item : newItems)
      {
        // Only the missing side is fetched, so items that already have both elements are added
        // unchanged.
        if(item.getLocalElement() == null)
          item.fetchLocal(localConnection);
        if(item.getRemoteElement() == null)
          item.fetchRemote(remoteConnection);
        items.add(item);
      }
      sortItems();
    }
  }
  
  private void sortItems()
  {
    Comparator comparator = new Comparator()
    {
      public int compare(Object first, Object second)
      {
        SynchronizerItem item1 = (SynchronizerItem)first;
        SynchronizerItem item2 = (SynchronizerItem)second;
        String type1 = item1.getItemType();
        String type2 = item2.getItemType();
        // Items are grouped by type first. Within a type they are ordered by local object name,
        // and an item with no local element gets an empty name.
        int ret = ObjectCompare.compare(type1, type2);
        if(ret == 0)
        {
          String name1 = (item1.getLocalElement() != null)
              ? SynchronizerPanel.getObjectName(item1.getLocalElement()) : "";
          String name2 = (item2.getLocalElement() != null) 
              ? SynchronizerPanel.getObjectName(item2.getLocalElement()) : "";
          ret = ObjectCompare.compare(name1, name2);
        }
        return ret;
      }
    };
    Collections.sort(items, comparator);
  }
}

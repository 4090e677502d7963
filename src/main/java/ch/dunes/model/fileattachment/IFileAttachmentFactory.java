package ch.dunes.model.fileattachment;

import java.rmi.RemoteException;

import ch.dunes.util.DunesServerException;

/**
 * Remote factory of file attachments: the attachment headers and their byte contents, stored
 * apart.
 */
public interface IFileAttachmentFactory {

	public FileAttachment getFileAttachment(String id) throws RemoteException, DunesServerException;

	public FileAttachment insertFileAttachment(FileAttachment fileAttachment) throws RemoteException, DunesServerException;

	public byte[] getFileAttachmentContent(String id) throws RemoteException, DunesServerException;

	public void putFileAttachmentContent(String id, byte[] content) throws RemoteException, DunesServerException;
}

/*
 * Base class for synchronizing one kind of object between the local and remote factories held by a
 * Synchronizer; subclasses implement synchronize for each action. It also offers helpers that copy
 * a content signature and check that the remote server holds a certificate from the same issuer as
 * the local one, with error texts from the shared Synchronizer bundle.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.util.Localizator;

import java.security.cert.X509Certificate;

public abstract class SynchronizerProcess {
    protected static Localizator _local = new Localizator(SynchronizerPanel.class.getClassLoader(),
            "ch/dunes/vso/app/synch/Synchronizer");

    protected Synchronizer synchronizer;

    /**
     * Method synchronize.
     * 
     * @param localObject
     * @param remoteObject
     * @param action
     */
    public abstract void synchronize(Object localObject, Object remoteObject, SynchronizerAction action)
            throws SynchronizerException;

    public SynchronizerProcess(Synchronizer synchronizer) {
        super();
        this.synchronizer = synchronizer;
    }

    /**
     * @return Returns the synchronizer.
     */
    public Synchronizer getSynchronizer() {
        return synchronizer;
    }

    /**
     * Returns a new ContentSignature built with a null argument that carries only the signature
     * and owner of the approval's current signature, loading it through the factory first when one
     * is given; with a null approval neither field is set.
     */
    public ContentSignature createFakeContentSignature(IContentApproval iContentApproval, IObjectFactory factory) {
        ContentSignature cs = new ContentSignature(null);
        if (factory != null && iContentApproval != null) {
            iContentApproval.loadContentSignature(factory);
        }
        if (iContentApproval != null && iContentApproval.getContentSignature() != null) {
            cs.setSignature(iContentApproval.getContentSignature().getSignature());
            cs.setSignatureOwner(iContentApproval.getContentSignature().getSignatureOwner());
        }
        return cs;
    }

    /**
     * Boolean form of the check: any failure, including a missing local certificate or a null
     * factory, returns false, and the declared SynchronizerException never leaves this method.
     */
    public static boolean checkTargetCertificate(IVSOFactoryClient localFactory, IVSOFactoryClient remoteFactory)
            throws SynchronizerException {
        try {
            checkTargetCertificate(localFactory.getSelfCertificate(), remoteFactory);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static void checkTargetCertificate(X509Certificate myCert, IVSOFactoryClient remoteFactory)
            throws SynchronizerException {
        try {
            if (myCert != null) {
                X509Certificate[] certificates = remoteFactory.getAvailableCertificates();
                int i = 0;
                // The loop leaves i below the array length only when a certificate with the same
                // issuer principal was found; otherwise the remote server's own certificate is
                // compared as the last chance to match.
                for (i = 0; i < certificates.length; i++) {
                    if (certificates[i].getIssuerX500Principal().equals(myCert.getIssuerX500Principal())) {
                        break;
                    }
                }
                if (i != certificates.length)
                    return;
                X509Certificate selfCertificate = remoteFactory.getSelfCertificate();
                if (selfCertificate.getIssuerX500Principal().equals(myCert.getIssuerX500Principal()))
                    return;
                /*
                 * No matching certificate is found.
                 */
                throw new SynchronizerException(_local.getResourceString("REMOTE_SERVER_HAS_NO_CERTIFICATE"));
            } else
                throw new SynchronizerException(_local.getResourceString("LOCAL_SERVER_HAS_NO_CERTIFICATE"));
        } catch (SynchronizerException sysex) {
            // Localized synchronizer errors pass through unchanged; anything else, such as a null
            // certificate array from the remote factory, is wrapped as the cause.
            throw sysex;
        } catch (Exception ex) {
            throw new SynchronizerException(ex);
        }
    }

}

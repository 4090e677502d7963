/*
 * Synchronizes one package between the local and remote factories according to the action. Commit
 * and update only choose a source and a target package and factory; the shared tail then loads the
 * source content and either clones it into the existing target or inserts a new package built from
 * it. Delete removes the local package, and merge rewrites both packages to the union of their
 * elements. Failures inside the try block are rethrown wrapped in a SynchronizerException.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.util.URI;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Synch_Package extends SynchronizerProcess {

    public Synch_Package(Synchronizer synchronizer) {
        super(synchronizer);
    }

    /**
     * @see ch.dunes.vso.app.synch.SynchronizerProcess#synchronize(java.lang.Object, java.lang.Object,
     *      ch.dunes.vso.app.synch.SynchronizerAction)
     */
    @SuppressWarnings("unchecked")
    public void synchronize(Object localObject, Object remoteObject, SynchronizerAction action)
            throws SynchronizerException {
        // Both arguments must be Package instances; these casts come before the try block, so a
        // wrong type escapes as a ClassCastException rather than a SynchronizerException.
        Package localPackage = (Package) localObject;
        Package remotePackage = (Package) remoteObject;

        Package packageFrom = null;
        Package packageTo = null;
        IVSOFactoryClient factoryFrom = null;
        IVSOFactoryClient factoryTo = null;

        try {
            // Commit copies local to remote and update copies remote to local; delete and merge
            // leave packageFrom null, so the copy step below is skipped for them. Delete goes
            // through the local package's own factory, not the synchronizer's.
            if (action == SynchronizerAction.commit) {
                packageFrom = localPackage;
                factoryFrom = synchronizer.getLocalFactory();

                packageTo = remotePackage;
                factoryTo = synchronizer.getRemoteFactory();
            } else if (action == SynchronizerAction.update) {
                packageFrom = remotePackage;
                factoryFrom = synchronizer.getRemoteFactory();

                packageTo = localPackage;
                factoryTo = synchronizer.getLocalFactory();
            } else if (action == SynchronizerAction.delete) {
                ((IVSOFactoryClient) localPackage.getFactory()).deletePackage(localPackage);
            } else if (action == SynchronizerAction.merge) {
                // Elements are keyed by packageable id, so one present in both packages is kept
                // once, and since the remote entries are put last their URI wins; elements without
                // a loaded object are dropped from the result.
                Hashtable<String, URI> packageableIds = new Hashtable<String, URI>();

                Iterator<PackageElement> iter = localPackage.getPackageElements().iterator();
                PackageElement pe;
                while (iter.hasNext()) {
                    pe = iter.next();
                    if (pe.getObject() != null) {
                        packageableIds.put(pe.getObject().getPackageableId(), pe.getUri());
                    }
                }
                iter = remotePackage.getPackageElements().iterator();

                while (iter.hasNext()) {
                    pe = iter.next();
                    if (pe.getObject() != null) {
                        packageableIds.put(pe.getObject().getPackageableId(), pe.getUri());
                    }
                }

                // Each kept URI gets two new PackageElement objects, one per package, so the two
                // packages never share element instances; Hashtable key order is unspecified, so
                // the merged order may differ from both originals.
                Enumeration<String> keys = packageableIds.keys();

                /*
                 * update remote package
                 */
                List<PackageElement> elements = new Vector<PackageElement>();
                List<PackageElement> localElements = new Vector<PackageElement>();
                URI uri;
                while (keys.hasMoreElements()) {
                    uri = packageableIds.get(keys.nextElement());
                    if (uri != null) {
                        elements.add(new PackageElement(uri));
                        localElements.add(new PackageElement(uri));
                    }
                }
                // The remote package is saved before the local one; if the remote save throws, the
                // local package is left unchanged.
                remotePackage.setPackageElements(elements);
                remotePackage.savePackageContent(synchronizer.getRemoteFactory());
                /*
                 * update local package
                 */
                localPackage.setPackageElements(localElements);
                localPackage.savePackageContent(synchronizer.getLocalFactory());
            }
            if (packageFrom != null) {
                packageFrom.loadContent(packageFrom.getFactory());
                // The target's content is loaded before the source is cloned into it, and the
                // resulting content is then sent back through the target factory.
                if (packageTo != null) {
                    packageTo.loadContent(packageTo.getFactory());
                    PackageHelper.clonePackage(packageFrom, packageTo);
                    factoryTo.updatePackageWithContent(packageTo, packageTo.getPackageContent());
                } else {
                    // With no counterpart on the target side, a new package with the source's id
                    // is given initialized content, filled by cloning and inserted; the server
                    // object is notified with the package the factory returned.
                    Package createPackage = new Package(packageFrom.getId());
                    createPackage.initPackageContent();
                    PackageHelper.clonePackage(packageFrom, createPackage);
                    Package insertNewPackage = factoryTo.insertNewPackage(createPackage, createPackage
                            .getPackageContent());
                    factoryTo.getServerObject().objectInserted(insertNewPackage);
                }
            }

        } catch (Exception ex) {
            // Wrapping with a cause makes getMessage return the generic localized SYNCH_ERROR
            // text, while the original exception stays reachable through getCause.
            throw new SynchronizerException(ex);
        }

    }

}

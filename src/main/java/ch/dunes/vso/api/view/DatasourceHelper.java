/*
 * Builds the tree the API browser shows from a datasource. The root holds top-level types, then
 * objects together with any extra descriptions, then one node per SDK module with its own types,
 * objects and enumerations, then top-level enumerations. Each group is sorted with
 * BrowsableComparator before it is appended. Object nodes get child nodes for their constructors,
 * attributes, methods and events. Every call clears and refills the same static root, so all
 * callers share one tree.
 */
package ch.dunes.vso.api.view;

import ch.dunes.scripting.api.AttributeDescription;
import ch.dunes.scripting.api.BrowsableComparator;
import ch.dunes.scripting.api.BrowsableDescription;
import ch.dunes.scripting.api.ConstructorDescription;
import ch.dunes.scripting.api.EnumerationDescription;
import ch.dunes.scripting.api.EventDescription;
import ch.dunes.scripting.api.MethodDescription;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.scripting.api.TypeDescription;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class DatasourceHelper {

	/**
	 * Single tree for the whole class. Each build empties it first, so a tree returned earlier
	 * changes under whoever holds it when the method runs again.
	 */
	private static BrowsableTreeNode root = new BrowsableTreeNode();

	public static BrowsableTreeNode getRootTreeNodeForObjects(
			ViewDatasource datasource, Vector extra) {
		// Locking on the shared root serialises builds, so one call's clear cannot interleave with
		// another call's appends.
		synchronized (root) { 
			root.clear();

			// Copies into new vectors, so adding the extras and sorting leave the datasource's own
			// lists unchanged.
			Vector<BrowsableDescription> objects = new Vector<BrowsableDescription>(
					datasource.getAllObjects());
			Vector<TypeDescription> types = new Vector<TypeDescription>(
					datasource.getAllTypes());
			
			// Extras are merged with the objects and sorted with them. Each element must be a
			// BrowsableDescription, because the loop below takes every entry as that type and
			// another type fails there.
			if (extra != null) {
				objects.addAll(extra);
			}

			Collections.sort(types, new BrowsableComparator());
			Collections.sort(objects, new BrowsableComparator());

			for (Iterator<TypeDescription> i = types.iterator(); i.hasNext();) {
				TypeDescription type = i.next();
				appendTypeDescription(type, root);
			}

			for (Iterator<BrowsableDescription> i = objects.iterator(); i.hasNext();) {
				BrowsableDescription objectDescription = i.next();
				appendBrowsableDescription(objectDescription, root);
			}

			// Unlike the objects and types above, this list is sorted without first being copied.
			Vector<SDKModule> modules = datasource.getAllSKDModules();
			Collections.sort(modules, new BrowsableComparator());

			for (Iterator<SDKModule> i = modules.iterator(); i.hasNext();) {
				SDKModule module = i.next();

				BrowsableTreeNode node = new BrowsableTreeNode(module);
				root.add(node);
				
				Vector<TypeDescription> typeDescs = new Vector<TypeDescription>(module.getTypeDescriptions());
				Collections.sort(typeDescs, new BrowsableComparator());
				for (Iterator<TypeDescription> j = typeDescs.iterator(); j.hasNext();) {
					TypeDescription type = j.next();
					// Inside a module, an entry that throws is printed and skipped, so one bad
					// description does not stop the rest of the tree. The top-level loops have no
					// such guard.
					try {
						appendTypeDescription(type, node);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				Vector<BrowsableDescription> objectDescs = new Vector<BrowsableDescription>(module.getObjectDescriptions());
				
				Collections.sort(objectDescs, new BrowsableComparator());
				
				for (Iterator<BrowsableDescription> j = objectDescs.iterator(); j.hasNext();) {
					BrowsableDescription objectDesc = j.next();
					try {
						appendBrowsableDescription(objectDesc, node);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				Vector<EnumerationDescription> enumerations = new Vector<EnumerationDescription>(module.getEnumerationDescriptions());
				Collections.sort(enumerations, new BrowsableComparator());
				
				for (Iterator<EnumerationDescription> j = enumerations.iterator(); j.hasNext();) {
					EnumerationDescription desc = j.next();
					try {
						appendEnumerationDescrption(desc, node);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
			
			// Top-level enumerations come after all module nodes, giving the root order types,
			// objects, modules, enumerations.
			Vector<EnumerationDescription> enumerations = datasource.getAllEnumerations();
			Collections.sort(enumerations, new BrowsableComparator());
			
			for (Iterator<EnumerationDescription> j = enumerations.iterator(); j.hasNext();) {
				EnumerationDescription desc = j.next();
				appendEnumerationDescrption(desc, root);
			}

			return root;
		}
	}

	/**
	 * Enumerations become leaf nodes with no children.
	 */
	private static void appendEnumerationDescrption(
			EnumerationDescription description, BrowsableTreeNode parent) {
		BrowsableTreeNode node = new BrowsableTreeNode(description);
		parent.add(node);
	}

	/**
	 * Types also become leaves with no children, unlike object descriptions.
	 */
	private static void appendTypeDescription(TypeDescription description,
			BrowsableTreeNode root) {
		BrowsableTreeNode node = new BrowsableTreeNode(description);

		root.add(node);
	}

	private static void appendBrowsableDescription(
			BrowsableDescription description, BrowsableTreeNode root) {
		BrowsableTreeNode node = new BrowsableTreeNode(description);

		root.add(node);

		// Only ObjectDescription entries get children; other browsable descriptions, such as
		// extras of another kind, stay leaves. Children follow the fixed group order constructors,
		// attributes, methods, events, each group sorted on its own.
		if (description instanceof ObjectDescription) {
			ObjectDescription oDesc = (ObjectDescription) description;

			Vector<ConstructorDescription> cons = oDesc.getConstructors();

			Collections.sort(cons, new BrowsableComparator());

			for (Iterator<ConstructorDescription> j = cons.iterator(); j
					.hasNext();) {
				BrowsableTreeNode child = new BrowsableTreeNode(j.next());
				node.add(child);
			}

			Vector<AttributeDescription> attrs = oDesc.getAttributes();

			Collections.sort(attrs, new BrowsableComparator());

			for (Iterator<AttributeDescription> j = attrs.iterator(); j
					.hasNext();) {
				BrowsableTreeNode child = new BrowsableTreeNode(j.next());
				node.add(child);
			}

			Vector<MethodDescription> methods = oDesc.getMethods();

			Collections.sort(methods, new BrowsableComparator());

			for (Iterator<MethodDescription> j = methods.iterator(); j.hasNext();) {
				BrowsableTreeNode child = new BrowsableTreeNode(j.next());
				node.add(child);
			}
			
			Vector<EventDescription> events = oDesc.getEvents();
			
			Collections.sort(events, new BrowsableComparator());
			for (Iterator<EventDescription> j = events.iterator(); j.hasNext();) {
				BrowsableTreeNode child = new BrowsableTreeNode(j.next());
				node.add(child);
			}
		}
	}
}

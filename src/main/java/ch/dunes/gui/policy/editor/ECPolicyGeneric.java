/*
 * Edits a policy or a policy template, shown as one node of an editor tree. Its actions add object
 * items, schedule items, trigger events and attributes; each new element is added to the model,
 * inserted as the first child of the edited tree node and selected in the edition panel. The
 * general tab holds an AttributesView, which uses this class as both delegate, supplying
 * attributes, factory and name checks, and listener, marking the policy as touched on every
 * attribute change. New items get the first free "tag-N" tag, and a trigger can be added only for
 * a policy event the policy does not already have.
 */
package ch.dunes.gui.policy.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.policy.triggers.TriggerChooser;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.vso.attributes.editor.AttributesView;
import ch.dunes.vso.attributes.editor.AttributesViewDelegate;
import ch.dunes.vso.attributes.editor.AttributesViewListener;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class ECPolicyGeneric extends EditorComponent implements AttributesViewListener, AttributesViewDelegate
{
	/**
	 * Not read or written anywhere in this class.
	 */
	private Vector possibleTriggers;
	private Icon policyTemplateIcon = UIUtils.getIconImage(this, VCOIcons.POLICYTEMPLATES.POLICYTEMPLATE);
	private Icon policyIcon = UIUtils.getIconImage(this, VCOIcons.POLICIES.POLICY);
	private AttributesView attributesView;
	/**
	 * The add actions are created with the instance, before initizlize runs, and are shared by the
	 * menu and the toolbar so that enabling one disables both entries.
	 */
	protected Action action_addItemObject = new AbstractAction(getResourceString("ADD_POLICY_ITEM_OBJECT"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addPolicyElement_16x16.png"))
	{
		public void actionPerformed(ActionEvent e)
		{
			addObjectItem();
		}
	};
	protected Action action_addItemSchedule = new AbstractAction(getResourceString("ADD_POLICY_ITEM_SCHEDULE"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addPeriodicTask_16x16.png"))
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			addScheduleItem();
		}
	};
	protected Action action_addTrigger = new AbstractAction(getResourceString("ADD_TRIGGER_EVENT"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addTriggerEvent_16x16.png"))
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			addTrigger();
		}

	};
	protected Action action_addAttribute = new AbstractAction(getResourceString("ADD_ATTRIBUTE"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addAttribute_16x16.png"))
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			attributesView.addAttribute();
		}
	};

	@Override
	protected void initizlize()
	{
		super.initizlize();
		addMenuItem(action_addItemObject, null);
		addMenuItem(action_addItemSchedule, null);
		addMenuSeparation();
		addMenuItem(action_addTrigger, null);
		addMenuSeparation();
		addMenuItem(action_addAttribute, null);
		addToolButton(action_addItemObject,
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addPolicyElement_16x16.png"));
		addToolButton(action_addItemSchedule,
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addPeriodicTask_16x16.png"));
		addToolBarSeparator();
		addToolButton(action_addTrigger,
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addTriggerEvent_16x16.png"));
		// The view is built here rather than at field declaration, so it is null until initizlize
		// has run.
		attributesView = new AttributesView(true);
		attributesView.setDelegate(this);
		attributesView.addAttributesViewListener(this);
		attributesView.setPreferredSize(new Dimension(0, 100));
		attributesView.setBorder(null);
		attributesView.setUI(new VMOLightPanelUI());
		attributesView.setOpaque(true);
		addTab(getResourceString("GENERAL_TAB"), attributesView);
	}

	private PolicyGeneric getPolicyGeneric()
	{
		return (PolicyGeneric) getEditedObject();
	}

	/**
	 * Policies and templates share this editor; any object that is not a Policy gets the template
	 * icon.
	 */
	public Icon getTreeIcon()
	{
		if (getPolicyGeneric() instanceof Policy)
		{
			return policyIcon;
		} else
		{
			return policyTemplateIcon;
		}
	}

	@Override
	public String getTreeTitle()
	{
		return getPolicyGeneric().getName();
	}

	@Override
	public void setTreeTitle(String value)
	{
		getPolicyGeneric().setName(value);
	}

	/**
	 * Reloading the attributes view is the only field refresh; items and triggers are shown as
	 * tree nodes, not as fields of this panel.
	 */
	public void updateField()
	{
		attributesView.reloadAll();
	}

	/**
	 * Only marks the edited object as touched.
	 */
	public Object updateObject()
	{
		getPolicyGeneric().setTouched(true);
		return getEditedObject();
	}

	@Override
	public boolean isTreeCellEditable()
	{
		return false;
	}

	/**
	 * Dispatches on action command; a command not listed is ignored, and a null command throws a
	 * NullPointerException.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if (cmd.equals("cmd.add.item.Object"))
		{
			addObjectItem();
		} else if (cmd.equals("cmd.add.item.Schedule"))
		{
			addScheduleItem();
		} else if (cmd.equals("cmd.add.trigger"))
		{
			addTrigger();
		} else if (cmd.equals("cmd.add.attribute"))
		{
			attributesView.addAttribute();
		}
	}

	/**
	 * Returns true if at least one policy event is not yet attached by name, for example three
	 * events with one already on the policy returns true. The collection is filtered in place with
	 * the iterator, so the collection from EventsHelper must support removal; a null collection
	 * returns false.
	 */
	protected boolean hasTriggerToAdd()
	{
		Collection<FinderEvent> real = EventsHelper.getPolicyEvents();
		if (real != null)
		{
			Iterator<FinderEvent> it = real.iterator();
			while (it.hasNext())
			{
				FinderEvent fe = it.next();
				if (getPolicyGeneric().getEventForName(fe.getEventName()) != null)
				{
					it.remove();
				}
			}
			return real.size() > 0;
		}
		return false;
	}

	/**
	 * Unlike hasTriggerToAdd, a null event collection is not checked here. If every event is
	 * already attached, or the chooser returns null, nothing changes.
	 */
	private void addTrigger()
	{
		Frame f = UIUtils.getParentFrame(this);
		Collection<FinderEvent> real = EventsHelper.getPolicyEvents();
		Iterator<FinderEvent> it = real.iterator();
		while (it.hasNext())
		{
			FinderEvent fe = it.next();
			if (getPolicyGeneric().getEventForName(fe.getEventName()) != null)
			{
				it.remove();
			}
		}
		if (real.size() > 0)
		{
			FinderEvent ret = TriggerChooser.chooseTrigger(f, real);
			if (ret != null)
			{
				PolicyTriggerEventDescriptor te = new PolicyTriggerEventDescriptor(ret.getEventName());
				getPolicyGeneric().addEvent(te);
				EditorTreeNode node = new EditorTreeNode(te);
				getEditedTreeNode().insert(node, 0);
				getEditionPanel().selectElement(node);
				// Rechecked after each addition so the action disables once the last event has
				// been attached.
				action_addTrigger.setEnabled(hasTriggerToAdd());
			}
		}
	}

	private void addScheduleItem()
	{
		String tag = getNextTag();
		try
		{
			// If this constructor throws ParseException, nothing is added to the policy or the
			// tree, and the error is only printed.
			PolicyItemSchedule pis = new PolicyItemSchedule(tag, "every-days", "", "GMT");
			getPolicyGeneric().addPolicyItem(pis);
			EditorTreeNode treeNode = new EditorTreeNode(pis);
			getEditedTreeNode().insert(treeNode, 0);
			// each new schedule item starts with an OnExecute trigger event
			PolicyTriggerEventDescriptor exec = new PolicyTriggerEventDescriptor("OnExecute");
			// Selection goes to the new trigger node, not to the schedule item itself.
			pis.addEvent(exec);
			EditorTreeNode eventNode = new EditorTreeNode(exec);
			treeNode.insert(eventNode, 0);
			getEditionPanel().selectElement(eventNode);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	private void addObjectItem()
	{
		String tag = getNextTag();
		// Creating the item is left to the edition panel's delegate; a null result, including when
		// there is no edition panel, adds nothing.
		PolicyItem pis = askDelegateToAddItem(tag);
		if (pis != null)
		{
			getPolicyGeneric().addPolicyItem(pis);
			EditorTreeNode treeNode = new EditorTreeNode(pis);
			getEditedTreeNode().insert(treeNode, 0);
			getEditionPanel().selectElement(treeNode);
		}
	}

	/**
	 * Tries "tag-0", "tag-1" and so on, scanning every item for each candidate, and returns the
	 * first tag no item uses; for example items tagged tag-0 and tag-2 give "tag-1". Items must
	 * have non-null tags.
	 */
	private String getNextTag()
	{
		int t = 0;
		String result = "tag-0";
		boolean ok = false;
		while (!ok)
		{
			result = "tag-" + t;
			boolean found = false;
			Collection items = getPolicyGeneric().getPolicyItems();
			Iterator iter = items.iterator();
			while (iter.hasNext())
			{
				PolicyItem pi = (PolicyItem) iter.next();
				if (pi.getTag().equals(result))
				{
					found = true;
					break;
				}
			}
			ok = !found;
			t++;
		}
		return result;
	}

	@Override
	public void setEditedTreeNode(EditorTreeNode o)
	{
		super.setEditedTreeNode(o);
		// A Policy gets attribute types locked, a PolicyTemplate unlocked; any other user object
		// leaves the setting as it was.
		if (o.getUserObject() instanceof Policy)
		{
			attributesView.setTypeEditable(false);
		} else if (o.getUserObject() instanceof PolicyTemplate)
		{
			attributesView.setTypeEditable(true);
		}
	}

	public void setEditable(boolean b)
	{
		super.setEditable(b);
		attributesView.setEditable(b);
		// Deleting this element is disabled whatever the editable state.
		action_DeleteElement.setEnabled(false);
		action_addItemObject.setEnabled(b);
		action_addItemSchedule.setEnabled(b);
		// Even in edit mode, adding a trigger stays disabled once every policy event is attached.
		action_addTrigger.setEnabled(b && hasTriggerToAdd());
		action_addAttribute.setEnabled(b);
	}

	public void didAddAttribute(AttributesView view, Attribute attrib)
	{
		getPolicyGeneric().setTouched(true);
	}

	public void didRemoveAttribute(AttributesView view, Attribute[] attrib)
	{
		getPolicyGeneric().setTouched(true);
	}

	public void didModifyAttribute(AttributesView view, Attribute attrib, Attribute oldValue)
	{
		getPolicyGeneric().setTouched(true);
	}

	public List<Attribute> getAttributes(AttributesView view)
	{
		// Delegate callbacks can arrive before an object is edited, so a missing policy yields
		// null here, null for the factory and true for name checks.
		if (getPolicyGeneric() != null)
		{
			return (List) getPolicyGeneric().getAttributes();
		} else
		{
			return null;
		}
	}

	protected PolicyItem askDelegateToAddItem(String sudjestedTag)
	{
		PolicyItem result = null;
		if (getEditionPanel() != null)
		{
			return getEditionPanel().askDelegateToCreatePolicyItem(sudjestedTag);
		}
		return null;
	}

	@Override
	public void saveObject()
	{
		attributesView.endEdition();
		super.saveObject();
	}

	public IVSOFactoryClient getFactory(AttributesView view)
	{
		if (getPolicyGeneric() != null)
		{
			return (IVSOFactoryClient) getPolicyGeneric().getFactory();
		}
		return null;
	}

	public boolean isAttributeNameValid(IParameter original, String newName)
	{
		if (getPolicyGeneric() != null)
		{
			return getPolicyGeneric().checkDuplicateParameterName(original, newName);
		}
		return true;
	}

	/**
	 * Returns false in every branch; navigation happens only as a side effect when the focus frame
	 * is not editing and an element is given, and the key is passed along in the viewer context.
	 */
	public boolean navigateConfigurationElement(AttributesView view, ConfigurationElement element, String key)
	{
		if (Application.getDefaultApplication().getFocusFrame().isEditing())
		{
			return false;
		} else
		{
			if (element != null)
			{
				ViewerSelection selection = new ViewerSelection("configuration", element,
						new ViewerControllerContext("key", key));
				getEditionPanel().askDelegateToNavigate(selection);
				return false;
			}
			return false;
		}
	}
}

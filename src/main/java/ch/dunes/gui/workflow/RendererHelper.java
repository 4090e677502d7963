/*
 * Paints a validation icon at (2,2) on a component for a workflow item: the error icon when the
 * item's error level is above 1, the warning icon when it is above 0 but not above 1, and nothing
 * otherwise. Both icons are loaded once, when the class initializes.
 */
package ch.dunes.gui.workflow;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.workflow.WorkflowItem;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class RendererHelper
{
	/**
	 * May be null if loading fails; displayValidationInfo skips painting in that case.
	 */
	public static final Icon _warningIcon = UIUtils.getIconImage(RendererHelper.class, VCOIcons.STATES.WARNING);

	public static final Icon _errorIcon = UIUtils.getIconImage(RendererHelper.class, VCOIcons.STATES.ERROR);

	
	private RendererHelper()
	{
		super();
	}
	
	
	/**
	 * A null item paints nothing.
	 */
	public static void displayValidationInfo(Graphics g, Component c, WorkflowItem wi)
	{
		if (wi!=null)
		{
			if ( wi.getErrorLevel()>0)
			{
				final int x = 2;
				final int y = 2;
				
				if ( wi.getErrorLevel()>1 )
				{
					if (_errorIcon!=null)
						_errorIcon.paintIcon( c, g, x, y);
				}
				else
				{
					if (_warningIcon!=null)
						_warningIcon.paintIcon( c, g, x, y);
				}
			}
		}
	}
	
	
}

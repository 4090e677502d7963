package ch.dunes.gui.policy.editor;

/**
 * Editor panel of a policy template: the same tree and editors as for a policy, through
 * {@link PolicyGenericEditionPanel}. The presentation editors load their strings through this
 * class's loader.
 */
public class PolicyTemplateEditorPanel extends PolicyGenericEditionPanel {
}

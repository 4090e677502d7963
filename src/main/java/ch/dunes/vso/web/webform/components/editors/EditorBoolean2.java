/*
 * Renders a boolean parameter as a pair of Yes and No radio buttons, inside a span that carries
 * the chooser field id and the div CSS class. Both buttons share the parameter's form name, so the
 * browser submits "true" or "false" under that name. Each button's id is the form name plus its
 * value. When the parameter fires on change, each button is wired to the update-step event on
 * click.
 */
package ch.dunes.vso.web.webform.components.editors;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

public abstract class EditorBoolean2 extends EditorParameterComponent {

  private static final Logger log = Logger.getLogger(EditorBoolean2.class);

  protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
    writer.begin("span");
    writer.attribute("id", getParameter().getFormId("ChooserFieldId"));
    writer.attribute("class", this.getDivCssClass());
    boolean value;
    // Array types and non-Boolean editor values both start with No selected.
    if (getParameter().getType().startsWith("Array/")) {
      value = new Boolean(false);
    } else if (getParameter().getEditorValue() instanceof Boolean) {
      value = ((Boolean) getParameter().getEditorValue()).booleanValue();
    } else {
      value = new Boolean(false);
    }

    writer.begin("label");
    writer.attribute("class", "parameterRadioYes");
    generateRadioButton(writer, "true", value, getParameter().isFireOnChange());
    writer.print("Yes");
    writer.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\n", true);
    writer.end();

    writer.begin("label");
    writer.attribute("class", "parameterRadioNo");
    // No is checked exactly when Yes is not, so one of the two buttons is always selected.
    generateRadioButton(writer, "false", !value, getParameter().isFireOnChange());
    writer.print("No");
    writer.end();
    writer.end();
  }

  private void generateRadioButton(IMarkupWriter writer, String value, boolean isCheched, boolean isFireOnChange) {
    writer.begin("input");
    writer.attribute("type", "radio");
    writer.attribute("name", getParameter().getFormName());
    String id = getParameter().getFormName() + "_" + value;
    writer.attribute("id", id);
    writer.attribute("value", value);
    if (isCheched) {
      writer.attribute("checked", "checked");
    }
    writer.end();
    // The event hookup is emitted after the input element is closed and uses the id just written.
    if (isFireOnChange) {
      connectUpdateStepEvent(writer, id, "onclick");
    }
  }

}

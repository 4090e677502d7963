package ch.dunes.vso.web.webform;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.PresentationGroup;

import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * Used to map all parameters of a group in a web-form. 
 * This could be accessed in Tapestry components and pages like any
 * other vso object.<br>
 * <br>
 * <b>Example usage:</b><br>
 * &lt;li class="group_stuff" jwcid="webformGroup_stuff@WebformGroup" webformGroup="ognl:ognlMap.stuff" &gt;<br> 
 * &lt;li class="group_stuff" jwcid="webformGroup_stuff@WebformParameter"
 * webformVariableName="iPar1" 
 * webformParameter="ognl:webformGroup.parameters[0]" /&gt;<br>
 * ...<br>
 */
public class WebformGroup extends WebformElement {


  private static final Logger log = Logger.getLogger(WebformGroup.class);
  
  /**
   * All parameters of this group. (No sub-groups are supported)
   */
  private Vector<WebformParameter> parameters = new Vector<WebformParameter>();

  public WebformGroup() {super();}
  public WebformGroup(String title) {super(title);}
  
  /**
   * Title, description and visibility come from the presentation group. The parameters start empty
   * and are filled later.
   */
  public WebformGroup(
                    PresentationGroup presentationGroup,
                    OgnlMapDelegate groupOgnl,
                    IVSOFactoryClient factory) {
    super(presentationGroup, groupOgnl, factory);
  }

  /**
   * Returns the live vector, not a copy, so changes made through it act on this group directly.
   */
  public Vector<WebformParameter> getParameters() {
    return parameters;
  }

  public void setParameters(Vector<WebformParameter> parameters) {
    this.parameters = parameters;
  }

  
}

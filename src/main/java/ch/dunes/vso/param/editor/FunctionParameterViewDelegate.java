/*
 * Callbacks through which a FunctionParameterView reports added, removed and modified script
 * module parameters, fetches the parameter list to display, and asks whether a name is valid for a
 * given parameter. Each callback receives the view that raised it.
 */
package ch.dunes.vso.param.editor;

import ch.dunes.model.IParameter;
import ch.dunes.model.dunes.ScriptModuleParameter;

import java.util.Collection;
import java.util.List;

/** FunctionParameterViewDelegate defines the bridge for callbacks from the view */
public interface FunctionParameterViewDelegate {

  public void didAddParameter(FunctionParameterView view, ScriptModuleParameter parameter);

  public void didRemoveParameter(FunctionParameterView view, Collection parameters);

  public void didModifyParameter(FunctionParameterView view, ScriptModuleParameter newParameter,
      ScriptModuleParameter oldParameter);

  public List<ScriptModuleParameter> getParameters(FunctionParameterView view);
  
  public boolean isParameterNameValid(IParameter current, String name);

}

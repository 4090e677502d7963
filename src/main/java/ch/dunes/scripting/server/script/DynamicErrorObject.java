package ch.dunes.scripting.server.script;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Function object that raises an evaluation error with the given reason
 * whenever it is called.
 */
public class DynamicErrorObject extends ScriptableObject 
  implements Function {

  private String reason;
  
  /**
   * Messages are logged under the DynamicFunction category.
   */
  protected Logger log = Logger.getLogger(DynamicFunction.class);
  
  /**
   * @param reason the message of the error raised when called
   */
  public DynamicErrorObject(String reason) {
    this.reason = reason;
  }
  
  public String getClassName() {
    return "_DynamicError";
  }
  
  /**
   * Every call raises EvaluatorException carrying the stored reason.
   */
  public Object call(Context cx, Scriptable scope, Scriptable thisObj,
                     Object[] args) {
    throw new EvaluatorException(reason);
  }
  
  

  /**
   * Using it with new yields null rather than an error.
   */
  public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
    return null;
  }
  
}

/*
 * Builds the Editor used for a given type name, and also provides one shared factory instance and
 * a preference lookup. createEditorForType compares the name, ignoring case, against a fixed list
 * of built-in types. If nothing matches, it decides by the shape of the name. A name without a
 * colon gets an object editor only if the shared TypeConverter knows it, a name with a colon gets
 * an SDK editor, and a null name gets an uneditable editor.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.application.Application;
import ch.dunes.model.type.TypeConverter;

import java.util.Hashtable;

public class EditorFactory {
  private static EditorFactory s_shared;

  private Hashtable m_map = new Hashtable();

  /**
   * Creates the single instance on the first call; every later call returns that same object.
   */
  public static EditorFactory getSharedFactory() {
    if ( s_shared == null ) {
      s_shared = new EditorFactory();
    }
    return s_shared;
  }

  private EditorFactory() {
  }

  public Editor createEditorForType( String type )  {
    // This default is kept when type is null, so callers always receive a non-null editor.
    Editor result = new UneditableEditor();
    if ( type != null ) {
        // Order matters here: the "Array/" prefix test runs before the colon checks, so
        // "ARRAY/a:b" yields an ArrayEditor and not an SDKEditor.
        if ( type.equalsIgnoreCase("string") )   result = new StringEditor();
        else if ( type.equalsIgnoreCase("number") )   result = new NumberEditor();
        else if ( type.equalsIgnoreCase("boolean") )   result = new BooleanEditor2();
        else if ( type.equalsIgnoreCase("Date") )   result = new DateEditor();
        else if ( type.equalsIgnoreCase("SecureString") )   result = new SecureStringEditor();
        else if ( type.equalsIgnoreCase("path") )   result = new PathEditor();
        else if ( type.equalsIgnoreCase("Any") )   result = new UneditableEditor();
        else if ( type.toLowerCase().startsWith("Array/".toLowerCase()) )  result = new ArrayEditor();
        else if ( type.equalsIgnoreCase("Array") )  result = new ArrayEditor();
        else if ( type.equalsIgnoreCase("Regexp") )   result = new RegexpEditor();
        else if ( type.equalsIgnoreCase("Text") )   result = new TextEditor();
        else if ( type.equalsIgnoreCase("Properties") )   result = new UneditableEditor();
        else if ( type.equalsIgnoreCase("RecurrencePattern") )   result = new RecurrenceEditor();
        else if ( type.equalsIgnoreCase("Credential") )   result = new CredentialEditor();
        else if ( type.equalsIgnoreCase("FinderResult") ) result = new UneditableEditor();
        else if ( type.equalsIgnoreCase("MimeAttachment"))  result = new MimeAttachmentEditor();
        else if ( type.indexOf(':') == -1 ) {
          // Names that are not in the list and have no colon, such as "Foo", become a
          // DunesObjectEditor only when the converter reports the type; otherwise they stay
          // uneditable.
          if ( TypeConverter.getSharedConverter().hasType(type) ) {
            result = new DunesObjectEditor(type);
          } else {
            result = new UneditableEditor();
          }
        } else if ( type.indexOf(':') != -1 ) {
          // Any remaining name that contains a colon, such as "a:b", gets an SDKEditor built with
          // the full name.
          result = new SDKEditor( type );
        }
    }
    return result;
  }

  public Editor createEditorForType( String type, String name )  {
    Editor result = createEditorForType( type );
    // The two-argument form differs from the one-argument form only by this step, which sets the
    // name on the editor chosen by type.
    result.setName( name );
    return result;
  }


  
  public static boolean useTreeViewAsChooser() {
    boolean result = false;
    // Returns false without reading any preference when there is no default application.
    if ( Application.getDefaultApplication()!=null) {
    	result = Application.getDefaultApplication().getBooleanPreference("USE_TREE_VIEW_AS_INVENTORY_CHOOSER");
    }
    return result;
  }
  
}

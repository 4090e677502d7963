/*
 * Matches objects by runtime type: compareTo returns 0 when the argument is an instance of the
 * given class or of a subtype, 1 when it is not, and -1 for null.
 */
package ch.dunes.diagram.util;

public class ClassFilter implements Comparable {

    private Class filterClass;

    public ClassFilter(Class clas){
        filterClass = clas;
    }
    
  // --------------------------------------------------------------
  // Comparable
  // --------------------------------------------------------------
    public int compareTo(Object o){
        if(o == null){
          return -1;
        }
        return filterClass.isAssignableFrom(o.getClass()) ? 0 : 1;
    }

}

/*
 * Keeps a target's allowed operations as a string of one-letter codes and answers, adds or removes
 * codes in that string. A null string means every operation is allowed. An empty string allows
 * none. The is* checks read the string from an IOperationsVerifier and lowercase it before
 * searching, while isOperationAllowed compares case-sensitively.
 */
package ch.dunes.model;

/**
 * Utility Class for handling <code>AllowedOperations</code>
 * attributes of the <code>IOperationsVerifier</code> interface.
 * 
 */
public class OperationsUtilities {
    /**
     * Private constructor, utility class
     */
    private OperationsUtilities() {
    }
    /**
     * View operation
     */
    public static final char OP_VIEW = 'v';
    /**
     * Edit and "delete" operation
     */
    public static final char OP_EDIT = 'e';
    /**
     * Forward operation
     */
    public static final char OP_FORWARD = 'f';
    /**
     * All opertation (view + edit + forward)
     */
    public static final String OP_ALL = ""+OP_VIEW+OP_EDIT+OP_FORWARD;
    
    /**
     * If the specified value is null
     * then the specified operation is assumed
     * to be allowed.
     */
    public static final boolean NULL_ALLOWS_ALL = true;
    
    

    /**
     * Return true if the specified operation is allowed
     * on the specified target, in function of the
     * given allowedOperations value
     * @param allowedOperation the target allowed operation
     * @param operation can be OP_VIEW, OP_EDIT or OP_FORWARD
     * @return true if the operation is allowed, false otherwise
     */
    public static boolean isOperationAllowed(String allowedOperation, char operation) {
        // Searches for the exact character. For example, "ve" with OP_EDIT returns true, and ""
        // returns false for any operation.
        if (allowedOperation != null) {
            return allowedOperation.indexOf(operation) != -1;
        }
        else if (OperationsUtilities.NULL_ALLOWS_ALL) {
            return true;
        }
        return false;
    }
    
    /**
     * Add the specified operation
     * @param allowedOperation
     * @param operation
     * @return the new value of the allowed operations
     */
    public static String addOperation(String allowedOperation, char operation) {
        if (allowedOperation != null) {
            // The code is added only when absent, so the string never holds duplicates. Starting
            // from "", adding OP_EDIT and then OP_FORWARD gives "ef", as main prints.
            if (allowedOperation.indexOf(operation) == -1) {
                allowedOperation = allowedOperation + operation;
            }
        }
        else if (OperationsUtilities.NULL_ALLOWS_ALL) {
            // Null already allows everything, so the value stays null and is not turned into an
            // explicit list.
            return null;// No need to do anything, null value allows all
        }
        return allowedOperation;
    }

    /**
     * Remove the specified operation
     * @param allowedOperation
     * @param operation
     * @return the new value of the allowed operations
     */
    public static String removeOperation(String allowedOperation, char operation) {
        if (allowedOperation != null) {
            if (allowedOperation.indexOf(operation) != -1) {
                // replaceFirst treats its first argument as a regex. The operation codes are plain
                // letters, so this removes one literal occurrence. For example, "ef" without
                // OP_EDIT becomes "f".
                allowedOperation = allowedOperation.replaceFirst("" + operation, "");
            }
        }
        else if (OperationsUtilities.NULL_ALLOWS_ALL) {
            return null;// No need to do anything, null value allows all
        }
        return allowedOperation;
    }
    
    /**
     * Check if the object is obfuscated
     * @param operationsVerifier
     * @return true if the object is obfuscated, false otherwise
     */
    public static boolean isObfuscated(IOperationsVerifier operationsVerifier) {
        if (operationsVerifier != null) {
            String allowedOperations = operationsVerifier.getAllowedOperations();
            if (allowedOperations != null) {
                // Hidden means the lowercased string lacks OP_VIEW, so "V" still counts as
                // viewable. A null verifier or a null string is never reported as hidden.
                return allowedOperations.toLowerCase().indexOf(OperationsUtilities.OP_VIEW) == -1;
            }
        }
        return false;
    }

    /**
     * Check if the object is editable
     * @param operationsVerifier
     * @return true if the object is editable, false otherwise
     */
    public static boolean isEditable(IOperationsVerifier operationsVerifier) {
        if (operationsVerifier != null) {
            String allowedOperations = operationsVerifier.getAllowedOperations();
            if (allowedOperations != null) {
                // A null verifier is not editable, while a verifier with a null string is
                // editable.
                return allowedOperations.toLowerCase().indexOf(OperationsUtilities.OP_EDIT) != -1;
            }
            else {
                return true; // If allowedOperations is null then it allows everything
            }
        }
        return false;
    }

    /**
     * Check if the object is exportable
     * @param operationsVerifier
     * @return true if the object is exportable, false otherwise
     */
    public static boolean isExportable(IOperationsVerifier operationsVerifier) {
        if (operationsVerifier != null) {
            String allowedOperations = operationsVerifier.getAllowedOperations();
            if (allowedOperations != null) {
                // Exporting needs both the forward and the view codes. For example, "f" alone
                // gives false and "fv" gives true.
                return allowedOperations.toLowerCase().indexOf(OperationsUtilities.OP_FORWARD) != -1 && allowedOperations.toLowerCase().indexOf(OperationsUtilities.OP_VIEW) != -1;
            }
            else {
                return true; // If allowedOperations is null then it allows everything
            }
        }
        return false;
    }
    
    
    /**
     * Main for testing
     * @param args
     */
    public static void main(String[] args) {
        
        String allowedOperations = "";
        
        allowedOperations = OperationsUtilities.addOperation(allowedOperations, OperationsUtilities.OP_EDIT);
        allowedOperations = OperationsUtilities.addOperation(allowedOperations, OperationsUtilities.OP_FORWARD);
        
        System.out.println("1) " + allowedOperations);
        
        allowedOperations = OperationsUtilities.removeOperation(allowedOperations, OperationsUtilities.OP_EDIT);
        System.out.println("2) " + allowedOperations);
    }



    /**
     * Return the displayable rights of the verifier
     * @param operationsVerifier
     * @return a string with the representation of the rights in charge
     */
    public static String getDisplayableRgihts(IOperationsVerifier operationsVerifier) {
      // The verifier must be non-null, because it is dereferenced without a check. A null string
      // is shown as OP_ALL, which is "vef".
      String r = operationsVerifier.getAllowedOperations();
      if(r!=null) 
        return r;
      else 
        return OP_ALL; //all
    }
}

package ch.dunes.gui.editor;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;

import java.text.Format;
import java.util.Collection;
import java.util.Map;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.jboss.logging.Logger;

/**
 * Document that reports validation errors of its content to a delegate.
 * 
 */
@SuppressWarnings("serial")
public class ValidatedDocument extends PlainDocument {
    /**
     * Logger reference.
     */
    protected Logger log = Logger.getLogger(ValidatedDocument.class);

    /**
     * error delegate
     */
    private InputValidationDelegate delegate;

    /**
     * Formatter for this Document.
     */
    private Format format;

    /**
     * Shared placeholder parameter passed to every qualifier check. Its setters ignore input, and
     * clone returns this same instance.
     */
    private static IParameter magicParameter = new IParameter() {
        public void setName(String name) {
        }

        public void setDescription(String desc) {
        }

        public void setType(String type) {
        }

        public String getName() {
            return "internal";
        }

        public String getType() {
            return "any";
        }

        public String getDescription() {
            return "Editor";
        }

        public Object clone() {
            return this;
        }
    };

    /**
     * Constructor
     *
     * @param delegate
     *            delegate validating the input and receiving errors
     */
    public ValidatedDocument(InputValidationDelegate delegate) {
        // Rejected up front because validate calls the delegate on every edit.
        if (delegate == null) {
            throw new NullPointerException("Delegate is null");
        }
        this.delegate = delegate;
        // Every insert, remove or attribute change re-validates the whole text, so the delegate
        // sees the current state after each edit, including an empty document.
        addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                validate();
            }

            public void removeUpdate(DocumentEvent e) {
                validate();
            }

            public void changedUpdate(DocumentEvent e) {
                validate();
            }
        });
    }

    /**
     * Inserts a String in an existing Document
     *
     * @param offs
     *            position to start insertion - must be smaller than the length
     *            of the Document
     * @param str
     *            element to insert
     * @param a
     *            attributes of the inserted content
     * @throws BadLocationException
     *             if args are out of range
     */
    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // Insertion is not refused here. Content is accepted and the result is reported afterwards
        // through the document listener.
        boolean valide = true;

        StringBuffer tempValue = new StringBuffer(getText(0, getLength()));
        tempValue.insert(offs, str);

        if (valide) {
            super.insertString(offs, str, a);
        }
    }

    /**
     * Reports to delegate.
     */
    public void validate() {
        try {
            String txt = getText(0, getLength());
            String error = delegate.validateInput(txt);
            delegate.setDocumentError(this, error);
        } catch (BadLocationException e) {
            // A failure to read the text is reported to the delegate as the error message.
            delegate.setDocumentError(this, e.getMessage());
        }
    }

    /**
     * Returns the description of the first qualifier that fails, or null when all pass or the
     * collection is empty. Qualifiers whose TypeQualifier can't be found are logged and skipped,
     * not treated as failures.
     */
    public static String validate(final Collection<TypeQualifierValue> qualifiers, Object enteredValue,
            IObjectFactory factory, Map<String, ?> ognlMap) {
        // check TQV
        for (TypeQualifierValue qualifierValue : qualifiers) {
            try {
                TypeQualifier qualifier = qualifierValue.getTypeQualifier();

                if (qualifier == null) {
                    Logger.getLogger(ValidatedDocument.class)
                            .warn("Unable to find TypeQualifier with name : " + qualifierValue.getName());
                    continue;
                }

                qualifier.validateObject(qualifierValue, magicParameter, enteredValue, factory, ognlMap);
            } catch (TypeQualifierValidationException ex) {
                return ex.getDescription();
            }
        }
        return null;
    }

    /**
     * Sets the formatter for this document. The formatter is often used by
     * document models to translate between serialized string data and
     * structured content.
     *
     * @param format
     *            the formatter
     */
    public void setFormatter(Format format) {
        this.format = format;
    }

    /**
     * Returns the formatter for this document. The formatter is often used by
     * document models to translate between serialized string data and
     * structured content.
     *
     * @return the formatter
     */
    public Format getFormatter() {
        return format;
    }
}

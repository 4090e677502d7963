/*
 * Replaces each ${expression} in a text with the string the delegate returns for that expression,
 * and copies the text around the placeholders unchanged. The main method exercises the edge cases.
 */
package ch.dunes.model.presentation;

/**
 * Format a string with arguments of the sort:
 * Hello my name is ${:caller.userName} regards
 *
 */
public class PresentationDescriptionFormat {
    public static final String BEGIN_TOKEN = "${";
    public static final String END_TOKEN = "}";

    private PresentationDescriptionFormatDelegate delegate;

    public PresentationDescriptionFormat(PresentationDescriptionFormatDelegate delegate) {
        this.delegate=  delegate;
    }

    public String format(String text) throws IllegalArgumentException {
        int pos = 0;

        StringBuffer out = new StringBuffer();

        if (text == null) {
            return null;
        }

        // Example: "Hello ${test} " becomes "Hello " plus the delegate's text for "test" plus " ".
        while (pos < text.length()) {
            int begin = text.indexOf(BEGIN_TOKEN, pos);
            if (begin != -1) {
                out.append(text.substring(pos, begin));
                // The first '}' after "${" closes the placeholder, so placeholders cannot nest. A
                // '}' outside a placeholder is copied as is: "yo } ${test}} yo" keeps the first
                // and the last '}'.
                int end = text.indexOf(END_TOKEN, begin);
                if (end != -1) {
                    // found match
                    String expr = text.substring(begin+2, end);
                    out.append(convertArgument(expr));
                    pos = end+1;
                } else {
                    // A "${" with no closing '}' fails the whole call, with the start offset in
                    // the message.
                    throw new IllegalArgumentException("Missing end of attribute '" + END_TOKEN + "' starting at position : " + begin);
                }
            } else { // finished
                out.append(text.substring(pos));
                break;
            }
        }

        return out.toString();
    }

    private String convertArgument(String string) {
        if (delegate != null) {
            return delegate.convertTextArgument(string);
        } else {
            // Without a delegate, each expression is rendered as a marked placeholder instead of
            // being resolved.
            return "<<" + string + ":UKNOWN>>";
        }

    }

    public static void main(String a[]) {
        PresentationDescriptionFormatDelegate delegate = new PresentationDescriptionFormatDelegate() {
            public String convertTextArgument(String expression) {
                return "[ARG=" + expression + "]";
            }
        };
        PresentationDescriptionFormat pdf = new PresentationDescriptionFormat(delegate);
        System.out.println(pdf.format("Hello ${test} "));
        System.out.println(pdf.format("${test} test"));
        System.out.println(pdf.format("${test}"));
        System.out.println(pdf.format("yo ${test} yo"));
        System.out.println(pdf.format("yo } ${test}} yo"));
        try {
            System.out.println(pdf.format("yo } ${test me again"));
        } catch (Exception ex) {
            System.out.println("Bad format !");
        }
    }
}

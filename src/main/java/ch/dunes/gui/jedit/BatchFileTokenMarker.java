/*
 * Splits one line of batch-file text into syntax tokens for the editor. A line beginning with rem
 * in any case is one comment, and a colon in the first column makes the line a label. The first
 * word is the command, quoted text is a literal, and text between percent signs gets KEYWORD2.
 * markTokensImpl walks the line as a state machine whose state is the current token type, emits
 * each finished run with addToken, and always ends in the NULL state.
 */
package ch.dunes.gui.jedit;

import javax.swing.text.Segment;

public class BatchFileTokenMarker extends TokenMarker {

    /**
     * Markiert ein gegebenen Linesegment
     */
    @Override
    public byte markTokensImpl(byte token, Segment line, int lineIndex) {
        char[] array = line.array;
        int offset = line.offset;
        int lastOffset = offset;
        // length is an absolute end index in the array, as are i and lastOffset; addToken takes
        // run lengths.
        int length = line.count + offset;

        if (SyntaxUtilities.regionMatches(true, line, offset, "rem")) {
            // Matches any line starting with those letters, such as REM note or remark.
            addToken(line.count, Token.COMMENT1);
            return Token.NULL;
        }

        loop: for (int i = offset; i < length; i++) {
            int i1 = (i + 1);

            switch (token) {
                case Token.NULL:
                    switch (array[i]) {
                        case ' ':
                            // the first word of the line is the command
                            if (lastOffset == offset) {
                                addToken(i - lastOffset, Token.KEYWORD1);
                                lastOffset = i;
                            }
                            break;

                        case '"':
                            addToken(i - lastOffset, token);
                            token = Token.LITERAL1;
                            lastOffset = i;
                            break;

                        case '%':
                            addToken(i - lastOffset, token);
                            lastOffset = i;
                            // A % with at least four characters left and no space two places on
                            // opens a run up to the closing %. Otherwise the % and the next
                            // character, as in %1 followed by a space, form one token of at most
                            // two characters, cut short at the end of the line.
                            if (length - i > 3) {
                                if (array[i + 2] != ' ') {
                                    token = Token.KEYWORD2;
                                    break;
                                }
                            }
                            addToken(Math.min(2, length - i), Token.KEYWORD2);

                            lastOffset = Math.min(i + 2, length);
                            i = lastOffset;

                            break;

                        case ':':
                            // label at the start of the line
                            if (i == offset) {
                                // A line such as :loop becomes one label; lastOffset moves to the
                                // end so nothing more is added.
                                addToken(line.count, Token.LABEL);
                                lastOffset = length;
                                break loop;
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case Token.LITERAL1:
                    if (array[i] == '"') {
                        // The closing quote belongs to the literal, hence i1.
                        addToken(i1 - lastOffset, token);
                        token = Token.NULL;
                        lastOffset = i1;
                    }
                    break;

                case Token.KEYWORD2:
                    if (array[i] == '%') {
                        addToken(i1 - lastOffset, token);
                        token = Token.NULL;
                        lastOffset = i1;
                    }
                    break;

                default:
                    throw new InternalError("Invalid state: " + token);
            }

        }

        // An unclosed quote or % run becomes INVALID, and a line without spaces is wholly the
        // command, as with cls. Otherwise the rest is plain text.
        if (lastOffset != length) {
            if (token != Token.NULL) {
                token = Token.INVALID;
            } else if (lastOffset == offset) {
                token = Token.KEYWORD1;
            }

            addToken(length - lastOffset, token);
        }
        return Token.NULL;
    }

    @Override
    public boolean supportsMultilineTokens() {
        // keine multiline-token
        return false;
    }

}

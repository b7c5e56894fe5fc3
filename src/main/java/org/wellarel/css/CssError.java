package org.wellarel.css;

/**
 * A problem found while parsing a style sheet: the parser skips the rule or declaration and
 * goes on.
 **/
public class CssError {

  private final int offset;
  private final int line;
  private final String message;

  /**
   * @param offset where in the style sheet text the problem is
   * @param line the line of offset, from 1
   */
  public CssError(int offset, int line, String message) {
    this.offset = offset;
    this.line = line;
    this.message = message;
  }

  public int getOffset() {
    return offset;
  }

  public int getLine() {
    return line;
  }

  public String getMessage() {
    return message;
  }

  /**
   * The message with its line and the text around the place, taken from source (the style
   * sheet the error was found in): "line 3: unexpected '}' near 'p { color: }'".
   */
  public String describe(String source) {
    StringBuffer sb = new StringBuffer();
    sb.append("line ").append(line).append(": ").append(message);
    if (source != null && offset >= 0 && offset <= source.length()) {
      int from = Math.max(0, offset - 20);
      int to = Math.min(source.length(), offset + 20);
      String near = source.substring(from, to).replace('\n', ' ').replace('\r', ' ').trim();
      if (near.length() > 0) {
        sb.append(" near '").append(near).append('\'');
      }
    }
    return sb.toString();
  }

  public String toString() {
    return "line " + line + ": " + message;
  }
}

/*
 * Builds a plain-text string from HTML by splitting the input into tokens and appending each
 * token's text. html2text walks the char array and calls parse at the current index; parse
 * classifies the token there as text, comment, tag or script and sets where it ends, using the two
 * indexOf helpers to find delimiters. Each token's pre-tag flag is passed into the next parse
 * call. What text each kind contributes is decided by Token.
 */
package net.ralrera.anbound.auxiliary;

import java.util.Locale;

public class WebFormatter{

public static String html2text(String html) {
  StringBuffer sb = new StringBuffer(html.length());

  int index = 0;
  boolean isPre = false;
  char[] buf = html.toCharArray();
  while (true) {
    Token token = parse(buf, index, isPre);
    // parse returns null once the index reaches the end of the buffer, which ends the loop.
    if (token == null) return sb.toString();
    isPre = token.isPreTag();
    sb.append(token.getText());
    index += token.getLength();
  }
}

// Token types: 0 text, 1 comment, 2 tag, 3 script
private static Token parse(char[] buf, int index, boolean isPre) {
  if (index >= buf.length) return null;

  if (buf[index] == '<') {
    int stop = indexOf(buf, index + 1, '>');
    // An unclosed '<' makes the rest of the input one text token.
    if (stop == -1) return new Token(0, buf, index, buf.length, isPre);

    String tag = new String(buf, index, stop - index + 1);

    if (tag.startsWith("<!--")) {
      int stop2 = WebFormatter.indexOf(buf, index + 1, "-->");
      if (stop2 == -1)
        return new Token(1, buf, index, buf.length, isPre);

      // The end index lies just past "-->": with "-->" found at 10, the comment token ends at 13.
      return new Token(1, buf, index, stop2 + 3 /*-->*/, isPre);
    } else if (tag.toLowerCase(Locale.getDefault()).startsWith("<script") ) {
      int stop2 = WebFormatter.indexOf(buf, index + 1, "</script>");
      if (stop2 == -1)
        return new Token(3, buf, index, buf.length, isPre);

      return new Token(3, buf, index, stop2 + 9 /*</script>*/, isPre);
    } else {
      // A plain tag token ends just after its closing '>'.
      return new Token(2, buf, index, index + tag.length(), isPre);
    }

  } else {
    int stop = indexOf(buf, index + 1, '<');
    if (stop == -1) return new Token(0, buf, index, buf.length, isPre);
    return new Token(0, buf, index, stop, isPre);
  }
}

private static int indexOf(char[] buf, int index, String s) {
  char[] chars = s.toCharArray();

  // Candidate starts stay below buf.length - chars.length, so buf[i+j] never goes past the array.
  for (int i = index; i < buf.length - chars.length; i++) {
    boolean match = true;
    for (int j = 0; j < chars.length; j++) {
      if (buf[i+j] != chars[j]) {
        match = false;
        break;
      }
    }
    if (match) return i;
  }
  return -1;
}

private static int indexOf(char[] buf, int index, char c) {
  for (int i = index; i < buf.length; i++) {
    if (buf[i] == c) return i;
  }
  return -1;
}

}

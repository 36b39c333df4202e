package IxtaTia;

import java.util.regex.Pattern;

/**
 * A regular expression (with java.util.regex flags) that matches a text containing it.
 */
final class RegexMatcher {
   private final Pattern pattern;

   RegexMatcher(String pattern, int flags) {
      this.pattern = Pattern.compile(pattern, flags);
   }

   public boolean matches(String text) {
      // This uses find, not matches, so the pattern may occur anywhere in the text.
      return this.pattern.matcher(text).find();
   }
}

/*
 * Returns a copy of the string in which each character found as a map key is replaced by its
 * mapped string, scanning left to right.
 */
package com.selreto.util;

import java.util.Map;

public class StringReplaceCharHelper {

  public static String replace(String stringToReplace, Map<Character, String> replaceMap) {
    StringBuilder result = new StringBuilder(stringToReplace);
    int i = 0;
    while (i < result.length()) {
      char currentChar = result.charAt(i);
      if (!replaceMap.containsKey(currentChar)) {
        i++;
        continue;
      }

      String replacement = replaceMap.get(currentChar);
      result.replace(i, i + 1, replacement);
      // Skipping past the inserted text keeps it from being scanned again. For example, mapping
      // 'a' to "aa" turns "ab" into "aab".
      i += replacement.length();
    }
    return result.toString();
  }
}

package TalviVia;

/**
 * An helper class to resolve path from a base document.
 */
class XmlPathResolver {


  /**
   * Evaluate a path in a document without context but check if the path is
   * valid
   * 
   * @param navigator
   *          Cursor in a document to use to evaluate the path
   * @param path
   *          Path to evaluate
   * @return String result or an empty string if the path is wrong
   */
  public String evaluatePath(XmlNavigator navigator, String path) {
    String resultElement;
    // If path is valid go to it and get the value else return an empty string
    if (navigator.hasPath(path)) {

      try {
        // The navigator is left positioned at the path, so later calls on it start from there.
        navigator.moveTo(path);
        resultElement = navigator.getValue();
      } catch (ProcessingException ex) {
        resultElement = "";
      }

    } else {
      resultElement = "";
    }
    return resultElement;
  }

  /**
   * Evaluate a path template filled with a single index
   * 
   * @param navigator
   *          Cursor in a document to use to evaluate the path
   * @param path
   *          Path template to evaluate
   * @param index
   *          Zero based index used to fill the path template
   * @return String result or an empty string if the path is wrong
   */
  public String evaluatePathIndexed(XmlNavigator navigator, String path,
      int index) {
    // Transform the index to a 1 based array
    int[] arrayIndices = new int[1];
    // Paths are 1-based, so index 0 fills the template with "1".
    arrayIndices[0] = index + 1;
    // Fill path template

    String completePath = formatWithIndices(path, arrayIndices);

    return evaluatePath(navigator, completePath);
  }

  /**
   * Evaluate a path relative to a context path and check if the path is valid
   * 
   * @param navigator
   *          Cursor in a document to use to evaluate the path
   * @param contextPath
   *          Context to use for go to the relative path
   * @param relativePath
   *          relative path to use in the context result
   * @return String result or an empty string if the path is wrong
   */
  public String evaluateRelativePath(XmlNavigator navigator,
      String contextPath, String relativePath) {

    StringBuffer absolutePath = new StringBuffer();
    // If contextPath is empty take the top-level element

    if (contextPath.length() == 0) {
      try {
        // An empty context uses the root element's name, e.g. "/root" + relativePath. This also
        // moves the navigator to the root.
        navigator.moveTo("/");
      } catch (ProcessingException ex) {
        return "";
      }

      absolutePath.append("/").append(navigator.getName());
    } else {
      absolutePath.append(contextPath);
    }

    absolutePath.append(relativePath);

    return evaluatePath(navigator, absolutePath.toString());

  }

  /**
   * Insert the int values into the parts of the string that is specified with
   * % characters.
   * 
   * @param format
   *          the string to be formated and returned
   * @param indices
   *          the int values to be inserted in place of the % symbols
   * @return A string composed of the format string with the % replaced with
   *         values from indices.
   */
  public static String formatWithIndices(String format, int[] indices) {
    String[] arrayString = new String[indices.length];

    for (int i = 0; i < indices.length; i++) {
      arrayString[i] = "" + indices[i];
    }

    // Example: "/a[%d]/b" with {2} gives "/a[2]/b".
    return fillPlaceholders(format, arrayString);
  }

  /**
   * Replaces placeholders within a String with values from an array. A
   * placeholder is a '%' character and the character following it.
   * 
   * @param format
   *          - formatted String - containing '%' placeholders
   * @param values
   *          - number of arguments must match the number of placeholders in the
   *          format parameter. If not - the resulting String will mismatch (too
   *          many or not enough placeholders or too many replacements).
   * 
   * @return Result String - same as 'format' parameter but with values
   *         concatenated in the locations of the placeholders.
   */
  public static String fillPlaceholders(String format, String[] values) {
    int index = 0;
    String r = "";

    for (int i = 0; i < format.length(); i++) {

      if (format.charAt(i) == '%') {
        // Placeholder is encountered, concatenate the next value
        if (index < values.length) {
          r += values[index];
        }
        // Skips the character after '%'. A trailing '%' just ends the loop.
        i++;
        // index advances even when values run out, so extra placeholders are dropped rather than
        // left in.
        index++;
      } else {
        // Since this isn't a placeholder, the next character is just
        // concatentated to the result
        r += format.charAt(i);
      }
    }

    return r;
  }

  /**
   * Parses the Number value of the given string.
   * 
   * @param number
   *          The string representing the number.
   * @return The integer formed by the leading digits of the string; returns 0
   *         if the string is null or empty.
   */
  public int parseInteger(String number) {
    // Reads only the leading digits: "-12ab" gives -12, while "abc" and "-" give 0. Large inputs
    // overflow int silently.
    int output = 1;
    int ind = 0;
    int tmpNum = 0;
    if (number == null || number.length() == 0) {
      return 0;
    }
    if ('-' == number.charAt(0)) {
      output = -1;
      ind = 1;
    }
    for (int i = ind; i < number.length(); i++) {
      if (number.charAt(i) >= '0' && number.charAt(i) <= '9') {
        tmpNum = tmpNum * 10 + (number.charAt(i) - '0');
      } else {
        return output * tmpNum;
      }
    }
    return output * tmpNum;
  }

}

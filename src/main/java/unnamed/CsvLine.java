package unnamed;

import java.util.Vector;

/**
 * Splits on a single delimiter character with no quoting or escaping. "a,,b" gives "a", "", "b",
 * and "a," gives "a", "".
 */
public final class CsvLine extends Vector {
  public CsvLine(String data, char delimiter) {
    int i = 0;
    int ix = data.length();

    if (ix > 0) {
      /* an empty string yields no values */
      while (i < ix) {
        /* determine the data length */
        int k = i;
        int dlen;
        while ((k < ix) && (data.charAt(k) != delimiter)) {
          ++k;
        }
        dlen = k - i;

        /* add the data to the vector */
        addElement(data.substring(i, i + dlen));

        /* move the token index to the next token */
        i = k + 1;
      }

      /* if the string ended with the delimiter: add an empty value */
      if (data.charAt(ix - 1) == delimiter) {
        addElement("");
      }
    }
  }
}

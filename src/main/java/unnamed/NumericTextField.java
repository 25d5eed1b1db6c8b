package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * A five-character numeric text field whose content is set
 * and read as a single integer.
 */
public final class NumericTextField extends TextField {
    public NumericTextField(String label, String initialValue) {
	// Holds at most five characters.
	super(label, initialValue, 5, TextField.NUMERIC);
    }
    public final void setPosition(int position) {
	    super.setString("" + position);
    }
    /**
     * Returns -1 for empty or unparseable text, so that cannot be told apart from a typed -1.
     */
    public final int getIntValue() {
	int retval = -1;
	String content = super.getString().trim();
	if (content.length() > 0) {
	    try {
		retval = Integer.parseInt(content);
	    } catch (Exception e) {
	    }
	}
	return retval;
    }
}

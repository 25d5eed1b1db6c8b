/*
 * A final TextField subclass whose constructor passes its four arguments straight through.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class TextInput extends TextField{
	
	public TextInput(String label, String text, int maxSize, int constraints) {
		super(label, text, maxSize, constraints);
	}
}

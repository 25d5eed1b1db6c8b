/*
 * Reports whether a field is required, plus upgrade and hint texts.
 */
package unnamed;

public interface FormField {


  public abstract boolean isRequired();

  public abstract String getUpgradeMessage();

  public abstract String getHint();

}

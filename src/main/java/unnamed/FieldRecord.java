package unnamed;

/**
 * The fields of a licence registration request.
 */
public final class FieldRecord {
	public String key;
	public String value;
	public String format;
	public String title;
	public String description;
	public String platform;
	/**
	 * Every field starts as null; length is an Integer so it can stay unset.
	 */
	public Integer length;
}

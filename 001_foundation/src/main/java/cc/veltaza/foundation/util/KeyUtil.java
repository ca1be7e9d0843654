package cc.veltaza.foundation.util;

public class KeyUtil {
	/**
	 * The id as the API gives it out.
	 */
	public static String toString(Integer id) {
		return id == null ? null : id.toString();
	}
}

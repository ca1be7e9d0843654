package cc.veltaza.foundation.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

public class UrlUtil {
	/**
	 * Adds name=value to the query, after "?" or "&" as the URL needs.
	 */
	public static String addParameter(String url, String name, String value) {
		try {
			String separator = StringUtils.contains(url, "?") ? "&" : "?";
			return StringUtils.defaultString(url) + separator + name + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

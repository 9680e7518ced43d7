/*
 * Plain mutable holder for one result's fields; nothing is validated, and unset numbers default to
 * zero.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public final class ResultItem {
	public String url;
	public String title;
	public String summary;
	public List<ResultLink> links;
	public long lastModified;
	public Map<String, String> headers;
	public ResultSource source;
	public int retries, priority, flags;

}

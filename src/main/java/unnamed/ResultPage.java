/*
 * Mutable holder for one page of ResultItem entries, with paging counts and a next-page token.
 */
package unnamed;

import java.util.List;

public final class ResultPage {

	public int pageNumber;
	public int pageSize;
	public int totalCount;
	public List<ResultItem> items;
	public String nextToken;

}

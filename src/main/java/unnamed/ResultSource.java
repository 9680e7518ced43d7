package unnamed;

/**
 * Where a ResultItem came from. Nothing in the app reads its parts yet.
 */
public final class ResultSource {
}

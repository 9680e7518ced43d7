package unnamed;

/**
 * One link of a ResultItem. Nothing in the app reads its parts yet.
 */
public final class ResultLink {
}

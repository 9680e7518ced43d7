/*
 * The one callback through which TrackTags.load delivers a file's tags.
 */
package unnamed;

public interface TrackTagsListener {
    /**
     * Called on the main thread; tags is null when the file has no ID3v2 tag.
     */
    void onTagsLoaded(TrackTags tags);
}

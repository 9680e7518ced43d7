package com.mivorio.dev483435.app956671;

import unnamed.TrackTags;
import unnamed.TrackTagsListener;

/**
 * Fills the track-info fields from the loaded tags and then opens the track-info dialog.
 */
final class Podcast36750$16
  implements TrackTagsListener
{
  final Podcast36750 podcast;
  final AudioItem item;
  
  Podcast36750$16(Podcast36750 paramPodcast36750, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast36750;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTagsLoaded(TrackTags paramTags)
  {
    this.podcast.removeDialog(3);
    Podcast36750.access$5500(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    // Without tags, artist, album and year are set to empty strings, so values from a previous
    // track do not carry over.
    if (paramTags != null)
    {
      this.podcast.trackInfoArtist = paramTags.artist;
      this.podcast.trackInfoAlbum = paramTags.album;
      this.podcast.trackInfoYear = paramTags.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    // Always empty for these items.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast36750.access$5300(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast36750.access$5800(this.podcast);
    this.podcast.showDialog(2);
  }
}

package com.mivorio.dev483435.app956671;

/**
 * Shows the track-info dialog with only title and description. Artist, album, year and shoutcast
 * are left empty, the same fields as a null-tag result.
 */
final class Podcast36750$17
  implements Runnable
{
  final Podcast36750 podcast;
  final AudioItem item;
  
  Podcast36750$17(Podcast36750 paramPodcast36750, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast36750;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast36750.access$5500(this.podcast);
    Podcast36750.access$5800(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast36750.access$5300(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}

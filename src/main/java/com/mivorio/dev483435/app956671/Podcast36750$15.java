package com.mivorio.dev483435.app956671;

import unnamed.HtmlParser;
import unnamed.ParseResult;

/**
 * Parse callback for one item's HTML. Results are handed back to the podcast.
 */
final class Podcast36750$15
  implements HtmlParser.Listener
{
  final Podcast36750 podcast;
  final AudioItem item;
  
  Podcast36750$15(Podcast36750 paramPodcast36750, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast36750;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onParsed(ParseResult paramResult)
  {
    Podcast36750.access$4000(this.podcast, this.item, paramResult);
  }
  
  @Override
  public final void onParseError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.podcast.lastBadHtml = paramString;
    }
  }
}

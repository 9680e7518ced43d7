package com.mivorio.dev483435.app956671;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast from a string resource.
 */
final class Podcast36750$18
  implements Runnable
{
  final Podcast36750 podcast;
  
  Podcast36750$18(Podcast36750 paramPodcast36750)
  {
    this.podcast = paramPodcast36750;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, 2131558745, 1).show();
  }
}

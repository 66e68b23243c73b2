/*
 * The Qur'an tab: surah list, reader and murottal audio.
 */
package id.talnofen;

import android.content.Context;
import android.media.MediaPlayer;

public final class Quran {
  private Quran() {}

  /** Application context for audio and notifications outside an activity. */
  static Context appCtx;
  static MediaPlayer player;

  /** Stops and releases the murottal player, if one plays. */
  static synchronized void stopAudio() {
    if (player == null) return;
    try { player.stop(); } catch (Exception ignored) {}
    player.release();
    player = null;
  }
}

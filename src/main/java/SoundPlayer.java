import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
    implements PlayerListener {

  private static int playMode; // player mode
  private static final int PLAY_ONCE = 1, PLAY_LOOP = -1;

  private static int flags; // additional option flags in high nibble
                            // player processing option flags in low nibble
  private static final int OPT_B2B = 128, OPT_PREFETCH_ONCE = 32,
      OPT_PREFETCH_START = 16,
      OPT_PREFETCH = 8, OPT_THREADED = 4, OPT_PRELOAD_PREFETCH = 2;

  private static boolean pending = false; // a sound is waiting to play

  private Player[] players; // list of player objects

  private static Player currentPlayer; // pointer to the current, active player

  private static byte[] soundIds; // sound file ids by order as defined in map
  private static byte[] soundTypes; // types of sound files in this map

  // sound type constants (for audio player)
  private static final int FORMAT_TONE = 3,
      FORMAT_RTTL = 4,
      FORMAT_NUVOTUNE = 5,
      FORMAT_MIDI = 6,
      FORMAT_WAV = 7,
      FORMAT_MP3 = 8,
      FORMAT_AMR = 9;

  private static byte soundCount, typeCount;

  private static String mimeType = "0"; // mime type of the current sound file

  private int currentIndex = -1; // current sound index
  private int prefetchedIndex = -1; // prefetched index

  public static int volume = 100; // volume setting (0 - 100)

  private static int masterVolume = 100; // master volume

  private static boolean playing = false;
  private static long lastStartTime = 0;

  private static boolean restartPending = false; // prevent on-the-fly restarts

  /**
   * Constructor
   */
  public SoundPlayer() {
    InputStream in;
    try {

      // read the sound map (s.map => sound definitions)
      in = Util.openResource("/s.map");
      // The map is read as a count byte, that many sound ids, another count byte, then that many
      // type bytes. Counts are cast to byte, so they must stay within 0 to 127. A count that comes
      // back negative, including -1 at end of stream, throws at the array allocation and lands in
      // the catch.
      soundIds = new byte[soundCount = (byte)in.read()]; // number of sounds in
                                                         // map
      for (int i = 0; i < soundCount; i++) {
        soundIds[i] = (byte)in.read(); // fill in the sound file ids in order
                                       // given
      }
      soundTypes = new byte[typeCount = (byte)in.read()];
      for (int i = 0; i < typeCount; i++) {
        soundTypes[i] = (byte)in.read(); // fill in the sound file types
      }

      in.close();

    }
    catch (Exception e) {
      // Any read failure leaves players null and skips setting playMode and volume.
      return;
    }

    // One sampled format anywhere in the map is enough to switch the whole map to a single
    // on-demand player and drop prefetching.
    for (int i = 0; i < typeCount; i++) {
      if (soundTypes[i] == FORMAT_WAV || soundTypes[i] == FORMAT_MP3 ||
          soundTypes[i] == FORMAT_AMR) {
        flags |= OPT_B2B; // use back-to-back sounds
        flags &= ~OPT_PREFETCH; // cancel prefetches
        break;
      }
    }

    // preload, preadjust and/or prefetch sounds
    if ( (flags & OPT_B2B) == 0) { // back-to-back support disabled
      // preload all sounds
      players = new Player[typeCount];
      System.err.println("preload all sounds");
      int i;
      for (i = 0; i < typeCount; ++i) {
        selectMimeType(i);
        try {

          // get the contents of the sound file
          in = Util.openResource("/" + Integer.toString(i));
          players[i] = Manager.createPlayer(in, mimeType);
          players[i].realize();
          players[i].addPlayerListener(CGame.playerListener);
          if ( (flags & OPT_PRELOAD_PREFETCH) != 0) {
            players[i].prefetch(); // if requested, prefetch the resources
                                   // required to play each sound effect and
                                   // store it in the instance itself
          }

        }
        catch (Exception e) {
          Util.log(
              "SoundPlayer createPlayer/realize error");
          Util.log(
              "SoundPlayer createPlayer/realize error\n" +
              e.toString());
          // Preloading stops at the first failure. The players left null are skipped by the null
          // check in playSound.
          return;
        }
      } // end for
      System.err.println("preload all sounds done");
    } // end if

    playMode = Util.playMode; // default to mode specified
    setVolume(100);

  } // end ctor

  /**
   * Set the master volume
   * @param volume int
   */
  public static void setMasterVolume(int volume) {
    masterVolume = volume;
    if (volume > 100) {
      masterVolume = 100;
    }
    else if (masterVolume < 0) {
      masterVolume = 0;
    }
    try {
      VolumeControl vol;
      // no player is referenced here, so the call throws and is ignored
      vol = (VolumeControl) ( (Player) null).getControl("VolumeControl");
      if (vol != null) {
        vol.setLevel(masterVolume);
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Get master volume
   * @return int
   */
  public static int getMasterVolume() {
    return masterVolume;
  }

  /**
   * Stop playback; no player is referenced here, so the call
   * throws and is ignored.
   */
  public static void stopPlayback() {
    try {
      ( (Player) null).stop();
    }
    catch (Exception e) {
    }
  }

  /**
   * Resume playback; no player is referenced here, so the call
   * throws and is ignored.
   */
  public static void resumePlayback() {
    try {
      ( (Player) null).start();
    }
    catch (Exception e) {
    }
  }

  /**
   * Stop and deallocate; no player is referenced here, so the first
   * call throws and the rest is skipped.
   */
  public static void release() {
    try {
      ( (Player) null).stop();
      Thread.yield(); // let the player finish processing previous command
      ( (Player) null).deallocate();
    }
    catch (Exception e) {
    }
  }

  /**
   * Convert a given sound type string id (stored in soundTypes) into
   * a mime type in a private static, self-updating class variable.
   * @param id int
   */
  private static void selectMimeType(int id) {
    switch (soundTypes[id]) {
      case FORMAT_MIDI:
        mimeType = "audio/midi";
        break;
      case FORMAT_MP3:
        mimeType = "audio/mpeg";
        break;
      case FORMAT_WAV:
        mimeType = "audio/x-wav";
        break;
      case FORMAT_TONE:
        mimeType = "audio/x-tone";
        break;
      case FORMAT_RTTL:
        break;
      case FORMAT_AMR:
        mimeType = "audio/amr";
        break;
      case FORMAT_NUVOTUNE:
      default:
        break;
    }
  }

  public static boolean isPlaying() {

    if (currentPlayer != null) {
      try {
        int state = currentPlayer.getState();
        if (state == Player.STARTED) { // silent update
          playing = true;
        }
      }
      catch (Exception e) {
      }
    }

    if (playing) {
      if (playMode == PLAY_ONCE) {

        // in case we're stuck on playing forever, check
        // with real-time query of player when the system
        // time exceeds the last start time by 1 second
        long tstamp = System.currentTimeMillis();
        // Within the first second the flag set by playSound is trusted, because the player may not
        // have reported STARTED yet.
        if (tstamp - lastStartTime > 1000) {
          try {
            int state = currentPlayer.getState();
            if (state != Player.STARTED) {
              playing = false;
            }
          }
          catch (Exception e) {
            // This also covers currentPlayer being null.
            playing = false; // the player can no longer be queried
          }
        }

      }
    }

    return playing;
  } // end sound playing query

  // callback notification
  public final void playerUpdate(Player player, String event, Object obj) {
    // Events are compared by reference to the listener constants. END_OF_MEDIA is ignored while a
    // restart is pending, so the end of the stopped sound cannot clear the flag for the new one.
    if (event == PlayerListener.END_OF_MEDIA) {
      if (!restartPending && playMode == PLAY_ONCE) {
        playing = false;
      }
    }
    else if (event == PlayerListener.STARTED) {
      // A real start clears the restart guard and restamps the time used by the one-second check
      // in isPlaying.
      restartPending = false;
      playing = true;
      lastStartTime = System.currentTimeMillis();
    }
  } // end playerUpdate()

  /**
   * Prepare/start playing the given sound
   * @param id int
   */
  public final void playSound(int id) {

    if (typeCount == 0) { // no sounds to play
      return;
    }
    else if (id >= soundCount) { // provided id is invalid
      return; // do nothing
    }

    // While a threaded request is pending, new requests are dropped, not queued, until startSound
    // clears pending.
    if (pending) { // previous threaded request still pending
      return;
    }

    // a negative index only stops the currently playing sound
    if (id < 0) {
      if (currentIndex >= 0) {
        stopSound();
      }
      return;
    }

    // Sound ids map through soundIds to a file and type index. The byte can be negative, hence the
    // range check below.
    byte serial = soundIds[id]; // serial sound id

    if (serial < 0 || serial >= typeCount) {
      return; // invalid sound file resource provided
    }

    // we've reached the point where we expect to have a sound
    // ready to play (originating from the list of preloaded
    // sounds when back-to-back support is not enabled, and in
    // the currentPlayer when it is enabled)

    if ( (flags & OPT_B2B) == 0) {
      // back-to-back stuff is disabled, so no need to do the
      // same checks for parameterized cases when there should
      // be an audio player already active and pointed at
      if (players == null) { // no sounds loaded in the current map
        return;
      }
      if (players[serial] == null) { // failed to load this sound in the map
        return;
      }
    }

    if (currentPlayer != null) { // reset currently active player

      stopAndRewind(currentPlayer);

      if ( (flags & OPT_B2B) != 0) {
        // When the same sound is requested again, the player is only stopped and rewound.
        // startSound then skips recreating it because id equals currentIndex.
        if (serial != currentIndex) { // if previous sound is the same, reuse
          try {
            currentPlayer.close();
            currentPlayer = null;
            currentIndex = -1;
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      else if (flags >= OPT_PREFETCH_ONCE) {
        stopSound();
               if ( (flags & OPT_PREFETCH_ONCE) != 0) {
                 if (prefetchedIndex != serial) {
                   // prefetched sound has changed,
                   // so deallocate the existing one before prefetching other
                   // sounds, and also clear currentIndex, so that a player
                   // can be recreated.
                   try {
                     if (currentPlayer != null) {
                       currentPlayer.deallocate();
                     }
                     currentIndex = -1;
                   }
                   catch (Exception e) {
                   }
                 }
               }

      }
    }

    // set the current playing state
    if ( (flags & OPT_THREADED) == 0) {
      // Without threading, isPlaying reports true at once. With threading it waits for the STARTED
      // event.
      playing = true;
    }
    // Set before starting, so an END_OF_MEDIA from the previous run is ignored.
    restartPending = true;
    lastStartTime = System.currentTimeMillis(); // record start time now

    if ( (flags & OPT_THREADED) == 0) { // threading disabled
      startSound(serial);
    }
    else { // spawn a thread to play the sound
      // Set before the thread starts, so a call arriving while the thread runs is dropped.
      pending = true; // set to true before starting the thread
      SoundThread soundThread = new SoundThread(serial, this);
      soundThread.start();
    }
  }

  /**
   * Initialize the sound id-th sound
   */
  public final void startSound(int id) {
    try {
      if ( (flags & OPT_B2B) != 0) { // define single, unparameterized player

        stopAndRewind(currentPlayer);

        if (id != currentIndex) {
          // look up the sound file, set mimeType, then create and
          // realize a new player for it
          try {
            if (currentPlayer != null) {
              currentPlayer.close();
              currentPlayer.deallocate();
              currentPlayer = null;
            }
          }
          catch (Exception e) {
          }
          selectMimeType(id);
          InputStream in;

          in = Util.openResource("/" + Integer.toString(id));
          currentPlayer = Manager.createPlayer(in, mimeType);

          if (currentPlayer == null) {
            playing = false;
            return;
          }

          currentPlayer.realize();
        }

      }
      else {
        currentPlayer = players[id];
      }

      if (currentPlayer == null) { // no sound to play
        playing = false;
        return;
      }

      currentPlayer.addPlayerListener(CGame.playerListener); // game listener
      currentPlayer.addPlayerListener(this);
      if ( (flags & OPT_PREFETCH_START) != 0) {
        // Prefetch happens only when the sound differs from the last prefetched one.
        // prefetchedIndex is kept across all sounds.
        if (prefetchedIndex != id) {
          currentPlayer.prefetch();
          prefetchedIndex = id;
        }
      }
      // if possible, adjust sound level
      VolumeControl vol;
      // Volume is applied only here, at start. setVolume does not change a sound that is already
      // playing.
      vol = (VolumeControl) (currentPlayer.getControl("VolumeControl"));
      if (vol != null) {
        vol.setLevel(volume);
      }

      // play the file
      playMode = Util.playMode; // (reading latest player mode)
      if (playMode == PLAY_LOOP) {
        // Looping is done as 50000 repeats rather than -1. After this, playMode equals neither
        // PLAY_ONCE nor PLAY_LOOP, so the once-only checks in isPlaying and playerUpdate stay off.
        playMode = 50000;
      }

      currentPlayer.setLoopCount(playMode);
      try {
        // Some players cannot seek. That failure is ignored so that start still runs.
        currentPlayer.setMediaTime(0);
      }
      catch (Exception e) {
      }
      currentPlayer.start();
      currentIndex = id; // update current index

    }
    catch (Exception e) {
      playing = false;
      e.printStackTrace();
    }

    // Reached even when starting throws, so a failed threaded request does not block later ones.
    pending = false; // we have processed the pending request (which may have
                     // been ignored anyway)
  }

  /**
   * Stop sound currently being played by current player
   */
  public final void stopSound() {
    try {
      stopAndRewind(currentPlayer);
      currentIndex = -1;
    }
    catch (Exception e) {
    }
  }

  /**
   * Accepts null and swallows every exception, so callers need no checks of their own.
   */
  private static void stopAndRewind(Player player) {
    try {
      if (player != null) {
        player.stop();
        player.setMediaTime(0); // rewind
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Stop and rewind all players
   */
  public final void stopAll() {
    stopAndRewind(currentPlayer);
    if (players == null) {
      return;
    }
    // players has typeCount entries whenever it is non-null.
    for (int i = 0; i < typeCount; ++i) {
      stopAndRewind(players[i]);
    }
  }

  /**
   * Set the playback volume
   *
   * @param vol
   *            the volume level, clamped to 0 - 100
   */
  public static void setVolume(int vol) {
    // Clamped, e.g. 150 becomes 100 and -5 becomes 0.
    volume = vol;
    if (volume > 100) {
      volume = 100;
    }
    else if (volume < 0) {
      volume = 0;
    }
  }

  /**
   * Get the current settings of the sound player
   */
  public static int getFlags() {
    return flags;
  }

  /**
   * Update the settings of the sound player
   */
  public static void setFlags(int newFlags) {
    flags = newFlags;
  }

  /**
   * Close the current player and all preloaded players
   */
  public final void closeSounds() {
    try {
      if (currentPlayer != null) {
        currentPlayer.close();
        currentPlayer = null;
      }
    }
    catch (Exception e) {
    }
    if (players == null) {
      return;
    }
    try {
      for (int i = 0; i < players.length; i++) {
        if (players[i] != null) {
          players[i].close();
          players[i] = null;
        }
      }
    }
    catch (Exception e) {
      Util.log(
          "FAILURE in SoundPlayer.closeSounds()");
    }
  }

} // end class

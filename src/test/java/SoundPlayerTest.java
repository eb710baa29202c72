import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import org.junit.Before;
import org.junit.Test;

public class SoundPlayerTest {
  private final List<String> events = new Vector<>();
  private final List<Player> players = new Vector<>();

  @Before
  public void setUp() {
    TestHost.rms();
    // These are static, so each test resets the flags and playMode.
    SoundPlayer.setFlags(0);
    Util.playMode = 1;
    CGame.playerListener = (player, event, data) -> {
      players.add(player);
      events.add(event);
    };
  }

  // A map of two WAV sounds, sound 0 being file 1; file 0 is no sound at all.
  private SoundPlayer wavMap() throws Exception {
    TestHost.save("s.map", new byte[] {2, 1, 0, 2, 7, 7});
    TestHost.save("0", new byte[] {1, 2, 3});
    TestHost.save("1", EngineTest.tone());
    return new SoundPlayer();
  }

  private void playsToTheEnd() throws Exception {
    EngineTest.waitFor(() -> events.contains(PlayerListener.END_OF_MEDIA));
    events.clear();
  }

  // WAV sounds play back-to-back from the file that the map names for them.
  @Test
  public void wavSoundPlaysItsMappedFile() throws Exception {
    SoundPlayer sound = wavMap();
    sound.playSound(0);
    assertTrue(SoundPlayer.isPlaying());
    playsToTheEnd();
  }

  // An id out of range is ignored; a negative id stops the sound (here a looping one); the
  // threaded flag plays through SoundThread; the volume is clamped to 0..100.
  @Test
  public void playSoundRules() throws Exception {
    SoundPlayer sound = wavMap();
    // The map holds two sounds, so id 2 plays nothing.
    sound.playSound(2);
    Util.playMode = -1;
    sound.playSound(0);
    // No event arrives within 400 ms while playMode is -1; END_OF_MEDIA is awaited only after
    // playSound(-1).
    Thread.sleep(400);
    assertTrue(events.isEmpty());
    sound.playSound(-1);
    playsToTheEnd();
    Util.playMode = 1;
    // OR keeps the other flags and adds 4.
    SoundPlayer.setFlags(SoundPlayer.getFlags() | 4);
    sound.playSound(0);
    playsToTheEnd();
    SoundPlayer.setVolume(150);
    assertEquals(100, SoundPlayer.volume);
    SoundPlayer.setVolume(-5);
    assertEquals(0, SoundPlayer.volume);
  }

  // A MIDI-only map preloads its players, which play until closeSounds closes them.
  @Test
  public void midiMapPreloadsPlayers() throws Exception {
    Sequence sequence = new Sequence(Sequence.PPQ, 24);
    Track track = sequence.createTrack();
    // At 24 ticks a beat the note lasts 12 ticks, half a beat, so playback ends quickly.
    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 12));
    ByteArrayOutputStream midi = new ByteArrayOutputStream();
    MidiSystem.write(sequence, 0, midi);
    TestHost.save("s.map", new byte[] {1, 0, 1, 6});
    TestHost.save("0", midi.toByteArray());
    SoundPlayer sound = new SoundPlayer();
    assertEquals(0, SoundPlayer.getFlags() & 128);
    sound.playSound(0);
    playsToTheEnd();
    sound.closeSounds();
    // players.get(0) is the first player the listener reported.
    assertEquals(Player.CLOSED, players.get(0).getState());
  }
}

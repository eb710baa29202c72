// Starts one sound away from the game thread.
final class SoundThread extends Thread {
  private final int id;
  private final SoundPlayer player;

  SoundThread(int id, SoundPlayer player) {
    this.id = id;
    this.player = player;
  }

  // Plays the sound.
  public void run() {
    player.startSound(id);
  }
}

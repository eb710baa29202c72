// A message on screen until a given time.
final class TransientItem {
  public String text;
  public long until;
  public boolean expired;
}

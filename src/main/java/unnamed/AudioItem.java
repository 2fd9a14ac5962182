package unnamed;

// One entry of the bubble's list, as read from the cfg's "items".
public final class AudioItem {
  public final int id;
  public final String name;
  public final String path;

  public AudioItem(int id, String name, String path) {
    this.id = id;
    this.name = name;
    this.path = path;
  }
}

package elreren.net;

/**
 * Receives the multicast messages a MulticastServer hears.
 */
public interface MulticastEventListener {
  public void received(MulticastEvent me_);
}

package app.events;

public interface EventBinder {

  /**
   * Returns a handler for events.
   * @param scopeName name of the scope
   * @param eventClazz event payload class
   * @param eventOptions event options
   * @param eventFilter event filter
   * @return handler for events
   */
  EventHandler bind(String scopeName, Class eventClazz, EventOptions eventOptions,
                    EventFilter eventFilter);
}

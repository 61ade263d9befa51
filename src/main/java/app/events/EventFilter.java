package app.events;

/** Filter an EventBinder receives when it binds a handler. */
public interface EventFilter {
}

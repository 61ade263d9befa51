package app.events;

/** Options an EventBinder receives when it binds a handler. */
public interface EventOptions {
}

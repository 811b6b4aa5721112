package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzf implements Publisher, Subscriber {

  /**
   * A map of event Type to ConcurrentHashMap of EventHandler to Executor.
   */
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap =
      new HashMap<>();

  /**
   * Executor used by subscribe calls that give none.
   */
  private final Executor defaultExecutor;

  /**
   * Non-null while events are held back; zza() sets it to null once, and after that publish
   * delivers directly.
   */
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  zzf(Executor defaultExecutor) {
    this.defaultExecutor = defaultExecutor;
  }

  /**
   * Queues the event while pending events are still held back; otherwise delivers it to every
   * subscribed handler on its executor.
   */
  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    // Checked and appended under the lock, so no event can be queued after zza() has taken the
    // queue.
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }
    // Delivery runs outside the lock; each handler runs on its own executor.
    for (Map.Entry<EventHandler<Object>, Executor> entry : handlersFor(event)) {
      entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
    }
  }

  @SuppressWarnings({"rawTypes", "unchecked"})
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> handlersFor(
      Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = handlerMap.get(event.getType());
    if (handlers == null) {
      return Collections.emptySet();
    }
    // A live ConcurrentHashMap view, so a subscribe or unsubscribe during iteration does not
    // throw.
    return handlers.entrySet();
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!handlerMap.containsKey(type)) {
      // Created on first subscribe for the type. Subscribing a handler again keeps one entry and
      // the latest executor.
      handlerMap.put(type, new ConcurrentHashMap<>());
    }
    handlerMap.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if (!handlerMap.containsKey(type)) {
      return;
    }
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlerMap.get(type);
    handlers.remove(handler);
    // Empty maps are dropped, so publish sees no entry for the type and gets an empty set.
    if (handlers.isEmpty()) {
      handlerMap.remove(type);
    }
  }

  /**
   * Stops queueing and publishes all events queued so far.
   */
  final void zza() {
    Queue<Event<?>> events = null;
    synchronized (this) {
      if (pendingEvents != null) {
        // The queue is taken under the lock and replayed outside it. With pendingEvents now null, each
        // replayed publish delivers directly, in queued order.
        events = pendingEvents;
        pendingEvents = null;
      }
    }
    if (events != null) {
      for (Event<?> event : events) {
        publish(event);
      }
    }
  }
}

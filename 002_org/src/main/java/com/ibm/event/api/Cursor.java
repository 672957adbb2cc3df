package com.ibm.event.api;

import com.ibm.event.api.proto.Message;
import com.ibm.event.api.proto.MessageType;

import java.util.NoSuchElementException;

/**
 * The replies of a {@link Query} in the order the server sends them, up to the last one.
 */
public class Cursor {
  private final Query query;
  private Message next;
  private boolean ended;

  Cursor(Query query) {
    this.query = query;
  }

  public boolean hasNext() throws InterruptedException {
    if (next == null && !ended) {
      next = query.take();
    }
    return next != null;
  }

  public Message next() throws InterruptedException {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    Message reply = next;
    next = null;
    ended = Query.isLast(reply);
    return reply;
  }

  public void close() {
    query.getClient().send(Message.newBuilder().setType(MessageType.CLOSE_CURSORS).setId(query.getId()));
  }
}

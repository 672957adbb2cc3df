package com.ibm.event.api;

import com.ibm.event.api.proto.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A request sent by a {@link Client} (a query or an echo) and the replies the server sends to it.
 * Its return code and message are those of the first reply.
 */
public class Query {
  private final Client client;
  private final long id;
  private final CountDownLatch answered = new CountDownLatch(1);
  private final BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
  private volatile Message first;

  Query(Client client, long id) {
    this.client = client;
    this.id = id;
  }

  // a reply without rows, or with an error status, is the last one of its request
  static boolean isLast(Message reply) {
    return reply.getStatus() != 0 || reply.getQueryReply().getRowCount() == 0L;
  }

  boolean add(Message reply) {
    if (first == null) {
      first = reply;
    }
    replies.add(reply);
    answered.countDown();
    return isLast(reply);
  }

  Message take() throws InterruptedException {
    return replies.take();
  }

  boolean await(long timeout, TimeUnit unit) throws InterruptedException {
    return answered.await(timeout, unit);
  }

  long getId() {
    return id;
  }

  Client getClient() {
    return client;
  }

  public void waitForReply() throws InterruptedException {
    answered.await();
  }

  public boolean isComplete() {
    return answered.getCount() == 0;
  }

  public int getErrorCode() {
    return first.getStatus();
  }

  public String getErrorMessage() {
    return first.getMessage();
  }

  public int getReturnCode() {
    return getErrorCode();
  }

  public String getReturnMessage() {
    return getErrorMessage();
  }

  public Cursor getCursor() {
    return new Cursor(this);
  }
}

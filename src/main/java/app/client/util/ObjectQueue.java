/*
 * A singly linked FIFO queue of arbitrary objects: enqueue links nodes at the tail, dequeue takes
 * from the head, and size picks each branch.
 */
package app.client.util;

public final class ObjectQueue {

  static class Node {
    Object value;
    Node next;
  }

  Node head = null;
  Node tail = null;
  int size = 0;

  public final boolean isEmpty() {
    if (size == 0) {
      return true;
    }
    return false;
  }

  public final void clear() {
    head = null;
    tail = null;
    size = 0;
    System.gc();
  }

  public final void enqueue(Object value) {
    Node node = null;
    
    node = new Node();
    node.value = value;
    node.next = null;

    if (size == 0) {
      head = node;
    } else {
      // With one element only head is set, so the second node becomes tail and is linked from
      // head.
      if (size == 1) {
        tail = node;
        head.next = tail;
      } else {
        tail.next = node;
        tail = node;
      }
    }
    size++;
  }

  public final Object dequeue() {
    if (size == 0) {
      // An empty queue returns null, just as a stored null value would.
      return null;
    } else {
      Object retValue = null;
      
      retValue = head.value;
      head = head.next;
      size--;
      return retValue;
    }
  }

}

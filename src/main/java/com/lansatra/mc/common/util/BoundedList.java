package com.lansatra.mc.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A list holding at most a given number of elements. Adding past that size
 * forgets the oldest element.
 * 
 * Iterators see the elements present when they were created, oldest first,
 * and may be used while other threads add to the list.
 * 
 * @param <T>
 *            the element type.
 */
public class BoundedList<T> implements Iterable<T> {

	/**
	 * A node's element and successor never change once it is linked in, so an
	 * iterator can walk the nodes it saw without holding the lock.
	 */
	private static class Node<T> {
		final T value;
		Node<T> next;

		Node(T value) {
			this.value = value;
		}
	}

	private final int maxSize;
	private Node<T> first;
	private Node<T> last;
	private int size;

	/**
	 * Constructor.
	 * 
	 * @param maxSize
	 *            the number of elements kept.
	 */
	public BoundedList(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Adds an element, forgetting the oldest one if the list is full.
	 * 
	 * @param element
	 *            the element to add.
	 */
	public synchronized void add(T element) {
		Node<T> node = new Node<T>(element);
		if (last == null) {
			first = node;
		} else {
			last.next = node;
		}
		last = node;
		size++;
		while (size > maxSize) {
			first = first.next;
			size--;
		}
		if (first == null) {
			last = null;
		}
	}

	/**
	 * Removes all elements.
	 */
	public synchronized void clear() {
		first = null;
		last = null;
		size = 0;
	}

	/**
	 * Returns an iterator over the elements held now, oldest first.
	 * 
	 * @return the iterator.
	 */
	@Override
	public Iterator<T> iterator() {
		final Node<T> start;
		final int count;
		synchronized (this) {
			start = first;
			count = size;
		}
		return new Iterator<T>() {
			private Node<T> current = start;
			private int remaining = count;

			@Override
			public boolean hasNext() {
				return remaining > 0;
			}

			@Override
			public T next() {
				if (remaining <= 0) {
					throw new NoSuchElementException();
				}
				T value = current.value;
				remaining--;
				current = remaining > 0 ? current.next : null;
				return value;
			}
		};
	}
}

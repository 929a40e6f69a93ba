/*
 * LIFO stack on an ArrayList: push appends, pop removes the last item, and pop on an empty stack
 * throws IndexOutOfBoundsException.
 */
package org.misarel;

import java.util.ArrayList;

public class ArrayStack<T> {
	
	private ArrayList<T> stack;

	public ArrayStack(int capacity) {
		stack = new ArrayList<T>(capacity);
	}
	
	public void push(T item) {
		stack.add(item);
	}
	
	public T pop() {
		return stack.remove(stack.size()-1);
	}
	
	public boolean isEmpty() {
		return stack.isEmpty();
	}

}

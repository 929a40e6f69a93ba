package org.misarel;

import java.util.ArrayList;

public class ArrayStack<T> {
	
	/**
	 * The list end is the stack top.
	 */
	private ArrayList<T> div;

	public ArrayStack(int capacity) {
		div = new ArrayList<T>(capacity);
	}
	
	public void push(T item) {
		div.add(item);
	}
	
	public T pop() {
		// Throws when the stack is empty.
		return div.remove(div.size()-1);
	}
	
	public boolean isEmpty() {
		return div.isEmpty();
	}

}

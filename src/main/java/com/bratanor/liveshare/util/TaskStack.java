/*
 * Keeps tab marks newest first: push adds at the head, top reads the head without removing it, and
 * duplicates are kept.
 */
package com.bratanor.liveshare.util;

import java.util.LinkedList;

/**
 * 桌面已打开的标签页记录，top() 为当前页，空时为 null
 */
public class TaskStack {

	private LinkedList<String> stack = new LinkedList<String>();

	public TaskStack() {
	}

	public void push(String mark) {
		stack.addFirst(mark);
	}

	public String top() {
		return stack.peekFirst();
	}

	public void clear() {
		stack.clear();
	}
}

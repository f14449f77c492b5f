/*
 * Keeps a separate stack of actions for each thread through a ThreadLocal, so a push in one thread
 * never shows in another.
 */
package com.arjuna.JavaArjunaLite.Thread;

import com.arjuna.JavaArjunaLite.Atomic.BasicAction;

import java.util.Stack;

/**
 * The actions each thread works in, innermost on top.
 */

public class ThreadActionData
    {
    public static void pushAction (BasicAction action)
	{
	actions.get().push(action);
	}

    public static BasicAction popAction ()
	{
	Stack<BasicAction> stack = actions.get();

	// An empty stack yields null rather than an EmptyStackException.
	return (stack.isEmpty() ? null : stack.pop());
	}

    private static final ThreadLocal<Stack<BasicAction>> actions = ThreadLocal.withInitial(Stack::new);
    }

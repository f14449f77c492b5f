/*
 * A Uid-searchable stack stored in a Vector, where the newest element sits at the highest index.
 * Every method is synchronized on the list, so a scan in lookFor or remove never overlaps a push
 * or pop.
 */
package com.arjuna.JavaGandiva.Template;

import com.arjuna.JavaGandiva.Common.Uid;

import java.util.Vector;

/**
 * A list of elements with Uids: a stack (push, head, orderedPop) that can
 * also be searched by Uid, oldest element first.
 */

public class SimpleUidList
    {
    public synchronized void push (ListElement element)
	{
	_elements.addElement(element);
	}

    /**
     * Returns the last element pushed without removing it, or null when the list is empty.
     */
    public synchronized ListElement head ()
	{
	return (_elements.isEmpty() ? null : _elements.lastElement());
	}

    public synchronized ListElement orderedPop ()
	{
	return (_elements.isEmpty() ? null : _elements.remove(_elements.size() - 1));
	}

    public synchronized int size ()
	{
	return _elements.size();
	}

    /**
     * Scans from index 0 and returns the first match. The id must be non-null because equals is
     * called on it.
     */
    public synchronized ListElement lookFor (Uid id)
	{
	for (ListElement element : _elements)
	    {
	    if (id.equals(element.get_uid()))
		return element;
	    }

	return null;
	}

    /**
     * Matches by identity, not by Uid, and removes only the first occurrence. An element that
     * isn't in the list leaves the list unchanged.
     */
    public synchronized void remove (ListElement element)
	{
	for (int i = 0; i < _elements.size(); i++)
	    {
	    if (_elements.elementAt(i) == element)
		{
		_elements.removeElementAt(i);
		return;
		}
	    }
	}

    private final Vector<ListElement> _elements = new Vector<ListElement>();
    }

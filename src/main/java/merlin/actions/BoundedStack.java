package merlin.actions;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A stack that holds at most a given number of items: pushing onto a full
 * stack drops the oldest item.
 */
public class BoundedStack<T>
{
    private final int d_max;
    private final Deque<T> d_items = new ArrayDeque<>();

    public BoundedStack(int max)
    {
        d_max = max;
    }

    public void push(T item)
    {
        d_items.addFirst(item);
        while (d_items.size() > d_max)
            d_items.removeLast();
    }

    public T pop()
    {
        return d_items.removeFirst();
    }

    public T peek()
    {
        return d_items.peekFirst();
    }

    public int size()
    {
        return d_items.size();
    }

    public void clear()
    {
        d_items.clear();
    }
}

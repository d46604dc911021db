/*
 * Keeps an ordered list of object references in an array that doubles when full. Items 0 to
 * count-1 are live, and the slots past count hold null.
 */
package ralrarex.android.data;

/**
 * 可增长的对象数组, count 个有效项在 items 的前部
 */
public final class ChunkList
{
	public int count;
	public Object[] items = new Object[8];

	public final void add(Object o)
	{
		insert(o, this.count);
	}

	/** Inserts o at index, moving the later items up. **/
	public final void insert(Object o, int index)
	{
		if (this.count == this.items.length)
		{
			Object[] grown = new Object[this.items.length * 2];
			System.arraycopy(this.items, 0, grown, 0, this.count);
			this.items = grown;
		}
		// Shifts items index to count-1 up one slot. When index equals count the copy length is
		// zero, which is how add appends.
		System.arraycopy(this.items, index, this.items, index + 1, this.count - index);
		this.items[index] = o;
		this.count++;
	}

	public final int indexOf(Object o)
	{
		for (int i = 0; i < this.count; i++)
		{
			// Matches by identity, not equals, so an equal but distinct object gives -1.
			if (this.items[i] == o)
			{
				return i;
			}
		}
		return -1;
	}

	public final Object remove(int index)
	{
		Object o = this.items[index];
		System.arraycopy(this.items, index + 1, this.items, index, this.count - index - 1);
		// Nulls the vacated last slot so the array keeps no reference to the removed item.
		this.items[--this.count] = null;
		return o;
	}

	/** @return the last item, or null when empty **/
	public final Object last()
	{
		return this.count == 0 ? null : this.items[this.count - 1];
	}

	public final void clear()
	{
		for (int i = 0; i < this.count; i++)
		{
			this.items[i] = null;
		}
		this.count = 0;
	}
}

package IxtaTia;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks each row's state by index under one lock; indexes are reused but never removed except by
 * reset.
 */
class RowStateTracker 
{
	private static int IN_USE = 1;
	private static int IDLE = 2;
	private static int PENDING = 3;

	private Object lock = new Object();
	
	private List<Integer> rowStates;
	
	public RowStateTracker()
	{
		// Contains the state of each row.
		rowStates = new ArrayList<Integer>();
	}

	/** 
	 * Gets the list of rows that are marked pending and marks them idle.
	 */
	public ArrayList<String> takeMarkedRows()
	{
		ArrayList<String> res = new ArrayList<String>();
		synchronized (lock)
		{
			for(int ii=0; ii<rowStates.size(); ++ii)
			{
				// Comparing the boxed Integer to an int unboxes it, so values are compared, not
				// references.
				if (rowStates.get(ii) == PENDING)
				{
					res.add(StringUtils.toStringValue(ii));
					rowStates.set(ii, IDLE);
				}
			}
		}
		
		return res;
	}
	
	/** 
	 * Reuses the first pending row or adds a new one, and marks it in use.
	 */
	public int acquireRow()
	{
		int rowNumber = -1;
		
		synchronized (lock)
		{
			// Only PENDING rows are reused; IDLE rows stay reserved until reactivateRows.
			for(int ii=0; ii<rowStates.size(); ++ii)
			{
				if (rowStates.get(ii) == PENDING)
				{
					rowNumber = ii;
					break;
				}
			}
			
			// No pending row, so add a new one.
			if (rowNumber < 0)
			{
				rowStates.add(IN_USE);
				rowNumber = rowStates.size() - 1;
			}	
			else
			{
				rowStates.set(rowNumber, IN_USE);
			}
			
			return rowNumber;
		}
	}

	/** 
	 * Marks a row as pending.
	 * @throws SchemaException 
	 */
	public void markRowPending(int rowNumber) throws SchemaException
	{
		synchronized(lock)
		{
			// Only rows handed out by acquireRow may be marked.
			if (rowNumber < 0 || rowNumber >= rowStates.size())
			{
				throw ErrorFactory.create("RSBIterator", "Should not happen.");
			}
			
			rowStates.set(rowNumber, PENDING);
		}
	}
	
	/**
	 * Marks idle rows as pending again.
	 */
	public void reactivateRows()
	{
		synchronized (lock)
		{
			for(int ii=0; ii<rowStates.size(); ++ii)
			{
				if (rowStates.get(ii) == IDLE)
					rowStates.set(ii, PENDING);
			}
		}
	}

	public void reset()
	{
		synchronized (lock)
		{
			// Drops every row, so later acquireRow calls start again from index 0.
			rowStates = new ArrayList<Integer>();
		}
		
	}
}

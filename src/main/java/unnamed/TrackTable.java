/*
 * Stores one table's data: per-entry arrays for keys, starts, chapter lengths, flags and counts
 * sized once in the constructor; a row-per-entry grid with a parallel extra grid whose column
 * count grows as needed; and separately allocated audio block sizes and offsets. setCount for
 * entry 0 must run before any grid write, and allocateBlocks before any block accessor, or those
 * arrays are still null.
 */
package unnamed;

// -----------------------------------------
// This class represents a trackTable, which is mostly just an array of data, but
// it's helpful to encapsulate it.
// -----------------------------------------

public final class TrackTable
{
    public int size, audioOffset, audioSize, partFlag, partStart, titleBytes;
	public boolean ready;
    public int cursor, position;
	private int[] keys, starts, chapterLengths;   
	private short[] flags;      
    private int[] counts;        
	private int[][] grid, gridExtra;
	private int capacity;
	public int blockCount;       // number of audio blocks (section 10)
	private int[] blockSizes, blockOffsets;

	// -----------------------------------------
	// create a new trackTable
	// -----------------------------------------

	public TrackTable(int size)
	{
		this.size = size;
		this.keys = new int[size];
		this.starts = new int[size];
		this.chapterLengths = new int[size];
		this.flags = new short[size];
		this.counts = new int[size];

		this.ready = false;
		this.cursor = 0;
		this.position = 0;
		this.capacity = 0;
		this.blockCount = 0;
	}	

	// -----------------------------------------
	// set values in a track table
	// -----------------------------------------

	public final void setKey(int index, int value)
	{
		this.keys[index] = value;
	}

	public final void setStart(int index, int value)
	{
		this.starts[index] = value;
	}

	public final void setChapterLength(int index, int value)
	{
		this.chapterLengths[index] = value;
	}

	public final void setFlag(int index, short value)
	{
		this.flags[index] = value;
	}

	public final void setCount(int index, int value)
	{
		this.counts[index] = value;
		
		if (index == 0)
		{
			// Both grids are created here from entry 0's count, so a second setCount(0, ...)
			// discards every grid cell already stored.
			this.grid = new int[this.size][value];
			this.gridExtra = new int[this.size][value];
			this.capacity = value;
		}
	}
	
	public final void setGridCell(int index, int cell, int value, int count)
	{
		// Growth is checked only when cell 0 of a row is written. Rows below index are copied up
		// to the old capacity; row index and later rows start empty. Example: capacity 3,
		// setGridCell(2, 0, v, 5) rebuilds both grids at size by 5 and copies rows 0 and 1, three
		// cells each.
		if (cell == 0 && this.capacity < count)
		{
			// this row needs more cells than the grid holds, so increase the capacity
			
			int[][] oldGrid = this.grid;
			this.grid = new int[this.size][count];
			int[][] oldGridExtra = this.gridExtra;
			this.gridExtra = new int[this.size][count];
			for (int r=0; r<index; r++)
			{
				for (int c=0; c<this.capacity; c++)
				{
					this.grid[r][c] = oldGrid[r][c];
					this.gridExtra[r][c] = oldGridExtra[r][c];
				}
			}
			this.capacity = count;
		}
		
		this.grid[index][cell] = value;
	}
	
	public final void setGridExtra(int section, int cell, int value)
	{
		// No growth happens here, so cell must already be below the grid's capacity.
		this.gridExtra[section][cell] = value;
	}
	
	// -----------------------------------------
	// get values from a track table
	// -----------------------------------------

	public final int getKey(int index)
	{
		// Only the upper bound is checked; a negative index still throws
		// ArrayIndexOutOfBoundsException.
		if (index < this.size)
		{
			return this.keys[index];
		}
		else
		{
			return -1;
		}
	}

	public final int getStart(int index)
	{
		if (index < this.size)
		{
			return this.starts[index];
		}
		else
		{
			return -1;
		}
	}

	public final int getChapterLength(int index)
	{
		if (index < this.size)
		{
			return this.chapterLengths[index];
		}
		else
		{
			return -1;
		}
	}

	// -----------------------------------------
	// allocate, store, and retrieve the sizes and file offsets of the audio blocks
	// -----------------------------------------

	public final void allocateBlocks(int size)
	{
		// Reallocating replaces both block arrays, so all earlier sizes and offsets are lost.
		this.blockCount = size;
		this.blockSizes = new int[size];
		this.blockOffsets = new int[size];
	}

	public final void setBlockSize(int index, int data)
	{
		this.blockSizes[index] = data;
	}

	public final void setBlockOffset(int index, int data)
	{
		this.blockOffsets[index] = data;
	}

	public final int getBlockSize(int index)
	{
		// index must be below blockCount; there is no -1 fallback here.
		return this.blockSizes[index];
	}

	public final int getBlockOffset(int index)
	{
		return this.blockOffsets[index];
	}

}

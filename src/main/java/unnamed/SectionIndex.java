/*
 * Keeps section ids, offsets and sizes in three parallel arrays sized by the constructor, and can
 * reorder them together by ascending offset.
 */
package unnamed;

public final class SectionIndex
{

    public SectionIndex(SectionedFileReader owner, int i)
    {
        ids = new int[i];
        offsets = new int[i];
        sizes = new int[i];
    }

    public final boolean sortByOffset(int i)
    {
        // Entry 0 stays in place, and entries 1 to i-1 are sorted by ascending offset; all three
        // arrays are swapped together so each row stays intact.
        for(int j = 1; j < i - 1; j++)
        {
            int l = offsets[j];
            for(int k = j + 1; k < i; k++)
                if(offsets[k] < l)
                {
                    l = offsets[k];
                    int i1 = ids[j];
                    int j1 = offsets[j];
                    int k1 = sizes[j];
                    ids[j] = ids[k];
                    offsets[j] = offsets[k];
                    sizes[j] = sizes[k];
                    ids[k] = i1;
                    offsets[k] = j1;
                    sizes[k] = k1;
                }

        }

        return true;
    }

    public int[] ids;
    public int[] offsets;
    public int[] sizes;
}

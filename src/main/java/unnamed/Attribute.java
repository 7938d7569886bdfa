/*
 * Holds one text value; the constructor keeps only its second argument.
 */
package unnamed;

public final class Attribute
{

    public Attribute(int i, String s, String s1)
    {
        text = s;
    }

    public String text;
    private int defaultSize = 8;
}

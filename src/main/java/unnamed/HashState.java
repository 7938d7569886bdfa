/*
 * Holds four public, mutable int state words, which the constructor sets to all zeros or to a
 * fixed seed.
 */
package unnamed;

public final class HashState
{
 public int state0;
 public int state1;
 public int state2;
 public int state3;
 
 public HashState(boolean seeded)
 {
  if (!seeded)
  {
   state0 = 0;
   state1 = 0;
   state2 = 0;
   state3 = 0;
  }
  else
  {
   state0 = 1998671179;
   state1 = 426411981;
   state2 = 1375749629;
   state3 = 710006387;
  }
 }
}

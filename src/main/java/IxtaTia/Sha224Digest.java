/*
 * Sets up a SHA-224 digest on DigestBase: the constructor fixes the output length at 224 bits and
 * loads the starting state, and clone builds a new digest and copies the current state into it.
 */
package IxtaTia;

public class Sha224Digest extends DigestBase {
   public Sha224Digest() {
      super.digestBits = 224;
      this.initState();
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      Sha224Digest copy = new Sha224Digest();
      this.copyStateTo(copy);
      return copy;
   }

   @Override
   public void initState() {
      // The base reset runs first, so the eight words below overwrite whatever it left in state.
      super.initState();
      // SHA-224 initial hash values
      super.state[0] = -1056596264;
      super.state[1] = 914150663;
      super.state[2] = 812702999;
      super.state[3] = -150054599;
      super.state[4] = -4191439;
      super.state[5] = 1750603025;
      super.state[6] = 1694076839;
      super.state[7] = -1090891868;
   }
}

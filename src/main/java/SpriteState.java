/**
 * Plain mutable per-sprite record; frameIndex starts at -1, the others at defaults.
 */
public final class SpriteState {

   public short restFrame;
   public short frameIndex = -1;
   public int   trackX;
   public int   trackY;
   public boolean onScreen;
   public int   holdTimer;
   public boolean followsScroll;
}

/**
 * Plain holder for one sprite animation; frameIndex -1 means no frame chosen.
 */
public final class SpriteState {

   public short kind;
   public short frameIndex = -1;
   public int   startTime;
   public int   duration;
   public boolean looping;
   public int   repeat;
   public boolean done;
}

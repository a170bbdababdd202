/**
 * Plain mutable record of one role's id, stats, map position, facing, state, points, skills and
 * equipment.
 */
public final class ShopItemData {
   public short roleId;
   public int[] stats;
   public short x;
   public short y;
   public byte direction;
   public byte state;
   public short potentialPoints;
   public short skillPoints;
   public Skill[] skills;
   public Equipment[] equipment;
}

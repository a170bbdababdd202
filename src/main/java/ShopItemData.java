public final class ShopItemData {
   public short typeId;
   public int[] attributes;
   public short minLevel;
   public short maxLevel;
   public byte category;
   public byte quality;
   public short cost;
   public short stock;
   public Skill[] subItems;
   public Equipment[] components;
}

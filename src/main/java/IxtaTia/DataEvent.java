package IxtaTia;

/**
 * Data that arrived on a channel: type 0 is the channel's data, 1 its stderr (SSH extended data).
 */
final class DataEvent {
   /**
    * The array is kept as given, not copied; getData returns that same array.
    */
   private final byte[] data;
   private final int dataType;

   DataEvent(byte[] data, int dataType) {
      this.data = data;
      this.dataType = dataType;
   }

   public byte[] getData() {
      return this.data;
   }

   public int getDataType() {
      return this.dataType;
   }
}

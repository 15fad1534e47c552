package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Named, ordered list of fields, with helpers to read them in reverse order and to measure the
 * span they cover.
 */
public class ArborFieldMap implements Serializable {

   protected String name;
   protected List<ArborField> arborFields = new ArrayList<ArborField>();

   public void addField(ArborField arborField) {
      arborFields.add(arborField);
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public List<ArborField> getFields() {
      return arborFields;
   }
   
   /**
    * Returns a new list running from the last-added field to the first; the backing list is left
    * untouched.
    */
   public List<ArborField> getReversedFields() {
      List<ArborField> reverseFields = new ArrayList<ArborField>();
      for (int i = arborFields.size(); i > 0; i--) {
         reverseFields.add(arborFields.get(i - 1));
      }
      return reverseFields;
   }

   /*
    * returns the number of bytes declared by this field map.
    * 
    * @return The width of the field map in bytes
    */
   public Integer getByteWidth() {
      // Takes the highest stop and the lowest start over all fields, which need not be contiguous
      // or sorted; fields 0..1 and 4..7 give 7 - 0 + 1 = 8. Every field's start and stop must be
      // non-null, because they are unboxed here.
      int minByte = Integer.MAX_VALUE;
      int maxByte = Integer.MIN_VALUE;
      for (ArborField field : arborFields) {
         maxByte = Math.max(maxByte, field.getStop());
         minByte = Math.min(minByte, field.getStart());
      }
      return maxByte - minByte + 1;
   }

   @Override
   public String toString() {
      return "ArborFieldMap [name=" + name + ", arborFields=" + arborFields + "]";
   }
}

package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * Status values for product activation.
 */
public class ArborEnumerations implements Serializable {
   /*
    * Activation Type
    */
   public enum ActivationTypeEnumeration 
   {
      /**
       * Outcomes of an activation attempt.
       */
      ACTIVATION_NONE,
      ACTIVATION_TRIAL,
      ACTIVATION_FULL,
      ACTIVATION_DONGLE,
      ACTIVATION_ERROR,
      ACTIVATION_CANCEL,
      ACTIVATION_FIRST
   }

   /*
    * Status Enum
    */
   public enum StatusEnum 
   {
      //
      // This section relates to locked status
      //
      STATUS_TRIAL,
      /**
       * STATUS_TRIAL through STATUS_FIRST describe locked state; the rest are results of an
       * operation.
       */
      STATUS_EXPIRED,
      STATUS_FULL,
      STATUS_DONGLE,
      STATUS_DONGLE_MISSING,
      STATUS_NONE,
      STATUS_FIRST,
      //
      // This section relates to return status
      //
      STATUS_CANCEL,
      STATUS_ERROR,
      STATUS_NETWORK_ERROR
   };
}

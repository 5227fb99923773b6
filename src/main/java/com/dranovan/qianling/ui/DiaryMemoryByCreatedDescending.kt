package com.dranovan.qianling.ui

import com.dranovan.qianling.data.PartnerMemory

// Orders memories by creation time, newest first.
class DiaryMemoryByCreatedDescending<T> : Comparator<T> {
   /**
    * T must be a PartnerMemory, or the cast throws. The arguments are swapped to reverse the
    * order.
    */
   override fun compare(a: T, b: T): Int {
      return compareValues((b as PartnerMemory).createdAt, (a as PartnerMemory).createdAt)
   }
}

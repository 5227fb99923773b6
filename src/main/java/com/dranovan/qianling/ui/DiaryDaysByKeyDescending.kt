package com.dranovan.qianling.ui

// Orders (day, entries) pairs by their day key, newest first.
class DiaryDaysByKeyDescending<T> : Comparator<T> {
   /**
    * T must be a Pair whose first is a String, or the casts throw. Swapping a and b gives
    * descending order.
    */
   override fun compare(a: T, b: T): Int {
      return compareValues((b as Pair<*, *>).first as String, (a as Pair<*, *>).first as String)
   }
}

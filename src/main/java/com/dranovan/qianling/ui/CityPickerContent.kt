/*
 * Shows a two-step province-then-city chooser as a composable lambda whose state lives in
 * MutableState holders supplied by the caller. Step 0 lists provinces. Tapping one records it and
 * moves to step 1, which lists that province's cities. Tapping a city writes the combined address,
 * saves both names to shared preferences, closes the picker and returns to step 0.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Cities

internal class CityPickerContent(
    private val ctx: Context,
    private val addrStep: MutableState<Int>,
    private val addrProv: MutableState<String>,
    private val address: MutableState<String>,
    private val addrPicker: MutableState<Boolean>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Column(
        Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
    ) {
      // The list is rebuilt on each recomposition from addrStep, so setting addrStep to 1 in the
      // click handler swaps the buttons to the chosen province's cities.
      val list =
          if (addrStep.value == 0) {
            Cities.provinces(ctx)
          } else {
            Cities.citiesOf(ctx, addrProv.value)
          }
      for (s in list) {
        TextButton(
            onClick = {
              if (addrStep.value == 0) {
                addrProv.value = s
                addrStep.value = 1
              } else {
                // With province "X" and city "Y", the address becomes "X · Y".
                address.value = addrProv.value + " · " + s
                // Mode 0 is MODE_PRIVATE, and apply() commits the edit asynchronously, so this tap
                // does not wait on disk.
                ctx
                    .getSharedPreferences("profile_prefs", 0)
                    .edit()
                    .putString("home_city", s)
                    .putString("home_prov", addrProv.value)
                    .apply()
                addrPicker.value = false
                // Resetting to step 0 makes the next opening start from the province list again.
                addrStep.value = 0
              }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
          Text(s, Modifier.fillMaxWidth())
        }
      }
    }
  }
}

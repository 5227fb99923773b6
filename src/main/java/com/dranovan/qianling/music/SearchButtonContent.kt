/*
 * Swaps the search button's label for a small 16 dp spinner with a 2 dp stroke while the searching
 * flag is true, and back to the text once it is false.
 */
package com.dranovan.qianling.music

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SearchButtonContent(searching: MutableState<Boolean>) = if (searching.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) else Text("搜索")

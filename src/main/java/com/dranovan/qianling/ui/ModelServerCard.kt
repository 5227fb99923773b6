/*
 * Renders the model-server settings card as one lazy-list item, reading and writing eight
 * MutableState values owned by the caller. Picking a provider chip fills in its base address, or
 * clears it for a custom entry, and sets a status message. The selected provider then decides
 * whether the address is shown as a hint or as an editable field, and which model-name chips
 * appear. Saving copies the base, key and name into Prefs. Testing marks the card busy and
 * launches testModelConnection on the given scope with the same states.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QPrimaryButton
import com.dranovan.qianling.ui.theme.QianlingCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ServerScreen 里“模型服务器”那张卡片（LazyColumn 的一个 item）
class ModelServerCard(
    private val context: Context,
    private val scope: CoroutineScope,
    private val selectedProvider: MutableState<String>,
    private val modelBase: MutableState<String>,
    private val modelName: MutableState<String>,
    private val modelMsg: MutableState<String>,
    private val modelKey: MutableState<String>,
    private val modelBusy: MutableState<Boolean>,
) {
    // invoke() operator 让 class 像 composable 函数一样被调用（在 item{} lambda 内）
    @Composable
    operator fun LazyItemScope.invoke() {
      QianlingCard (Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("模型服务器（只给你的鱼用）",style=MaterialTheme.typography.titleSmall)
        QHint("选一家，地址自动填好；密钥自己填，鱼就用你自己的额度说话")
        // 模型商 chip：选中即填地址（密钥留空让你自己填）
        LazyRow(horizontalArrangement=Arrangement.spacedBy(8.dp)) { items(ModelProviders.size){ i->
          val mp=ModelProviders[i]
          // Chips are matched by label. A provider with an empty base is the custom entry, and
          // clicking it clears modelBase so the user types an address.
          FilterChip(selected=selectedProvider.value==mp.label,
            onClick={ selectedProvider.value=mp.label
              if(mp.base.isNotEmpty()){ modelBase.value=mp.base; modelMsg.value="已填「${mp.label}」的地址，密钥自己填" }
              else { modelBase.value=""; modelMsg.value="自定义服务器：自己填地址和密钥" } },
            label={Text(mp.label)})
        } }
        // selectedProvider must hold a label from ModelProviders, because first throws when
        // nothing matches; the chips above only ever write such labels.
        val cur=ModelProviders.first{it.label==selectedProvider.value}
        // 固定地址的折叠成一行提示，自定义的才给输入框
        if(cur.base.isNotEmpty()) QHint("地址："+modelBase.value)
        else QField(modelBase.value,{modelBase.value=it},"模型地址（如 https://api.deepseek.com/v1）")
        // 密钥永远由用户填（敏感，不预填）
        QField(modelKey.value,{modelKey.value=it},"密钥（sk-…）",password=true)
        // 常用模型 chip（点一下填上名字，可改）
        if(cur.models.isNotEmpty()){
          QHint("点一个常用模型，也可以直接改下面的名字")
          // The row follows the current provider, but switching providers leaves modelName
          // unchanged.
          LazyRow(horizontalArrangement=Arrangement.spacedBy(8.dp)) { items(cur.models.size){ i->
            val mn=cur.models[i]
            // Selection is an exact string match, so any edit in the name field below deselects
            // every chip.
            FilterChip(selected=modelName.value==mn,
              onClick={ modelName.value=mn },
              label={Text(mn)})
          } }
        }
        QField(modelName.value,{modelName.value=it},"模型名（如 deepseek-flash）")
        // Stores the three values exactly as typed, without checks; the selected provider itself
        // is not saved here, and the button is disabled while a test runs.
        QPrimaryButton("保存模型设置",{ Prefs.saveModelBase(context,modelBase.value); Prefs.saveModelKey(context,modelKey.value); Prefs.saveModelName(context,modelName.value); modelMsg.value="模型设置保存好了" },disabled=modelBusy.value)
        // Busy is set before launching, so both buttons are disabled on the next recomposition;
        // the MutableState objects are passed so the test can update the message and busy flag.
        OutlinedButton(onClick={ modelBusy.value=true; scope.launch { testModelConnection(modelBase,modelKey,modelMsg,modelBusy) } },enabled=!modelBusy.value,modifier=Modifier.fillMaxWidth()){Text("测试模型（发一句小请求）")}
        // An empty message shows no hint.
        if(modelMsg.value.isNotEmpty()) QHint(modelMsg.value)
      } }
    }
}

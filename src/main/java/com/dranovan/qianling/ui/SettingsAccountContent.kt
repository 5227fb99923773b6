/*
 * Renders the account-security part of a settings screen: a collapsible password-change form, then
 * expandable rows for binding an email address and a phone number. Every value lives in
 * MutableState holders owned by the caller, so typed text and messages survive recomposition and
 * stay readable by the coroutine helpers given those holders. The password form validates locally
 * and then launches passwordChange on the caller's scope. The email and phone forms send trimmed
 * input and the current password to bindAccount, and the message its callback returns decides
 * whether that section collapses.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.ui.theme.accent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.SettingsAccountContent(
  scope: CoroutineScope,
  token: String,
  secOpen: MutableState<Boolean>,
  oldPass: MutableState<String>,
  newPass: MutableState<String>,
  confirmPass: MutableState<String>,
  passMsg: MutableState<String>,
  passBusy: MutableState<Boolean>,
  email: MutableState<String>,
  emailOpen: MutableState<Boolean>,
  emailValue: MutableState<String>,
  emailPass: MutableState<String>,
  emailMsg: MutableState<String>,
  phone: MutableState<String>,
  phoneOpen: MutableState<Boolean>,
  phoneValue: MutableState<String>,
  phonePass: MutableState<String>,
  phoneMsg: MutableState<String>,
) {
  Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("账号安全", style = MaterialTheme.typography.titleMedium)
    // The whole row is the tap target, and tapping toggles secOpen; the label below switches
    // between the collapse hint and the summary of what the section holds.
    Row(
      Modifier.fillMaxWidth().clickable { secOpen.value = !secOpen.value },
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        if (secOpen.value) "收起 ▴" else "改密码 · 邮箱 · 手机号 ▾",
        color = accent, style = MaterialTheme.typography.bodyMedium,
      )
    }
    // The fields are composed only while expanded, but their text sits in caller-owned holders, so
    // collapsing and reopening keeps whatever was typed.
    if (secOpen.value) {
      Text("改密码", style = MaterialTheme.typography.titleMedium)
      OutlinedTextField(oldPass.value, { oldPass.value = it }, label = { Text("原密码") },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(), singleLine = true)
      OutlinedTextField(newPass.value, { newPass.value = it }, label = { Text("新密码（至少 6 位）") },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(), singleLine = true)
      OutlinedTextField(confirmPass.value, { confirmPass.value = it }, label = { Text("再次输入新密码") },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(), singleLine = true)
      // An empty message hides this line, so clearing passMsg before a new attempt also removes
      // the old feedback.
      if (passMsg.value.isNotEmpty()) {
        Text(passMsg.value, color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall)
      }
      // The busy check drops repeated taps while a change is running, and the checks run in order.
      // New "abc" with confirm "abd" reports the length error, not the mismatch. Length counts
      // UTF-16 chars, and the old password is not checked here.
      Button(
        onClick = {
          if (passBusy.value) return@Button
          when {
            newPass.value.length < 6 -> passMsg.value = "新密码至少 6 位"
            newPass.value != confirmPass.value -> passMsg.value = "两次输入不一致"
            else -> {
              // Busy is set and the message cleared synchronously, before the coroutine starts, so
              // a second tap in the same frame already hits the guard.
              passBusy.value = true; passMsg.value = ""
              // The holders themselves are passed, not their current values, so the launched call
              // can write results back into this form.
              scope.launch { passwordChange(token, oldPass, newPass, passMsg, confirmPass, passBusy) }
            }
          }
        },
        modifier = Modifier.fillMaxWidth().height(48.dp),
      ) { PasswordButtonContent(passBusy) }
    }
    // An empty bound email is shown as the unbound placeholder rather than a blank value.
    AccountSectionRow(
      title = "邮箱", value = email.value.ifEmpty { "未绑定" },
      expanded = emailOpen.value, onClick = { emailOpen.value = !emailOpen.value },
    )
    if (emailOpen.value) {
      OutlinedTextField(emailValue.value, { emailValue.value = it },
        label = { Text("name@example.com 或留空解绑") },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
      OutlinedTextField(emailPass.value, { emailPass.value = it }, label = { Text("当前密码") },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
        visualTransformation = PasswordVisualTransformation())
      if (emailMsg.value.isNotEmpty()) {
        Text(emailMsg.value, color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall)
      }
      // Unlike the password button, this has no busy guard and no local checks, so each tap calls
      // bindAccount.
      OutlinedButton(
        onClick = {
          // The section closes once the binding has been changed
          bindAccount(scope, token, email, phone, "email", emailValue.value.trim(), emailPass.value) {
            // Any other message leaves the section open. The message also stays stored after
            // closing, and since it is drawn only inside the open block, it shows again on reopen.
            emailMsg.value = it; if (it == "已绑定" || it == "已解绑") emailOpen.value = false
          }
        },
        modifier = Modifier.fillMaxWidth(),
      ) { Text("保存") }
    }
    AccountSectionRow(
      title = "手机号", value = phone.value.ifEmpty { "未绑定" },
      expanded = phoneOpen.value, onClick = { phoneOpen.value = !phoneOpen.value },
    )
    // Same flow as email, with the "phone" kind, a phone keyboard and its own holders; both email
    // and phone holders still go to bindAccount.
    if (phoneOpen.value) {
      OutlinedTextField(phoneValue.value, { phoneValue.value = it },
        label = { Text("手机号（限中国大陆 +86）或留空解绑") },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
      OutlinedTextField(phonePass.value, { phonePass.value = it }, label = { Text("当前密码") },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
        visualTransformation = PasswordVisualTransformation())
      if (phoneMsg.value.isNotEmpty()) {
        Text(phoneMsg.value, color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall)
      }
      OutlinedButton(
        onClick = {
          bindAccount(scope, token, email, phone, "phone", phoneValue.value.trim(), phonePass.value) {
            // The same two result strings close the phone section, and any other message keeps it
            // open.
            phoneMsg.value = it; if (it == "已绑定" || it == "已解绑") phoneOpen.value = false
          }
        },
        modifier = Modifier.fillMaxWidth(),
      ) { Text("保存") }
    }
  }
}

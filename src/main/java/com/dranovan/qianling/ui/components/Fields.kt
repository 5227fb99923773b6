/*
 * Shared Compose form widgets: a rounded text field, a gradient primary button, an outlined
 * secondary button and a small hint line. Each applies shapes and colors from the app theme. None
 * holds state: callers own the text value and click handlers and pass them in, so QField only
 * shows what it is given and reports edits through onChange.
 */
package com.dranovan.qianling.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.accentBlue
import com.dranovan.qianling.ui.theme.accentCyan
import com.dranovan.qianling.ui.theme.fieldBg
import com.dranovan.qianling.ui.theme.fieldShape
import com.dranovan.qianling.ui.theme.line
import com.dranovan.qianling.ui.theme.pillShape
import com.dranovan.qianling.ui.theme.textMain
import com.dranovan.qianling.ui.theme.textMuted

/** 圆角输入框（实底，无 M3 浮动标签）。 */
@Composable
fun QField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    lines: Int = 1,
) {
    // The caller's modifier comes first and fillMaxWidth is appended. lines == 1 gives a
    // single-line field; any larger value turns singleLine off and uses lines as the minimum
    // height in rows (lines = 3 shows at least three rows and grows past that). With password set,
    // only the displayed text is masked; the value passed to onChange stays plain. The placeholder
    // uses textMuted at 55% alpha.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = lines == 1,
        minLines = lines,
        shape = fieldShape,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        placeholder = { Text(placeholder, color = textMuted.copy(alpha = 0.55f)) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textMain,
            unfocusedTextColor = textMain,
            focusedContainerColor = fieldBg,
            unfocusedContainerColor = fieldBg,
            cursorColor = accent,
            focusedBorderColor = accent,
            unfocusedBorderColor = line,
        ),
    )
}

/** 品牌蓝→青 渐变主按钮。 */
@Composable
fun QPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    disabled: Boolean = false,
) {
    // The container is transparent and the content padding is zero so the inner Box's gradient
    // fills the whole pill instead of sitting inside padding over a solid fill. The disabled
    // container is transparent too, so the gradient stays visible when the button is disabled.
    Button(
        onClick = onClick,
        enabled = !disabled,
        shape = pillShape,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp),
        contentPadding = PaddingValues(0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = Color(0xCCFFFFFF),
        ),
    ) {
        // This repeats the 54.dp minimum height so the gradient covers the button's full height.
        // The button's pill shape clips its corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .background(Brush.horizontalGradient(listOf(accentBlue, accentCyan))),
            contentAlignment = Alignment.Center,
        ) {
            Text(text, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Color.White)
        }
    }
}

/** 次级幽灵按钮（描边）。 */
@Composable
fun QGhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Its minimum height of 50.dp is a little lower than the primary button's 54.dp, and it uses
    // the default outlined colors.
    OutlinedButton(
        onClick = onClick,
        shape = pillShape,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp),
    ) {
        Text(text, fontWeight = FontWeight.Medium, fontSize = 14.sp)
    }
}

/**
 * The text takes the theme's error color when isError is set and textMuted otherwise. Unlike the
 * other widgets it does not fill the width; its size comes from the caller's modifier.
 */
@Composable
fun QHint(text: String, modifier: Modifier = Modifier, isError: Boolean = false) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = if (isError) MaterialTheme.colorScheme.error else textMuted,
        modifier = modifier,
    )
}

/*
 * Draws the sign-in flow in three modes chosen by the caller: a choice of method, a PIN field, or
 * username and password fields. Field text and the Remember me flag live in local Compose state
 * seeded from the prefill values, and every submit passes them out through a callback, while the
 * caller owns loading, the error and the mode. While loading, Sign in is disabled, a spinner with
 * Cancel appears and the way back to the method choice is hidden.
 */
package net.telmevik.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import net.telmevik.client.R
import net.telmevik.client.brand.RuntimeBranding

/**
 * Activation: the choice of sign-in method, then the PIN form or the username and password
 * form. The Sign in buttons and the keyboard's Done key both submit, with Remember me.
 */
@Composable
fun LoginScreen(
    method: LoginMethod,
    loading: Boolean,
    error: String?,
    rememberCredentials: Boolean,
    prefillPin: String,
    prefillUsername: String,
    prefillPassword: String,
    onSelectMethod: (LoginMethod) -> Unit,
    onPinLogin: (String, Boolean) -> Unit,
    onCredentialLogin: (String, String, Boolean) -> Unit,
    onVerifyPin: (String, Boolean) -> Unit,
    onSavePassword: (String, String, Boolean) -> Unit,
    onCancelActivation: () -> Unit,
    onCancel: () -> Unit,
) {
    // Each remember is keyed on its incoming value, so when the caller supplies a new one the
    // local state restarts from it: a prefillPin changing to 1234 replaces whatever was typed.
    var rememberMe by remember(rememberCredentials) { mutableStateOf(rememberCredentials) }
    var pin by remember(prefillPin) { mutableStateOf(prefillPin) }
    var username by remember(prefillUsername) { mutableStateOf(prefillUsername) }
    var password by remember(prefillPassword) { mutableStateOf(prefillPassword) }
    val fieldModifier = Modifier.fillMaxWidth()

    ScreenColumn(title = RuntimeBranding.appName, onBack = null) {
        when (method) {
            LoginMethod.CHOICE -> {
                Text("How do you want to sign in?", color = MaterialTheme.colorScheme.onBackground)
                // Picking a method only reports it; the caller must pass the new method back for
                // its form to appear.
                Button(onClick = { onSelectMethod(LoginMethod.PIN) }, modifier = fieldModifier.dpadFocus()) {
                    Text("Sign in with a PIN")
                }
                OutlinedButton(onClick = { onSelectMethod(LoginMethod.PASSWORD) }, modifier = fieldModifier.dpadFocus()) {
                    Text("Sign in with username and password")
                }
            }
            LoginMethod.PIN -> {
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it },
                    label = { Text("PIN") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (pin.isNotBlank()) onVerifyPin(pin.trim(), rememberMe) }),
                    modifier = fieldModifier.dpadFocus(),
                )
            }
            LoginMethod.PASSWORD -> {
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = fieldModifier.dpadFocus(),
                )
                // Done submits only when the username isn't blank and the password isn't empty;
                // neither is trimmed, so a password of spaces is accepted.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (username.isNotBlank() && password.isNotEmpty()) onSavePassword(username, password, rememberMe)
                    }),
                    modifier = fieldModifier.dpadFocus(),
                )
            }
        }
        if (method != LoginMethod.CHOICE) {
            // The whole row is the toggle and the Checkbox has no handler of its own, so a remote
            // press or a tap anywhere flips rememberMe once.
            Row(
                modifier = Modifier.dpadFocus().toggleable(value = rememberMe, onValueChange = { rememberMe = it }, role = Role.Checkbox),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = rememberMe, onCheckedChange = null)
                Text("Remember me", color = MaterialTheme.colorScheme.onBackground)
            }
            // Recomputed on every recomposition from the current text, so the button enables as
            // soon as the fields qualify.
            val ready = if (method == LoginMethod.PIN) pin.isNotBlank() else username.isNotBlank() && password.isNotEmpty()
            // The PIN is trimmed before it is sent, e.g. " 1234 " goes out as "1234"; username and
            // password are sent as typed.
            Button(
                onClick = {
                    if (method == LoginMethod.PIN) onPinLogin(pin.trim(), rememberMe)
                    else onCredentialLogin(username, password, rememberMe)
                },
                enabled = ready && !loading,
                modifier = fieldModifier.dpadFocus(),
            ) {
                Text(stringResource(R.string.sign_in))
            }
        }
        // This Cancel is the only way out while a request runs, since the other-ways button below
        // is hidden then.
        if (loading) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                TextButton(onClick = onCancelActivation, modifier = Modifier.dpadFocus()) { Text("Cancel") }
            }
        }
        // The error shows in every mode, including the method choice.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Goes back through onCancel; not offered on the choice itself or while a request runs.
        if (method != LoginMethod.CHOICE && !loading) {
            TextButton(onClick = onCancel, modifier = Modifier.dpadFocus()) { Text("Other ways to sign in") }
        }
    }
}

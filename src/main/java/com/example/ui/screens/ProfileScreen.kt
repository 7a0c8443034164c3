package com.example.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.example.ui.viewmodel.AutoSmsViewModel

@Composable
fun ProfileScreen(viewModel: AutoSmsViewModel, modifier: Modifier = Modifier) {
    val loggedInEmail by viewModel.prefs.loggedInEmail.collectAsState()

    ScreenColumn(modifier) {
        ScreenTitle("Profile")
        if (loggedInEmail.isBlank()) {
            RegisterForm(viewModel)
            LoginForm(viewModel)
        } else {
            LoggedInProfile(viewModel, loggedInEmail)
        }
    }
}

@Composable
private fun RegisterForm(viewModel: AutoSmsViewModel) {
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    SectionTitle("Register")
    TaggedField(name, { name = it }, "Name", "reg_name")
    TaggedField(email, { email = it }, "Email", "reg_email", keyboardType = KeyboardType.Email)
    TaggedField(phone, { phone = it }, "Phone", "reg_phone", keyboardType = KeyboardType.Phone)
    TaggedField(password, { password = it }, "Password", "reg_password", password = true)
    TaggedButton("Register", "register") {
        viewModel.registerUser(name, email, phone, password) { _, msg -> message = msg }
    }
    ResultText(message)
}

@Composable
private fun LoginForm(viewModel: AutoSmsViewModel) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    SectionTitle("Log in")
    TaggedField(email, { email = it }, "Email", "login_email", keyboardType = KeyboardType.Email)
    TaggedField(password, { password = it }, "Password", "login_password", password = true)
    TaggedButton("Log in", "login") {
        viewModel.loginUser(email, password) { _, msg -> message = msg }
    }
    ResultText(message)
}

@Composable
private fun LoggedInProfile(viewModel: AutoSmsViewModel, email: String) {
    val savedName by viewModel.prefs.loggedInName.collectAsState()
    val savedPhone by viewModel.prefs.loggedInPhone.collectAsState()
    val isAdmin by viewModel.prefs.isAdminSession.collectAsState()
    val referLink by viewModel.shareReferLink.collectAsState()
    // Re-seeded whenever the stored value changes (e.g. after saving or a sync).
    var name by remember(savedName) { mutableStateOf(savedName) }
    var phone by remember(savedPhone) { mutableStateOf(savedPhone) }

    SectionTitle("Account")
    InfoCard {
        Text("Email: $email")
        if (isAdmin) Text("Admin session", color = MaterialTheme.colorScheme.primary)
    }
    TaggedField(name, { name = it }, "Name", "profile_name")
    TaggedField(phone, { phone = it }, "Phone", "profile_phone", keyboardType = KeyboardType.Phone)
    TaggedButton("Save profile", "save_profile") { viewModel.updateUserProfile(name, phone) }

    SectionTitle("Share & Refer")
    InfoCard { Text(referLink) }

    TaggedOutlinedButton("Log out", "logout") { viewModel.logoutUser() }
}

package com.example.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.ui.viewmodel.AutoSmsViewModel

@Composable
fun EditorScreen(viewModel: AutoSmsViewModel, modifier: Modifier = Modifier) {
    val activeTemplate by viewModel.prefs.activeSmsTemplate.collectAsState()
    val templates by viewModel.templates.collectAsState()
    // Local copy so typing stays smooth; follows the stored text when it changes elsewhere
    // (e.g. "Use" on a template or a restore).
    var activeText by remember { mutableStateOf(activeTemplate) }
    LaunchedEffect(activeTemplate) {
        if (activeTemplate != activeText) activeText = activeTemplate
    }
    var newTitle by rememberSaveable { mutableStateOf("") }
    var newText by rememberSaveable { mutableStateOf("") }
    var newCategory by rememberSaveable { mutableStateOf("") }

    ScreenColumn(modifier) {
        ScreenTitle("SMS Editor")

        SectionTitle("Active message")
        TaggedField(
            value = activeText,
            onValueChange = {
                activeText = it
                viewModel.updateActiveTemplateText(it)
            },
            label = "Message sent to callers",
            tag = "active_message",
            singleLine = false,
            minLines = 3
        )
        Text("${activeText.length} characters", style = MaterialTheme.typography.bodySmall)
        TaggedButton("Save permanently", "save_active") { viewModel.saveActiveMessagePermanently(activeText) }

        SectionTitle("Templates")
        if (templates.isEmpty()) Text("No templates yet")
        templates.forEach { template ->
            InfoCard {
                Text(
                    template.title + if (template.isSelected) " (active)" else "",
                    style = MaterialTheme.typography.titleSmall
                )
                Text(template.category, style = MaterialTheme.typography.labelMedium)
                Text(template.messageText, style = MaterialTheme.typography.bodySmall)
                ButtonRow {
                    TaggedButton("Use", "use_template_${template.id}") { viewModel.selectActiveTemplate(template) }
                    TaggedOutlinedButton("Delete", "delete_template_${template.id}") { viewModel.deleteTemplate(template.id) }
                }
            }
        }

        SectionTitle("Add template")
        TaggedField(newTitle, { newTitle = it }, "Title", "new_template_title")
        TaggedField(newText, { newText = it }, "Message text", "new_template_text", singleLine = false, minLines = 2)
        TaggedField(newCategory, { newCategory = it }, "Category", "new_template_category", placeholder = "Personal")
        TaggedButton("Add template", "add_template") {
            viewModel.addTemplate(newTitle, newText, newCategory.ifBlank { "Personal" })
            newTitle = ""
            newText = ""
            newCategory = ""
        }
    }
}

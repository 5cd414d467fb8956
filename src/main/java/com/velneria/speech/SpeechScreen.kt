package com.velneria.speech

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velneria.speech.engine.VoiceDelivery
import com.velneria.speech.engine.VoiceProfile

@Composable
fun SpeechScreen(model: SpeechViewModel) {
    var voicesTab by rememberSaveable { mutableStateOf(false) }
    val updater = model.appUpdater
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Speech", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
        val status = RecordingPresentation.status(model.status, model.busy)
        if (status.isNotEmpty()) Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
        model.error?.let { error ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Column(Modifier.padding(12.dp)) {
                    Text(error, color = MaterialTheme.colorScheme.onErrorContainer)
                    TextButton(onClick = remember(model) { SpeechScreenDismissError(model) }) { Text("Dismiss") }
                }
            }
        }
        if (model.importedDocument != null) {
            Card {
                Column(Modifier.padding(12.dp)) {
                    Text("Replace the draft with the imported document?")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = remember(model) { SpeechScreenAcceptDocument(model) }) { Text("Replace") }
                        OutlinedButton(onClick = remember(model) { SpeechScreenDismissDocument(model) }) { Text("Keep draft") }
                    }
                }
            }
        }
        TabRow(selectedTabIndex = if (voicesTab) 1 else 0) {
            Tab(selected = !voicesTab, onClick = { voicesTab = false }, text = { Text("Speech") })
            Tab(selected = voicesTab, onClick = { voicesTab = true }, text = { Text("Voices") })
        }
        if (voicesTab) VoicesContent(model) else SpeechContent(model)
        if (updater.message.isNotEmpty()) Text(updater.message, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { updater.check() }, enabled = !updater.busy) { Text("Check for updates") }
            if (updater.ready) Button(onClick = { updater.install() }, enabled = !updater.busy) { Text("Install update") }
        }
    }
}

@Composable
private fun SpeechContent(model: SpeechViewModel) {
    val importModel = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(model::importModel)
    }
    val importDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(model::importDocument)
    }
    Text("Model", style = MaterialTheme.typography.titleMedium)
    model.models.forEach { installed ->
        Choice(installed.label, installed.id == model.modelId, !model.busy) { model.selectModel(installed) }
    }
    if (model.engineLabel.isNotEmpty()) Text("In use: ${model.engineLabel}", style = MaterialTheme.typography.bodySmall)
    OutlinedButton(onClick = { importModel.launch(arrayOf("application/zip")) }, enabled = !model.busy) {
        Text("Import model")
    }
    OutlinedTextField(
        value = model.text, onValueChange = model::edit, label = { Text("Text to speak") },
        modifier = Modifier.fillMaxWidth(), minLines = 4,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = { importDocument.launch(arrayOf("text/plain", "application/pdf")) }, enabled = !model.busy,
        ) { Text("Import document") }
        Button(onClick = remember(model) { SpeechContentGenerate(model) }, enabled = !model.busy) {
            Text("Generate speech")
        }
    }
    if (model.models.size >= 2) {
        OutlinedButton(onClick = model::compareModels, enabled = !model.busy) { Text("Compare models") }
    }
    RecordingPanel(model)
}

@Composable
private fun RecordingPanel(model: SpeechViewModel) {
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/wav")) { uri ->
        uri?.let(model::export)
    }
    if (model.playing || model.paused) {
        val text = model.playbackText
        Text(buildAnnotatedString {
            append(text)
            if (model.highlightStart in 0 until model.highlightEnd && model.highlightEnd <= text.length) {
                addStyle(
                    SpanStyle(background = MaterialTheme.colorScheme.primaryContainer, fontWeight = FontWeight.Bold),
                    model.highlightStart, model.highlightEnd,
                )
            }
        })
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (model.playing) OutlinedButton(onClick = model::pause) { Text("Pause") }
        if (model.paused) {
            OutlinedButton(onClick = { if (model.streaming) model.resumeStream() else model.play() }) { Text("Resume") }
        }
        OutlinedButton(onClick = remember(model) { RecordingPanelStop(model) }) { Text("Stop") }
    }
    Text("Recordings", style = MaterialTheme.typography.titleMedium)
    model.recordings.forEach { recording ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(recording.text, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(recording.summary, style = MaterialTheme.typography.bodySmall)
                Text(
                    RecordingPresentation.details(recording.summary, recording.audioDetails),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row {
                    TextButton(onClick = { model.play(recording) }, enabled = !model.busy) { Text("Play") }
                    TextButton(onClick = { model.deleteRecording(recording) }, enabled = !model.busy) { Text("Delete") }
                }
            }
        }
    }
    if (model.latest != null) {
        OutlinedButton(onClick = { export.launch("speech.wav") }, enabled = !model.busy) { Text("Save WAV") }
    }
}

@Composable
private fun VoicesContent(model: SpeechViewModel) {
    var name by rememberSaveable { mutableStateOf("") }
    val importEncoder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(model::importVoiceEncoder)
    }
    val importSample = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.importVoiceSample(it, name) }
    }
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.recordVoice(name) else model.microphoneDenied()
    }
    Text("Voice", style = MaterialTheme.typography.titleMedium)
    (listOf<VoiceProfile?>(null) + model.voices).forEach { voice ->
        Choice(voice?.name ?: "Speech Local", voice?.id.orEmpty() == model.draftVoiceId, !model.busy) {
            model.selectVoice(voice)
        }
    }
    Text("Delivery", style = MaterialTheme.typography.titleMedium)
    VoiceDelivery.entries.forEach { delivery ->
        Choice(delivery.label, delivery == model.draftDelivery, !model.busy) { model.selectDelivery(delivery) }
    }
    Text("${model.draftVoiceName} · ${model.draftDelivery.label}", fontWeight = FontWeight.Bold)
    OutlinedTextField(
        value = model.voiceTestText, onValueChange = remember(model) { VoicesContentEditVoiceTest(model) },
        label = { Text("Test sentence") }, modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = model::testVoice, enabled = !model.busy) { Text("Test voice") }
        model.voiceTestRecording?.let { recording ->
            OutlinedButton(onClick = { model.play(recording) }, enabled = !model.busy) { Text("Play test") }
        }
        if (model.voiceSettingsChanged) {
            Button(onClick = remember(model) { VoicesContentSaveVoiceSettings(model) }, enabled = !model.busy) {
                Text("Save")
            }
        }
    }
    OutlinedButton(onClick = remember(model) { VoicesContentStop(model) }) { Text("Stop") }
    Text("Create a voice", style = MaterialTheme.typography.titleMedium)
    if (!model.voiceEncoderReady) {
        OutlinedButton(onClick = { importEncoder.launch(arrayOf("application/zip")) }, enabled = !model.busy) {
            Text("Import voice encoder")
        }
        return
    }
    OutlinedTextField(
        value = name, onValueChange = { name = it }, label = { Text("Voice name") }, modifier = Modifier.fillMaxWidth(),
    )
    if (model.capturing) {
        Button(onClick = remember(model) { VoicesContentFinishVoiceRecording(model) }) {
            Text("Finish recording · ${model.captureSeconds} s")
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { microphone.launch(Manifest.permission.RECORD_AUDIO) }, enabled = !model.busy) {
                Text("Record sample")
            }
            OutlinedButton(onClick = { importSample.launch(arrayOf("audio/wav", "audio/x-wav")) }, enabled = !model.busy) {
                Text("Import WAV sample")
            }
        }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(label)
    }
}

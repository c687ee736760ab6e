/*
 * Shows the stored providers as a searchable list of cards and lets the user start adding one. The
 * view model's provider list is collected into state. On every recomposition it is filtered by the
 * search text into `shown`, and LazyColumn renders `shown` by index, passing each row the
 * navigation callback. Top-bar buttons launch snackbar effects in the page's coroutine scope. The
 * add button raises the `adding` flag, which draws a dialog with one button per ProviderType.
 * ProviderItem draws one provider card and labels its subclass through typeName.
 */
package me.quanebex.colorprism2.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.ai.provider.ProviderType
import me.quanebex.colorprism2.feature.settings.components.AutoAIIcon
import me.quanebex.colorprism2.feature.settings.components.BackButton
import me.quanebex.colorprism2.feature.settings.components.Tag
import me.quanebex.colorprism2.feature.settings.components.TagType
import org.koin.androidx.compose.koinViewModel

/*
 * The provider list, route "settings/providers". The file is not named SettingProviderPage.kt: the
 * Compose compiler would then generate a ComposableSingletons$SettingProviderPageKt beside the one
 * in SettingProviderPageKt.kt.
 */

/**
 * Lists the stored providers, filtered by the search text; the add dialog opens the editor on a
 * new provider of the chosen type, whose route carries the type's name in place of an id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingProviderPage(
    onBack: () -> Unit,
    onNavigateToProviderDetail: (String) -> Unit,
    vm: SettingViewModel = koinViewModel(),
) {
    // The list is collected with lifecycle awareness, so updates pause while the screen is below
    // STARTED. Each new emission recomposes the page and reruns the filter below.
    val providers by vm.providers.collectAsStateWithLifecycle()
    // Remembered so that one host outlives recompositions. The snackbar effects launched from the
    // top bar post to it, and SnackbarHost displays it.
    val snackbar = remember { SnackbarHostState() }
    // Tied to this composition, so snackbar coroutines launched from click handlers are cancelled
    // when the page leaves composition.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // True while the add dialog is shown. It is set by the add button and cleared by dismissing,
    // cancelling or choosing a type.
    var adding by remember { mutableStateOf(false) }
    // A blank query keeps every provider. Otherwise the query is trimmed and matched
    // case-insensitively anywhere in the name, so " open " matches "OpenAI Main". A query of only
    // spaces counts as blank and keeps the whole list.
    val shown = providers.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = `ComposableSingletons$SettingProviderPageKt`.providersTopBarTitle,
                navigationIcon = { BackButton(onClick = onBack) },
                actions = {
                    IconButton(
                        onClick = { scope.launch { ProviderListSnackbarEffect(snackbar)() } },
                        content = `ComposableSingletons$SettingProviderPageKt`.recommendProviderIcon,
                    )
                    IconButton(
                        onClick = { scope.launch { QrImportSnackbarEffect(snackbar)() } },
                        content = `ComposableSingletons$SettingProviderPageKt`.importFromQrIcon,
                    )
                    IconButton(
                        onClick = { adding = true },
                        modifier = Modifier.testTag("provider_add"),
                        content = `ComposableSingletons$SettingProviderPageKt`.addProviderIcon,
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = `ComposableSingletons$SettingProviderPageKt`.searchFieldPlaceholder,
                leadingIcon = `ComposableSingletons$SettingProviderPageKt`.searchFieldLeadingIcon,
                trailingIcon = if (query.isEmpty()) {
                    // The clear button is left out only when the query is exactly empty. A query
                    // of only spaces still gets a button that resets it to "".
                    `ComposableSingletons$SettingProviderPageKt`.noTrailingIcon
                } else {
                    { IconButton(onClick = { query = "" }, content = `ComposableSingletons$SettingProviderPageKt`.clearSearchIcon) }
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("provider_list"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The key lambda reads each provider's id, so row state follows its provider when
                // filtering removes or shifts rows. Ids must be unique within `shown`, because
                // LazyColumn rejects duplicate keys. The content type is null for every row.
                items(
                    count = shown.size,
                    key = ItemKeyLookup({ it.id }, shown),
                    contentType = ItemContentTypeLookup({ null }, shown),
                ) { index ->
                    ProviderListItemContent(shown, onNavigateToProviderDetail).invoke(this, index)
                }
            }
        }
    }

    // Drawn after the Scaffold, so the dialog lies over the whole page. It exists only while
    // `adding` is true.
    if (adding) {
        AlertDialog(
            onDismissRequest = { adding = false },
            title = `ComposableSingletons$SettingProviderPageKt`.addProviderDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Buttons appear in the declaration order of ProviderType.entries. The flag is
                    // cleared before navigating, so the dialog is already gone when the user comes
                    // back. The detail callback gets the enum name, such as "OpenAI", rather than
                    // a provider id.
                    ProviderType.entries.forEach { type ->
                        TextButton(
                            onClick = {
                                adding = false
                                onNavigateToProviderDetail(type.name)
                            },
                            modifier = Modifier.fillMaxWidth().testTag("provider_add_${type.name}"),
                        ) { Text(type.displayName) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { adding = false }, content = `ComposableSingletons$SettingProviderPageKt`.cancelAddProviderButtonContent)
            },
        )
    }
}

/** One provider: its icon, name, type and whether it is enabled; a click opens its editor. */
@Composable
internal fun ProviderItem(
    provider: ProviderSetting,
    onClick: () -> Unit,
) {
    // The tag includes the provider id, so a provider with id "abc" can be found as
    // "provider_abc".
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag("provider_${provider.id}")) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon is picked from the provider's name, not its type, so renaming a provider
            // can change its icon.
            AutoAIIcon(name = provider.name, modifier = Modifier.size(32.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An empty or whitespace-only name shows a fixed placeholder label instead of
                // blank text.
                Text(provider.name.ifBlank { "(未命名)" }, style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Tag(text = provider.typeName())
                    // The enabled state appears as both wording and style: the success style when
                    // enabled, the default style when disabled.
                    Tag(
                        text = if (provider.enabled) "已启用" else "已停用",
                        type = if (provider.enabled) TagType.Success else TagType.Default,
                    )
                    // Counts every entry in the provider's model list, with no filtering.
                    Tag(text = "${provider.models.size} 个模型")
                }
            }
            `ComposableSingletons$SettingProviderPageKt`.dragHandleIcon()
        }
    }
}

/**
 * The `when` has no else branch, so it compiles only while the four shown subclasses cover every
 * ProviderSetting. A new subclass needs a branch here. Each subclass maps to the display name of
 * its matching ProviderType.
 */
private fun ProviderSetting.typeName(): String = when (this) {
    is ProviderSetting.OpenAI -> ProviderType.OpenAI.displayName
    is ProviderSetting.Anthropic -> ProviderType.Anthropic.displayName
    is ProviderSetting.Google -> ProviderType.Google.displayName
    is ProviderSetting.OpenAICompatible -> ProviderType.OpenAICompatible.displayName
}

/*
 * Shows recovery options for a creation job, with a GenerationRecoveryStateHolder built from the
 * job and a repository that Koin supplies by default. The holder's state flow is collected while
 * the lifecycle is active and drawn by GenerationRecoveryPanel. Loading runs once per job id, and
 * the panel's quote and retry actions start holder calls in a coroutine tied to this composition.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Lucide
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import org.koin.compose.koinInject

@Composable
fun GenerationRecoveryScreen(
  job: CreationJob,
  onBack: () -> Unit,
  repository: GenerationRecoveryRepository = koinInject(),
) {
  // Keying on job id and repository means a new job or repository gets a fresh holder and state,
  // while plain recomposition keeps the same one.
  val holder = remember(
    key1 = job.id,
    key2 = repository,
  ) { GenerationRecoveryStateHolder(initialJob = job, repository = repository) }
  val uiState by holder.state.collectAsStateWithLifecycle()
  // This scope is cancelled when the screen leaves composition, which also cancels any
  // requestQuote or retry still running.
  val scope = rememberCoroutineScope()

  // A change of holder or job id cancels a load still in flight for the previous job and starts a
  // new one.
  LaunchedEffect(holder, job.id) {
    holder.load(jobId = job.id)
  }

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("生成异常") },
        navigationIcon = {
          IconButton(onClick = onBack) {
            Icon(Lucide.ArrowLeft, null)
          }
        },
        colors = TopAppBarDefaults.topAppBarColors(
          containerColor = MaterialTheme.colorScheme.background,
        ),
      )
    },
    containerColor = MaterialTheme.colorScheme.background,
  ) { innerPadding ->
    GenerationRecoveryPanel(
      state = uiState,
      onRequestQuote = { scope.launch { holder.requestQuote() } },
      onRetry = { scope.launch { holder.retry() } },
      modifier = Modifier
        .fillMaxSize()
        .padding(innerPadding)
        .testTag("generation_recovery_panel"),
    )
  }
}

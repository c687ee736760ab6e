/*
 * Runs one step of loading follow-up questions for the selected album idea. Each advance call
 * requests a question job if none is recorded, checks its status once, and on success copies the
 * idea's question set into the shared UI state and switches to answering. Job ids live in an
 * in-memory map keyed by context and idea, so repeated calls poll the same job. A queued or
 * running job just returns, so callers must call advance again to keep polling.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.AlbumCreationContext
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationSessionJobStatus
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.JobId

internal class AlbumIdeaQuestionsFlow(private val workflow: CreationSessionWorkflowRepository, private val state: MutableStateFlow<AlbumStoryUiState>) {
    /**
     * Pending tracks the job being polled, the failed job to name as retryAfter on the next
     * request, and the last failed job; entries are never removed here.
     */
    private data class Key(val context: AlbumCreationContext, val ideaId: IdeaId); private data class Pending(val jobId: JobId? = null, val retryAfter: JobId? = null, val failedJob: JobId? = null); private val pending=mutableMapOf<Key,Pending>()
    /**
     * Continues only when the phase is already LOADING_QUESTIONS or QUESTION_ERROR. Retrying from
     * QUESTION_ERROR after a failed job replaces the entry with no jobId, so a fresh request names
     * the failed job as retryAfter. isCurrent is rechecked after each suspending call because the
     * selection may change meanwhile. A status for another job id counts as a mismatch.
     */
    suspend fun advance(context: AlbumCreationContext, isCurrent: suspend () -> Boolean) { val idea=state.value.ideas.firstOrNull{it.id==state.value.selectedIdeaId} ?: return; val key=Key(context,idea.id); if(!active(isCurrent,idea))return; var current=pending[key] ?: Pending(); if(state.value.phase==AlbumStoryPhase.QUESTION_ERROR && current.failedJob!=null){current=Pending(retryAfter=current.failedJob); pending[key]=current}; update(idea,{it.copy(phase=AlbumStoryPhase.LOADING_QUESTIONS, failure=null, failureMessage=null)}); val jobId=current.jobId ?: when(val result=workflow.requestIdeaQuestions(context,idea.id,current.retryAfter)){is CreationResult.Failure->{fail(isCurrent,idea,result.reason);return}; is CreationResult.Success->current.copy(jobId=result.value).also{current=it;pending[key]=it}.jobId!!}; if(!active(isCurrent,idea))return; val job=when(val result=workflow.getJobStatus(context.sessionId,jobId)){is CreationResult.Failure->{fail(isCurrent,idea,result.reason);return}; is CreationResult.Success->result.value}; if(!active(isCurrent,idea))return; if(job.id!=jobId){fail(isCurrent,idea,CreationFailure.Rejected("job_status_mismatch",null,"refresh"));return}; when(job.status){CreationSessionJobStatus.QUEUED,CreationSessionJobStatus.RUNNING->return; CreationSessionJobStatus.FAILED->{pending[key]=current.copy(failedJob=jobId);fail(isCurrent,idea,CreationFailure.Rejected(job.failureCode ?: "job_failed",null,job.userAction),job.failureMessage);return}; CreationSessionJobStatus.UNKNOWN->{fail(isCurrent,idea,CreationFailure.Rejected("unknown_job_status",null,"refresh"));return}; CreationSessionJobStatus.SUCCEEDED->Unit}
        // The match must also share the understanding run, have questions ready and be editable,
        // or the result counts as missing.
        val ideas=when(val result=workflow.listSessionIdeas(context.sessionId)){is CreationResult.Failure->{fail(isCurrent,idea,result.reason);return}; is CreationResult.Success->result.value}; if(!active(isCurrent,idea))return; val match=ideas.firstOrNull{it.id==idea.id&&it.creationSessionId==context.sessionId&&it.understandingRunId==idea.understandingRunId&&it.questionSetReady&&!it.isReadOnly}
        // Clears any earlier story and error along with the phase change.
        when(match){null->fail(isCurrent,idea,CreationFailure.Rejected("question_result_missing",null,"refresh")); else->update(idea){ui->ui.copy(phase=AlbumStoryPhase.ANSWERING,ideas=ui.ideas.map{if(it.id==idea.id)it.copy(questionSet=match.questionSet,questionSetReady=true)else it},failure=null,failureMessage=null,story=null)}}}
    private suspend fun active(isCurrent: suspend () -> Boolean, idea: Idea) = isCurrent() && state.value.selectedIdeaId==idea.id&&state.value.phase in setOf(AlbumStoryPhase.LOADING_QUESTIONS,AlbumStoryPhase.QUESTION_ERROR)
    /**
     * The guard runs inside the atomic update, so a selection or phase change after the caller's
     * check leaves the state untouched.
     */
    private fun update(idea: Idea, transform:(AlbumStoryUiState)->AlbumStoryUiState){state.update{ui-> if(ui.selectedIdeaId!=idea.id||ui.phase !in setOf(AlbumStoryPhase.LOADING_QUESTIONS,AlbumStoryPhase.QUESTION_ERROR))ui else transform(ui)}}
    /**
     * Failures are dropped once the flow is no longer current.
     */
    private suspend fun fail(isCurrent: suspend () -> Boolean, idea: Idea, failure: CreationFailure, message: String? = null) { if(active(isCurrent,idea)) update(idea){it.copy(phase=AlbumStoryPhase.QUESTION_ERROR,failure=failure,failureMessage=message)}}}

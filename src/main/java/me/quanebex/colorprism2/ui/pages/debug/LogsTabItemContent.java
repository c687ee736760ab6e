/*
 * Draws one row of a lazy list of log entries. The boxed invoke unboxes its arguments for the int
 * overload, which builds a dirty mask of changed inputs and then either shows a LogRow for the
 * entry at that position or skips the row.
 */
package me.quanebex.colorprism2.ui.pages.debug;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

import me.quanebex.colorprism2.common.LogEntry;

public final class LogsTabItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<LogEntry> items;

    public LogsTabItemContent(List<LogEntry> items) {
        this.items = items;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer position, Composer composer, Integer changed) {
        invoke(scope, position.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int position, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // Scope flags live in bits 2 (same) and 4 (changed). When the caller set neither, the
        // composer compares the scope itself.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Position flags use bits 16 and 32 the same way. Skipping needs dirty & 0x93 == 146, for
        // example changed 128 plus an unchanged scope (2) and position (16).
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(position) ? 32 : 16;
        }
        // Skip the item when neither the scope nor the position changed.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            LogEntry entry = items.get(position);
            // The group opened here is closed by endReplaceGroup before the trace ends.
            composer.startReplaceGroup(1227324470);
            ComposerKt.sourceInformation(composer, "CN(entry)*126@4935L13:DebugScreen.kt#iu1anc");
            DebugScreenKt.LogRow(entry, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}

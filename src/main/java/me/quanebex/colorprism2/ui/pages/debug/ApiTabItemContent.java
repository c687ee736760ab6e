/*
 * Draws one row of a lazy list of provider statuses. The boxed invoke forwards to the int
 * overload, which builds a dirty mask and then either shows a ProviderStatusCard for the status at
 * that position or skips the row.
 */
package me.quanebex.colorprism2.ui.pages.debug;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

import me.quanebex.colorprism2.ai.ProviderStatus;

public final class ApiTabItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<ProviderStatus> items;

    public ApiTabItemContent(List<ProviderStatus> items) {
        this.items = items;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer position, Composer composer, Integer changed) {
        // Unboxing throws NullPointerException if either boxed argument is null.
        invoke(scope, position.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int position, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // Bits 2 and 4 describe the scope. If the caller set neither, the composer is asked,
        // giving 4 for changed and 2 for unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Bits 16 and 32 do the same for the position. The row is skipped only when dirty masked
        // with 0x93 is 146: changed 128 with scope and position unchanged gives 128|2|16 = 146.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(position) ? 32 : 16;
        }
        // Skip the item when neither the scope nor the position changed.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Throws IndexOutOfBoundsException when position is outside the list.
            ProviderStatus status = items.get(position);
            composer.startReplaceGroup(-35581592);
            ComposerKt.sourceInformation(composer, "CN(status)*186@6914L26:DebugScreen.kt#iu1anc");
            DebugScreenKt.ProviderStatusCard(status, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}

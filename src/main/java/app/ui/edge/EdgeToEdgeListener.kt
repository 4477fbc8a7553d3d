/*
 * Serves both as a window-insets listener and as a configuration block whose behavior is picked by
 * kind. As a listener it clears the view's padding and returns a copy of the insets with a fixed
 * set of inset types zeroed, so the view draws edge to edge. As a block it casts its receiver to
 * the builder scope that kind expects and applies one preset. Kinds 11 to 16 now stand in
 * app.config.OptionBlock and setup.TorRuntimeSetup. The byte callback ignores its input.
 */
package app.ui.edge

import android.os.Build
import android.view.View
import bytes.ByteConsumer
import graphics.Insets
import io.matthewnelson.kmp.tor.runtime.ActionJob
import io.matthewnelson.kmp.tor.runtime.ConfigCallback
import io.matthewnelson.kmp.tor.runtime.RuntimeEvent
import io.matthewnelson.kmp.tor.runtime.TorRuntime
import io.matthewnelson.kmp.tor.runtime.core.EnqueuedJob
import io.matthewnelson.kmp.tor.runtime.core.OnEvent
import io.matthewnelson.kmp.tor.runtime.core.ThisBlock
import io.matthewnelson.kmp.tor.runtime.core.TorEvent
import io.matthewnelson.kmp.tor.runtime.core.config.TorOption
import io.matthewnelson.kmp.tor.runtime.core.config.builder.BuilderScopeHS
import io.matthewnelson.kmp.tor.runtime.core.config.builder.BuilderScopeHSPort
import io.matthewnelson.kmp.tor.runtime.core.config.builder.BuilderScopeOwningCtrlProcess
import io.matthewnelson.kmp.tor.runtime.core.config.builder.BuilderScopePort
import io.matthewnelson.kmp.tor.runtime.core.ctrl.builder.BuilderScopeOnionAdd
import java.util.LinkedHashSet
import tor.RuntimeEventObserver
import tor.TorConfigCallback
import windowinsets.InsetsBuilderApi29
import windowinsets.InsetsBuilderApi30
import windowinsets.InsetsBuilderApi31
import windowinsets.InsetsBuilderApi34
import windowinsets.InsetsBuilderBase
import windowinsets.InsetsBuilderImpl
import windowinsets.InsetsCompat
import windowinsets.OnApplyInsetsListener

class EdgeToEdgeListener(@JvmField val kind: Int) : OnApplyInsetsListener, ThisBlock<Any>, ByteConsumer {

    override fun accept(value: Byte) {}

    override fun onApplyInsets(view: View, insets: InsetsCompat): InsetsCompat {
        // Resetting padding to zero first means padding from an earlier pass does not remain.
        view.setPadding(0, 0, 0, 0)

        // Builders are tried from the newest SDK level down, so each device gets the highest-level
        // implementation its API supports.
        val windowInsets: InsetsBuilderImpl = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> InsetsBuilderApi34(insets) // Android 14
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> InsetsBuilderApi31(insets) // Android 12
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> InsetsBuilderApi30(insets) // Android 11
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> InsetsBuilderApi29(insets) // Android 10
            else -> InsetsBuilderBase(insets) // Older Androids
        }
        // Clear the insets of the selected types
        windowInsets.setInsets(647, Insets.NONE)

        return windowInsets.build()
    }

    /**
     * The receiver is cast for each kind, so a receiver of the wrong type throws
     * ClassCastException.
     */
    override fun Any.invoke() {
        when (kind) {
            // Kinds 3 to 10 pass the receiver to a static helper on the matching runtime or
            // configuration type.
            3 -> ActionJob.Started.d(this as EnqueuedJob.ExecutionPolicy.BuilderScope)
            4 -> ActionJob.Started.e(this as EnqueuedJob.ExecutionPolicy.Cancellation.BuilderScope)
            5 -> ConfigCallback.Defaults.b(this as BuilderScopePort.Socks)
            6 -> ConfigCallback.Defaults.c(this as BuilderScopeOwningCtrlProcess)
            7 -> RuntimeEvent.a(this as LinkedHashSet<*>)
            8 -> TorEvent.a(this as LinkedHashSet<*>)
            9 -> TorOption.__OwningControllerProcess.a(this as BuilderScopeOwningCtrlProcess)
            10 -> BuilderScopeHS.a(this as BuilderScopeHSPort)
            // Kind 18 passes a hidden-service port scope to BuilderScopeOnionAdd.a.
            18 -> BuilderScopeOnionAdd.a(this as BuilderScopeHSPort)
            else -> {
                // Any other kind passes a flags builder to the companion's helper.
                BuilderScopeOnionAdd.Companion.a(this as BuilderScopeOnionAdd.FlagsBuilder)
            }
        }
    }
}

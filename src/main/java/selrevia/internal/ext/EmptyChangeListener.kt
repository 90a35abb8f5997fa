/*
 * Does nothing when invoked, so a map mutation reports to no one.
 */
package selrevia.internal.ext

internal object EmptyChangeListener : (ObservableStateFlowMap) -> Unit {
    override fun invoke(changedMap: ObservableStateFlowMap) {
    }
}

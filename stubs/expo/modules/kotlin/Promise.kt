// Stand-in for Expo Modules Core's Promise, which the host hands to an async function: resolve
// passes its value back to the caller.
package expo.modules.kotlin

class Promise(private val onResolve: (Any?) -> Unit) {
  /**
   * Only resolve exists here, and it goes to the lambda; Expo's Promise also offers reject.
   */
  fun resolve(value: Any?) = onResolve(value)
}

// Stands in for Expo's AppContext (expo-modules-core): only the Android context that the modules read.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)

package selrevia.internal

import android.app.Activity
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/**
 * Only one parameter is valid. When multiple parameters are satisfied, pick up them in sequence:
 * Activity -> Fragment -> Custom Screen Name.
 */
class ScreenUnion {
    /**
     * Each constructor sets only one of these three fields, so the others stay null; the weak
     * references let the screen be garbage-collected.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var fragmentRef: WeakReference<Fragment>? = null
    private var customScreen: String? = null

    constructor(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    constructor(fragment: Fragment) {
        fragmentRef = WeakReference(fragment)
    }

    constructor(customScreen: String) {
        this.customScreen = customScreen
    }

    // Applies the first mapping whose screen is still present and yields a non-null result.
    private fun <T> select(
        onActivity: (Activity) -> T?,
        onFragment: (Fragment) -> T?,
        onCustomScreen: (String) -> T?
    ): T? {
        // Once the referenced Activity or Fragment is collected, get() returns null and, with the
        // other fields null, the whole result is null.
        return activityRef?.get()?.let(onActivity)
            ?: fragmentRef?.get()?.let(onFragment)
            ?: customScreen?.let(onCustomScreen)
    }

    private fun isSimpleNameEnabled(): Boolean {
        // Reads false when the SDK instance or its config is null.
        return PushSdk.getInstance()?.getConfig()?.inAppFragmentTracking ?: false
    }

    fun getScreen(): Any? {
        // Returns the wrapped Activity, Fragment or String itself, or null after collection.
        return select<Any>({ it }, { it }, { it })
    }

    override fun toString(): String {
        val extra = select<String>(
            { "Activity=$it" },
            { "Fragment=$it" },
            { "CustomScreen=$it" }
        )
        return "ScreenUnion{$extra}"
    }

    override fun equals(o: Any?): Boolean {
        // Two unions whose screens were both collected compare equal, since both sides are null.
        return o is ScreenUnion && getScreen() == o.getScreen()
    }

    override fun hashCode(): Int {
        // Matches equals by hashing the same screen object, giving 0 once it is collected.
        return getScreen()?.hashCode() ?: 0
    }

    fun getScreenName(): String {
        // Gives the simple class name or the fully qualified one, or an empty string after
        // collection.
        return select<String>(
            { act -> if (isSimpleNameEnabled()) act.javaClass.simpleName else act.javaClass.name },
            { fragment -> if (isSimpleNameEnabled()) fragment.javaClass.simpleName else fragment.javaClass.name },
            { it }
        ) ?: ""
    }

    /**
     * Reports Activity when nothing is left to select.
     */
    fun getScreenType(): ScreenType {
        return select<ScreenType>(
            { ScreenType.Activity },
            { ScreenType.Fragment },
            { ScreenType.NamedScreen }
        ) ?: ScreenType.Activity
    }
}

package net.telmevik.client.vpn

import android.content.Context
import android.content.Intent
import net.telmevik.client.diag.DiagnosticsLog

/**
 * Builds the **allow-list** for the tunnel: the set of app package names whose traffic may enter it.
 *
 * Two rules:
 *  1. **Launchable apps**: packages that show up in the launcher (`MAIN` + `LAUNCHER` /
 *     `LEANBACK_LAUNCHER`). Packages without a launcher entry are left out.
 *  2. **User exclusions**: the packages passed in [build]'s `excluded`, plus this app itself.
 *
 * The PackageManager is queried fresh on every call.
 */
object AppAllowList {

    private const val TAG = "AppAllowList"

    /**
     * @return the allow-set, or `null` to mean "allow all" (no restriction). `null` is also the fallback
     *   when nothing is left after the exclusions or the query fails.
     */
    fun build(context: Context, excluded: Set<String>): Set<String>? {
        return try {
            val pm = context.packageManager
            val categories = listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)

            // Packages listed under both launcher categories, or with several launcher activities,
            // collapse to one entry in toSet.
            val launchable = categories
                .flatMap { category ->
                    val query = Intent(Intent.ACTION_MAIN).addCategory(category)
                    // A failed query counts as "no apps for this category".
                    runCatching { pm.queryIntentActivities(query, 0) }.getOrElse { emptyList() }
                }
                .map { it.activityInfo.packageName }
                .toSet()

            // This app's own package is always removed, and excluded names that aren't launchable
            // change nothing: 12 launchable packages including this one, minus 2 launchable
            // exclusions, leaves 9.
            val allowed = launchable - context.packageName - excluded
            when {
                allowed.isEmpty() -> {
                    // Never produce an empty allow-list; fall back to tunnelling everything.
                    DiagnosticsLog.w(TAG, "no launchable apps found (${launchable.size} before exclusions); tunnelling everything")
                    null
                }
                else -> {
                    // The excluded count is the size of the user's set, which can include packages
                    // that were never launchable.
                    DiagnosticsLog.i(TAG, "${allowed.size} app(s) allowed into the tunnel, ${excluded.size} excluded by the user")
                    allowed
                }
            }
        } catch (e: Exception) {
            // Failures outside the per-category queries, such as reading packageManager, also give
            // null.
            DiagnosticsLog.w(TAG, "could not build the app allow-list: ${e.message}; tunnelling everything")
            null
        }
    }
}

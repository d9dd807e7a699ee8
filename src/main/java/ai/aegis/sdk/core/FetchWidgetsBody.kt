/*
 * Replaces the shared widget list with the fetched configs, then renders immediate widgets and
 * sets up triggers over that list.
 */
package ai.aegis.sdk.core

internal fun fetchWidgetsBody(fetchedWidgets: List<WidgetManager.WidgetConfig>) {
    WidgetManager.widgets.clear()
    // Highest priority comes first, e.g. priorities 1, 5, 3 are stored as 5, 3, 1.
    WidgetManager.widgets.addAll(fetchedWidgets.sortedByDescending { it.priority })

    WidgetManager.log("Fetched ${fetchedWidgets.size} widgets")

    // Process immediate widgets
    WidgetManager.renderImmediateWidgets()

    // Set up trigger listeners
    WidgetManager.setupTriggerListeners()
}

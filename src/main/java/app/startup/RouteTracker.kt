package app.startup

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The route on top of the navigation stack, as the navigation shell reports it. */
class RouteTracker {
    private val route = MutableStateFlow<String?>(null)
    val currentRoute: StateFlow<String?> = route

    fun setCurrentRoute(value: String?) {
        route.value = value
    }
}

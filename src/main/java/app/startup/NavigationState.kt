package app.startup

import kotlinx.coroutines.flow.MutableStateFlow

/** The navigation graph's state that other parts wait on: true while a page transition runs. */
class NavigationState {
    val transitioning = MutableStateFlow(false)
}

package app.net

/** An announced service maintenance, as the server sends it under service_maintenance. */
data class ServiceMaintenance(val title: String, val message: String)

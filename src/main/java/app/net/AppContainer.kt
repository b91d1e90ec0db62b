package app.net

/** Tag of each request: the session token it was built with, which SignInterceptor sends. */
class AppContainer(val token: String)

package net.telmevik.client.ui

/** Which method the user is using to log in. */
enum class LoginMethod { CHOICE, PIN, PASSWORD }

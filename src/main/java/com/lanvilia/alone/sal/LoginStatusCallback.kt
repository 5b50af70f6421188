package com.lanvilia.alone.sal

/**
 * Hands the login status of callLogin to the game, which answers the waiting script.
 */
class LoginStatusCallback(private val game: SALLanviliaGameStart) : (String) -> Unit {
    override fun invoke(status: String) {
        game.onLoginStatus(status)
    }
}

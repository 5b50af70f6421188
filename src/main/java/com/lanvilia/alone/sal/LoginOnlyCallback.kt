package com.lanvilia.alone.sal

/**
 * Hands the result of callLoginOnlyInterface ("1" or "0") to the game, which answers the
 * waiting script.
 */
class LoginOnlyCallback(private val game: SALLanviliaGameStart) : (String) -> Unit {
    override fun invoke(status: String) {
        game.onLoginStatus(status)
    }
}

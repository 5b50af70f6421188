package com.lanvilia.alone

/**
 * Build settings. A CG build starts the engine at its 1280x720 design size through startEngine;
 * otherwise startRun gets the view's size and saves are written on a thread of their own.
 */
object GameConfig {
    const val IS_CG_GAME = true
}

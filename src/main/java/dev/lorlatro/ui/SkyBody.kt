package dev.lorlatro.ui

/** What is drawn in the sky. */
enum class SkyBody { SUN_AND_MOON, PUMPKIN_MOON, NONE }

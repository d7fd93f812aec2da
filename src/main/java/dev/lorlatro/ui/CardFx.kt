package dev.lorlatro.ui

/** How a card's surface animates. */
enum class CardFx {
    NONE,
    SWAY,
    WET,
    BUBBLES,
    FROST,
    WEB,
    SPORES,
    SAND,
    SPARKLE,
}

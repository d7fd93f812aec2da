/* PLACEHOLDER: replaced by the stand-in of the game's native engine library (libbunny.so). */

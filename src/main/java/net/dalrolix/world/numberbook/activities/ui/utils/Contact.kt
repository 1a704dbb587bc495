package net.dalrolix.world.numberbook.activities.ui.utils

/**
 * An entry of NewResultActivity's names list.
 */
class Contact

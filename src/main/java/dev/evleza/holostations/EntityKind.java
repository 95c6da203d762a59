/*
 * Role of each station part entity, stored by name in PDC.
 */
package dev.evleza.holostations;

public enum EntityKind {
    MARKER,
    SLOT_HIT,
    SLOT_VIS,
    SLOT_COUNT,
    RESULT_HIT,
    RESULT_VIS,
    RESULT_GLOW,
    RESULT_COUNT,
    DIR_ARROW
}

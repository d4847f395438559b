/*
 * Declares an empty, final class with no fields or methods in the marking package.
 */
package ru.brivoria.mecr_pos_lite.marking;

public final class Marking$$ExternalSyntheticApiModelOutline0 {
}

/*
 * A checked exception type with no fields or message of its own.
 */
package ru.brivoria.mecr_pos_lite.PayMaster;

public class MyException extends Exception {
}

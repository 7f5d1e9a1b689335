/*
 * Record props for the button example, holding a label and an integer size.
 */
package net.garbenia.derive.example;

public record ButtonProps(String label, int size) {

}

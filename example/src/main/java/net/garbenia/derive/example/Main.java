/*
 * Prints three elements built by the statically imported factories: Button from a props record,
 * Button from the record's components, and Label from a plain string.
 */
package net.garbenia.derive.example;

import static net.garbenia.derive.example.ButtonComponent_ElementFactory.Button;
import static net.garbenia.derive.example.LabelComponent_ElementFactory.Label;

public final class Main {
    public static void main(String[] args) {
        System.out.println(Button(new ButtonProps("OK", 2)));
        System.out.println(Button("Cancel", 1));
        System.out.println(Label("Hello, Jade"));
    }
}

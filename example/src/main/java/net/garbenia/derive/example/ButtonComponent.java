package net.garbenia.derive.example;

import net.garbenia.derive.annotation.DeriveElement;
import net.garbenia.jade.Component;

/**
 * Record props: the processor writes both Button(ButtonProps) and Button(String, int).
 */
@DeriveElement
public class ButtonComponent implements Component<ButtonProps> {

}

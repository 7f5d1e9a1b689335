package net.garbenia.derive.example;

import net.garbenia.derive.annotation.DeriveElement;
import net.garbenia.jade.Component;

/**
 * Props that are not a record: the processor writes only Label(String).
 */
@DeriveElement
public class LabelComponent implements Component<String> {

}

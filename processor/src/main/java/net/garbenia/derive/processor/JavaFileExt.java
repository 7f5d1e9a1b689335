/*
 * Writes a generated JavaFile through the Filer, rethrowing any IOException as
 * UncheckedIOException; the class itself cannot be instantiated.
 */
package net.garbenia.derive.processor;

import com.palantir.javapoet.JavaFile;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.annotation.processing.Filer;

final class JavaFileExt {
    static void writeToUnchecked(JavaFile javaFile, Filer filer) {
        try {
            javaFile.writeTo(filer);
        } catch (IOException caught) {
            throw new UncheckedIOException(caught);
        }
    }

    private JavaFileExt() {
        throw new UnsupportedOperationException();
    }
}

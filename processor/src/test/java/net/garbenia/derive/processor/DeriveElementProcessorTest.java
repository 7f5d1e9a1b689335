/*
 * Tests the element-factory processor end to end. Each test writes sources into a temporary
 * directory, runs javac in-process with the test class path as the processor path, and then
 * inspects what came out. Error diagnostics collect in a shared list, which assertions print on
 * failure. After a successful compile, the written classes load through a fresh class loader, and
 * the generated static factories are called by reflection.
 */
package net.garbenia.derive.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

import net.garbenia.jade.JadeElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compiles sources with javac in-process; javac finds the processor through its registration on
 * the processor path, as a user's build does.
 */
class DeriveElementProcessorTest {
    /**
     * Prefix for every source file: it places the file in package p and imports the annotation and
     * the interface, so each test body fits in one string.
     */
    private static final String IMPORTS =
        "package p; import net.garbenia.derive.annotation.DeriveElement; import net.garbenia.jade.Component; ";

    @TempDir
    Path dir;

    /**
     * Error messages from the compile call; JUnit creates a new instance per test method, so each
     * test starts with an empty list.
     */
    private final List<String> errors = new ArrayList<>();

    /** Each source is a simple class name and its body, written to package p. */
    private boolean compile(String... namesAndBodies) throws Exception {
        var files = new ArrayList<Path>();
        var sources = Files.createDirectories(dir.resolve("src/p"));
        // Arguments come in pairs, name then body, so compile("A", "class A {}") writes
        // src/p/A.java with the prefix; an odd count reads past the array and throws.
        for (int i = 0; i < namesAndBodies.length; i += 2) {
            files.add(Files.writeString(sources.resolve(namesAndBodies[i] + ".java"), IMPORTS + namesAndBodies[i + 1]));
        }
        var javac = ToolProvider.getSystemJavaCompiler();
        var diagnostics = new DiagnosticCollector<JavaFileObject>();
        var fileManager = javac.getStandardFileManager(null, null, null);
        // With no -s option, javac writes generated sources into the -d directory as well, which
        // the misuse test relies on when it lists out/p.
        var options = List.of("--release", "24", "-processorpath", System.getProperty("java.class.path"),
            "-d", Files.createDirectories(dir.resolve("out")).toString());
        // call returns false when any error is reported, including errors raised by the processor.
        boolean success = javac.getTask(null, fileManager, diagnostics, options, null,
            fileManager.getJavaFileObjectsFromPaths(files)).call();
        // Only errors are kept, because warnings or notes would break the exact comparison in the
        // misuse test.
        for (var diagnostic : diagnostics.getDiagnostics()) {
            if (diagnostic.getKind() == Diagnostic.Kind.ERROR)
                errors.add(diagnostic.getMessage(Locale.ROOT));
        }
        return success;
    }

    /** Loads the classes that javac wrote. */
    private URLClassLoader output() throws Exception {
        // The parent is the default loader, so JadeElement resolves to the test's own class and
        // the casts below hold, while classes in p load from out.
        return new URLClassLoader(new URL[] {dir.resolve("out").toUri().toURL()});
    }

    /**
     * Counts overloads by name among the public methods; the methods inherited from Object never
     * share the capitalized factory names.
     */
    private List<Method> factories(Class<?> factoryClass, String name) {
        return Arrays.stream(factoryClass.getMethods()).filter(m -> m.getName().equals(name)).toList();
    }

    @Test
    void nonRecordPropsGetOneFactoryThatBuildsTheElement() throws Exception {
        // errors::toString builds the failure message only when the assertion fails.
        assertTrue(compile(
            "ComponentListComponent",
            "@DeriveElement public class ComponentListComponent implements Component<String> {}"
        ), errors::toString);
        try (var loader = output()) {
            var factoryClass = loader.loadClass("p.ComponentListComponent_ElementFactory");
            // Only the trailing suffix is stripped: ComponentListComponent yields ComponentList,
            // even though the name also starts with Component.
            var factory = factoryClass.getMethod("ComponentList", String.class);
            assertEquals(1, factories(factoryClass, "ComponentList").size());

            // The factory is static, so invoke takes null as its receiver.
            var first = (JadeElement) factory.invoke(null, "items");
            var second = (JadeElement) factory.invoke(null, "more");
            assertEquals("p.ComponentListComponent", first.component().getClass().getName());
            assertEquals("items", first.props());
            // The same instance across two calls shows that the factory reuses one component
            // instead of creating one per element.
            assertSame(first.component(), second.component());

            // The private no-argument constructor must be made accessible; it throws
            // UnsupportedOperationException, which reflection wraps in InvocationTargetException.
            var constructor = factoryClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            var thrown = assertThrows(InvocationTargetException.class, constructor::newInstance);
            assertTrue(thrown.getCause() instanceof UnsupportedOperationException);
        }
    }

    @Test
    void recordPropsGetAComponentsOverloadUnlessItWouldClash() throws Exception {
        // Three records compile together: one with two components, one whose single component is a
        // String, and one whose only component is its own type.
        assertTrue(compile(
            "ButtonComponent",
            "record ButtonProps(String label, int size) {} "
                + "@DeriveElement public class ButtonComponent implements Component<ButtonProps> {}",
            "WrapComponent",
            "record Wrap(String value) {} @DeriveElement public class WrapComponent implements Component<Wrap> {}",
            "NodeComponent",
            "record Node(Node next) {} @DeriveElement public class NodeComponent implements Component<Node> {}"
        ), errors::toString);
        try (var loader = output()) {
            var buttons = loader.loadClass("p.ButtonComponent_ElementFactory");
            // The components overload takes label and size in record order and builds the props
            // record from them.
            var element = (JadeElement) buttons.getMethod("Button", String.class, int.class).invoke(null, "OK", 2);
            assertEquals("ButtonProps[label=OK, size=2]", element.props().toString());
            assertEquals(2, factories(buttons, "Button").size());

            // Wrap(String) and Wrap(Wrap) have different signatures, so both overloads exist.
            assertEquals(2, factories(loader.loadClass("p.WrapComponent_ElementFactory"), "Wrap").size());
            // An overload taking Node's component would have the same signature as Node(Node), so
            // only the props factory is written.
            assertEquals(1, factories(loader.loadClass("p.NodeComponent_ElementFactory"), "Node").size());
        }
    }

    @Test
    void misuseIsAnErrorAndSkipsOnlyThatType() throws Exception {
        // Four types misuse the annotation: a missing suffix, a nested class, a subclass that only
        // inherits the interface, and a raw interface. Compilation therefore fails, but
        // GoodComponent is still processed.
        assertFalse(compile(
            "Button",
            "@DeriveElement public class Button implements Component<String> {}",
            "OuterComponent",
            "public class OuterComponent { @DeriveElement public static class InnerComponent implements Component<String> {} }",
            "SubComponent",
            "@DeriveElement public class SubComponent extends GoodComponent {}",
            "RawComponent",
            "@DeriveElement public class RawComponent implements Component {}",
            "GoodComponent",
            "@DeriveElement public class GoodComponent implements Component<String> {}"
        ));
        // Both lists are sorted, because the order in which the processor reports the types is not
        // part of the contract.
        assertEquals(Stream.of(
            "Type annotated with @DeriveUIElement must have name ending in 'Component'. "
                + "(Did you mean to name the class 'ButtonComponent'?).",
            "@DeriveElement is only applicable to top-level types.",
            "Cannot determine props type for p.SubComponent. The class does not implement UIComponent.",
            "Cannot determine props type for p.RawComponent. The class does not implement UIComponent."
        ).sorted().toList(), errors.stream().sorted().toList());
        // Listing the .java files in out/p shows which factories were generated; the directory
        // stream is closed by try-with-resources.
        try (var generated = Files.list(dir.resolve("out/p"))) {
            assertEquals(List.of("GoodComponent_ElementFactory.java"),
                generated.map(path -> path.getFileName().toString()).filter(name -> name.endsWith(".java")).toList());
        }
    }
}

/*
 * Generates a factory class for each top-level type annotated with DeriveElement whose simple name
 * ends in "Component", and writes it into the same package. The props type is the first type
 * argument of the direct supertype that erases to Component. The generated class holds one shared
 * instance of the component and a static method, named after the component without its suffix,
 * that passes props to JadeElement.Component. When the props type is a record, an overload is also
 * generated that takes the record's components and builds the record. Problems are reported
 * through the Messager, and that element is skipped.
 */
package net.garbenia.derive.processor;

import com.palantir.javapoet.CodeBlock;
import com.palantir.javapoet.FieldSpec;
import com.palantir.javapoet.JavaFile;
import com.palantir.javapoet.MethodSpec;
import com.palantir.javapoet.TypeName;
import com.palantir.javapoet.TypeSpec;

import java.util.ArrayList;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.RecordComponentElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;

import net.garbenia.derive.annotation.DeriveElement;
import net.garbenia.jade.Component;
import net.garbenia.jade.JadeElement;

@SuppressWarnings("unused")
@SupportedAnnotationTypes("net.garbenia.derive.annotation.DeriveElement")
@SupportedSourceVersion(SourceVersion.RELEASE_24)
public final class DeriveElementProcessor extends AbstractProcessor {

    /**
     * Checks run in order for each element: the name suffix, then whether it is a type, then
     * whether it is top-level. A non-type with a bad name therefore reports only the name error.
     * Returning true claims the annotation for this round.
     */
    @Override
    public boolean process(
        Set<? extends TypeElement> annotations,
        RoundEnvironment roundEnv
    ) {
        for (Element annotated : roundEnv.getElementsAnnotatedWith(DeriveElement.class)) {
            if (!annotated.getSimpleName().toString().endsWith("Component")) {
                processingEnv.getMessager().printError(
                    "Type annotated with @DeriveUIElement must have name ending in 'Component'. " +
                        "(Did you mean to name the class '" + annotated.getSimpleName() + "Component'?)."
                );
                continue;
            }
            if (annotated instanceof TypeElement componentTypeElement) {
                if (!(componentTypeElement.getEnclosingElement() instanceof PackageElement)) {
                    processingEnv.getMessager().printError(
                        "@DeriveElement is only applicable to top-level types."
                    );
                    continue;
                }
                // A null result means no props type was found; getPropsType has already printed
                // the error.
                var generatedFactory = createUIElementFactoryJavaFile(componentTypeElement);
                if (generatedFactory == null)
                    continue;
                // A Filer failure, such as creating the same file twice, escapes process as an
                // UncheckedIOException.
                JavaFileExt.writeToUnchecked(generatedFactory, processingEnv.getFiler());
            } else {
                processingEnv.getMessager().printError(
                    "@DeriveElement is only applicable to types."
                );
            }
        }
        return true;
    }

    private JavaFile createUIElementFactoryJavaFile(
        TypeElement componentTypeElement
    ) {
        var propsType = getPropsType(componentTypeElement);
        if (propsType == null)
            return null;

        var componentName = componentTypeElement.getSimpleName().toString();
        // For example, "ButtonComponent" becomes "Button". Only the last occurrence is removed, so
        // "ComponentListComponent" becomes "ComponentList".
        var factoryFunctionName = Misc.replaceLast(componentName, "Component", "");

        // The initializer calls the component's no-argument constructor, so the component must
        // have one that the generated package-level code can reach.
        var instanceField = FieldSpec.builder(
            TypeName.get(componentTypeElement.asType()),
            "INSTANCE"
        )
        .addModifiers(Modifier.PRIVATE, Modifier.STATIC, Modifier.FINAL)
        .initializer("new $T()", componentTypeElement)
        .build();

        // For ButtonComponent with props P, this yields Button(P props), which returns
        // JadeElement.Component(INSTANCE, props).
        var unaryFactoryFunction = MethodSpec
            .methodBuilder(factoryFunctionName)
            .addJavadoc(
                "Create a {@link $T} representing the component {@link $T}.",
                JadeElement.class,
                componentTypeElement
            )
            .addModifiers(Modifier.PUBLIC)
            .addModifiers(Modifier.STATIC)
            .returns(JadeElement.class)
            .addParameter(TypeName.get(propsType), "props")
            .addCode(
                "return $T.Component(INSTANCE, props);",
                JadeElement.class
            )
            .build();

        // A record-based overload is skipped when it would clash with the unary one
        MethodSpec recordFactoryFunction = null;
        // A record with exactly one component whose type is the record itself would give an
        // overload with the same parameter list as the unary method. A record with zero components
        // still gets an overload with no parameters.
        if (propsType instanceof DeclaredType propsTypeDeclaredType
            && propsTypeDeclaredType.asElement() instanceof TypeElement propsTypeElement
            && propsTypeElement.getKind() == ElementKind.RECORD
            && (propsTypeElement.getRecordComponents().size() != 1 ||
                !processingEnv.getTypeUtils().isSameType(
                    propsType,
                    propsTypeElement.getRecordComponents().getFirst().asType())
            )
        ) {
            var builder = MethodSpec.methodBuilder(factoryFunctionName)
                .addJavadoc(
                    "Create a {@link $T} representing the component {@link $T}.",
                    JadeElement.class,
                    componentTypeElement
                )
                .addModifiers(Modifier.PUBLIC)
                .addModifiers(Modifier.STATIC)
                .returns(JadeElement.class)
                .addCode("return " + factoryFunctionName + "(new $T(", propsType);

            // Parameters and arguments follow the record's component order, which matches the
            // canonical constructor's parameter order.
            var args = new ArrayList<String>();
            for (RecordComponentElement component : propsTypeElement.getRecordComponents()) {
                builder.addParameter(
                    TypeName.get(component.asType()),
                    component.getSimpleName().toString()
                );
                args.add(component.getSimpleName().toString());
            }

            builder.addCode(String.join(", ", args));

            builder.addCode("));");

            recordFactoryFunction = builder.build();
        }

        // A private constructor that throws keeps the factory from being instantiated.
        MethodSpec constructor = MethodSpec
            .constructorBuilder()
            .addModifiers(Modifier.PRIVATE)
            .addCode(
                CodeBlock.of(
                    "throw new UnsupportedOperationException();"
                )
            )
            .build();

        // The suffix is kept here, so ButtonComponent yields ButtonComponent_ElementFactory.
        var className = componentTypeElement.getSimpleName() + "_ElementFactory";
        var typeSpec = TypeSpec.classBuilder(className)
            .addModifiers(Modifier.PUBLIC)
            .addModifiers(Modifier.FINAL)
            .addMethod(unaryFactoryFunction)
            .addField(instanceField)
            .addMethod(constructor)
            .addMethods(Misc.nonnulls(recordFactoryFunction))
            .build();

        var packageName = processingEnv.getElementUtils().getPackageOf(componentTypeElement).getQualifiedName().toString();

        return JavaFile
            .builder(packageName, typeSpec)
            .indent("    ")
            .build();
    }


    /**
     * Only direct supertypes are examined, so a component that inherits Component through a
     * superclass is not matched. The comparison uses erasures so that any parameterization of
     * Component matches, and the first match ends the search. On failure it prints an error and
     * returns null.
     */
    private TypeMirror getPropsType(
        TypeElement annotatedTypeElement
    ) {
        var componentTypeMirror = annotatedTypeElement.asType();
        TypeMirror propsType = null;
        for (TypeMirror supertype : processingEnv.getTypeUtils().directSupertypes(componentTypeMirror)) {
            var erasure = processingEnv.getTypeUtils().erasure(supertype);
            if (processingEnv.getTypeUtils().isSameType(
                getErasedUIComponentType(),
                erasure
            )) {
                // A raw Component has no type argument, so no props type is found.
                var typeArguments = ((DeclaredType) supertype).getTypeArguments();
                if (!typeArguments.isEmpty())
                    propsType = typeArguments.getFirst();
                break;
            }
        }
        if (propsType == null) {
            processingEnv.getMessager().printError(
                "Cannot determine props type for " +
                    annotatedTypeElement.getQualifiedName() + ". " +
                    "The class does not implement UIComponent."
            );
        }
        return propsType;
    }

    /**
     * Erasing the declared Component type gives the raw form, which is compared against each
     * erased supertype.
     */
    private TypeMirror getErasedUIComponentType() {
        var typeElement = processingEnv.getElementUtils()
            .getTypeElement(Component.class.getCanonicalName());
        var typeMirror = typeElement.asType();
        return processingEnv.getTypeUtils().erasure(typeMirror);
    }
}

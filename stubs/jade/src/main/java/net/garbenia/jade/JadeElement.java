package net.garbenia.jade;

/**
 * Stand-in for the Jade UI library's element: it holds the component and the props it was built
 * from.
 */
public record JadeElement(Component<?> component, Object props) {
    public static <P> JadeElement Component(Component<P> component, P props) {
        return new JadeElement(component, props);
    }
}

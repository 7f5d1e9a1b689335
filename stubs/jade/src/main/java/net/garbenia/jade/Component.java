package net.garbenia.jade;

/**
 * Stand-in for the Jade UI library's component interface: a component renders elements from props
 * of type P. Only the type is used here.
 */
public interface Component<P> {

}

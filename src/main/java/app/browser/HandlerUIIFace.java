/*
 * Declares one callback, handle, which takes no arguments and returns nothing.
 */
package app.browser;

public interface HandlerUIIFace {

   public abstract void handle();

}

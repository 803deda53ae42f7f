/*
 * Wraps the object placed at the root of the navigator tree.
 */
package mega.ui.views;

public class RootObject {
  public Object obj;

  public RootObject(Object obj) {
    super();
    this.obj = obj;
  }
}

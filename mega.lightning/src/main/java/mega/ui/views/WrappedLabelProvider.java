/*
 * Forwards every label and tooltip call to another cell label provider, so a subclass can override
 * a few tooltip methods and keep the wrapped provider's labels. It also implements ILabelProvider
 * by passing getText and getImage to the wrapped provider when that provider supports the
 * interface, and returns null otherwise. The two protected hooks that the wrapped provider would
 * normally receive from the viewer are reached through reflection.
 */
package mega.ui.views;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class WrappedLabelProvider extends CellLabelProvider implements ILabelProvider {
  
  /**
   * The provider that all calls are forwarded to; it is set once in the constructor.
   */
  private CellLabelProvider wrapped;

  public WrappedLabelProvider(CellLabelProvider wrapped) {
    super();
    this.wrapped=wrapped;
  }

  /**
   * Cell rendering is left entirely to the wrapped provider, so a subclass that overrides only
   * tooltip methods keeps the tree's look.
   */
  public void update(ViewerCell cell) {
    wrapped.update(cell);
  }

  public Image getToolTipImage(Object object) {
    return wrapped.getToolTipImage(object);
  }

  public String getToolTipText(Object element) {
    return wrapped.getToolTipText(element);
  }

  public Color getToolTipBackgroundColor(Object object) {
    return wrapped.getToolTipBackgroundColor(object);
  }

  public Color getToolTipForegroundColor(Object object) {
    return wrapped.getToolTipForegroundColor(object);
  }

  public Font getToolTipFont(Object object) {
    return wrapped.getToolTipFont(object);
  }

  public Point getToolTipShift(Object object) {
    return wrapped.getToolTipShift(object);
  }

  public boolean useNativeToolTip(Object object) {
    return wrapped.useNativeToolTip(object);
  }

  public int getToolTipTimeDisplayed(Object object) {
    return wrapped.getToolTipTimeDisplayed(object);
  }

  public int getToolTipDisplayDelayTime(Object object) {
    return wrapped.getToolTipDisplayDelayTime(object);
  }

  /**
   * Each tooltip setting defaults to the wrapped provider's value; the navigator's subclass
   * overrides the text, the delay, the shift and the native flag.
   */
  public int getToolTipStyle(Object object) {
    return wrapped.getToolTipStyle(object);
  }

  // forwards to the wrapped provider's non-public method; failures are ignored
  protected void initialize(ColumnViewer viewer, ViewerColumn column) {
    Method init;
    try {
      // The method is looked up where CellLabelProvider declares it, so invoking it reaches the
      // wrapped provider's own or inherited override. setAccessible is needed because the method is
      // protected in another package.
      init = CellLabelProvider.class.getDeclaredMethod("initialize", ColumnViewer.class,ViewerColumn.class);
      init.setAccessible(true);
      init.invoke(wrapped, viewer,column);
    } catch (NoSuchMethodException e1) {
    } catch (SecurityException e1) {
    } catch (IllegalAccessException e) {
    } catch (IllegalArgumentException e) {
    } catch (InvocationTargetException e) {
    }
    
    
  }

  public void dispose(ColumnViewer viewer, ViewerColumn column) {
    wrapped.dispose(viewer, column);
  }

  
  /**
   * Listeners are registered on the wrapped provider, so its own change events reach them
   * directly.
   */
  public void addListener(ILabelProviderListener listener) {
    wrapped.addListener(listener);
  }

  /**
   * Disposing the wrapper also disposes the wrapped provider.
   */
  public void dispose() {
    wrapped.dispose();
  }

  public boolean isLabelProperty(Object element, String property) {
    return wrapped.isLabelProperty(element, property);
  }

  public void removeListener(ILabelProviderListener listener) {
    wrapped.removeListener(listener);
  }

  // forwards to the wrapped provider's non-public method; failures are ignored
  protected void fireLabelProviderChanged(final LabelProviderChangedEvent event) {
    // Looks up the method on the wrapped object's runtime class and calls it with the event; every
    // reflective exception is caught and dropped, so a failure leaves listeners unnotified and
    // raises no error.
    Method fire;
    try {
      
      fire = wrapped.getClass().getDeclaredMethod("fireLabelProviderChanged", LabelProviderChangedEvent.class);
      fire.setAccessible(true);
      fire.invoke(wrapped, event);
    } catch (NoSuchMethodException e1) {
    } catch (SecurityException e) {
    } catch (IllegalAccessException e) {
    } catch (IllegalArgumentException e) {
    } catch (InvocationTargetException e) {
    }
  }

  @Override
  public Image getImage(Object element) {
    // Returns an image only when the wrapped provider is also an ILabelProvider; a plain cell
    // label provider yields null.
    if(wrapped instanceof ILabelProvider) {
      return ((ILabelProvider) wrapped).getImage(element);
    }
    return null;
  }

  @Override
  public String getText(Object element) {
    // Text follows the same rule as images: it comes from the wrapped provider only when that
    // provider is an ILabelProvider, otherwise it is null.
    if(wrapped instanceof ILabelProvider) {
      return ((ILabelProvider) wrapped).getText(element);
    }
    return null;
  }

}

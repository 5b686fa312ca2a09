/*
 * Shows a HostnamePreferences model as a checkbox tree and writes the user's check changes back
 * into it. createControl builds the composite and CheckboxTreeViewer and wires in content, label
 * and check-state providers and a check listener, all of which read the shared _preferences model.
 * A user check goes through the listener into setSelection, then every registered Listener is
 * notified and the tree's check states are refreshed. createControl must run before refresh has
 * any effect, and getSelection and getInverseSelection read straight from the model.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.privilege.ApplicationMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Allows users to select a set of hostnames.
 */
public class HierarchicalHostnameSelector
{

   /**
    * Every provider and listener built later reads and updates this same model instance, so
    * changes made to it elsewhere appear after a refresh.
    */
   public HierarchicalHostnameSelector(HostnamePreferences preferences)
   {

      this._preferences = preferences;

   }

   public Control createControl(Composite parent)
   {

      this._control = new Composite(parent, SWT.NONE);
      this._control.setLayout(new GridLayout(1, false));

      this._viewer = new CheckboxTreeViewer(this._control, SWT.BORDER);
      this._viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      this._viewer.setContentProvider(createContentProvider());
      this._viewer.setLabelProvider(createLabelProvider());
      this._viewer.setCheckStateProvider(createCheckStateProvider());
      this._viewer.addCheckStateListener(createCheckStateListener());

      // The sorter casts both elements to Hostname and delegates ordering to compareTo, so any
      // other element type in the tree would fail with a ClassCastException.
      this._viewer.setSorter(new ViewerSorter() {
         public int compare(Viewer viewer, Object e1, Object e2)
         {
            return ((HostnamePreferences.Hostname)e1).compareTo((HostnamePreferences.Hostname)e2);
         }
      });

      // getElements ignores this input and asks _preferences for its top-level elements, so the
      // tree's roots come from the model rather than from this collection.
      this._viewer.setInput(this._preferences.getHostnames());

      return this._control;

   }

   private ITreeContentProvider createContentProvider()
   {

      return new ITreeContentProvider() {

         public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
         {
            // do nothing
         }

         public void dispose()
         {
            // do nothing
         }

         public Object[] getElements(Object inputElement)
         {

            return _preferences.getTopLevelElements().toArray();

         }

         public Object[] getChildren(Object parentElement)
         {

            final HostnamePreferences.Hostname parent = (HostnamePreferences.Hostname)parentElement;
            return _preferences.getChildren(parent).toArray();

         }

         public Object getParent(Object element)
         {

            final HostnamePreferences.Hostname child = (HostnamePreferences.Hostname)element;
            return _preferences.getGroupedParent(child);

         }

         // Only elements in the model's group collection get an expander, and getChildren is
         // consulted for those when they are expanded.
         public boolean hasChildren(Object element)
         {

            return _preferences.getGroups().contains(element);

         }

      };

   }

   private IBaseLabelProvider createLabelProvider()
   {

      // Supplies styled text only: the image and color methods return null so the tree's defaults
      // apply, and listener registration is ignored.
      class Thingie implements IColorProvider, DelegatingStyledCellLabelProvider.IStyledLabelProvider {

         public void removeListener(ILabelProviderListener listener)
         {
            // do nothing
         }

         public boolean isLabelProperty(Object element, String property)
         {
            // Returning true means any property change on an element causes its label to be
            // recomputed.
            return true;
         }

         public void dispose()
         {
            // do nothing
         }

         public void addListener(ILabelProviderListener listener)
         {
            // do nothing
         }

         public Image getImage(Object element)
         {
            return null;
         }

         public Color getForeground(Object element)
         {
            return null;
         }

         public Color getBackground(Object element)
         {
            return null;
         }

         private boolean isUnfamiliar(HostnamePreferences.Hostname hostname)
         {
            return _preferences.isUnfamiliar(hostname);
         }

         public StyledString getStyledText(Object element)
         {

            final HostnamePreferences.Hostname hostname = (HostnamePreferences.Hostname)element;
            final StyledString result = new StyledString();
            final String pn = hostname.primaryName();
            final String prefix = hostname.toString().substring(0, hostname.toString().indexOf(pn));
            final String suffix = hostname.toString().substring(prefix.length() + pn.length());

            // decide what styler to use for the majority of text in this label (core style and prefix/suffix text)
            StyledString.Styler majorTextDecorator = null;

            // mark unfamiliar machines with a special color
            if (isUnfamiliar(hostname))
               majorTextDecorator = makeHighlightedStyler(majorTextDecorator);

            // if we're in lite mode, only certain autoselected hosts are allowed - the rest are greyed out
            if ((ApplicationMode.getInstance().getCurrentMode() == ApplicationMode.Mode.LITE) && !hostname.includeByDefault())
               majorTextDecorator = makeGreyedStyler(majorTextDecorator);

            // Grouped entries get an unstyled "*." before the name to show that the entry covers
            // subdomains.
            if (hostname._grouped)
               result.append("*.");
            result.append(prefix, majorTextDecorator);
            // The bold styler wraps the major styler, so the primary name keeps any highlight or
            // grey colour and only adds the bold font.
            result.append(pn, makeBoldStyler(majorTextDecorator));
            result.append(suffix, majorTextDecorator);

            // Grouped entries also get a localized note built from hostname.toString(), drawn in
            // the counter style after the name.
            if (hostname._grouped)
               result.append(" (" + TextFactory.getText("All_subdomains_of_X", new Object[] { hostname.toString() }) + ")",
                    StyledString.COUNTER_STYLER);

            return result;

         }

         /**
          * Each make*Styler applies the wrapped styler first and then sets one attribute, so the
          * stylers compose; an unfamiliar host that is not included by default in lite mode gets a
          * yellow background and grey foreground, and its primary name is also bold.
          */
         private StyledString.Styler makeBoldStyler(final StyledString.Styler from)
         {

            return new StyledString.Styler() {

               public void applyStyles(TextStyle textStyle)
               {
                  if (from != null)
                     from.applyStyles(textStyle);
                  textStyle.font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
               }
            };

         }

         private StyledString.Styler makeHighlightedStyler(final StyledString.Styler from)
         {

            return new StyledString.Styler() {

               public void applyStyles(TextStyle textStyle)
               {
                  if (from != null)
                     from.applyStyles(textStyle);
                  textStyle.background = ColorCache.YELLOW;
               }
            };

         }

         private StyledString.Styler makeGreyedStyler(final StyledString.Styler from)
         {

            return new StyledString.Styler() {

               public void applyStyles(TextStyle textStyle)
               {
                  if (from != null)
                     from.applyStyles(textStyle);
                  textStyle.foreground = ColorCache.MED_GREY_BG;
               }
            };

         }

      }

      // build a decorator so that we can display the labels with bold primary names
      return new DelegatingStyledCellLabelProvider(new Thingie());
   }

   private ICheckStateListener createCheckStateListener()
   {

      return new ICheckStateListener() {

         public void checkStateChanged(CheckStateChangedEvent event)
         {

            final HostnamePreferences.Hostname hostname = (HostnamePreferences.Hostname)event.getElement();
            _preferences.setSelection(hostname, event.getChecked());
            // Listeners always receive a null event from here, so their handlers must not read
            // event fields.
            notifyListeners(null);
            // the setSelection() may change other states in the tree data model, so the check states
            // shown in the tree are refreshed here.
            refresh();

         }
      };

   }

   private ICheckStateProvider createCheckStateProvider()
   {

      return new ICheckStateProvider() {

         public boolean isChecked(Object element)
         {
            // A box is checked exactly when the model reports the hostname as selected.
            return _preferences.getSelection((HostnamePreferences.Hostname)element);
         }

         public boolean isGrayed(Object element)
         {
            // A box is drawn grayed when the model reports mixed selections among the element's
            // children.
            return _preferences.hasMixedChildSelections((HostnamePreferences.Hostname)element);
         }

      };

   }

   public Control getControl()
   {
      return this._control;
   }

   /**
    * Gathers the set of selected hostnames.
    */
   public Set<String> getSelection()
   {
      return this._preferences.getSelection();
   }

   public Set<String> getInverseSelection()
   {
      return this._preferences.getInverseSelection();
   }

   public void addListener(Listener listener)
   {
      this._listeners.add(listener);
   }

   /**
    * Calls each registered listener in the order it was added and passes the given event on
    * unchanged.
    */
   public void notifyListeners(Event event)
   {

      for(Listener listener : this._listeners)
         listener.handleEvent(event);

   }

   /**
    * Refreshes the check states of the hostname tree. This can be called when data model changes are made.
    */
   public void refresh()
   {

      // Installing a fresh check-state provider makes the JFace viewer refresh and re-read every
      // check and gray state from the model; before createControl there is no viewer, so the call
      // does nothing.
      if (this._viewer != null)
         this._viewer.setCheckStateProvider(createCheckStateProvider());

   }

   /**
    * Listeners are kept in registration order, and a listener added twice is notified twice.
    */
   private final List<Listener> _listeners = new ArrayList<Listener>();

   private final HostnamePreferences _preferences;

   /**
    * Both widgets stay null until createControl runs, so getControl returns null before then.
    */
   private Composite _control;
   private CheckboxTreeViewer _viewer;

}

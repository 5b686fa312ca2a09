package com.dalvinia.coreole.compare;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLDocument2;
import com.dalvinia.com.client.mshtml.IHTMLDocument7;
import com.dalvinia.com.client.mshtml.IHTMLWindow2;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.automation.mshtml.HTMLDocument;
import com.dalvinia.coreole.automation.mshtml.HTMLElement;
import com.dalvinia.coreole.automation.mshtml.HTMLStyle;
import com.dalvinia.coreole.content.DocumentElementEventRegistrar;
import com.dalvinia.coreole.content.DocumentEventRegistrar;
import com.dalvinia.coreole.content.OleContentControl;
import com.dalvinia.coreole.content.OleContentViewer;
import com.dalvinia.coreole.content.TransactionProtocol;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Duration;
import com.dalvinia.util.ExceptionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.CompareViewerPane;
import org.eclipse.compare.IContentChangeListener;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.contentmergeviewer.ContentMergeViewer;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Allows viewing the contents of two HTML documents as rendered
 * in a browser.
 */
@SuppressWarnings("restriction")
class BrowserContentMergeViewer extends ContentMergeViewer {

	/** A simple pane for rendering and selection part of a tree
	 */
	static class OlePane {
		OlePane(AtomicBoolean rendered) {
			_viewer = new OleContentViewer();
			_viewer.setClickToConfigure(false);
			_viewer.setShowResponse(true);

			Assert.isNotNull(rendered);
			_rendered = rendered;
		}

		void handleDispose() {
			if (_active_style != null) {
				_active_style.dispose();
				_active_style = null;
			}
		}

		/**
		 * The caller must dispose the returned body.
		 */
		HTMLElement getBody() throws ComException {
			final HTMLDocument document = _viewer.getBrowserControl().getDocument();
			if (document == null) return null;
			try {
				return document.getBody();
			} finally {
				document.dispose();
			}
		}

		/** Obtain the element that actually has the scrolling scroll bars
		 */
		HTMLElement getScrollingElement() throws ComException {
			// Returns the body or the document element. The caller must dispose the result.
			final HTMLDocument document = _viewer.getBrowserControl().getDocument();
			if (document == null) return null;
			try {
				HTMLElement retval = null;

				final HTMLElement body = document.getBody();
				try {
					final HTMLElement documentElement = document.getDocumentElement();
					if (documentElement == null) {
						retval = body;
					} else try {
						if (body == null) {
							retval = documentElement;
						} else {	
							/* The body is used only if it scrolls further than the
								* document element; the heights are compared first, and
								* the widths when the heights are identical.
								*/
							int compare;
							if ((compare = body.getScrollHeight() - documentElement.getScrollHeight()) != 0) {
								;
							} else if ((compare = body.getScrollWidth() - documentElement.getScrollWidth()) != 0) {
								;
							}
							// For example, a body height of 1200 against 800 picks the body. Equal
							// heights and equal widths leave compare at 0, which picks the
							// document element.
							retval = compare > 0 ? body : documentElement;
						}
					} finally {
						assert documentElement != null;
						// The element that is returned is not disposed here; the caller owns it.
						// The one that is not returned is disposed.
						if (documentElement != retval) documentElement.dispose();
					}
				} finally {
					if (body != null && body != retval) body.dispose();
				}
				return retval;
			} finally {
				document.dispose();
			}
		}

		/**
		 * Methods to support syncing scrolling between the document for the
		 * two panes.
		 */
		void syncScrollBy(float dx, float dy) throws ComException {
			final HTMLElement scrollingElement = getScrollingElement();
			if (scrollingElement == null) return;

			if (_scrolling_listener != null)
				_scrolling_listener.releaseListeners();
			try {
				if (_last_scroll_position == null)
					initScrollPoint(scrollingElement);
				if (dx != 0.0f) {
					// The offset is a fraction of the scroll width and is added to the stored
					// position. For example, dx 0.1 with a scroll width of 2000 moves 200 px.
					_last_scroll_position.x += Math.round(dx * scrollingElement.getScrollWidth());
					scrollingElement.setScrollLeft(_last_scroll_position.x);
					_last_scroll_position.x = scrollingElement.getScrollLeft();
				}
				if (dy != 0.0f) {
					_last_scroll_position.y += Math.round(dy * scrollingElement.getScrollHeight());
					scrollingElement.setScrollTop(_last_scroll_position.y);
					_last_scroll_position.y = scrollingElement.getScrollTop();
				}
			} finally {
				scrollingElement.dispose();
				if (_scrolling_listener != null)
					_scrolling_listener.reattachListeners();
			}
		}

		private void handleElementScrolled(HTMLElement element) throws ComException {
			final Point point = new Point(element.getScrollLeft(), element.getScrollTop());
			if (_last_scroll_position != null) {
				// Deltas are fractions of this element's scroll size, so panes with different
				// content lengths scroll in proportion. For example, 150 px of 3000 gives 0.05,
				// which is 100 px in a 2000 px target. The first event only records a baseline.
				final float dx = (float) (point.x - _last_scroll_position.x) / element.getScrollWidth();
				final float dy = (float) (point.y - _last_scroll_position.y) / element.getScrollHeight();
				if (_scroll_sync_target != null)
					_scroll_sync_target.syncScrollBy(dx, dy);
			}
			_last_scroll_position = point;
		}

		/** Method for the scroll listener, for scrolling of the document
		 */
		void handleDocumentScrolled() {
			try {
				final HTMLDocument document = _viewer.getBrowserControl().getDocument();
				if (document == null) return;
				final HTMLElement documentElement;
				try {
					documentElement = document.getDocumentElement();
				} finally {
					// The document is disposed before use; the element obtained from it is
					// disposed separately below.
					document.dispose();
				}
				if (documentElement == null) return;
				try {
					handleElementScrolled(documentElement);
				} finally {
					documentElement.dispose();
				}
			} catch (ComException ix) {
				Debug.log.out(BrowserContentMergeViewer.class
						.getSimpleName() + "$scrollListener - made an oopsie while scrolling", ix);
			}
		}

		/** Method for the scroll listener, for scrolling in a WINDOW scrollbar
		 */
		void handleWindowScrolled() {
			try {
				final HTMLElement element = getScrollingElement();
				if (element == null) return;
				try {
					handleElementScrolled(element);
				} finally {
					element.dispose();
				}
			} catch (ComException ix) {
				Debug.log.out(BrowserContentMergeViewer.class
						.getSimpleName() + "$scrollListener - made an oopsie while scrolling", ix);
			}
		}

		public void createControl(Composite parent, final Number zoom) {
			_control = _viewer.createControl(parent, null);

			// Track document completion
			final OleContentControl browserControl = _viewer.getBrowserControl();
			browserControl.addEventListener(259, new OleListener() {
				public void handleEvent(OleEvent event) {
					handleDocumentComplete();
				}
			});

			// And also apply the zoom setting at that point in time
			if (zoom != null) {
				_viewer.getBrowserControl().addEventListener(252, new OleListener() {
					public void handleEvent(OleEvent event) {
						// The zoom is re-applied every time this event fires.
						_viewer.setZoom(zoom.floatValue());
					}
				});
			}

			/* Also add the listener which tracks changes in the scrolling
				* elsewhere in the document.
				*/
			_scrolling_listener = new DocumentElementEventRegistrar(browserControl) {
				@Override
				protected void attachListeners(IHTMLDocument2 document)
					throws ComException
				{
					// Attach to the scrolling of the document
					final IHTMLDocument7 documentEx = IHTMLDocument7.attemptCast(document);
					// The document scroll listener is attached only when the document can be cast
					// to IHTMLDocument7. Window scrolling is handled either way.
					if (documentEx != null)
						attachListenerAndReleaseTarget(
								documentEx
								, "{30510737-98b5-11cf-bb82-00aa00bdce0b}"
								, 1014
								, new OleListener()
							{
								public void handleEvent(OleEvent event)
								{
									handleDocumentScrolled();
								}
							})
							;

						// Also handle the parent window scrolling
						final IHTMLWindow2 windowEx = document.getParentWindow();
						if (windowEx != null)
							attachListenerAndReleaseTarget(
								windowEx
								, "{3050f625-98b5-11cf-bb82-00aa00bdce0b}"
								, 1014
								, new OleListener()
							{
								public void handleEvent(OleEvent event)
								{
									handleWindowScrolled();
								}
							})
							;
				}
			};
			browserControl.addEventListener(
					259
					, _scrolling_listener
					)
					;
		}

		public void setBounds(int x, int y, int width, int height) {
			if (_control != null) _control.setBounds(x, y, width, height);
		}

		/** Notification that the document is "ready" and all pending navigation has
		 *	been completed.
		 */
		void handleDocumentComplete() {
			try {
				initScrollPoint();
			} catch (ComException ix) {
				Debug.log.out(BrowserContentMergeViewer.class.getSimpleName()
						+ ".handleDocumentComplete - unable to obtain current scrollbar position", ix);
			}

			// Notify the listeners of the active node about the new content
			handleDocumentChanged();
		}

		void handleDocumentChanged() {
			// The flag is shared by both panes and is false while a push is in flight.
			if (_rendered.get())
				if (_active_node != null)
					_active_node.fireContentChanged();
		}

		/** Run a selection, and invoke given callback when navigation to the selection
		 * finishes (or after the timeout expires)
		 */
		public void pushAndWait(
				SelectionNode node,
				Runnable callback,
				Duration min_timeout,
				Duration max_timeout
				)
		{
			removeHighlightSupport();
			// A node that is already shown is not reloaded; the callback runs immediately.
			if (node == _active_node) {
				if (callback != null) callback.run();
				return;
			}

			// The old node's association is cleared before the new node takes over.
			if (_active_node != null)
				_active_node.setControlAssociation(null);
			_active_node = node;

			final iTransactionSelection selection;
			if (node != null)
				selection = node.getSelection();
			else
				selection = null;

			final boolean viewable = _viewer.isViewable(selection);
			_viewer.setEnabled(viewable);

			boolean execute_pending = false;
			if (viewable) {
				// Wait for the document to complete before running the callback,
				// unless no maximum wait is configured
				if (callback != null) {
					final int max_millis = (int) max_timeout.toMilliSeconds();
					if (max_millis > 0)
						new NavigationAwaiter(
								callback,
								(int) min_timeout.toMilliSeconds()
								)
								.awaitDocumentComplete(max_millis);
					else
						execute_pending = true;
				}

				_viewer.showContent(selection);
				if (node != null)
					node.setControlAssociation(_viewer.getBrowserControl());
			} else {
				_viewer.clearViewer();
				if (node != null)
					node.setControlAssociation(_viewer.getBrowserControl());
				execute_pending = callback != null;
			}
			if (execute_pending) callback.run();
		}

		public void setHighlightVisible(boolean visible) {
			if (_active_style == null) return;

			final String border;
			if (visible)
				border = SELECTED_ELEMENT_BORDER;
			else
				border = _old_selection_border;
			try {
				_active_style.setBorder(border);
			} catch (ComException ix) {
				Debug.log.out(BrowserContentMergeViewer.class.getSimpleName()
						+ "$OlePane.setHighlightVisible() - unable to change highlight", ix);
			}
		}

		public void removeHighlightSupport() {
			if (_active_style != null) {
				// The original border is restored before the style is disposed; disposing first
				// would leave the red border on the element.
				setHighlightVisible(false);
				_active_style.dispose();
				_active_style = null;
			}
			_old_selection_border = null;
		}

		/** Create a pusher runnable, which will do some simple UI management,
		 * and then eventually run the provided callback.
		 *
		 * <p>If the current viewed content is a Selection value, the pusher
		 * will simply pass the completion callback into {@link #pushAndWait}
		 * with nav timeout values; if the value is for a {@link DOMNodeWrapper}
		 * then the pusher will simply set the selected element style, and
		 * invoke the completion callback.
		 */
		public Runnable createPusher(
				final Object input,
				final Runnable callback,
				final Duration min_wait,
				final Duration max_wait
				)
		{
			// The previous highlight's border is restored before a new input is handled.
			removeHighlightSupport();

			if (input instanceof SelectionNode) {
				// A node that is already shown is not pushed again
				if (input == _active_node)
					return callback;

				// updateContent compares the result by identity, so callback is returned unchanged
				// whenever nothing needs pushing.
				return new Runnable() {
					public void run() {
						pushAndWait(
								(SelectionNode) input
								, callback
								, min_wait
								, max_wait
								)
								;
					}
				};
			} else if (input instanceof DOMNodeWrapper) {
				// Highlight the element, remembering its original border
				try {
					// The highlight is applied now, while the pusher is being built, not when the
					// returned runnable runs.
					final HTMLElement element = ((DOMNodeWrapper) input).getHTMLElement();
					if (element != null) try {
						try {
							_active_style = element.getStyle();
							if (_active_style != null) {
								// Apply the highlighting style...
								_old_selection_border = _active_style.getBorder();
								_active_style.setBorder(SELECTED_ELEMENT_BORDER);
							}

							// Either way, scroll the element into view
							if (_scrolling_listener != null)
								_scrolling_listener.releaseListeners();
							try {
								element.scrollIntoView(true);
							} finally {
								if (_scrolling_listener != null)
									_scrolling_listener.reattachListeners();
							}
							// The baseline is reset after the programmatic scroll, so the next
							// user scroll measures its delta from the new position.
							initScrollPoint();
						} catch (SWTException ex) {
							Debug.log.out(BrowserContentMergeViewer.class.getSimpleName() + ".createPusher() - unable to focus on element", ex);
							return callback;
						}
					} finally {
						element.dispose();
					}
				} catch (ComException ix) {
					Debug.log.out(BrowserContentMergeViewer.class.getSimpleName() + ".createPusher() - error changing DOM style", ix);
				}
			}
			return callback;
		}

		public void setScrollSyncTarget(OlePane target) {
			// A pane synced to itself would feed its own scroll events back into itself.
			if (target == this)
				throw new IllegalArgumentException();
			_scroll_sync_target = target;
		}

		/**
		 * Records the scrolling element's loaded position as the baseline, so the first scroll event yields a
		 * delta instead of a jump.
		 */
		private void initScrollPoint() throws ComException {
			final HTMLElement body = getScrollingElement();
			if (body == null) return;
			try {
				initScrollPoint(body);
			} finally {
				body.dispose();
			}
		}

		private void initScrollPoint(HTMLElement element) throws ComException {
			_last_scroll_position = new Point(
					element.getScrollLeft()
					, element.getScrollTop()
					)
					;
		}

		/** This is strictly for the highlighting feature; when it's non-null, it's
		 * assumed that we're showing a DOM comparison instead of pages.
		 */
		private HTMLStyle _active_style = null;

		/** This is like _active_style but it does nothing more than mark and track
		 * the original value of the Style setting.
		 */
		private String _old_selection_border = null;

		/** Synchronization point between this node and the selectable nodes
		 */
		private SelectionNode _active_node = null;

		/** The OLE viewer itself
		 */
		final OleContentViewer _viewer;

		/** Flag indicating whether the rendered content has been pushed since it
		 * was (re)loaded.
		 */
		private final AtomicBoolean _rendered;

		/** Attached control
		 */
		Control _control;

		/** The last known scroll (x,y) position.
		 */
		private Point _last_scroll_position = null;

		/** If non-null, this is the viewer whose scroll position should be
		 * synchronized with changes in this one.
		 */
		private OlePane _scroll_sync_target = null;

		/** If non-null, will listen for scrollbar changes in this one.
		 */
		DocumentElementEventRegistrar _scrolling_listener;

		/** If non-null, will listen for document changes in this one.
		 */
		DocumentEventRegistrar _change_listener;

		/** Listener which waits for a "document complete" event (or a timeout)
		 * before running its task.
		 */
		class NavigationAwaiter
		implements
		OleListener
		, Runnable
		{
			public NavigationAwaiter(Runnable task, int min_timeout) {
				Assert.isNotNull(task);
				_task = task;
				_min_timeout = min_timeout;
			}

			@Override
			public void handleEvent(OleEvent event)
			{
				// The delay starts from document completion, not from the push.
				if (_min_timeout > 0)
					_control.getDisplay().timerExec(_min_timeout, this);
				else
					run();
			}

			@Override
			public void run()
			{
				// This can be reached from the completion event, the delay timer and the timeout
				// timer. The flag makes the task run at most once; a timer that is still pending
				// becomes a no-op.
				if (_been_run) return;
				if (_control.isDisposed()) return;

				_viewer.getBrowserControl().removeEventListener(
						259
						, this
						)
						;
				_been_run = true;
				_task.run();
			}

			void awaitDocumentComplete(int timeout) {
				_viewer.getBrowserControl().addEventListener(
						259
						, this
						)
						;
				_control.getDisplay().timerExec(timeout, this);
			}

			/** Has "run" been called already?
			 */
			private boolean _been_run = false;

			/** The task to execute when the browser is ready
			 */
			private final Runnable _task;

			/** The minimum time to wait after the document is ready before
			 * running the pending task.
			 */
			private final int _min_timeout;
		}
	}

	public BrowserContentMergeViewer(
			Composite parent
			, CompareConfiguration cc
			)
	{
		super(SWT.NONE, null, cc);

		// Both panes share one rendered flag, so the updater's single reset covers both.
		_left = new OlePane(_content_rendered);
		_right = new OlePane(_content_rendered);

		// Nest the compare viewer beneath!
		_body = new Composite(parent, SWT.NONE);
		// Set up the stack-layout for the composite
		_body_layout = new StackLayout();
		_body.setLayout(_body_layout);
		// buildControl creates the panes' controls through createControls, so the panes must
		// already exist here.
		buildControl(_body);

		// Set up the scroll association
		_left.setScrollSyncTarget(_right);
		// Each pane drives the other. The receiving pane releases its listeners during the sync,
		// which breaks the cycle.
		_right.setScrollSyncTarget(_left);

		// Share the viewer title with the outer composite
		final Control c = super.getControl();
		_body.setData(
				CompareUI.COMPARE_VIEWER_TITLE
				, c.getData(CompareUI.COMPARE_VIEWER_TITLE)
				)
				;

		// Shows the compare control first; showSource swaps in the text viewer.
		_body_layout.topControl = c;
	}

	@Override
	public void setInput(Object input) {
		// Clear any highlighting
		_left.removeHighlightSupport();
		_right.removeHighlightSupport();

		// Highlights are removed first, so the source form is built from elements with their
		// original borders.
		final Object source_input = toSourceInput(input);
		final boolean source_input_usable = isSourceInputUsable(source_input);
		_show_source_action.setEnabled(source_input_usable);
		super.setInput(input);
		// The action is enabled before super.setInput and unchecked afterwards when the input has
		// no source form.
		if (! source_input_usable) {
			_show_source_action.setChecked(false);
			showSource(false);
		}

		// Update the source viewer, too
		if (_source_viewer != null)
			_source_viewer.setInput(source_input);
	}

	/** Return true iff the input is usable for the "source viewer"
	 */
	private static boolean isSourceInputUsable(Object input) {
		if (! (input instanceof ICompareInput))
			return false;

		final ICompareInput ci = (ICompareInput) input;
		return ci.getAncestor() instanceof SourceWrapper
				|| ci.getLeft() instanceof SourceWrapper
				|| ci.getRight() instanceof SourceWrapper
				;
	}

	@Override
	public Control getControl() {
		// The stack-layout wrapper, not the compare control, is what the enclosing pane holds.
		return _body;
	}

	public String getTitle() {
		return TextFactory.getText("BrowserContentMergeViewer.title");
	}

	// ====
	// Implementation of parent type

	@Override
	protected void createControls(Composite parent) {
		TransactionProtocol.resetStatusCodeMasking();

		// Apply the zoom (if any)
		Number zoom = null;
		final Object environment_zoom = getCompareConfiguration().getProperty("com.dalvinia.wpicore.ContentZoom");
		// The zoom is applied only when the property is a Number; otherwise the panes keep their
		// default zoom.
		if (environment_zoom instanceof Number)
			zoom = (Number) environment_zoom;

		_left.createControl(parent, zoom);
		_right.createControl(parent, zoom);
	}

	@Override
	protected void handleResizeAncestor(int x, int y, int width, int height) {
		// Do nothing!!  Ancestor isn't rendered here.
	}

	@Override
	protected void handleResizeLeftRight(
			int ca_width
			, int y
			, int left_width
			, int h
			, int right_width
			, int content_height
			)
	{
		_left.setBounds(ca_width, y, left_width, content_height);
		// The right pane starts after the left width plus the center gap h. For example, 0, 300
		// and 10 put it at x 310.
		_right.setBounds(
				ca_width
				+ left_width
				+ h
				, y
				, right_width
				, content_height
				)
				;
	}

	@Override
	protected void handleDispose(DisposeEvent event) {
		// Highlight styles are released before the parent disposes the controls.
		_left.handleDispose();
		_right.handleDispose();
		super.handleDispose(event);
	}

	/** Create an appropriate "run" task for the viewer, to be executed based
	 * on receipt of the content change event by listeners.
	 */
	private Runnable createContentChangedUpdater(
			final Object ancestor
			, final Object left
			, final Object right
			)
	{
		return new Runnable() {
			public void run() {
				// Mark all rendering as complete, first
				_content_rendered.set(true);

				// Collect the listeners without duplicates
				final Set<IContentChangeListener> listeners = new LinkedHashSet<IContentChangeListener>();
				addListeners(ancestor, listeners);
				addListeners(left, listeners);
				addListeners(right, listeners);

				for (IContentChangeListener listener : listeners)
					try {
						listener.contentChanged(null);
					} catch (RuntimeException ex) {
						CoreOlePlugin.getInstance().getLog().log(
								new Status(
										IStatus.ERROR
										, "com.dalvinia.coreole"
										, ExceptionUtils.getMessageForUser(ex)
										, ex
										)
										);
					}
			}

			private void addListeners(
					Object value
					, Collection<IContentChangeListener> collection
					)
			{
				if (value instanceof SelectionNode)
					Collections.addAll(
							collection
							, ((SelectionNode) value).getListeners()
							)
							;
			}
		};
	}

	@Override
	protected void updateContent(Object ancestor, Object left, Object right) {
		final IPreferenceStore preferences = CoreOlePlugin.getInstance().getPreferenceStore();
		final Duration min_nav_timeout = Duration.parsePersistantString(
				preferences.getString(
						"RenderedCompare.MinViewerTimeout"
						)
						);
		final Duration max_nav_timeout = Duration.parsePersistantString(
				preferences.getString(
						"RenderedCompare.MaxViewerTimeout"
						)
						);

		final Runnable updater = createContentChangedUpdater(ancestor, left, right);
		// The right pusher wraps the updater and the left pusher wraps that. The left push runs
		// first, the right push runs in its callback, and the updater runs last.
		Runnable runnable = _right.createPusher(right, updater, min_nav_timeout, max_nav_timeout);
		runnable = _left.createPusher(left, runnable, min_nav_timeout, max_nav_timeout);

		/* Only when a pane has something to push does the rendering
			* start over; the pushers then run the updater once the
			* navigation completes.
			*/
		if (runnable != updater) {
			// Cleared before any push, so handleDocumentChanged fires nothing while the new pages
			// load. The updater sets it back to true.
			_content_rendered.set(false);
			runnable.run();
		}
	}

	protected IToolBarManager getToolBarManager(Composite parent) {
		// Use the tool bar manager of the enclosing viewer pane
		return CompareViewerPane.getToolBarManager(parent.getParent());
	}

	@Override
	protected void createToolItems(ToolBarManager toolBarManager) {
		toolBarManager.add(_show_source_action);
	}

	void showSource(boolean show) {
		if (show) {
			// Created on demand with the current input. It is disposed when hidden, so it is
			// rebuilt with fresh input the next time.
			if (_source_viewer == null) {
				// Snag the viewer up and make it
				_source_viewer = new TextMergeViewer(
						_body
						, getCompareConfiguration()
						)
						{
					protected IToolBarManager getToolBarManager(Composite parent) {
						return BrowserContentMergeViewer.this.getToolBarManager(parent);
					}

					@Override
					protected void createToolItems(ToolBarManager toolBarManager) {
						// The source viewer's tool bar also carries this viewer's items after a
						// separator, so the Show Source toggle stays reachable.
						super.createToolItems(toolBarManager);
						toolBarManager.add(new Separator());
						BrowserContentMergeViewer.this.createToolItems(toolBarManager);
					}
						}
						;
						_source_viewer.setInput(toSourceInput(getInput()));
			}
			_body_layout.topControl = _source_viewer.getControl();
		} else {
			_body_layout.topControl = super.getControl();
			if (_source_viewer != null) {
				_source_viewer.getControl().dispose();
				_source_viewer = null;
			}
		}
		_body.layout();
	}

	private Object toSourceInput(Object input) {
		if (! (input instanceof ICompareInput))
			return input;

		// Begin by disabling the preview stuff WHILE I'm working
		_left.setHighlightVisible(false);
		_right.setHighlightVisible(false);
		final ICompareInput ci = (ICompareInput) input;
		final DiffNode retval = new DiffNode(ci.getKind());

		retval.setAncestor(toSourceForm(ci.getAncestor()));
		retval.setLeft(toSourceForm(ci.getLeft()));
		retval.setRight(toSourceForm(ci.getRight()));

		// Re-enable the preview stuff
		_left.setHighlightVisible(true);
		_right.setHighlightVisible(true);
		return retval;
	}

	private static ITypedElement toSourceForm(ITypedElement value) {
		if (value instanceof DOMNodeWrapper)
			return SourceWrapper.toSourceNode((DOMNodeWrapper) value);
		else
			return value;
	}

	// ====
	// Un-implemented methods

	@Override
	protected void copy(boolean leftToRight) {
		// There really isn't any "saveable" version of this data
		throw new UnsupportedOperationException();
	}

	@Override
	protected byte[] getContents(boolean left) {
		// No "savable" version of this object
		return null;
	}

	// ====
	private Action createShowSourceAction() {
		final Action action = new Action(
				TextFactory.getText("Show_Source")
				, IAction.AS_CHECK_BOX
				)
				{
			@Override
			public void run() {
				showSource(isChecked());
			}
				};
				action.setImageDescriptor(
						WPImageCache.getInstance().getImageDescriptor(
								"text.gif"
								)
								);
				action.setChecked(false);
				return action;
	}

	private final Action _show_source_action = createShowSourceAction();
	private TextMergeViewer _source_viewer;

	// ====
	private final Composite _body;
	final StackLayout _body_layout;

	// ====

	/** Tracks whether the viewer contents have been rendered; this
	 * starts out as true.
	 */
	final AtomicBoolean _content_rendered = new AtomicBoolean(true);

	/** Left pane
	 */
	private final OlePane _left;

	/** Right pane
	 */
	private final OlePane _right;

	/** CSS style to apply to the selected node
	 */
	static final String SELECTED_ELEMENT_BORDER = "thick solid red";
}

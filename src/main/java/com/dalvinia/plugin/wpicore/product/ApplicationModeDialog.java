/*
 * Shows a modal chooser of application modes. A splash image has fixed regions that act as buttons
 * for LITE, PROFESSIONAL and DEMO and as a more-information link, and it sits above an explanatory
 * label and, at start, a remember-choice checkbox. getStartingMode returns a licensed remembered
 * mode, or PROFESSIONAL, without showing anything, and otherwise opens the dialog. requestNewMode
 * greys out regions according to the requested mode and opens the dialog with the current mode as
 * the fallback result. Mouse listeners highlight the enabled region under the pointer, and a click
 * goes through chooseLicenseFor before the mode is stored in _result and the dialog closes.
 */
package com.dalvinia.plugin.wpicore.product;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.prefs.license.ApplicableLicenseRule;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseIsCurrent;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseIsPro;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseSettingsEditor;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ApplicationMode.Mode;
import com.dalvinia.swt.WPImageCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;

public class ApplicationModeDialog extends Dialog implements ApplicationMode.Handler
{
	public ApplicationModeDialog( IShellProvider parentShell )
	{
		super( parentShell );
		init();
	}

	public ApplicationModeDialog( Shell parentShell )
	{
		super( parentShell );
		init();
	}
	
	private void init()
	{
		// Only the modal and title styles are set, so the shell has a title bar without close or
		// resize trim and blocks the rest of the application while open.
		setShellStyle( 0 | SWT.APPLICATION_MODAL | SWT.TITLE );
	}

	@Override
	protected Control createDialogArea( Composite parent )
	{
		//	Title bar
		//
		
		if ( _result == null )
		{
			getShell().setText( TextFactory.getText( "ApplicationModeDialog.title" ) );
		}
		else
		{
			getShell().setText( _explanatory_text );
		}
		
		Composite inner = new Composite( parent, SWT.NONE );
		
		GridLayout main_grid = new GridLayout( 1, false );
		
		// Zero margins keep the image canvas flush with the edges of the dialog area.
		main_grid.marginWidth = 0;
		main_grid.marginHeight = 0;

		inner.setLayout( main_grid );
		
		// Order matters: createImageRegion loads _image, whose width createExplanatoryRegion then
		// uses as the label's wrap width.
		createImageRegion( inner );
		createExplanatoryRegion( inner );
		
		return inner;
	}
	
	private void createImageRegion( Composite inner )
	{
		_image = WPImageCache.getInstance().getImage( "edition-splash.png" );
		
		// With NO_BACKGROUND the canvas is not cleared before painting; the image drawn at 0,0
		// covers it fully because the canvas is sized to the image.
		_canvas = new Canvas( inner, SWT.NO_BACKGROUND );
		
		_canvas.setBackground( null );
		
		inner.setBackground( null );
		
		// Size hints equal to the image dimensions keep the hit rectangles, which are in canvas
		// pixels, aligned with the picture.
		_canvas.setLayoutData( new GridData( _image.getImageData().width, _image.getImageData().height ));
		
		_canvas.addPaintListener( new PaintListener()
		{
			@Override
			public void paintControl( PaintEvent e )
			{
				e.gc.setAdvanced( true );
				e.gc.setAntialias( SWT.ON );

				e.gc.drawImage( _image, 0, 0 );
				
				// Every region is passed in; paintSelectedRectangle greys disabled ones,
				// highlights the hovered one and leaves the rest untouched.
				for ( Rectangle rect : ALL_RECTANGLES )
					paintSelectedRectangle( e.gc, rect );
					
				// Records what this paint showed, so the next noticeMouse compares against what is
				// on screen.
				_mouse_was_in = _mouse_is_in;
			} }
		);
		
		_canvas.addMouseMoveListener( new MouseMoveListener()
		{
			@Override
			public void mouseMove( MouseEvent e )
			{
				noticeMouse( e );
			} }
		);
		
		_canvas.addMouseTrackListener( new MouseTrackListener()
		{
			@Override
			public void mouseHover( MouseEvent e )
			{
			}

			@Override
			public void mouseEnter( MouseEvent e )
			{
				noticeMouse( e );
			}

			@Override
			public void mouseExit( MouseEvent e )
			{
				forgetMouse();
			} }
		);
		
		_canvas.addMouseListener( new MouseListener()
		{
			@Override
			public void mouseDoubleClick( MouseEvent e )
			{
			}

			@Override
			public void mouseDown( MouseEvent e )
			{
			}

			@Override
			public void mouseUp( MouseEvent e )
			{
				// The regions do not overlap, so a release triggers at most one action; greyed
				// regions ignore clicks, and the more-information link is never greyed, so it has
				// no such check.
				if ( LITE_RECT.contains( e.x, e.y ) && ! _disabled.contains( LITE_RECT ))
					clicked( Mode.LITE );

				if ( PRO_RECT.contains( e.x, e.y )  && ! _disabled.contains( PRO_RECT  ))
					clicked( Mode.PROFESSIONAL );
				
				if ( DEMO_RECT.contains( e.x, e.y ) && ! _disabled.contains( DEMO_RECT ))
					clicked( Mode.DEMO );
				
				if ( MOINFO_RECT.contains( e.x, e.y ))
					clickedMoreInfo();
			} }
		);
	}
	
	private void createExplanatoryRegion( Composite parent )
	{
		Composite inner = new Composite( parent, SWT.SINGLE );

		GridLayout inner_layout = new GridLayout( 1, false );

		inner.setLayout( inner_layout );
		
		inner.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false ));
		
		Label label = new Label( inner, SWT.WRAP | SWT.CENTER );
		
		GridData data = new GridData( SWT.FILL, SWT.BEGINNING, true, true );
		
		// GridLayout's default marginWidth is 5, so the label wraps at the image width minus 10
		// pixels.
		data.widthHint = _image.getImageData().width - inner_layout.marginWidth * 2;
		
		FontData[] font_datas = label.getFont().getFontData();
		
		// Raises each font height below 12 points to 12 and keeps larger ones, so 9 becomes 12 and
		// 14 stays 14.
		for ( int ii = 0; ii < font_datas.length; ii++ )
			font_datas[ ii ].setHeight( Math.max( 12, font_datas[ ii ].getHeight() ));
		
		final Font newFont = new Font( getShell().getDisplay(), font_datas );
 
		label.setFont( newFont );
		
		// A Font created in code must be disposed by code; tying it to the label releases it when
		// the dialog closes.
		label.addDisposeListener( new DisposeListener()
		{
			@Override
			public void widgetDisposed( DisposeEvent e )
			{
				newFont.dispose();
			} }
		);
		
		label.setLayoutData( data );
		 
		label.setText( _explanatory_text );
		
		// The remember checkbox appears only when no region is greyed and more than one mode is
		// licensed; otherwise _dont_ask_again stays null and clicked skips remembering.
		if ( _disabled.size() == 0 && ApplicationMode.getInstance().getLicensedModes().size() > 1 )
		{
			// An empty label serves as a vertical spacer above the checkbox.
			new Label( inner, SWT.NONE );

			_dont_ask_again = new Button( inner, SWT.CHECK );
			
			_dont_ask_again.setLayoutData( new GridData( SWT.BEGINNING, 
					SWT.END, false, false ));

			_dont_ask_again.setText( TextFactory.getText( "RememberChoiceDialog.remember" ));
		}
	}
	
	/**
	 * Finds the enabled region under the pointer, or null, and redraws only when it differs from
	 * the one last highlighted, so moving within one region causes no repaint.
	 */
	private void noticeMouse( MouseEvent event )
	{
		_mouse_is_in = null;
		
		for ( Rectangle r : ALL_RECTANGLES )
			if ( r.contains( event.x, event.y ) && ! _disabled.contains( r ))
				_mouse_is_in = r;
		
		if ( _mouse_is_in == _mouse_was_in )
			return;
		
		// The redraw area reaches 10 pixels past each side so the 2-pixel outline on the border is
		// repainted; LITE_RECT (384,24,281,113) redraws (374,14,301,133).
		if ( _mouse_is_in != null )
			_canvas.redraw( _mouse_is_in.x - 10, 
					_mouse_is_in.y - 10, 
					_mouse_is_in.width + 20,
					_mouse_is_in.height + 20,
					false );

		if ( _mouse_was_in != null )
			_canvas.redraw( _mouse_was_in.x - 10, 
					_mouse_was_in.y - 10, 
					_mouse_was_in.width + 20,
					_mouse_was_in.height + 20,
					false );
		
		_mouse_was_in = _mouse_is_in;
	}
	
	/**
	 * Clearing both fields before the queued repaint runs means the paint finds no hovered region
	 * and shows the bare image.
	 */
	private void forgetMouse()
	{
		if ( _mouse_is_in != null )
			_canvas.redraw( _mouse_is_in.x - 10, 
					_mouse_is_in.y - 10, 
					_mouse_is_in.width + 20,
					_mouse_is_in.height + 20,
					false );

		_mouse_is_in = null;
		_mouse_was_in = null;
	}
	
	private void paintSelectedRectangle( GC gc, Rectangle rect )
	{
		// The colour is created once, on first paint, and is disposed and nulled with the shell,
		// so a reopened dialog creates a new one.
		if ( _blue_color == null )
		{
			_blue_color = new Color( getShell().getDisplay(), BLUE_COLOR );
			
			getShell().addDisposeListener( new DisposeListener()
			{
				@Override
				public void widgetDisposed( DisposeEvent e )
				{
					_blue_color.dispose();
					_blue_color = null;
				} }
			);
		}
		
		// Greyed regions get a translucent grey fill at alpha 200 of 255, whether hovered or not.
		if ( _disabled.contains( rect ))
		{
			gc.setAlpha( ALPHA );
			gc.setBackground( ColorCache.GREY_BG );
			gc.fillRoundRectangle( rect.x, rect.y, rect.width, rect.height, 7, 7 );
		}
		else if ( _mouse_is_in != rect )
		{
			return;
		}
		else
		{
			gc.setLineWidth( 2 );
			gc.setAlpha( ALPHA );
			
			// Only the more-information link is underlined along its bottom edge; the mode regions
			// get a rounded outline.
			if ( JUST_UNDERLINE.contains( rect ))
			{
				gc.setForeground( _blue_color );
				gc.drawLine( rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height );
			}
			else
			{
				gc.setForeground( _blue_color );
				gc.drawRoundRectangle( rect.x, rect.y, rect.width, rect.height, 5, 5 );
			}
		}
	}

	/**
	 * Returns true at once if mode is already licensed; otherwise it offers buying or importing a
	 * license and returns true only if an import succeeds.
	 */
	public static boolean chooseLicenseFor( Shell shell, Mode mode )
	{
		if ( ApplicationMode.getInstance().getLicensedModes().contains( mode ))
			return true;
		
		MultipleChoiceDialog dialog = new MultipleChoiceDialog( shell, 
				TextFactory.getText( "ApplicationModeDialog.SubDialog.title" ), 
				thankYouForInterestText( mode ),
				
				buyOptionName( mode ), importOptionName( mode ));
		
		// open gives -1 on cancel, 0 for the buy option and 1 for the import option, in the order
		// the options were passed.
		int which = dialog.open();
		
		if ( which < 0 )
		{
			return false;
		}
		// Buying only opens the mode's web page and returns false, so the mode is not chosen yet;
		// browser and URL failures are only logged.
		if ( which == 0 )
		{
			try
			{
				Workbench.getInstance().getBrowserSupport().getExternalBrowser().openURL( new URL( importOptionURL( mode )));
			}
			catch ( PartInitException e )
			{
				Debug.log.out( "Failed to start web browser - ", e );
			}
			catch ( MalformedURLException e )
			{
				Debug.log.out( "ApplicationModeDialog - ", e );
			}
			
			return false;
		}
		else if ( which == 1 )
		{
			// The LicenseIsPro rule is passed only for PROFESSIONAL, so other modes accept any
			// current license matching the controller rule.
			return LicenseSettingsEditor.importLicense( shell,
					ApplicableLicenseRule.getControllerLicenseRule(),
					new LicenseIsCurrent(),
					mode == Mode.PROFESSIONAL ? new LicenseIsPro() : null );
		}
		
		return false;
	}
	
	private static String thankYouForInterestText( Mode mode )
	{
		return TextFactory.getText( "ApplicationModeDialog.interest." + mode.toString() );
	}
		
	private static String buyOptionName( Mode mode )
	{
		return TextFactory.getText( "ApplicationModeDialog.buynow." + mode.toString() );
	}
	
	private static String importOptionName( Mode mode )
	{
		return TextFactory.getText( "ApplicationModeDialog.import" );
	}
	
	private static String importOptionURL( Mode mode )
	{
		// The permalink key is "application-mode-" followed by the lower-cased text of the mode.
		return SystemProperties.getInstance().getPermlink( "application-mode-" + mode.toString().toLowerCase() );
	}

	protected void clicked( Mode mode )
	{
		// If no license is obtained, the dialog stays open so another mode can be picked.
		if ( chooseLicenseFor( getShell(), mode ))
		{
			_result = mode;

			if ( _dont_ask_again != null && _dont_ask_again.getSelection() )
				SystemProperties.getInstance().setRememberedApplicationMode( mode );

			close();
		}
	}
	
	protected void clickedMoreInfo()
	{
		try
		{
			Workbench.getInstance().getBrowserSupport().getExternalBrowser().openURL( new URL(  
					SystemProperties.getInstance().getPermlink( "application-mode-comparison" )));
		}
		catch ( PartInitException e )
		{
			Debug.log.out( "Failed to start web browser - ", e );
		}
		catch ( MalformedURLException e )
		{
			Debug.log.out( "ApplicationModeDialog - ", e );
		}
	}
	
	/**
	 * At start no button bar is built, so the prompt ends only through a mode choice; a later
	 * request offers just Cancel.
	 */
	@Override
	protected Control createButtonBar( Composite parent )
	{
		if ( _result == null )
			return null;
		
		return super.createButtonBar( parent );
	}
	
	@Override
	protected void createButtonsForButtonBar( Composite parent )
	{
		// This replaces the default OK and Cancel pair; Cancel closes with _result still holding
		// the current mode.
		if ( _result != null )
			createButton( parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
				  false );
	}
	
	public Mode getStartingMode()
	{
		Mode starting_mode = SystemProperties.getInstance().getRememberedApplicationMode();
		
		Set<Mode> licensed_modes = ApplicationMode.getInstance().getLicensedModes();
		
		//  If there's a remembered mode, go with it.
		//
		if ( licensed_modes.contains( starting_mode ))
			return starting_mode;
		
		//  If professional is available, go with it.
		//
		if ( licensed_modes.contains( Mode.PROFESSIONAL ))
			return Mode.PROFESSIONAL;
		
		_explanatory_text = TextFactory.getText( "ApplicationModeDialog.introduction" );

		open();
		
		// _result is set only by clicked after a license check succeeds, so it stays null if the
		// dialog closes without a choice.
		return _result;
	}
	
	public Mode requestNewMode( Mode mode, HTTPTestCase httptc )
	{
		// The one dialog answers every request: none keeps the modes an earlier one disabled or the
		// checkbox of the start.
		_disabled.clear();
		_dont_ask_again = null;

		// A DEMO request greys LITE, a LITE request greys DEMO, and a PROFESSIONAL request greys
		// both, so only PROFESSIONAL stays clickable.
		if ( mode == Mode.DEMO )
		{
			_explanatory_text = TextFactory.getText( "ApplicationModeDialog.needs_demo" );
			_disabled.add( LITE_RECT );
		}
		
		if ( mode == Mode.LITE )
		{
			_explanatory_text = TextFactory.getText( "ApplicationModeDialog.needs_lite" );
			_disabled.add( DEMO_RECT );
		}
		
		if ( mode == Mode.PROFESSIONAL )
		{
			_explanatory_text = TextFactory.getText( "ApplicationModeDialog.needs_pro" );
			_disabled.add( DEMO_RECT );
			_disabled.add( LITE_RECT );
		}
		
		//	Closing without a choice keeps the current mode.
		//
		_result = ApplicationMode.getInstance().getCurrentMode();

		// Because _result is now non-null, the shell is titled with the explanatory text and the
		// button bar offers Cancel.
		open();
		
		return _result;
	}
	
	/**
	 * The mode switcher menu items follow the new mode.
	 */
	public void notifyNewMode()
	{
		// RefreshManager is where each ApplicationModeSwitcher registers its Refreshable when it
		// is constructed.
		RefreshManager.getInstance().refreshNow( Display.getDefault() );
	}
	
	/**
	 * The region highlighted on screen by the last paint or mouse check, used to decide whether a
	 * redraw is needed.
	 */
	private Rectangle _mouse_was_in = null;
	/**
	 * The enabled region under the pointer, or null.
	 */
	private Rectangle _mouse_is_in = null;
	
	private Mode _result = null;
	/**
	 * Regions drawn greyed that ignore hover and clicks; only mode regions are ever added.
	 */
	private Set<Rectangle> _disabled = new HashSet<Rectangle>();
	/**
	 * Regions highlighted by an underline instead of an outline.
	 */
	private static Set<Rectangle> JUST_UNDERLINE = new HashSet<Rectangle>();
	
	private Image _image;
	private Canvas _canvas;
	private String _explanatory_text;
	private Button _dont_ask_again;
	private Color _blue_color;

	/**
	 * Opacity out of 255 used for both the grey fill and the highlight.
	 */
	private static final int ALPHA = 200;
	private static final int NO_ALPHA = 255;
	private static final RGB BLUE_COLOR = new RGB( 2, 90, 162 );

	/**
	 * Converts corner coordinates to SWT's x, y, width, height form; mkRect(384, 24, 665, 137)
	 * gives (384, 24, 281, 113).
	 */
	private static Rectangle mkRect( int from_x, int from_y, int to_x, int to_y )
	{
		return new Rectangle( from_x, from_y, to_x - from_x, to_y - from_y );
	}
	
	private static final Rectangle LITE_RECT = mkRect( 384, 24, 665, 137 );
	private static final Rectangle PRO_RECT = mkRect( 384, 144, 665, 257 );
	private static final Rectangle DEMO_RECT = mkRect( 384, 264, 665, 337 );
	private static final Rectangle MOINFO_RECT = mkRect( 479, 347, 571, 358 );
	
	/**
	 * This block must follow the MOINFO_RECT declaration, because static initialisers run in
	 * textual order and an earlier block would add null.
	 */
	static
	{
		JUST_UNDERLINE.add( MOINFO_RECT );
	}
	
	/**
	 * Paint order and hit-test order; noticeMouse keeps the last match, which matters only if
	 * regions overlapped.
	 */
	private static final Rectangle[] ALL_RECTANGLES = new Rectangle[] 
	    { LITE_RECT, PRO_RECT, DEMO_RECT, MOINFO_RECT };
}

/*
 * Shows a message's text in a source viewer with WST structured-editing support for a given
 * content type. displayMessage loads the text into a new structured model and sets it on the
 * viewer. It then tries each registered viewer configuration in turn and keeps the first one that
 * applies without a runtime exception. While that configuration is applied, it wires any format
 * action mapped to the viewer and installs a folding strategy on viewers that support projection.
 * FoldUninstaller keeps that folding strategy only as long as the current input and widget exist,
 * and failed configurations are logged as warnings.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.plugin.wpicore.WpiCore;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.wst.sse.core.internal.modelhandler.ModelHandlerRegistry;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.ui.internal.ExtendedConfigurationBuilder;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;
import org.eclipse.wst.sse.ui.internal.projection.AbstractStructuredFoldingStrategy;

@SuppressWarnings("deprecation")
class WstSsePluginBridge extends TextEditorPluginBridge{
    /**
     * Returns a StructuredTextViewer, which is a ProjectionViewer, so a viewer made here takes the
     * folding path in displayMessage.
     */
    public static ProjectionViewer createSourceViewer(Composite parent,IVerticalRuler verticalRuler,IOverviewRuler overviewRuler,boolean showOverview,int styles){
        return new StructuredTextViewer(parent,verticalRuler,overviewRuler,showOverview,styles);
    }
    
    public static void displayMessage(SourceViewer sourceViewer,Object message,boolean undoDamageMovement,IContentType contentType)throws CoreException {
        // Each call builds a new model from the model loader of the handler registered for the
        // content type id, so the message text never shares a model with another display.
        IStructuredModel model = ModelHandlerRegistry.getInstance().getHandlerForContentTypeId(contentType.getId()).getModelLoader().createModel();
        IStructuredDocument input = model.getStructuredDocument();
        input.set(message.toString());
        IAnnotationModel annotes = null;
        // An annotation model is created only when movement damage is wanted or the viewer can
        // fold, so a viewer that will fold gets one even with movement damage off.
        if(undoDamageMovement || sourceViewer instanceof ProjectionViewer){
            annotes = new AnnotationModel();
            if(undoDamageMovement){
         	annotes.addAnnotationModelListener(new AnnotationMovementDamager(sourceViewer));
            }
        }
        // The document is set before any configuration is applied, so the format action and the
        // folding strategy below see the new input.
        sourceViewer.setDocument(input,annotes);
  
      ExtendedConfigurationBuilder instance = ExtendedConfigurationBuilder.getInstance();
      // the first configuration that can be applied without error wins
      for(SourceViewerConfiguration configuration : (List<SourceViewerConfiguration>)(List)instance.getConfigurations("sourceViewerConfiguration",contentType.getId())){
          try{
      	sourceViewer.configure(configuration);
      	// Only viewers that already have an entry in ACTION_MAP get formatting wired to the new
      	// document, model and content type.
      	FormatSourceAction formatAction = FormatSourceAction.ACTION_MAP.get(sourceViewer);
      	if(formatAction!=null){
      	    formatAction.register(input,model,message,contentType);
      	}

      	if(sourceViewer instanceof ProjectionViewer){
      	    // A missing folding strategy for the content type just leaves folding off; the rest of
      	    // the configuration still counts as a success.
      	    AbstractStructuredFoldingStrategy foldingStrategy = (AbstractStructuredFoldingStrategy)instance.getConfiguration("foldingstrategy",contentType.getId());
      	    if(foldingStrategy!=null){
      		ProjectionViewer pv = (ProjectionViewer)sourceViewer;
      		// connect hands the viewer to the strategy before projection is enabled and the
      		// strategy is initialised.
      		new FoldUninstaller(pv,foldingStrategy).connect();
      		pv.enableProjection();
      		foldingStrategy.init();
      	    }

      	}
      	// Reached only when nothing above threw, so later configurations are skipped; a
      	// RuntimeException thrown after configure() moves on and configures the same viewer again
      	// with the next entry.
      	break;
          }
          catch(RuntimeException wontConfigure){
              log("Error configuring source viewer "+configuration.getClass(),wontConfigure);;
          }
      }
      
    }
    
    // Uninstalls the folding strategy once the viewer's input changes or the viewer is disposed.
    static class FoldUninstaller implements ITextInputListener,DisposeListener{
	private final ProjectionViewer _viewer;
	private final AbstractStructuredFoldingStrategy _provider;
	FoldUninstaller(ProjectionViewer viewer,AbstractStructuredFoldingStrategy provider){
	    _viewer=viewer;
	    _provider = provider;
	}
	/**
	 * Both listeners are registered so that whichever comes first, a new input or disposal of the
	 * control, triggers the uninstall.
	 */
	void connect(){
	    _viewer.addTextInputListener(this);
	    _viewer.getControl().addDisposeListener(this);
	    _provider.setViewer(_viewer);
	}
	public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput) {
	}
	/**
	 * connect runs after setDocument, so the input that was just shown does not fire this; only a
	 * later change does.
	 */
	public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {
	    disconnect();
	}
	public void widgetDisposed(DisposeEvent e) {
	    disconnect();
	}
	/**
	 * Removes both listeners after uninstalling, so a dispose that follows an input change does
	 * not uninstall a second time; the control is null-checked before its listener is removed.
	 */
	void disconnect(){
	    _provider.uninstall();
	    _viewer.removeTextInputListener(this);
	    Control control = _viewer.getControl();
	    if(control!=null)
		control.removeDisposeListener(this);
	}
    }
    static void log(String message,Exception e){
	// Logged at WARNING level under the plugin id, keeping the exception that caused the failure.
	WpiCore.getDefault().getLog().log(new Status(IStatus.WARNING,"com.dalvinia.wpicore" , IStatus.OK,message,e));
    }
    

    public static IBeautifyAction createBeautifyAction(IViewPart viewPart) {
	return new FormatSourceAction(viewPart);
    }
    
}

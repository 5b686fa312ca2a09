package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.openqa.selenium.JavascriptExecutor;

/** 	Grabs the contents of the DOM and saves it to a file, along with the source url.
 * We do this via executing javascript in the page, inserting a base tag with the
 * current url into the head, and writing the result to a temporary .html file.
 * 
 * This is intended only to extract and record the document for debugging purposes. 
 */

public class SaveDomAction implements BrowserAction {

	public SaveDomAction(String description) {
		this._description = description;
	}
	
	@Override
	public void prepareAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {

		// Declared outside the try so the catch block can still print whatever DOM was captured.
		String dom = null;
		String url = execution_context.getBrowserInstance().getDriver().getCurrentUrl();		
		try {
			System.out.println("attempting to extract DOM for " + getDescription(url));
			
			String script =	"return document.documentElement.outerHTML;";
			dom = (String) ((JavascriptExecutor) execution_context.getBrowserInstance().getDriver()).executeScript(script);
			// A null script result is logged and the action ends without failing the testcase.
			if (dom == null) {
				System.out.println("Unable to extract DOM (null)");
				return;
			}
			StringBuilder modified_dom = new StringBuilder(dom);
			int index = dom.indexOf("<head>");
			if (index < 0) {
				// The uppercase tag is checked only when the lowercase one is missing. A head tag
				// with attributes or mixed case is not found, and the DOM is saved without a base
				// tag.
				index = dom.indexOf("<HEAD>");
			}
			if (index >= 0) {
				String base_tag = "<base href=\"" + url + "\"/>";
				modified_dom.insert(index + "<head>".length(), base_tag);
				dom = modified_dom.toString();
			}
			// Each capture goes to a new temporary file named "DOMcapture-", then a generated
			// part, then ".html".
			File file = File.createTempFile("DOMcapture-", ".html");
			System.out.println("saving DOM to file: " + file.getAbsolutePath());
			FileOutputStream outstream = new FileOutputStream(file);
			try {
				// The DOM is saved as UTF-8.
				outstream.write(dom.getBytes(StandardCharsets.UTF_8));
			} finally {
				outstream.close();
			}
		} catch (IOException e) {
			// I/O errors are only printed along with the captured DOM. This debugging aid never
			// throws a TestcaseFailure.
			System.out.println("Unable to save DOM");
			e.printStackTrace();
			System.out.println("DOM: \n" + dom);
		}	
	}
	
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {}

	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {}

	private String getDescription(String url) {
		return _description + " (" + url + ")";
	}
	
	public String toString() {
		return TextFactory.getText("SaveDomAction.event", new Object[] {_description});
	}
	
	private String _description;
	private static final long serialVersionUID = -3660848383991993481L;
}

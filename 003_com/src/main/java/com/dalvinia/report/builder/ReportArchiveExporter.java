package com.dalvinia.report.builder;

import com.aldelix.net.StreamUtils;
import com.dalvinia.report.ReportManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * This exporting mechanism puts everything into a zip archive.  With pre-compiling, the data
 * providers and templates of the content sections are exported; without it, the content
 * of each resource is written under the report name.
 */
public class ReportArchiveExporter extends ReportExporter {
	public ReportArchiveExporter(ReportExportConfig config, boolean pre_compile) {
		super(config);
		_pre_compile = pre_compile;
	}
	@Override
	protected void prepareDestination() throws IOException {
		_zip_stream = new ZipOutputStream(new FileOutputStream(_config._destination));
		// In a pre-compiled archive, TextFactory.properties is copied from the classpath as the
		// first entry, before the superclass prepares anything.
		if (_pre_compile) {
			String name = "TextFactory.properties";
			ZipEntry entry = new ZipEntry(name);
			_zip_stream.putNextEntry(entry);
			StreamUtils.copyAndCloseInput(ReportArchiveExporter.class.getClassLoader().getResourceAsStream("com/aldelix/util/" + name), _zip_stream);
			_zip_stream.closeEntry();
		}
		super.prepareDestination();
	}
	@Override
	protected void writeResource(ReportResource resource, String resource_name) throws Exception {
		// Pre-compiled content is stored as "<id>.provider" at the archive root. All other
		// resources go under "<report name>/<id>".
		if (_pre_compile && (resource instanceof ReportContentResource)) {
			String name = resource.getId() + ".provider";
			
			ZipEntry entry = new ZipEntry(name);
			_zip_stream.putNextEntry(entry);
			
			ReportSection section = ((ReportContentResource)resource).getSection();
			section.getDataProvider().save(_zip_stream);
			String tn = section.getDataProvider().getTemplateName();
			if (tn != null) {
				// Key and value are the same, so the map acts as a set and each template is
				// written only once, in close.
				_templates.put(tn, section.getDataProvider().getTemplateName());
			}
		} else {
			ZipEntry entry = new ZipEntry(_config._name + "/" + resource.getId());
			_zip_stream.putNextEntry(entry);
			resource.writeContent(_zip_stream);
		}
		_zip_stream.closeEntry();
	}
	@Override
	public void close() throws IOException {
		try {
			// export the templates.  Duplicate entries are ignored.
			for (String tn : _templates.keySet()) {
				ZipEntry entry = new ZipEntry(tn);
				try {
					_zip_stream.putNextEntry(entry);
					File file = new File(ReportManager.getInstance().getConfigFileLocation(tn));
					StreamUtils.copyAndCloseInput(new FileInputStream(file), _zip_stream);
					_zip_stream.closeEntry();
				} catch (ZipException e) {
					if (! e.getMessage().contains("duplicate")) {
						throw e;
					}
				}
			}
			if (_pre_compile) {
				// the main data provider must be added
				ZipEntry entry = new ZipEntry("EntireReport.provider");
				_zip_stream.putNextEntry(entry);
				_config._report.getReportDataProvider().save(_zip_stream);
				_zip_stream.closeEntry();
			}
		} finally {
			// A failure while closing is reported, and super.close still runs.
			try {
				_zip_stream.close();
			} finally {
				_zip_stream = null;
				
				super.close();
			}
		}
	}
	private ZipOutputStream _zip_stream = null;
	private boolean _pre_compile;
	private HashMap<String, String> _templates = new HashMap<String, String>();
}

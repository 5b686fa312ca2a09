/*
 * Collects support-request fields into a map and posts them as a multipart request to the support
 * host. The constructor seeds the version "v" and the email. The setters and attachFile add
 * entries keyed by form field name, and attachments are stored as nested maps holding filename,
 * content and type. send builds the request from whatever the map holds at that moment, runs it on
 * a background thread and returns a future of the response.
 */
package com.dalvinia.support;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.privilege.SupportForm;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Bean for a Support question.
 */
public class SupportQuestion {
	
	private final String _destination_path;
	
	private HttpRequest _request = null;

	/**
	 * Keys overwrite, so setting the same field twice keeps only the last value, and an attachment
	 * whose formName matches a text field such as "email" replaces it.
	 */
	private final HashMap<String, Object> _map = new HashMap<String, Object>();
	
	public static final String VER_NUMBER = "1";
	
	private static final int MAX_FILE_SIZE = 20000000;

	private static final String ATT_PREFIX = "p_";
	
	private static final String UPLOAD_PATH_PREFIX = "/WPIServlets/SupportRequestUpload";
	
	
	/**
	 * @param form
	 * @param email
	 */
	public SupportQuestion(SupportForm form, String email) {
		set("v", VER_NUMBER);

		// The path is the upload prefix followed by the form's string form.
		_destination_path = UPLOAD_PATH_PREFIX + form;
		setEmail(email);
	}
	
	
	public SupportQuestion setEmail(String email) {
		set("email", email);
		return this;
	}

	
	public SupportQuestion setTitle(String title) {
		set("title", title);
		return this;
	}
	
	
	public SupportQuestion setDescription(String description) {
		set("description", description);
		return this;
	}
	
	
	private void set(String key, String value) {
		_map.put(key, value);
	}
	
	
	/**
	 * @param formName The HTML name of the attachment field
	 * @param attachmentName The filename to be stored the Support server
	 * @param file
	 * @param contentTypeDescription
	 * @throws IOException
	 */
	public void attachFile(String formName, String attachmentName, File file, String contentTypeDescription)
	throws IOException {
		HashMap map = new HashMap();
		
		// files over the size limit are sent under a prefixed name
		if (file.length() > MAX_FILE_SIZE)
			map.put("filename", ATT_PREFIX + attachmentName);
		
		else 
			map.put("filename", attachmentName);
	
		// The whole file is read into memory whatever its size, including files over the limit.
		map.put("content", FileUtilities.loadFile(file));
		map.put("type", contentTypeDescription);
	
		_map.put(formName, map);
	}

	
	public ListenableFuture<HttpResponse> send() throws IOException {
		iProxyAddressFactory proxyFactory = ProxyAddressFactoryFactory.createDefault();
		// The request snapshots the map now, so fields set after send only reach a later send;
		// proxy use and the network context come from the same factory.
		_request = HttpRequestFactory.createMultipartPost(SystemProperties.getInstance().getSupportRequestFormHOST(), _destination_path, _map, proxyFactory.useProxy());
		final HttpTransaction txn = new HttpTransaction();
		txn.setRequest(_request);
		final NetworkContext networkContext = new NetworkContext(proxyFactory);
		final Transactor transactor = new Transactor(new ServerConnectionHandlerPool(networkContext));
		
		// Each send gets its own single-thread executor, so calls to send do not share a queue.
		final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
		final ListenableFuture<HttpResponse> future = executor.submit(new Callable<HttpResponse>() {
			@Override
			public HttpResponse call() throws Exception {
				transactor.execute(txn);
				return transactor.getResponse();
			}
		});
		// shutdown rejects new tasks but lets the submitted one finish, after which the thread
		// ends.
		executor.shutdown();
		return future;
	}


	/**
	 * @return the _request
	 */
	public HttpRequest getRequestForDebugging() {
		// This is null until send has been called, and each later send replaces it.
		return _request;
	}

	
	@Override
	public String toString() {
		// The output includes attachment maps, and with them the loaded file content.
		return _destination_path + ": " + _map.toString();
	}

}

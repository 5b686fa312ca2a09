package com.dalvinia.net.http;

import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.trainer.playback.ReplayContext;

/**
 * OptimizedSaveDelegate
 */
public class OptimizedSaveDelegate implements NetworkContext.ContentSaveDelegate {
	/**
	 * Constructor
	 * @param userstate - UserState
	 * @param replay_context - ReplayContext
	 */
	public OptimizedSaveDelegate(UserState userstate, ReplayContext replay_context) {
		_userstate = userstate;
		_replay_context = replay_context;
	}

	/**
	 * Check whether the response content must be saved.
	 * @param txn - HttpTransaction
	 * @param parsed_response - HttpResponse
	 * @return  True if an extractor, processor or validator needs the content, otherwise false.
	 */
	@Override
	public boolean checkSaveContentFor(HttpTransaction txn, HttpResponse parsed_response) {
		// Returns true as soon as any extractor, post-processor or validator needs the content.
		// The lists are walked from the end, but the order does not change the result.
		HttpExtractorList extractors = txn.getExtractors();

		for(int ex = extractors.size() -1 ; ex >= 0; ex--) {
			if(extractors.getExtractor(ex).requiresContent()) {
				return true;
			}
		}

		TransactionProcessorList processors = txn.getPostProcessors();

		for(int i = processors.size() -  1; i >= 0 ; i--) {
			if(processors.getProcessor(i).requiresContent()) {
				return true;
			}
		}

		HttpValidatorList validators = txn.getValidators();

		for(int index = validators.size() -  1; index >= 0 ; index--) {
			HttpValidator validator = validators.getValidator(index);
			// Short-circuit order matters. validate() runs only when requiresContent() is false
			// and error-page saving is enabled. Any non-null validation result then counts as
			// needing the content.
			if(validator.requiresContent() || (_replay_context.isErrorPageSavingEnabled() && validator.validate(txn, _userstate, parsed_response)!= null)) {
				return true;
			}
		}

		return false;
	}

	private UserState _userstate;

	private ReplayContext _replay_context;
}

package com.dalvinia.net.http;

/**
 * Transaction-local user state that holds the HTTP response of the transaction.
 */
public class TransactionLocalUserState extends LocalUserState{

	/**
	 * Creates a vessel for holding and provisioning transaction-local data.
	 * @param cloningSource the existing virtual user state object this transaction-local variant is based on.
	 * @param response the HTTP response representing the transaction-local state.
	 */
	public TransactionLocalUserState(UserState cloningSource, HttpResponse response){
		// The superclass builds the state from cloningSource. The response is stored as given,
		// with no null check.
		super(cloningSource);
		_response = response;
	}

	private HttpResponse _response;

	/**
	 * Returns the HTTP response held by this transaction-local state.
	 * @return the HTTP response.
	 */
	public HttpResponse getResponse(){
		// Returns the same response instance passed to the constructor.
		return _response;
	}
}

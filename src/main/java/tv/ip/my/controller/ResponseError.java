/*
 * Exception for failed requests that carries a status code, a message and an optional raw
 * response.
 */
package tv.ip.my.controller;

public class ResponseError extends Exception {
	private int code;
	private String message;
	private Object response;

	public ResponseError(int code, String message) {
		super(message);
		this.message = message;
		this.code = code;
	}

	public ResponseError(int code, String message, Object response) {
		super(message);
		this.message = message;
		this.code = code;
		this.response = response;
	}

	public ResponseError(Exception e){
		super(e);
	}

	public int getCode() {
		return code;
	}

	public Object getResponse(){
		return response;
	}

	/**
	 * Returns the stored field, not the superclass message, so an instance wrapping another
	 * exception reports null here and code 0.
	 */
	@Override
	public String getMessage() {
		return message;
	}
}

/*
 * Builds the JSON reply the service endpoints return: a success flag, plus a payload or error text
 * in message.
 */
package cc.veltaza.foundation.utility.services;

import cc.veltaza.foundation.model.Pojo;

public class GenericResponse extends Pojo {
	public boolean success;
	public Object message;

	public static GenericResponse success() {
		return success(null);
	}

	public static GenericResponse success(Object value) {
		GenericResponse response = new GenericResponse();
		response.success = true;
		response.message = value;
		return response;
	}

	/**
	 * success keeps its false default, so a failure carries only its text.
	 */
	public static GenericResponse failure(String message) {
		GenericResponse response = new GenericResponse();
		response.message = message;
		return response;
	}
}

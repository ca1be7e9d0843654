package cc.veltaza.foundation.providers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * JSON set-up of the API: a request body may carry fields its Pojo lacks.
 */
@Provider
public class JerseyConfiguration implements ContextResolver<ObjectMapper> {
	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	@Override
	public ObjectMapper getContext(Class<?> type) {
		return mapper;
	}
}

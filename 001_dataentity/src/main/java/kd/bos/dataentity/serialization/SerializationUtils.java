/*
 * Converts between JSON text and plain values with one shared Jackson ObjectMapper, wrapping
 * Jackson's processing errors in OrmException.
 */
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.exception.OrmException;

/**
 * JSON text to and from plain values (maps, lists, numbers, strings), through Jackson.
 */
public class SerializationUtils {

	/**
	 * An ObjectMapper can be shared across threads once it is configured, so one static instance
	 * serves every call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new OrmException("SerializationUtils.toJsonString", e.getMessage(), e);
		}
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new OrmException("SerializationUtils.fromJsonString", e.getMessage(), e);
		}
	}
}

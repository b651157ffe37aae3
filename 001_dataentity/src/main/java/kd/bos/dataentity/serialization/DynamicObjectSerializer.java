package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Jackson writes a DynamicObject in the form of {@link DataEntitySerializer}, so it can be read back
 * with {@link DataEntitySerializer#convertMapToDataEntity}.
 */
public class DynamicObjectSerializer extends JsonSerializer<DynamicObject> {

	@Override
	public void serialize(DynamicObject value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// The entity is converted to a map with default options, and the provider writes that map.
		// Jackson's settings for maps and values therefore apply.
		serializers.defaultSerializeValue(DataEntitySerializer.toMap(value, new DataEntitySerializerOption()), gen);
	}
}

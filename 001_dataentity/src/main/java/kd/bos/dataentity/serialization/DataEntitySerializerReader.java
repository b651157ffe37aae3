/*
 * Rebuilds data entities from a parsed serialized form in which each entity is a positional list
 * of values, one slot per property ordinal, optionally followed by a state map. A public read
 * entry point builds a list of property mappers for the entity type, creates an instance and lets
 * each mapper copy and convert its slot into it. Collection slots recurse into the item type.
 * Complex slots hold an id that is resolved against a shared "ref" section and cached per type.
 * The map-based entry point sets reader-wide flags and ref data that later calls on the same
 * reader keep using, and it must set them before the mappers are built, since mapper selection
 * reads the complex flag.
 */
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.beanutils.ConvertUtils;

class DataEntitySerializerReader {
	private final static String TYPE_NAME = "DataEntitySerializer";//$NON-NLS-1$
	private final static String METHOD_READOBJECT = "readObject";//$NON-NLS-1$
	private final static String METHOD_READCOLLECTION = "readCollection";//$NON-NLS-1$
	
	@FunctionalInterface
	private interface IConverter {
        Object convert(Object value);
    }
	
	private interface PropertyMap {
		void mapValue(Object obj, List<Object> v);
	}
	
	/**
	 * Cache of complex objects already built, keyed by extend name and then by id, so every parent
	 * referring to the same id gets the same instance.
	 */
	private Map<String, Map<Object, Object>> refComplexPropertys = new HashMap<>();
	/**
	 * Raw ref rows from the "ref" section, keyed by extend name and then by the id as a string.
	 */
	private Map<String, Map<Object, List<Object>>> refComplexPropertyData = new HashMap<>();	
	private ObjectMapper mp = new ObjectMapper();
	/**
	 * The date-time pattern is used for strings longer than 10 characters, and the map-based read
	 * also installs it as the Jackson date format.
	 */
	private SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
	private SimpleDateFormat noTimeDF = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
	private boolean includeComplexProperty = false;
	private boolean includeDataEntityState = false;
	private DataEntityDeserializerOption option;
	
	public DataEntitySerializerReader() {
		this(null);
	}
	
	public DataEntitySerializerReader(DataEntityDeserializerOption option) {
		// A null option falls back to a default option, so later code never null-checks it.
		if(option == null) this.option = new DataEntityDeserializerOption();
		else this.option = option;
	}
	
	public Object readObject(IDataEntityType dt, Map<String,Object> mapObj){
		try(EntityTraceSpan span = EntityTracer.create(TYPE_NAME, METHOD_READOBJECT, new EntityTraceHint(false))){
			span.addTag("type", dt.getName());
			span.addLocaleTag("dt", dt);
			span.addLocaleTag("mapObj", mapObj);
			span.fireEvent(null);
			// Expected keys are "data" for the root value list, an optional "ref" for
			// complex-property rows and an optional "state" flag.
			mp.setDateFormat(DF);

			List<Object> values = (List<Object>) mapObj.get("data");//$NON-NLS-1$
			Object refDataObj = mapObj.get("ref");//$NON-NLS-1$
			// The ref section replaces earlier ref data and clears the object cache, and it
			// enables complex-property mapping, which getPropertyMaps checks.
			if(refDataObj != null)
			{
				includeComplexProperty = true;
				refComplexPropertyData = (Map<String, Map<Object,List<Object>>>)refDataObj;
				refComplexPropertys = new HashMap<>();
			}
			Object state = mapObj.get("state");//$NON-NLS-1$
			// The flag is read via String.valueOf, so both a Boolean true and the string "true"
			// enable it.
			if(state != null && Boolean.parseBoolean(String.valueOf(state))) {
				includeDataEntityState = true;
			}			
			Object o = readObject(dt,values,getPropertyMaps(dt));
			return o;
		}
	}
	
	public Object readObject(IDataEntityType dt, List<Object> values) {
		try(EntityTraceSpan span = EntityTracer.create(TYPE_NAME, METHOD_READOBJECT, new EntityTraceHint(false))){
			span.addTag("type", dt.getName());
			span.addLocaleTag("dt", dt);
			span.addLocaleTag("values", values);
			span.fireEvent(null);
			return readObject(dt, values,getPropertyMaps(dt));
		}
	}
	
	private Object readObject(IDataEntityType  currentDataEntityType, List<Object> values,List<PropertyMap> propMaps) {
		// State is taken from the last slot if forced by this reader or the option, or if the list
		// has exactly one more value than the type has properties. For example, 5 properties and 6
		// values means values[5] is the state map.
		boolean hasState = includeDataEntityState || option.isIncludeDataEntityState();
		// one extra trailing value holds the entity state
		if(!hasState) hasState = values.size() == currentDataEntityType.getProperties().size() + 1;
		Object obj = currentDataEntityType.createInstance();
		// beginInit/endInit bracket all property writes, so an initializable entity sees the whole
		// load as one initialization.
		if(ISupportInitialize.class.isInstance(obj)) {
			((ISupportInitialize)obj).beginInit();
		}
		for(PropertyMap p : propMaps)
		{
			p.mapValue(obj, values);
		}
		
		// State is applied after all properties are mapped, so the flags it sets are not touched
		// by the property writes.
		if(hasState && obj instanceof DataEntityBase) {
			Map<String, Object> state = (Map<String, Object>) values.get(values.size() - 1);
			if(state != null) {	
				DataEntityBase dataEntityBase = (DataEntityBase)obj;
				setState(dataEntityBase.getDataEntityState(), state);
			}
		}
		
		if(ISupportInitialize.class.isInstance(obj)) {
			((ISupportInitialize)obj).endInit();
		}
		return obj;
	}

	/**
	 * Rows are appended to the caller's list, which is returned. The mappers are built once and
	 * reused for every row of the same type.
	 */
	public List<DynamicObject> readCollection(List<DynamicObject> tCollecion, List<List<Object>> objs,IDataEntityType dt){
		try(EntityTraceSpan span = EntityTracer.create(TYPE_NAME, METHOD_READCOLLECTION, new EntityTraceHint(false))){
			span.addTag("type", dt.getName());
			span.addLocaleTag("dt", dt);
			span.addLocaleTag("objs", objs);
			span.fireEvent(null);
			List<PropertyMap> propertyMaps = getPropertyMaps(dt);
			for(List<Object> vs : objs)
			{
				tCollecion.add((DynamicObject)readObject(dt, vs,propertyMaps));
			}
			return tCollecion;
		}
	}
	
	
	
	/**
	 * Each key is optional, and a missing key leaves that part of the state unchanged, except
	 * "isfromdb", which a missing key sets to false.
	 */
	private void setState(DataEntityState state, Map<String, Object> doc) {
		if(doc == null) return;
		boolean bValue = Boolean.parseBoolean(String.valueOf(doc.get("isfromdb")));//$NON-NLS-1$
		state.setFromDatabase(bValue);
		Object value = doc.get("rmitems");//$NON-NLS-1$
		if(value !=null)
		{
			state.setRemovedItems(Boolean.parseBoolean(value.toString()));
		}
		Map<String, Object> pksnapshots = (Map<String, Object>) doc.get("pksnapshots");//$NON-NLS-1$
		if(pksnapshots != null) {
			state.setPkSnapshotSet(fromPkSnapshotSet(pksnapshots));
		}
		List<Object> bizChangedList = (List<Object>) doc.get("bizchanged");//$NON-NLS-1$
		if(bizChangedList != null) {
			// JSON numbers may arrive as Integer or Long, so Integers are widened. Any other
			// element type fails the Long cast.
			long[] bizChangeds = new long[bizChangedList.size()];
			for(int i=0; i<bizChangedList.size(); i++) {
				Object v = bizChangedList.get(i);
				if(v instanceof Integer ) bizChangeds[i] = (Integer)v;
				else bizChangeds[i] = (Long)v;
			}
			state.setBizChangeFlags(bizChangeds);
		}
		
		List<Object> dirtyList = (List<Object>) doc.get("dirtyprops");//$NON-NLS-1$
		if(dirtyList != null) {
			long[] dirtyprops = new long[dirtyList.size()];
			for(int i=0; i<dirtyList.size(); i++) {
				Object v = dirtyList.get(i);
				if(v instanceof Integer ) dirtyprops[i] = (Integer)v;
				else dirtyprops[i] = (Long)v;
			}
			state.setDirtyFlags(dirtyprops);
		}		
		
		Map<String, Map<String, Object>> mapEntryInfos = (Map<String, Map<String, Object>>) doc.get("entryinfos");//$NON-NLS-1$
		if(mapEntryInfos != null) {
			Map<String, EntryInfo> entryInfos = new HashMap<>(mapEntryInfos.size());
			for(Map.Entry<String, Map<String, Object>> mapEntry : mapEntryInfos.entrySet()) {
				entryInfos.put(mapEntry.getKey(), fromEntryInfo(mapEntry.getValue()));
			}
			state.setEntryInfos(entryInfos);
		}

	}

	/**
	 * Null or empty input yields null rather than an empty set. Each entry maps a table name to a
	 * list whose element 0 holds the oids and whose optional element 1 holds the opids. For
	 * example, {"t":[[1,2],[7]]} gives one snapshot for "t" with Oids [1L,2L] and Opids [7L].
	 */
	private PkSnapshotSet fromPkSnapshotSet(Map<String,Object> doc) {
		if(doc == null || doc.isEmpty()) return null;
		PkSnapshotSet set = new PkSnapshotSet();
		set.Snapshots = new  ArrayList<>(doc.size());
		for(Map.Entry<String, Object> table : doc.entrySet()) {
			PkSnapshot snap = new PkSnapshot();
			snap.TableName = table.getKey();
			List<?> pkarray = (List<?>) table.getValue();
			List<?> oids = (List)pkarray.get(0);
			if(oids != null) {
				snap.Oids = new Object[oids.size()];
				for(int i=0; i<snap.Oids.length; i++) {
					Object v = oids.get(i);
					// Integer ids are boxed back as Long, so small and large ids end up with the
					// same type.
					if(v instanceof Integer ) snap.Oids[i] = (long)(Integer)v;
					else snap.Oids[i] = v;
				}
			}
			if(pkarray.size() > 1){ 
				List<?> opids = (List)pkarray.get(1);
				snap.Opids = new Object[opids.size()];
				for(int i=0; i<snap.Opids.length; i++) {
					Object v = opids.get(i);
					if(v instanceof Integer) snap.Opids[i] = (long)(Integer)v;
					else snap.Opids[i] = v;
				}
			}
			set.Snapshots.add(snap);
		}
		
		return set;
	}
	
	/**
	 * Keys that are absent leave the EntryInfo defaults in place.
	 */
	private EntryInfo fromEntryInfo(Map<String, Object> doc) {
		EntryInfo info = new EntryInfo();
		Integer rowCount = (Integer)doc.get("rowCount");//$NON-NLS-1$
		if(rowCount != null) info.setRowCount(rowCount);
		Integer startRowIndex = (Integer)doc.get("startRowIndex");//$NON-NLS-1$
		if(startRowIndex != null) info.setStartRowIndex(startRowIndex);
		Integer pageSize = (Integer)doc.get("pageSize");//$NON-NLS-1$
		if(pageSize != null) info.setPageSize(pageSize);
		return info;
		
	}
	
	/**
	 * The returned mappers keep property order. A property matching none of the branches gets no
	 * mapper, so its slot is ignored.
	 */
	private List<PropertyMap> getPropertyMaps(IDataEntityType dt){
		List<PropertyMap> propMaps = new ArrayList<>();
		for(IDataEntityProperty p : dt.getProperties())
		{
			// The locale check comes first, so a property that is both a locale and a simple
			// property is mapped as a locale property.
			if(p instanceof ILocaleProperty){
				GLangLocalePropertyMap prop = new GLangLocalePropertyMap(p.getOrdinal(), (ILocaleProperty) p);
				propMaps.add(prop);
			}
			else if(p instanceof ISimpleProperty) {
				SimplePropertyMap prop = new SimplePropertyMap(p.getOrdinal(), p);
				propMaps.add(prop);
			}
			else if(p instanceof IComplexProperty && includeComplexProperty) {
				IComplexProperty cmp = (IComplexProperty) p;
				int index = p.getOrdinal();
				// When a reference-id property is named and found, the complex value is looked up
				// from that property's slot, which holds the id, instead of the complex property's
				// own slot.
				if(!StringUtils.isBlank(cmp.getRefIdPropName())){
					RefObject<IDataEntityProperty> ref_property = new RefObject<IDataEntityProperty>(null);
					if(dt.getProperties().tryGetValue(cmp.getRefIdPropName(), ref_property))
					{
						index = ref_property.argvalue.getOrdinal();
					}
				}
				ComplexPropertyMap prop = new ComplexPropertyMap(index, cmp);
				propMaps.add(prop);
			}
			else if(p instanceof ICollectionProperty) {
				CollectionPropertyMap prop = new CollectionPropertyMap(p.getOrdinal(),(ICollectionProperty)p);
				propMaps.add(prop);
			}
		}
		
		return propMaps;		
	}
	


	/**
	 * Writes locale values through setGlangValue. A map of locale key to text becomes a
	 * LocaleString, and any other value is passed on unchanged.
	 */
	private class GLangLocalePropertyMap implements PropertyMap {
		private int index;
		private ILocaleProperty prop;
		private IConverter converter;
		
		public GLangLocalePropertyMap(int ordinal, ILocaleProperty p) {
			this.index = ordinal;
			this.prop = p;
			converter = value->{
				if(value instanceof Map)
				{
					Map<String, String> mapval = (Map<String,String>)value;
					LocaleString val = new LocaleString();
					for(Map.Entry<String, String> o : mapval.entrySet())
					{
						val.setItem(o.getKey(), o.getValue());
					}
					value = val;
				}
				return value;
			};
		}
		
		@Override
		public void mapValue(Object obj, List<Object> v) {
			Object value = v.get(index);
			// A null slot is skipped, so the property keeps whatever value the new instance was
			// created with.
			if(value == null) return;
			value = converter.convert(value);
			prop.setGlangValue(obj, value);			
		}
		
		
	}
	
	private class SimplePropertyMap implements PropertyMap {
		private int index;
		private IDataEntityProperty prop;
		private IConverter converter;
		
		/**
		 * The converter is picked once from the declared property type, not for each value.
		 */
		public SimplePropertyMap(int ordinal, IDataEntityProperty p) {
			this.index = ordinal;
			this.prop = p;
			converter = getConverter(prop.getPropertyType());
		}
		
		private IConverter getConverter(Class<?> typeCls)
		{
			// The checks are identity comparisons on classes. Only primitive boolean gets the
			// pass-through converter, and Boolean.class falls through to Jackson.
			if(typeCls == Long.TYPE || typeCls == Long.class)
				return getLongConverter();
			else if(typeCls == String.class)
				return (value)->{return value;};
			else if(typeCls == Date.class)
				return getDateConverter();
			else if(typeCls == Integer.TYPE || typeCls == Integer.class)
				return getIntConverter();
			else if(typeCls == BigDecimal.class)
				return getBigDecimalConverter();
			else if(typeCls == Boolean.TYPE)
				return getBooleanConverter();
			else if(typeCls == List.class)
				return getListConverter();
			else if(typeCls == ILocaleString.class)
				return getLocaleStringConverter();
			else if(Enum.class.isAssignableFrom(typeCls))
				return getEnumConverter(typeCls);
			else
				return (value) ->{return mp.convertValue(value, typeCls);};
		}

		private IConverter getEnumConverter(Class<?> typeCls) {
			// The value must be the constant's name as a String. An unknown name makes
			// Enum.valueOf throw IllegalArgumentException.
			return (value)->{return Enum.valueOf((Class<Enum>) typeCls, ((String)value));};
		}

		private IConverter getLocaleStringConverter() {
			return value->{
				if(value instanceof Map)
				{
					Map<String, String> mapval = (Map<String,String>)value;
					LocaleString val = new LocaleString();
					for(Map.Entry<String, String> o : mapval.entrySet())
					{
						val.setItem(o.getKey(), o.getValue());
					}
					value = val;
				}
				return value;
			};
		}

		private IConverter getDateConverter() {
			// A Long is read as epoch milliseconds. Strings of up to 10 characters are parsed as
			// date only and longer ones as date and time. Any other type passes through.
			return value ->{
					if(value instanceof Long) value = new Date((Long)value);
					else if(value instanceof String) {
						String s = (String) value;
						try {
							if(s.length() <= 10) {
								value = noTimeDF.parse(s);
							}
							else value = DF.parse(s);
							} catch (ParseException e) {
									// A parse failure is rethrown as IllegalArgumentException with
									// a localized message, and the ParseException is kept as the
									// cause.
									throw new IllegalArgumentException(String.format(ResManager.loadKDString("日期格式不正确：%s", "DataEntitySerializerReader_0", "bos-dataentity"), value), e);
							}
					}
					return value;
				};
		}

		private IConverter getLongConverter() {
			return value ->{
				// The exact class is compared, so only Integer is widened. Long and other types
				// pass through.
				if(value.getClass() == Integer.class)
					value = ((Integer)value).longValue();
				return value;
				};
		}

		private IConverter getBigDecimalConverter() {
			return value ->{
				if(value.getClass() == String.class)
					value = new BigDecimal((String)value);
				else if(value.getClass() == Integer.class) {
					value = new BigDecimal((Integer)value);
				}
				else if(value.getClass() == Long.class) {
					value = new BigDecimal((Long)value);
				}
				else if(value.getClass() == Double.class) {
					// A Double goes through its decimal text, so 0.1 becomes exactly 0.1 rather
					// than the binary expansion that new BigDecimal(double) would give.
					value = new BigDecimal(value.toString());
				}
				return value;
			};
		}

		private IConverter getIntConverter() {
			return (value)->{return value;};
		}

		private IConverter getBooleanConverter() {
			return (value)->{return value;};
		}

		private IConverter getListConverter() {
			return (value) ->{
				// Anything that is not already a List, such as an array, is converted by Jackson.
				if(!List.class.isAssignableFrom(value.getClass()))
					value = mp.convertValue(value, List.class);
				return value;
			};			
		}

		@Override
		public void mapValue(Object obj, List<Object> v) {
			Object value = v.get(index);
			if(value == null) return;
			value = converter.convert(value);
			prop.setValueFast(obj, value);
		}		
	}

	/**
	 * Fills a collection property from a slot holding a list of row lists.
	 */
	private class CollectionPropertyMap implements PropertyMap{
		private int index;
		private ICollectionProperty prop;
		
		public CollectionPropertyMap(int ordinal, ICollectionProperty p) {
			this.index = ordinal;
			this.prop = p;
		}

		@Override
		public void mapValue(Object obj, List<Object> v) {
			List<List<Object>> objs = (List<List<Object>>) v.get(index);
			if(objs == null) return;
			// Rows are appended to the collection the instance already holds, so that collection
			// must exist after createInstance.
			List<Object> tobjs = (List<Object>)prop.getValue(obj);
			IDataEntityType dt = prop.getItemType();
			for(List<Object> vs : objs)
			{
				// Each row rebuilds the mappers for the item type and recurses, so nested
				// collections at any depth are handled the same way.
				tobjs.add(readObject(dt, vs, getPropertyMaps(dt)));
			}
		}
	}	
	
	/**
	 * Gives the key used by both ref maps: the extend name for dynamic types, otherwise the type
	 * name.
	 */
	private String getExtendName(IDataEntityType dt) {
		if(dt instanceof DynamicObjectType) {
			return ((DynamicObjectType)dt).getExtendName();
		}
		return dt.getName();
	}
	
	/**
	 * Resolves a complex property from an id slot, building each referenced object at most once
	 * per extend name and id while it is found.
	 */
	private class ComplexPropertyMap implements PropertyMap{
		private int index;
		private IComplexProperty prop;
		
		public ComplexPropertyMap(int ordinal, IComplexProperty p) {
			this.index = ordinal;
			this.prop = p;
		}

		@Override
		public void mapValue(Object obj, List<Object> v) {
			Object id = v.get(index);
			// A null id leaves the property unset.
			if(id == null) return;
			Object cmpObj = null;
			String extendName = getExtendName(prop.getComplexType());
			Map<Object, Object> refObjs = refComplexPropertys.get(extendName);
			if(refObjs == null)
			{
				refObjs = new HashMap<Object, Object>();
				cmpObj = readComplexObject(id, extendName);
				refObjs.put(id, cmpObj);
				refComplexPropertys.put(extendName, refObjs);
			}
			else
			{
				Object o = refObjs.get(id);
				// A cached null, from a missing ref row group, is treated as not cached, so the
				// read is tried again.
				if(o == null) {
					cmpObj = readComplexObject(id, extendName);
					refObjs.put(id, cmpObj);
				}
				else
				{
					cmpObj = o;
				}
			}
			prop.setValue(obj, cmpObj);
		}

		/**
		 * Ref row keys are strings, so the id is converted before lookup. For example, 1001L looks
		 * up "1001". Without ref data for the type, the result is null.
		 */
		private Object readComplexObject(Object id, String extendName) {
			Map<Object,List<Object>> refObjData = refComplexPropertyData.get(extendName);
			if(refObjData != null) {
				List<Object> refValues = refObjData.get(ConvertUtils.convert(id, String.class));
				// Referenced rows are read with the same positional rules, so they can carry their
				// own state and nested references.
				return readObject(prop.getComplexType(), refValues,getPropertyMaps(prop.getComplexType()));
			}
			return null;
		}
		
		
	}
	
	

}

/*
 * Turns a data entity, or the differences between a current entity and a base entity, into an XML
 * string. Serialize builds a dom4j document and hands it to WriteObject, which adds an element for
 * the entity and then, for each property, either writes only what differs from the base or writes
 * the full value. In the diff path, collections are synced item by item into add, edit and remove
 * elements, and nested objects and list items go back through WriteObject. Elements for unchanged
 * complex properties, collections and edited items are removed when they end up with no child
 * elements. The binder supplies element names, extra attributes, type resolution and some property
 * output.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.DefaultSyncFunction;
import kd.bos.dataentity.IListSyncFunction;
import kd.bos.dataentity.ListSync;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Builds on DcSerializerWrite, which supplies the binder, the equality and string-conversion
 * helpers, shouldCompare, listItemEquatable and the complex-property and locale flags used below.
 */
final class DcxmlSerializerWriteImplement extends DcSerializerWrite
{

	private boolean newlines;
	public boolean isNewlines() {
		return newlines;
	}
	public void setNewlines(boolean newlines) {
		this.newlines = newlines;
	}

    /**
     * These out-parameters for WriteObjectElement and convertToString are held as fields and
     * reused by every call, recursive ones included. Callers copy serObjRef right away and reset
     * isCDataRef before each conversion whose flag they check.
     */
    private RefObject<Element> serObjRef = new RefObject<Element>();
    private RefObject<Boolean> isCDataRef = new RefObject<Boolean>(false);

    private boolean indent;

	public boolean isIndent() {
		return indent;
	}
	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	public DcxmlSerializerWriteImplement(DcBinder binder, boolean serializeComplexProperty, boolean isLocaleValueFull) {
		super(binder, serializeComplexProperty, isLocaleValueFull);
	}

    public final String Serialize(IDataEntityType dt, Object currentEntity, Object baseEntity)
    {
    	Writer writer = new StringWriter();
    	OutputFormat format = new OutputFormat();
    	format.setIndent(indent);
    	format.setNewlines(newlines);
        // Text is written as it is, so whitespace in values is kept in the output.
        format.setTrimText(false);
        XMLWriter xmlWrite=new XMLWriter(writer, format);
        try {
        	 Document xmlDoc = DocumentHelper.createDocument();
        	 // The document is the parent, so the entity element becomes the root. A null action
        	 // means no action attribute is written on it.
        	 WriteObject(xmlDoc,dt,currentEntity,baseEntity,null);
             xmlWrite.write(xmlDoc);
             // Closing a StringWriter keeps its buffer, so toString below still returns the full
             // text.
             writer.close();
             xmlWrite.close();
		} catch (IOException e) {
			throw new OrmException("Serialize.XMLWrite",e.getMessage(),e);
		}
       
        return writer.toString();
    }



    private Element WriteObject(Branch parentElement, IDataEntityType currentEntityType, Object currentEntity, Object baseEntity, DcAction action)
    {
        // The complex-property writers check for null before calling in, but list items are passed
        // as they are, so a null item in a written list fails here with IllegalArgumentException.
        if (currentEntity == null)
        {
            throw new IllegalArgumentException("currentEntity");
        }
        Element serObj = null;
        // The type the binder reports for the actual entity replaces the declared type when it
        // differs. The properties written below come from that returned type.
        currentEntityType = WriteObjectElement(parentElement, currentEntityType, currentEntity, baseEntity, action, serObjRef);
        // Copied at once because nested WriteObject calls below reuse and overwrite serObjRef.
        serObj = serObjRef.argvalue;
        // shouldCompare picks between this diff branch, which writes only properties that differ
        // from baseEntity, and the full branch below.
        if (shouldCompare(currentEntityType, baseEntity))
        {
            // In the diff branch a primitive-typed entity writes nothing beyond its own element,
            // and custom binder properties are written only for non-primitive types.
            if (currentEntityType.getFlag() != DataEntityTypeFlag.Primitive)
            {
				for(IDataEntityProperty p : currentEntityType.getProperties()){

    				// When the binder is limited to database properties, properties marked
    				// DbIgnore are skipped in both branches.
    				if (_binder.getOnlyDbProperty() && p.isDbIgnore())
					{
						continue;
					}

    				ISimpleProperty sp = p instanceof ISimpleProperty ? (ISimpleProperty)p : null;
                    if (sp != null)
                    {
                    	WriteSimpleProperties(serObj, sp, currentEntity, baseEntity);
                    	continue;
                    }

                    IComplexProperty cpx = p instanceof IComplexProperty ? (IComplexProperty)p : null;
                    // With complex serialization off, a complex property is not written here and
                    // goes on to the collection check.
                    if (cpx != null && _serializeComplexProperty)
                    {
                    	WriteComplexProperties(serObj, cpx, currentEntity, baseEntity);
                    	continue;
                    }
                    ICollectionProperty cp = p instanceof ICollectionProperty ? (ICollectionProperty)p : null;
                    if(cp != null){
                    	WriteCollectionProperties(serObj, cp, currentEntityType, currentEntity, baseEntity);
                    }
                }
				_binder.writeCustomXmlProperties(serObj, currentEntity, baseEntity);
            }
        }
        else
        {
            if (currentEntityType.getFlag() == DataEntityTypeFlag.Primitive)
            {
            	WritePrimitiveObject(currentEntityType, currentEntity);
            }
            else
            {
            	for(IDataEntityProperty p : currentEntityType.getProperties()){

            		if (_binder.getOnlyDbProperty() && p.isDbIgnore())
					{
						continue;
					}

    				ISimpleProperty sp = p instanceof ISimpleProperty ? (ISimpleProperty)p : null;
                    if (sp != null)
                    {
                    	WriteSimpleProperties_S(serObj, sp, currentEntity);
                    	continue;
                    }

                    IComplexProperty cpx = p instanceof IComplexProperty ? (IComplexProperty)p : null;
                    if (cpx != null && _serializeComplexProperty)
                    {
                    	WriteComplexProperties_S(serObj, cpx, currentEntity);
                    	continue;
                    }
                    ICollectionProperty cp = p instanceof ICollectionProperty ? (ICollectionProperty)p : null;
                    if(cp != null){
                    	WriteCollectionProperties_S(serObj, cp, currentEntity);
                    }

                }
            }

            // Unlike the diff branch, custom binder properties are written here for primitive
            // types too.
            _binder.writeCustomXmlProperties(serObj, currentEntity, baseEntity);
        }

        return serObj;
    }

    private void WritePrimitiveObject(IDataEntityType dt, Object value)
	{

    }

    /**
     * Adds the element for one entity under parentElement, passes it back through serObj and
     * returns the type actually used. The element is named by the binder from that type and gets
     * any attributes the binder reports. For an action other than Add (in this class, Edit from
     * list sync) it also gets an action attribute and an oid attribute holding the primary key
     * converted through convertToString.
     */
    private IDataEntityType WriteObjectElement(Branch parentElement,IDataEntityType dt, Object entity, Object baseEntity, DcAction action, RefObject<Element> serObj)
    {
        // If the binder knows no type for the entity, the declared type is kept; a null declared
        // type then leads to the ORMDesignException below.
        IDataEntityType newDt = _binder.getDataEntityType(entity);
		if (newDt != null && !newDt.equals(dt))
		{
			 dt = newDt;
		}
		
        Element  arrObj = parentElement.addElement(_binder.bindToName(dt));

        if(dt == null)
        {
            throw new ORMDesignException("??????",String.format(ResManager.loadKDString("实体%s必须实现IDataEntityBase才能进行序列化操作。", "DcxmlSerializerWriteImplement_0", SubSystemType.BOS), entity.getClass().getName()));
        }
        serObj.argvalue = arrObj;
		// Binder attributes are added before action and oid, and dom4j's addAttribute updates an
		// existing attribute, so a binder attribute with either name is replaced by them.
		Map<String, String> attributes = _binder.getDataEntityAttributes(entity);
		if (attributes != null) {
			for (Map.Entry<String, String> arr : attributes.entrySet()) {
				arrObj.addAttribute(arr.getKey(), arr.getValue());
			}
		}
		
        // The key string is only needed for oid; a missing key property or a null key value leaves
        // pkValue null.
        ISimpleProperty pk = dt.getPrimaryKey();
        String pkValue = null;
        if (pk != null)
        {
            Object pkTemp = pk.getValue(entity);
            if (pkTemp != null)
            {
            	pkValue = convertToString(pk, entity, pkTemp);
            }
        }

        // A write with neither base nor action counts as an add, so it gets no action attribute. A
        // call with a base but no action also gets none; that is the case for the root and for
        // nested complex objects in the diff path.
        if (baseEntity == null && action == null)
        {
            action = DcAction.ListAction_Add;
        }

        if (action != null && !DcAction.ListAction_Add.equals(action))
        {
            arrObj.addAttribute("action", action.getActionName());
            // Only checked when the JVM runs with assertions enabled.
            assert (StringUtils.isNotEmpty( pkValue));
            arrObj.addAttribute("oid", pkValue);
        }

        return dt;

	}

    /**
     * Writes one property only when the type's equality function says the current and base values
     * differ, so an unchanged value produces no element. A value that became null gets an element
     * with the SetNull action. A value that shouldSerializeValue rejects, when the binder does not
     * force defaults, gets the Reset action. Any other value becomes text, or CDATA when
     * convertToString sets the flag. Maps and lists are written as JSON and never as CDATA, since
     * the flag was reset and the JSON path leaves it false.
     */
    private void WriteSimpleProperties(Element serObj, ISimpleProperty property, Object currentEntity, Object baseEntity)
    {

		Object currentValue = property.getValue(currentEntity);
		Object baseValue = property.getValue(baseEntity);

    	IBindEqualsFunc equalsFunc = getEqualsFunc(property.getPropertyType());
    	if (!equalsFunc.equals(currentValue, baseValue))
        {
    		Element propElement = serObj.addElement(property.getName());

            if (currentValue == null)
            {
                propElement.addAttribute("action", DcAction.PropertyAction_SetNull.getActionName());
            }
            else
            {
            	if (_binder.isSerializeDefaultValue() || property.shouldSerializeValue(currentEntity))
            	{
					isCDataRef.argvalue = false;
					String valueToString = null;
					if(currentValue instanceof ILocaleValue) {
						valueToString = convertToString(property, currentEntity, currentValue, isCDataRef);
					} else if (currentValue instanceof Map<?, ?> || currentValue instanceof List) {
						valueToString = SerializationUtils.toJsonString(currentValue);
					} else {
						valueToString = convertToString(property, currentEntity, currentValue, isCDataRef);
					}

					if(isCDataRef.argvalue)
					{
						propElement.addCDATA(valueToString == null ? "" : valueToString);
					}
					else
					{
						propElement.addText(valueToString == null ? "" : valueToString);
					}
            	}
	          	else 
	            {
	              propElement.addAttribute("action", DcAction.PropertyAction_Reset.getActionName());
	            }
           }
        }
	}
    /**
     * This is the full-output counterpart, with no comparison. The binder may write the property
     * itself; it then returns true and nothing else is added. Otherwise an element is written only
     * if the binder serializes defaults or shouldSerializeValue allows the value. A locale value
     * is written as JSON of all its items when the full-locale flag is on, or else as the single
     * item for the binder's LCId.
     */
    private void WriteSimpleProperties_S(Element serObj, ISimpleProperty property, Object entity)
    {
    	if(_binder.writeSimpleProperty(serObj, property, entity))
    	{
    		return;
    	}
    	
    	 if (_binder.isSerializeDefaultValue() || property.shouldSerializeValue(entity))
         {
    		 Element propElement = serObj.addElement(property.getName());
			 Object value = property.getValue(entity);
             if (null == value)
             {
                 propElement.addAttribute("action", DcAction.PropertyAction_SetNull.getActionName());
             }
             else if (value instanceof ILocaleValue && _isLocaleValueFull) {
            	 propElement.addText(SerializationUtils.toJsonString(value));
             }
             else if (value instanceof ILocaleValue) {
                 // On this path the CDATA flag is neither reset nor checked, so the locale item is
                 // always written as plain text.
                 String valueToString = convertToString(property, entity, ((ILocaleValue)value).getItem(_binder.getLCId()), isCDataRef);
                 valueToString = valueToString == null ? "" : valueToString;
                 propElement.addText(valueToString);
             }
			 else if (value instanceof Map<?, ?> || value instanceof List) {
			 	propElement.addText(SerializationUtils.toJsonString(value));
			 }
             else
             {
                 // Reset here because the field may still hold true from an earlier property.
                 isCDataRef.argvalue = false;
                 String valueToString = convertToString(property, entity, value, isCDataRef);
                 valueToString = valueToString == null ? "" : valueToString;
                 if (isCDataRef.argvalue)
                 {
                	 propElement.addCDATA(valueToString);
                 }
                 else
                 {
                	 propElement.addText(valueToString);
                 }
             }
        }
	}


    /**
     * Writes the difference for one nested object. Null now but set in the base gives a SetNull
     * element; null in both gives nothing; otherwise the nested object is written against its base
     * value.
     */
    private void WriteComplexProperties(Element serObj, IComplexProperty property, Object currentEntity, Object baseEntity)
    {
        Object currentValue = property.getValue(currentEntity);
        Object baseValue = property.getValue(baseEntity);

        if (currentValue == null)
        {
        	if(baseValue != null)
			{
				Element propElement = serObj.addElement(property.getName());

				propElement.addAttribute("action", DcAction.PropertyAction_SetNull.getActionName());
			}
        }
        else
        {

            Element propElement = serObj.addElement(property.getName());
			// elements() counts only child elements, so a nested element that holds just
			// attributes still counts as unchanged and is removed.
			Element childElement = WriteObject(propElement, property.getComplexType(), currentValue, baseValue, null);
			//如果没有生成节点输出，要将其从列表中删除。（此处为差异输出时，判断无变化时进行删除处理，否则会有空元素输出）
			if (childElement.elements().size() == 0) {
				serObj.remove(propElement);
			}
        }
    }

    /**
     * Writes the difference for a collection. A collection that became null gets a SetNull
     * element. One with no base is written in full as adds. When both exist they must be Lists,
     * and ListSync compares them through the equals callback and reports through update, add and
     * remove, which map to edit, add and remove elements here.
     */
    private void WriteCollectionProperties(Element serObj,ICollectionProperty property, IDataEntityType currentEntityType,Object currentEntity, Object baseEntity)
    {
        // Final copies captured by the message supplier below.
        final IDataEntityType currentEntityType1 = currentEntityType;
        final ICollectionProperty property1 = property;
        Object currentValue = property.getValue(currentEntity);
        Object baseValue = property.getValue(baseEntity);
        if(currentValue == null)
        {
			if(baseValue != null)
			{
				Element propElement = serObj.addElement(property.getName());
				propElement.addAttribute("action", DcAction.PropertyAction_SetNull.getActionName());
			}
        }
        else if (baseValue == null)
        {
        	// With no base list every item is written as an add, the same output as the full path.
        	WriteCollectionProperty(serObj, property, currentValue);
        }
        else
        {
        	
        	// The message prefix is built only when get() is called, on the error paths below or
        	// from listItemEquatable, so the resource lookup is skipped otherwise.
        	ISupplier<String> getMessage = new ISupplier<String>() {
				@Override
				public String get() {
					return String.format(ResManager.loadKDString("在序列化对象%1$s的集合属性%2$s时，",
							"DcxmlSerializerWriteImplement_1", SubSystemType.BOS),
							currentEntityType1.getName(), property1.getName());
				}
			};
        	
			List<Object> currentList = currentValue instanceof List<?>? (List<Object>) currentValue: null;
			if(currentList == null)
			{
				throw new OrmException("WriteCollectionProperties",
						String.format(ResManager.loadKDString("%1$s发现其(当前列表)属性的返回类型%2$s不支持IEnumerable接口。",
								 "DcxmlSerializerWriteImplement_2", SubSystemType.BOS
								),
								getMessage.get(),
								property.getPropertyType().getName()));
			}
			List<Object> baseList = baseValue instanceof List<?>? (List<Object>) baseValue: null;
			if(baseList == null)
			{
				throw new OrmException("WriteCollectionProperties",
						String.format(ResManager.loadKDString("%1$s发现其（基列表）属性的返回类型%2$s不支持IEnumerable接口。",
								"DcxmlSerializerWriteImplement_3", SubSystemType.BOS),
							getMessage.get(), property.getPropertyType().getName()));
			}
			// Added before syncing so the callbacks have a parent to write into; it is removed
			// again below if the sync wrote no child element.
			Element propElement = serObj.addElement(property.getName());
			IListSyncFunction<Object, Object> syncFunc = new DefaultSyncFunction<Object, Object>() {

				@Override
				public boolean equals(Object s, Object t) {
					return DcxmlSerializerWriteImplement.this.listItemEquatable(currentList, baseList, s, t, getMessage);
				}

				@Override
				public void update(Object s, Object t) {
					DcxmlSerializerWriteImplement.this.WriteEditObject(propElement, property.getItemType(), s, t);
				}

				@Override
				public void add(List<Object> col, Object item) {
					DcxmlSerializerWriteImplement.this.WriteAddObject(propElement, property.getItemType(), item);
				}

				@Override
				public Object create(Object o) {
					// Returns the item itself; no copy is made.
					return o;
				}

				@Override
				public void remove(List<Object> col, Object item, int index) {
					DcxmlSerializerWriteImplement.this.WriteRemoveObject(propElement, item);
				}
				
			};
			ListSync.Sync(currentList, baseList, syncFunc, true);
			
			if (propElement.elements().size() == 0) {
				serObj.remove(propElement);
			}
        }
	}

    /**
     * Writes a list item against its base with the Edit action, which adds action and oid
     * attributes. If no child element was added, the item element is dropped, so an item with no
     * written changes leaves nothing in the output.
     */
    private void WriteEditObject(Element parentElement, IDataEntityType currentEntityType, Object currentEntity, Object baseEntity)
    {
        Element val = WriteObject(parentElement, currentEntityType, currentEntity, baseEntity, DcAction.ListAction_Edit);
        if (!IsNeedWrite(val))
        {
        	parentElement.remove(val);
        }
    }

	private boolean IsNeedWrite(Element val)
	{
		return val.elements().size() > 0;
	}

	/**
	 * Passes no base; with the Add action WriteObjectElement adds no action or oid attribute, so
	 * an added item looks like a plain entity element.
	 */
	private void WriteAddObject(Element parentElement, IDataEntityType currentEntityType, Object currentEntity)
    {
        WriteObject(parentElement, currentEntityType, currentEntity, null, DcAction.ListAction_Add);
    }

    /**
     * A removed item is written only as an element named for its type, with the Remove action and
     * its primary key as oid; none of its properties are written. The item must resolve to a type
     * that has a primary key.
     */
    private void WriteRemoveObject(Element parentElement, Object t)
	{
		IDataEntityType dt = _binder.getDataEntityType(t);
		ISimpleProperty pk = dt.getPrimaryKey();
		Element item = parentElement.addElement(_binder.bindToName(dt));

		item.addAttribute("action", DcAction.ListAction_Remove.getActionName());
		item.addAttribute("oid", convertToString(pk, t, pk.getValue(t)));
	}

	private void WriteCollectionProperties_S(Element serObj, ICollectionProperty property, Object entity)
	{
		WriteCollectionProperty(serObj, property, property.getValue(entity));
	}

    /**
     * Empty lists and values that are not a List produce no element, so in full output an empty
     * collection and a missing one look the same. Each item is written with no base and the Add
     * action.
     */
    private void WriteCollectionProperty(Element serObj,ICollectionProperty property, Object value)
	{
        List<?> listValue = value instanceof List<?>? (List<?>) value: null;
        if (listValue != null && listValue.size() > 0)
        {
            Element propElement = serObj.addElement(property.getName());
            for (Object item : listValue)
            {
            	WriteObject(propElement, property.getItemType(), item, null, DcAction.ListAction_Add);
            }
        }
	}

    /**
     * A null value writes nothing, unlike the diff path, which can emit SetNull. A nested element
     * left with no child elements is removed again.
     */
    private void WriteComplexProperties_S(Element serObj,IComplexProperty property, Object entity)
	{
        Object value = property.getValue(entity);
        if (value != null)
        {
        	Element propElement = serObj.addElement(property.getName());
            Element el= this.WriteObject(propElement, property.getComplexType(), value, null, null);
            if(el.elements().size() == 0){
            	serObj.remove(propElement);
            }
        }
	}


}

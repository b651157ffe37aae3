/*
 * Reads and writes data entities as XML through dom4j, and loads locale templates that later reads
 * use. Every parse goes through one SAXReader that is built lazily and kept on the instance.
 * Deserialization hands the root element to a new read worker, configured from this object's flags
 * and the templates collected so far. serializeToString hands the entities to a write worker
 * configured with the indent and newline flags. Flags and templates are read at call time, so they
 * must be set before the read or write call they should affect, and each DocumentException is
 * rethrown as OrmException with one shared code.
 */
package kd.bos.dataentity.serialization;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

@SdkPublic
public class DcxmlSerializer extends DcSerializer
{
	private static final Log logger = LogFactory.getLog(DcxmlSerializer.class);
	/**
	 * Error code for every parse failure in this class, including template loading and diff
	 * descriptions, not only deserialization.
	 */
	private static final String EXCEPTION = "Deserialize.DocumentException";

	/**
	 * 构造函数
	 * @param binder
	 */
	public DcxmlSerializer(DcBinder binder)
	{
		super(binder);
	}

	/**
	 * 构造函数
	 * @param dts 类型集合
	 */
	public DcxmlSerializer(Iterable<IDataEntityType> dts)
	{
		super(dts);
	}

	/**
	 * Copied into each read worker by readElement; serializeToString does not use it.
	 */
	private boolean privateOnlyLocaleVale;
	/**
	 * 是否仅仅保存本地化值
	 * @return 是或否
	 */
	public final boolean getOnlyLocaleVale()
	{
		return this.privateOnlyLocaleVale;
	}
	/**
	 * 是否仅仅保存本地化值
	 * @param value 是或否
	 */
	public final void setOnlyLocaleVale(boolean value)
	{
		this.privateOnlyLocaleVale = value;
	}

	/**
	 * Passed to the read worker's constructor on each deserialization; writing does not use it.
	 */
	private boolean _colloctionIgnorePKValue;

	/**
	 * 是否忽略集合主键值
	 * @return 是或否
	 */
	public final boolean getColloctionIgnorePKValue()
	{
		return this._colloctionIgnorePKValue;
	}
	/**
	 * 是否忽略集合主键值
	 * @param value 是或否
	 */
	public final void setColloctionIgnorePKValue(boolean value)
	{
		this._colloctionIgnorePKValue = value;
	}

	private boolean _needDBIgnore;

	/**
	 * 是否需要处理DBIgnore标志
	 * @return 是或否
	 */
	public final boolean getNeedDBIgnore()
	{
		return this._needDBIgnore;
	}
	/**
	 * 是否需要处理DBIgnore标志
	 * @param value 是或否
	 */
	public final void setNeedDBIgnore(boolean value)
	{
		this._needDBIgnore = value;
	}

	/**
	 * Copied into each read worker by readElement; writing does not use it.
	 */
	private boolean privateResetLoacaleValueBy2052;

	/**
	 * 按2052重置本地化值
	 * @return 是或否
	 */
	public final boolean getResetLoacaleValueBy2052()
	{
		return this.privateResetLoacaleValueBy2052;
	}
	/**
	 * 按2052重置本地化值
	 * @param value 是或否
	 */
	public final void setResetLoacaleValueBy2052(boolean value)
	{
		this.privateResetLoacaleValueBy2052 = value;
	}

	/**
	 * Applied only to the write worker in serializeToString; parsing ignores it.
	 */
	private boolean newlines;
	/**
	 * 是否序列化之后存在换行
	 * @return 是或否
	 */
	public boolean isNewlines() {
		return newlines;
	}
	/**
	 * 设置是否序列化之后存在换行
	 * @param newlines 是或否
	 */
	public void setNewlines(boolean newlines) {
		this.newlines = newlines;
	}

	/**
	 * Applied only to the write worker in serializeToString, as OutputFormat indentation.
	 */
	private boolean indent;
	/**
	 * 输出之前是否格式化所有元素
	 * @return 是或否
	 */
	public boolean isIndent() {
		return indent;
	}
	/**
	 * 输出之前是否格式化所有元素
	 * @param indent 是或否
	 */
	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	/**
	 * 从Url反序列化
	 * @param url 标识指定URL的 Uri
	 * @param entity 输入实体
	 * @return 返回值
	 */
	public final Object deserialize(URL url,Object entity)
	{
		SAXReader reader =	getSaxReader();
		try
		{
			Document doc = reader.read(url);
			// No entity type is passed, so the read worker starts from the root element and the
			// caller's entity alone; the same call path is used by the File and string overloads.
			return readElement(doc.getRootElement(), null, entity);
		}
		catch (DocumentException e)
		{
			throw new OrmException(EXCEPTION,e.getMessage(),e);
		}

	}

	/**
	 * 从文件反序列化
	 * @param file 文件
	 * @param entity 实体
	 * @return 对象
	 */
	public final Object deserialize(File file, Object entity)
	{
		SAXReader reader =	getSaxReader();
		try
		{
			Document doc = reader.read(file);
			return readElement(doc.getRootElement(), null, entity);
		}
		catch (DocumentException e)
		{
			throw new OrmException(EXCEPTION,e.getMessage(),e);
		}
	}


	/**
	 * Holds one XMLTemplate per add call, in call order. The whole list is handed to every later
	 * read worker, so a template added after a deserialize call only affects later calls.
	 */
	private List<XMLTemplate> _styles = new ArrayList<XMLTemplate>();
	/**
	 * 从字符串添加模版
	 * @param loacleId 本地化标识
	 * @param xmlTemplate xml模板
	 */
	public void addTemplateFromString(String loacleId, String xmlTemplate)
	{
		SAXReader reader =	getSaxReader();
		Reader strReader = new StringReader(xmlTemplate);

		try
		{
			// Only direct children of the root that have a non-empty Id attribute are kept. A
			// repeated Id keeps the later element, because put overwrites: children with Id "A",
			// "" and "A" give one entry, A mapped to the third child.
			Map<String,Element> stylesMap =new HashMap<String,Element>();

			Document doc = reader.read(strReader);
			Iterator<?> it= doc.getRootElement().elementIterator();
			while (it.hasNext())
			{
				Element style = (Element)it.next();
				String id = style.attributeValue("Id");
				if(StringUtils.isNotEmpty(id))
				{
					stylesMap.put(id, style);
				}
			}
			_styles.add(new XMLTemplate(loacleId, stylesMap));
		}
		catch (DocumentException e)
		{
			throw new OrmException(EXCEPTION,e.getMessage(),e);
		}
	}

	private SAXReader saxReader;
	/**
	 * Builds the reader once and reuses it for every parse on this instance. The features reject
	 * any DOCTYPE declaration and turn off external general and parameter entities. The reader is
	 * stored before the features are set. If one setFeature call throws, the error is only logged,
	 * the remaining features are not attempted, and this and every later call return that same
	 * reader without retrying.
	 */
	private SAXReader getSaxReader(){
		if (saxReader == null) {
			saxReader = new SAXReader();
			try {
				saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}catch(SAXException e){
				logger.error(e.getMessage());
			}
		}
		return saxReader;
	}
	
	/**
	 * 从URl添加模版
	 * @param loacleId 本地化标识
	 * @param xmlTemplate xml 模板
	 */
	public void addTemplate(String loacleId,URL xmlTemplate)
	{
		SAXReader reader =	getSaxReader();
		try
		{
			Document doc = reader.read(xmlTemplate);

			addTemplate(loacleId, doc);

		}
		catch (DocumentException e)
		{
			throw new OrmException(EXCEPTION,e.getMessage(),e);
		}
	}

	/**
	 * 从文件添加模版
	 * @param loacleId 本地化标识
	 * @param xmlTemplate xml 模板
	 */
	public void addTemplate(String loacleId, File xmlTemplate)
	{
		SAXReader reader =	getSaxReader();
		try
		{
			Document doc = reader.read(xmlTemplate);
			addTemplate(loacleId, doc);
		}
		catch (DocumentException e)
		{
			throw new OrmException(EXCEPTION,e.getMessage(),e);
		}
	}

	/**
	 * Shared by the URL and File overloads; it uses the same Id rule as addTemplateFromString.
	 */
	private void addTemplate(String loacleId, Document doc) {
		Map<String,Element> stylesMap =new HashMap<String,Element>();
		Iterator<?> it= doc.getRootElement().elementIterator();
		while (it.hasNext())
		{
			Element style = (Element)it.next();
			String id = style.attributeValue("Id");
			if(StringUtils.isNotEmpty(id))
			{
				stylesMap.put(id, style);
			}
		}
		_styles.add(new XMLTemplate(loacleId, stylesMap));
	}

	/**
	 * 从字符串反序列化
	 * @param xml xml 字符串
	 * @param entity 实体
	 * @return 对象
	 */
	public final Object deserializeFromString(String xml, Object entity)
	{
		SAXReader reader =	getSaxReader();
		Reader strReader = new StringReader(xml);
		try
		{
			Document doc = reader.read(strReader);
			return readElement(doc.getRootElement(), null, entity);
		}
		catch (DocumentException e)
		{
			throw new OrmException(EXCEPTION,e.getMessage(),e);
		}

	}


	/**
	 * 获取差异描述,在diff表达式中加入了描述
	 * @param diffxml 差异表达式
	 * @param baseentity 基础实体
	 * @param plugin 插件
	 * @return 描述信息
	 */
	public final String getDiffDesc(String diffxml, Object baseentity, IDcDescReadPlugin plugin){

		SAXReader reader =	getSaxReader();
		Reader strReader = new StringReader(diffxml);
		try
		{
			Document doc = reader.read(strReader);
			// A separate description reader walks the diff XML against the base entity and
			// collects text through the plugin. It gets only the binder and plugin, none of this
			// object's flags or templates.
			DcxmlDescRead worker=new DcxmlDescRead(getBinder(),plugin);
			worker.ReadElement(doc.getRootElement(), null, baseentity);
			return worker.getDesc();
		}
		catch (DocumentException e)
		{
			throw new OrmException(EXCEPTION,e.getMessage(),e);
		}
	}


	/**
	 * A fresh read worker is made per call, so no read state carries between deserializations.
	 * EndInitialize runs only after ReadElement returns normally, and the object returned is the
	 * one from ReadElement.
	 */
	private Object readElement(Element element, IDataEntityType dt, Object entity)
	{

		DcxmlSerializerReadImplement worker = new DcxmlSerializerReadImplement(getBinder(), _colloctionIgnorePKValue, isLocaleValueFull());
		worker.setTemplate(_styles);
        worker.setOnlyLocaleValue(getOnlyLocaleVale());
		worker.setResetLoacaleValueBy2052(getResetLoacaleValueBy2052());
		Object result = worker.ReadElement(element, dt, entity);
		worker.EndInitialize();
		return result;
	}

    /**
     * 序列化为字符串。
     * @param currentEntity 当前实体
     * @param baseEntity 基准实体
     * @return xml 字符串
     */
    public final String serializeToString(Object currentEntity, Object baseEntity)
    {
    	// The null type leaves the writer to resolve the type of currentEntity through the binder,
    	// and it fails with ORMDesignException if none is found. The root element never carries an
    	// action attribute, whether baseEntity is null or not.
    	DcxmlSerializerWriteImplement xmlWrite = new DcxmlSerializerWriteImplement(getBinder(), getSerializeComplexProperty(), isLocaleValueFull());
        xmlWrite.setIndent(indent);
        xmlWrite.setNewlines(newlines);
		return xmlWrite.Serialize(null, currentEntity, baseEntity);
    }
}

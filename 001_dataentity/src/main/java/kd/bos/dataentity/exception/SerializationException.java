/*
 * Carries serialization failures as an OrmException with an extra SerializationExceptionData
 * record: whether the failure happened while reading or writing, which element was involved, and
 * whether it can be ignored. The constructors that take a record freeze it, so its setters throw
 * from then on. getMessage appends the record's three fields to the base message as localized
 * lines.
 */
package kd.bos.dataentity.exception;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkPublic;

/**
 * Serialization exception.
 */
@SdkPublic
public class SerializationException extends OrmException implements Serializable {

    /**
     * Serialization Exception Data
     */
    public static final class SerializationExceptionData implements Serializable {

		private static final long serialVersionUID = 3076585368520417463L;

		private boolean _onReading;

        private boolean _canIgnore;

        private String _elementName;

        /**
         * Once true it stays true, since no method clears it; every setter checks it first.
         */
        private boolean _isReadonly;

        public boolean getOnReading() {
            return this._onReading;
        }

        public void setOnReading(boolean value) {
            if (this._isReadonly) {
                // Thrown instead of ignoring the write, so code that tries to change a frozen
                // record fails at once.
                throw new IllegalAccessError();
            }
            this._onReading = value;
        }

        public boolean getCanIgnore() {
            return this._canIgnore;
        }

        public void setCanIgnore(boolean value) {
            if (this._isReadonly) {
                throw new IllegalAccessError();
            }
            this._canIgnore = value;
        }

        public String getElementName() {
            return this._elementName;
        }

        public void setElementName(String value) {
            if (this._isReadonly) {
                throw new IllegalAccessError();
            }
            this._elementName = value;
        }

        /**
         * One-way switch: after this call setOnReading, setCanIgnore and setElementName all throw
         * IllegalAccessError, while the getters keep working.
         */
        public void SetIsReadonly() {
            this._isReadonly = true;
        }
    }
    
	private static final long serialVersionUID = 4237333903782380972L;
	private static final String BOS_DATAENTITY = "bos-dataentity";
	private SerializationExceptionData _exData;

    /**
     * Initializes a new instance of the <see cref="SerializationException"/> class.
     */
    public SerializationException() {
    }

    /**
     * Initializes a new instance of the <see cref="SerializationException"/> class.
     * @param code Error code.
     * @param message Message.
     * @param data Serialization exception data.
     */
    public SerializationException(
        String code, String message, SerializationExceptionData data) {
        this(code, message, data, null);
    }

    /**
     * Initializes a new instance of the <see cref="SerializationException"/> class.
     * @param code Error code.
     * @param message Message.
     * @param data Serialization exception data.
     * @param inner Inner exception.
     */
    public SerializationException(
        String code, String message, SerializationExceptionData data, RuntimeException inner) {
        // Java requires the superclass call first, so the null check on data runs after code,
        // message and inner are already stored.
        super(code, message, inner);
        if (data == null) {
            throw new IllegalArgumentException("data");
        }
        // Freezing the caller's record means a reference the caller keeps can no longer alter what
        // this exception reports.
        data.SetIsReadonly();
        this._exData = data;
    }

    /**
     * Serialization Exception Data
     * @return Serialization exception data
     */
    public final SerializationExceptionData getExceptionData() {
        return this._exData;
    }

    /**
     * @return Readable message
     */
    @Override
    public String getMessage() {
    	// Builds the base message and a newline, then three formatted resource strings. The first
    	// is the phase: deserializing when getOnReading is true, otherwise serializing. The second
    	// is the element name, and the third is the level: warning when getCanIgnore is true,
    	// otherwise error.
    	StringBuilder sb = new StringBuilder(super.getMessage());
        sb.append("\n");
        
        sb.append(String.format(
            ResManager.loadKDString("时机：%s", "SerializationException_0", BOS_DATAENTITY),
            this._exData.getOnReading() 
            	? ResManager.loadKDString("反序列化", "SerializationException_1", BOS_DATAENTITY) 
            	: ResManager.loadKDString("序列化", "SerializationException_2", BOS_DATAENTITY)));

        sb.append(String.format(
        		ResManager.loadKDString("位置：%s", "SerializationException_3", BOS_DATAENTITY),
            this._exData.getElementName()));

        sb.append(String.format(
        		ResManager.loadKDString("级别：%s", "SerializationException_4", BOS_DATAENTITY),
            this._exData.getCanIgnore() 
            	? ResManager.loadKDString("警告", "SerializationException_5", BOS_DATAENTITY) 
            		: ResManager.loadKDString("错误", "SerializationException_6", BOS_DATAENTITY)));

        return sb.toString();
    }
}

/*
 * Holds one value beside a type byte. Each getter only casts the stored object, so calling a
 * getter that does not match the stored value throws ClassCastException.
 */
package norvalix.camera;

/**
 * A data value and its type: 0 String, 1 Integer, 2 Float, 3 Double, 4 Boolean.
 */
public class Data {
	private byte dataType;
	private Object data;

	public Data(byte dataType, Object data) {
		this.dataType = dataType;
		this.data = data;
	}

	public byte getDataType() {
		return dataType;
	}

	public String getStringData() {
		return (String) data;
	}

	public Integer getIntegerData() {
		return (Integer) data;
	}

	public Float getFloatData() {
		return (Float) data;
	}

	public Double getDoubleData() {
		return (Double) data;
	}

	public Boolean isBooleanData() {
		return (Boolean) data;
	}
}

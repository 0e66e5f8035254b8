package com.jalvitor.module.socket.utility;

import java.math.BigDecimal;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jettison.json.JSONObject;

// The type parameters are named String and Object, so inside this class those names refer to the
// key and value type parameters rather than to java.lang.String and java.lang.Object.
public class CMap<String, Object> extends ConcurrentHashMap<String, Object> {
	private static final long serialVersionUID = -4981895310050491364L;
	/**
	 * A null value is ignored, because ConcurrentHashMap rejects nulls. Any existing mapping for
	 * the key stays in place, and the method returns null.
	 */
	@Override
	public Object put(String key, Object value) {
		if (value==null) {
			return null;
		} else {
			return super.put(key, value);
		}
	}
    /**
     * Numeric values come back as decimal text, for example Integer 42 gives "42" and BigDecimal
     * 1.50 gives "1.50". A missing key gives null. Any exception inside is swallowed, and the
     * result is then null.
     */
    public String getString(String key) {         
        String rt = null;
        try{
            Object obj = super.get(key);
            if(null != obj && obj instanceof Integer) {
                rt = (String) (getInt(key)+""); 
            } else if(null != obj && obj instanceof BigDecimal) {
                rt = (String) ((BigDecimal)obj).toString(); 
            } else if(null != obj && obj instanceof Long) {
                rt = (String) (getLong(key) + ""); 
            } else if(null != obj && obj instanceof Short) {
                rt = (String) (getShort(key) + ""); 
            } else if(null != obj && obj instanceof Double) {
                rt = (String) (getDouble(key) + ""); 
            } else if(null != obj && obj instanceof Float) {
                rt = (String) (getFloat(key) + ""); 
            } else {
                rt = (String)((java.lang.String)super.get(key)); 
            } 
        } catch (Exception e) {
            
        }
        
        return rt;
     }
    
    public JSONObject getJson(String key) {         
        return (JSONObject)super.get(key); 
    }
    
    /**
     * Accepts any value whose text parses as an int. A BigDecimal with a fraction, such as 1.5,
     * throws NumberFormatException. A missing key also throws, because the text is then "null".
     */
    public int getInt(String key) { 
        Object obj = super.get(key);
        if(null != obj && obj instanceof Integer) {
            return Integer.parseInt(""+super.get(key));
        } else if(null != obj && obj instanceof BigDecimal) {
            return Integer.parseInt(""+((BigDecimal)obj).toString());
        } else {
            return Integer.parseInt(""+super.get(key));
        }
    }

    public byte[] getBytes(String key) {
        return (byte[])super.get(key);
    }

    public byte getByte(String key) {
        Object obj = super.get(key);
        if(null != obj && obj instanceof Integer) {
            int castByte = Integer.parseInt(""+super.get(key));
            // Integers from 128 to 255 are mapped to their signed byte value, for example 200
            // becomes -56. Integers above 255 or below -128 throw NumberFormatException.
            if(castByte > 127 && castByte < 256) {
                return Byte.parseByte(Integer.toString(castByte - 256));
            } else {
                return Byte.parseByte(Integer.toString(castByte));
            }
        } else if(null != obj && obj instanceof BigDecimal) {
            return Byte.parseByte(""+((BigDecimal)obj).toString());
        } else {
            // A missing key throws NullPointerException here, not NumberFormatException.
            return Byte.parseByte(super.get(key).toString());
        }
    }

    public double getDouble(String key) {
        Object obj = super.get(key);
        if(null != obj && obj instanceof Double) {
            return Double.parseDouble(""+super.get(key));
        } else if(null != obj && obj instanceof BigDecimal) {
            return Double.parseDouble(""+((BigDecimal)obj).toString());
        } else {
            return Double.parseDouble(""+super.get(key));
        }
    }
    
    public float getFloat(String key) {
        Object obj = super.get(key);
        // A Double is narrowed through its text, so precision beyond float is lost.
        if(null != obj && obj instanceof Double) {
            return Float.parseFloat(""+super.get(key));
        } else if(null != obj && obj instanceof BigDecimal) {
            return Float.parseFloat(""+((BigDecimal)obj).toString());
        } else {
            return Float.parseFloat(""+super.get(key));
        }
    }

    public short getShort(String key) {
        Object obj = super.get(key);
        if(null != obj && obj instanceof Integer) {
            return Short.parseShort(""+super.get(key));
        } else if(null != obj && obj instanceof BigDecimal) {
            return Short.parseShort(""+((BigDecimal)obj).toString());
        } else {
            return Short.parseShort(""+super.get(key));
        }
    }
    
    /**
     * Throws ClassCastException if the value is not a Character. A missing key throws
     * NullPointerException on unboxing.
     */
    public char getChar(String key) {
        return (Character)super.get(key);
    }
    
    /**
     * Throws ClassCastException if the value is not a Boolean. A missing key throws
     * NullPointerException on unboxing.
     */
    public boolean getBoolean(String key) {
        return (Boolean)super.get(key);
    }

    /**
     * Follows the same parsing rules as getInt, but with the long range.
     */
    public long getLong(String key) {
        Object obj = super.get(key);
        if(null != obj && obj instanceof Integer) {
            return Long.parseLong(""+super.get(key));
        } else if(null != obj && obj instanceof BigDecimal) {
            return Long.parseLong(""+((BigDecimal)obj).toString());
        } else {
            return Long.parseLong(""+super.get(key));
        }
    }
}

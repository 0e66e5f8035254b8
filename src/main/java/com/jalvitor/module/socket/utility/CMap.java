/*
 * A ConcurrentHashMap used as a record holder: its put silently drops null values, and its typed
 * getters accept numbers stored as Integer, BigDecimal or text. Most getters render the stored
 * value as a string and parse it, so they throw on a missing key or unparsable text. getString
 * alone swallows errors and returns null.
 */
package com.jalvitor.module.socket.utility;

import java.math.BigDecimal;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jettison.json.JSONObject;

public class CMap<K, V> extends ConcurrentHashMap<K, V> {
	private static final long serialVersionUID = -4981895310050491364L;
	@Override
	public V put(K key, V value) {
		// ConcurrentHashMap would throw on a null value; here the call does nothing and returns
		// null, so an existing mapping for the key is kept rather than cleared.
		if (value==null) {
			return null;
		} else {
			return super.put(key, value);
		}
	}
    public String getString(K key) {         
        String rt = null;
        // Numbers become decimal text, e.g. Integer 42 gives "42" and BigDecimal 1.50 gives
        // "1.50"; any other non-String value fails the cast and the catch leaves null.
        try{
            Object obj = super.get(key);
            if(null != obj && obj instanceof Integer) {
                rt = getInt(key)+""; 
            } else if(null != obj && obj instanceof BigDecimal) {
                rt = ((BigDecimal)obj).toString(); 
            } else if(null != obj && obj instanceof Long) {
                rt = getLong(key) + ""; 
            } else if(null != obj && obj instanceof Short) {
                rt = getShort(key) + ""; 
            } else if(null != obj && obj instanceof Double) {
                rt = getDouble(key) + ""; 
            } else if(null != obj && obj instanceof Float) {
                rt = getFloat(key) + ""; 
            } else {
                rt = (String)super.get(key); 
            } 
        } catch (Exception e) {
            
        }
        
        return rt;
     }
    
    public JSONObject getJson(K key) {         
        return (JSONObject)super.get(key); 
    }
    
    public int getInt(K key) { 
        Object obj = super.get(key);
        if(null != obj && obj instanceof Integer) {
            // Because the text is parsed, a BigDecimal such as 3.0 throws NumberFormatException,
            // and a missing key parses "null" and throws the same way.
            return Integer.parseInt(""+super.get(key));
        } else if(null != obj && obj instanceof BigDecimal) {
            return Integer.parseInt(""+((BigDecimal)obj).toString());
        } else {
            return Integer.parseInt(""+super.get(key));
        }
    }

    public byte[] getBytes(K key) {
        return (byte[])super.get(key);
    }

    public byte getByte(K key) {
        Object obj = super.get(key);
        if(null != obj && obj instanceof Integer) {
            int castByte = Integer.parseInt(""+super.get(key));
            // Integers 128 to 255 are folded into the signed byte range, e.g. 200 becomes -56;
            // other values outside -128 to 127 throw NumberFormatException.
            if(castByte > 127 && castByte < 256) {
                return Byte.parseByte(Integer.toString(castByte - 256));
            } else {
                return Byte.parseByte(Integer.toString(castByte));
            }
        } else if(null != obj && obj instanceof BigDecimal) {
            // BigDecimal values get no folding, so 200 stored as a BigDecimal throws.
            return Byte.parseByte(""+((BigDecimal)obj).toString());
        } else {
            return Byte.parseByte(super.get(key).toString());
        }
    }

    public double getDouble(K key) {
        Object obj = super.get(key);
        if(null != obj && obj instanceof Double) {
            return Double.parseDouble(""+super.get(key));
        } else if(null != obj && obj instanceof BigDecimal) {
            return Double.parseDouble(""+((BigDecimal)obj).toString());
        } else {
            return Double.parseDouble(""+super.get(key));
        }
    }
    
    public float getFloat(K key) {
        Object obj = super.get(key);
        if(null != obj && obj instanceof Double) {
            return Float.parseFloat(""+super.get(key));
        } else if(null != obj && obj instanceof BigDecimal) {
            return Float.parseFloat(""+((BigDecimal)obj).toString());
        } else {
            return Float.parseFloat(""+super.get(key));
        }
    }

    public short getShort(K key) {
        Object obj = super.get(key);
        if(null != obj && obj instanceof Integer) {
            return Short.parseShort(""+super.get(key));
        } else if(null != obj && obj instanceof BigDecimal) {
            return Short.parseShort(""+((BigDecimal)obj).toString());
        } else {
            return Short.parseShort(""+super.get(key));
        }
    }
    
    public char getChar(K key) {
        // Unboxing a missing value throws NullPointerException; a value of another type throws
        // ClassCastException.
        return (Character)super.get(key);
    }
    
    public boolean getBoolean(K key) {
        // Same unboxing rules as getChar apply here.
        return (Boolean)super.get(key);
    }

    public long getLong(K key) {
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

/*
 * Pairs an integer option code with a mutable value and formats both for debugging. Equality and
 * hashing use only the code and value. The string form names the code from InternetExplorer
 * constants starting with INTERNET_PER_CONN_. When a prefix was given, it also lists the flags of
 * an Integer value.
 */
package com.aldelix.browser;

import com.dalvinia.util.ClassUtils;
import com.dalvinia.util.Utils;

import java.io.Serializable;

class ConnectionOption implements Serializable {
   
   public final int _option_code;
   public Object _value;
   /**
    * Used only by toString to name the bits of an Integer value; null skips that part.
    */
   private final String _value_constant_name_prefix;
   
   public ConnectionOption(int option_code) {
      this(option_code, null);
   }
   public ConnectionOption(int option_code, String value_constant_name_prefix) {
      _option_code = option_code;
      _value_constant_name_prefix = value_constant_name_prefix;
   }

   /** {@inheritDoc} */
   public boolean equals(Object o_) {
      if (o_ == this) 
         return true;
      if (!(o_ instanceof ConnectionOption))
         return false;
      ConnectionOption that = (ConnectionOption)o_;
      // The name prefix is left out, so options that differ only in prefix are equal; hashCode
      // matches by also ignoring it.
      return this._option_code == that._option_code
            && Utils.equal(_value, that._value);
   }
   
   /** {@inheritDoc} */
   public int hashCode() {
      return ConnectionOption.class.hashCode() 
            ^ (this._option_code * 7) ^ Utils.lookupHash(_value);
   }
   
   /**
    * <p>
    * Formats the option for debugging.
    * </p>
    * @return the option for debugging.
    */
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Option: ").append(_option_code);
      sb.append(" (");
      sb.append(ClassUtils.findConstant(InternetExplorer.class, "INTERNET_PER_CONN_", this._option_code));
      sb.append(") - Value: ");
      // Quotes mark where a String value starts and ends, showing blank or padded values.
      boolean quote = (_value instanceof String);
      if (quote) sb.append('"');
      sb.append(_value);
      if (quote) sb.append('"');
      if (_value_constant_name_prefix != null && _value instanceof Integer) {
         sb.append(" (");
         sb.append(ClassUtils.getFlags(InternetExplorer.class, 
               _value_constant_name_prefix, false, ((Integer)_value).intValue()));
         sb.append(')');
      }
      return sb.toString();
   }
   
   private static final long serialVersionUID = 7907657674317449197L;
}
